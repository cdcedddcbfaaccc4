// Stands in for the app's REST backend (every path of background/retrofit/ApiInterface) and, under
// /sns/, for Amazon SNS (SnsStandIn): a JDK HTTP server on a free localhost port that keeps its own
// state in memory, seeded from stubs/server/seed.json.
package com.garrilin.streannott.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Requests outside /img/ and /sns/ are matched against the routes list by method and path
 * segments, and each handler runs while holding this object's lock, so handlers and the test
 * accessors always see the same state. Nothing is written to a database or to disk: accounts,
 * tokens, purchases, votes, wish lists and uploaded avatars live only in this object's maps and
 * lists, and they are gone once the object is dropped.
 */
public class BackendStandIn {

    public static final String SEED_FILE = "stubs/server/seed.json";
    private static final String RAZOR_SECRET = "stand-in-razor-key-secret";
    private static final String[] USER_FIELDS = {"username", "firstname", "lastname", "address", "city", "state",
            "country", "phone", "zip", "emails", "gender", "dateOfBirth"};
    /** A VOD's 32 KiB stream is sent in chunks of this size, one each STREAM_CHUNK_MS. */
    private static final int STREAM_CHUNK = 2 * 1024;
    private static final long STREAM_CHUNK_MS = 500;

    private final Gson gson = new Gson();
    private final List<Route> routes = new ArrayList<>();
    private final SnsStandIn sns = new SnsStandIn();
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    private JsonObject app;
    private JsonObject resellerBasic;
    private JsonObject resellerFull;
    private JsonObject layout;
    private final Map<String, JsonObject> vods = new LinkedHashMap<>();
    private final Map<String, JsonObject> plans = new LinkedHashMap<>();
    private final Map<String, JsonObject> coupons = new LinkedHashMap<>();
    private final Map<String, JsonObject> campaigns = new LinkedHashMap<>();
    private final List<JsonObject> settopBoxes = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Integer> impressions = new HashMap<>();
    private final Map<String, Map<String, String>> votes = new HashMap<>();
    private final Map<String, JsonObject> tracks = new HashMap<>();
    private final Map<String, String> trackVotes = new HashMap<>();
    private final Map<String, JsonObject> razorOrders = new HashMap<>();
    private final Map<String, String> playPurchases = new HashMap<>();
    private final Map<String, String> usedPlayTokens = new HashMap<>();
    private final Map<String, byte[]> uploadedImages = new HashMap<>();
    private final List<String> streamEnds = new ArrayList<>();
    private long tokenLifetimeMs = 3600 * 1000L;
    private int counter = 100;

    private static class Account {
        JsonObject user;
        String password;
        final List<JsonObject> services = new ArrayList<>();
        final Set<String> vods = new LinkedHashSet<>();
        final Map<String, List<String>> wishLists = new HashMap<>();

        String id() {
            return user.get("id").getAsString();
        }
    }

    private static class Session {
        final String userId;
        final long expiresAt;

        Session(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    // ---- lifecycle ----

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        loadSeed();
        addRoutes();
        server.createContext("/", this::handle);
        server.createContext("/sns/", sns);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The API base URL, e.g. "http://127.0.0.1:40123/". */
    public String url() {
        return base;
    }

    /** The SNS endpoint URL (for AWSController.setEndpoint). */
    public String snsUrl() {
        return base + "sns/";
    }

    public SnsStandIn sns() {
        return sns;
    }

    // ---- state for tests ----

    /** The basic reseller as served (live: a test may change a flag, e.g. autoSignIn). */
    public synchronized JsonObject resellerBasic() {
        return resellerBasic;
    }

    /** The full reseller's own fields (live: e.g. purchaseTypeAndroid, hasAccountProfiles). */
    public synchronized JsonObject resellerFull() {
        return resellerFull;
    }

    /** The campaign entry for a placement (live; "signedInUsersOnly", "insideAd", "insidePoll"), or null. */
    public synchronized JsonObject campaign(String placement) {
        return campaigns.get(placement);
    }

    public synchronized int impressions(String adId) {
        Integer count = impressions.get(adId);
        return count == null ? 0 : count;
    }

    public synchronized int userCount() {
        return accounts.size();
    }

    /** The stored user (UserDTO JSON, live) with this username, or null. */
    public synchronized JsonObject user(String username) {
        Account account = findByLogin(username);
        return account == null ? null : account.user;
    }

    public synchronized boolean checkPassword(String username, String password) {
        Account account = findByLogin(username);
        return account != null && account.password.equals(password);
    }

    /** The package plan ids of the user's services. */
    public synchronized List<String> planIds(String username) {
        List<String> ids = new ArrayList<>();
        for (JsonObject service : findByLogin(username).services) {
            ids.add(service.getAsJsonObject("packagePlan").get("id").getAsString());
        }
        return ids;
    }

    public synchronized boolean hasAccess(String username, String vodId) {
        return hasAccess(findByLogin(username), vods.get(vodId));
    }

    /** The VOD ids in a profile's wish list ("" for the user's own list). */
    public synchronized List<String> wishList(String username, String profileId) {
        List<String> list = findByLogin(username).wishLists.get(profileId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The stored VOD (live; likes, dislikes, price, packagePlanIds). */
    public synchronized JsonObject vod(String id) {
        return vods.get(id);
    }

    /** The app layout as seeded (live; "categories" with "categoryInfos", "vodIds", "featuredVodIds"). */
    public synchronized JsonObject layout() {
        return layout;
    }

    public synchronized List<String> settopBoxNames() {
        List<String> names = new ArrayList<>();
        for (JsonObject box : settopBoxes) {
            names.add(box.get("name").getAsString());
        }
        return names;
    }

    /** "contentType:contentId" of every stream-end report. */
    public synchronized List<String> streamEnds() {
        return new ArrayList<>(streamEnds);
    }

    /** Makes Google Play "sell" this purchase, so the in-app purchase calls accept it. */
    public synchronized void arrangePlayPurchase(String sku, String purchaseToken) {
        playPurchases.put(purchaseToken, sku);
    }

    /** The stored package plan (live; e.g. isForSale, purchaseType). */
    public synchronized JsonObject plan(String id) {
        return plans.get(id);
    }

    /** Grants a plan as a payment made outside the app does (the web shop tells the backend itself). */
    public synchronized void arrangeWebPurchase(String username, String planId) {
        grantPlan(findByLogin(username), plans.get(planId));
    }

    /** The signature Razorpay gives for a payment of this order or subscription. */
    public String razorSignature(String orderOrSubscriptionId, String paymentId) {
        boolean subscription = orderOrSubscriptionId.startsWith("sub_");
        return hmac(subscription ? paymentId + "|" + orderOrSubscriptionId : orderOrSubscriptionId + "|" + paymentId);
    }

    /** Lifetime of tokens issued from now on; 0 issues tokens that are already expired. */
    public synchronized void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeMs = seconds * 1000L;
    }

    private final List<Map<String, String>> requests = new ArrayList<>();

    /** Every request received so far: its headers (first value, by lower-case name) and "path", e.g. "GET /user". */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    // ---- seed ----

    private void loadSeed() throws IOException {
        File file = new File(SEED_FILE);
        if (!file.exists()) {
            file = new File(System.getProperty("basedir", "."), SEED_FILE);
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", base);
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        app = seed.getAsJsonObject("app");
        resellerBasic = seed.getAsJsonObject("resellerBasic");
        resellerFull = seed.getAsJsonObject("resellerFull");
        layout = seed.getAsJsonObject("appLayout");
        for (JsonElement e : seed.getAsJsonArray("vods")) {
            vods.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("packagePlans")) {
            plans.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("coupons")) {
            coupons.put(e.getAsJsonObject().get("code").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("campaigns")) {
            campaigns.put(e.getAsJsonObject().get("placement").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("settopBoxes")) {
            settopBoxes.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            Account account = new Account();
            account.user = e.getAsJsonObject().getAsJsonObject("user");
            account.password = e.getAsJsonObject().get("password").getAsString();
            accounts.put(account.id(), account);
        }
    }

    // ---- routes ----

    private void addRoutes() {
        route("POST", "oauth/token", this::token);
        route("GET", "serverurls", r -> {
            checkApp(r, true);
            JsonObject urls = new JsonObject();
            urls.addProperty("coreApiUrl", base);
            urls.addProperty("lbApiUrl", base);
            urls.addProperty("imagesUrl", base + "img/");
            urls.addProperty("insideAdUrl", base + "insidead");
            urls.addProperty("buyPageUrl", base + "buy?token=%s&lang=%s");
            return urls;
        });
        route("GET", "reseller/basic", r -> {
            checkApp(r, true);
            return resellerBasic;
        });
        route("GET", "reseller", r -> {
            auth(r);
            JsonObject full = resellerBasic.deepCopy();
            for (Map.Entry<String, JsonElement> e : resellerFull.entrySet()) {
                full.add(e.getKey(), e.getValue());
            }
            return full;
        });
        route("GET", "applicationlayout", this::applicationLayout);
        route("GET", "stbs", r -> {
            checkApp(r, false);
            return gson.toJsonTree(settopBoxes);
        });
        route("POST", "stbs", this::saveSettopBox);
        route("GET", "campaigns/active", this::activeCampaign);
        route("PUT", "insideads/{adId}/impression", this::impression);

        route("POST", "users", this::register);
        route("POST", "users/referrer", this::referrer);
        route("GET", "user", r -> {
            JsonObject user = auth(r).user.deepCopy();
            if ("false".equals(r.query("withAccountProfiles"))) {
                user.remove("accountProfiles");
            }
            return user;
        });
        route("PUT", "user", this::updateUser);
        route("PUT", "user/password", r -> {
            Account account = auth(r);
            if (!account.password.equals(r.form("oldPassword"))) {
                throw new ApiError(400, 630, "The old password is wrong");
            }
            account.password = password(r.form("newPassword"));
            JsonObject done = new JsonObject();
            done.addProperty("success", true);
            return done;
        });
        route("POST", "user/avatar", this::avatar);
        route("POST", "user/accountprofiles/{profileId}/forgotpin", r -> {
            JsonObject profile = profile(auth(r), r.path("profileId"));
            if (profile == null) {
                throw new ApiError(404, 404, "Unknown account profile");
            }
            String pin = String.format("%04d", new Random().nextInt(10000));
            profile.addProperty("pin", pin);
            profile.addProperty("pinAccess", true);
            JsonObject reply = new JsonObject();
            reply.addProperty("pin", pin);
            return reply;
        });
        route("GET", "user/instagram", r -> {
            Account account = auth(r);
            JsonObject reply = new JsonObject();
            reply.addProperty("id", account.id());
            reply.add("username", account.user.get("username"));
            return reply;
        });
        route("GET", "user/services", r -> services(auth(r)));
        route("GET", "user/subscriptions", r -> {
            JsonArray subscriptions = new JsonArray();
            for (JsonObject service : auth(r).services) {
                if ("subscription".equals(str(service.getAsJsonObject("packagePlan"), "paymentType"))) {
                    subscriptions.add(service);
                }
            }
            return subscriptions;
        });
        route("DELETE", "user/subscriptions/{serviceId}", r -> {
            Account account = auth(r);
            for (JsonObject service : account.services) {
                if (service.get("id").getAsString().equals(r.path("serviceId"))) {
                    account.services.remove(service);
                    return null;
                }
            }
            throw new ApiError(404, 404, "Unknown subscription");
        });

        route("GET", "access/{type}/{contentId}", r -> {
            Account account = auth(r);
            if (!"vod".equals(r.path("type"))) {
                throw new ApiError(400, 400, "Unknown content type");
            }
            JsonObject vod = vodOr404(r.path("contentId"));
            profileIdOr404(account, r.query("accountProfileId"));
            JsonObject reply = new JsonObject();
            reply.addProperty("hasAccess", hasAccess(account, vod));
            reply.add("content", vodJson(vod, voter(account, r.query("accountProfileId"))));
            return reply;
        });
        route("GET", "vods/{vodId}", r -> {
            Account account = auth(r);
            JsonObject vod = vodOr404(r.path("vodId"));
            if (!hasAccess(account, vod)) {
                throw new ApiError(403, 403, "No access to this content");
            }
            return vodJson(vod, voter(account, ""));
        });
        route("PUT", "vods/{vodId}/vote", this::vote);
        route("GET", "vods/{vodId}/stream", r -> new Reply(200, "video/mp4", media(vodOr404(r.path("vodId")).get("id").getAsString())));
        route("GET", "live/{contentId}/resources", r -> {
            Account account = auth(r);
            JsonObject vod = vodOr404(r.path("contentId"));
            if (!hasAccess(account, vod)) {
                throw new ApiError(403, 403, "No access to this content");
            }
            JsonObject resource = new JsonObject();
            resource.addProperty("type", "stream");
            resource.addProperty("url", vod.has("url") ? vod.get("url").getAsString() : base + "vods/" + vod.get("id").getAsString() + "/stream");
            JsonObject reply = new JsonObject();
            reply.add("contentId", vod.get("id"));
            reply.add("resources", new JsonArray());
            reply.getAsJsonArray("resources").add(resource);
            return reply;
        });
        route("POST", "streams/end", r -> {
            auth(r);
            if (r.form("contentId") == null) {
                throw new ApiError(400, 400, "contentId is missing");
            }
            streamEnds.add(r.form("contentType") + ":" + r.form("contentId"));
            return null;
        });
        route("GET", "wishlist", r -> {
            JsonArray items = new JsonArray();
            for (String id : wishListOf(auth(r), r.query("accountProfileId"))) {
                items.add(featured(vods.get(id)));
            }
            return items;
        });
        route("POST", "wishlist", r -> {
            List<String> list = wishListOf(auth(r), r.query("accountProfileId"));
            JsonObject body = r.json();
            if (!"vod".equals(str(body, "type"))) {
                throw new ApiError(400, 400, "Only VODs can be added");
            }
            String id = vodOr404(str(body, "contentId")).get("id").getAsString();
            if (!list.contains(id)) {
                list.add(id);
            }
            return null;
        });
        route("DELETE", "wishlist/{vodId}", r -> {
            if (!wishListOf(auth(r), r.query("accountProfileId")).remove(r.path("vodId"))) {
                throw new ApiError(404, 404, "Not in the wish list");
            }
            return null;
        });
        route("GET", "triton/info", r -> {
            Account account = auth(r);
            if (r.query("stationId") == null) {
                throw new ApiError(400, 400, "stationId is missing");
            }
            String key = r.query("stationId") + "|" + r.query("artist") + "|" + r.query("title");
            String externalId = "trk_" + sha1(key).substring(0, 16);
            JsonObject track = new JsonObject();
            track.addProperty("stationId", r.query("stationId"));
            track.addProperty("artist", r.query("artist"));
            track.addProperty("title", r.query("title"));
            tracks.put(externalId, track);
            return tritonInfo(account, externalId);
        });
        route("POST", "triton/vote", r -> {
            Account account = auth(r);
            String externalId = r.form("externalId");
            String status = r.form("status");
            if (!tracks.containsKey(externalId)) {
                throw new ApiError(404, 404, "Unknown track");
            }
            if (!"liked".equals(status) && !"disliked".equals(status) && !"default".equals(status)) {
                throw new ApiError(400, 400, "Unknown vote");
            }
            trackVotes.put(externalId + "/" + account.id(), status);
            return tritonInfo(account, externalId);
        });

        route("GET", "packageplans", r -> {
            Account account = auth(r);
            JsonArray list = new JsonArray();
            for (JsonObject plan : plans.values()) {
                JsonObject copy = plan.deepCopy();
                copy.addProperty("purchasedByUser", hasPlan(account, plan.get("id").getAsString()));
                list.add(copy);
            }
            return list;
        });
        route("POST", "packageplans/{planId}/free", r -> {
            Account account = auth(r);
            JsonObject plan = planOr404(r.path("planId"));
            if (!"package_plan".equals(r.form("dataType")) || plan.get("price").getAsDouble() != 0) {
                throw new ApiError(400, 400, "This plan is not free");
            }
            grantPlan(account, plan);
            return services(account);
        });
        route("POST", "coupons/redeem", r -> {
            Account account = auth(r);
            JsonObject coupon = coupon(r.form("code"));
            String planId = r.form("packagePlanId");
            if (planId != null && !planId.isEmpty() && !planId.equals(str(coupon, "packagePlanId"))) {
                throw new ApiError(400, 632, "This coupon is not for this plan");
            }
            grantPlan(account, planOr404(str(coupon, "packagePlanId")));
            return services(account);
        });
        route("POST", "packageplans/{planId}/inapp", r -> {
            Account account = auth(r);
            JsonObject plan = planOr404(r.path("planId"));
            checkSoldThrough(plan, "inapp");
            checkPlayPurchase(account, r, str(plan, "googleInAppProductId"));
            grantPlan(account, plan);
            return services(account);
        });
        route("POST", "vods/{vodId}/inapp", r -> {
            Account account = auth(r);
            JsonObject vod = vodOr404(r.path("vodId"));
            checkPlayPurchase(account, r, str(vod, "googleInAppProductId"));
            account.vods.add(vod.get("id").getAsString());
            return services(account);
        });
        route("POST", "packageplans/{planId}/razor/order", r -> {
            Account account = auth(r);
            JsonObject plan = planOr404(r.path("planId"));
            checkSoldThrough(plan, "razor");
            if ("subscription".equals(str(plan, "paymentType"))) {
                throw new ApiError(400, 400, "This plan is sold as a subscription");
            }
            return razorOrder(account, "order_", "package_plan", plan);
        });
        route("POST", "packageplans/{planId}/razor/subscription", r -> {
            Account account = auth(r);
            JsonObject plan = planOr404(r.path("planId"));
            checkSoldThrough(plan, "razor");
            if (!"subscription".equals(str(plan, "paymentType"))) {
                throw new ApiError(400, 400, "This plan is not a subscription");
            }
            return razorOrder(account, "sub_", "package_plan", plan);
        });
        route("POST", "vods/{vodId}/razor/order", r -> razorOrder(auth(r), "order_", "vod", vodOr404(r.path("vodId"))));
        route("POST", "razor/validate", r -> {
            Account account = auth(r);
            JsonObject order = razorOrders.get(r.form("orderId"));
            if (order == null || !order.get("userId").getAsString().equals(account.id())) {
                throw new ApiError(404, 404, "Unknown order");
            }
            String paymentId = r.form("razorpayPaymentId");
            boolean valid = paymentId != null && razorSignature(r.form("orderId"), paymentId).equals(r.form("razorpaySignature"));
            if (valid) {
                String itemId = order.get("itemId").getAsString();
                if ("vod".equals(order.get("kind").getAsString())) {
                    account.vods.add(itemId);
                } else {
                    grantPlan(account, plans.get(itemId));
                }
                order.addProperty("paymentId", paymentId);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("success", valid);
            return reply;
        });

        route("GET", "media/{name}", r -> new Reply(200, r.path("name").endsWith(".mp3") ? "audio/mpeg" : "video/mp4", media(r.path("name"))));
        route("GET", "insidead", r -> new Reply(200, "text/html; charset=utf-8", INSIDE_AD_PAGE.getBytes(StandardCharsets.UTF_8)));
        route("GET", "buy", r -> new Reply(200, "text/html; charset=utf-8", buyPage(r).getBytes(StandardCharsets.UTF_8)));
        route("GET", "vast", r -> new Reply(200, "application/xml", VAST.replace("{base}", base).getBytes(StandardCharsets.UTF_8)));
    }

    // ---- handlers ----

    private Object token(Request r) {
        if (!app.get("appId").getAsString().equals(r.form("client_id"))) {
            throw new ApiError(401, 401, "Unknown client");
        }
        Account account;
        if ("password".equals(r.form("grant_type"))) {
            account = findByLogin(r.form("username"));
            if (account == null || !account.password.equals(r.form("password"))) {
                // A wrong password here, or an unknown refresh token below, gets 401 with this
                // object's own code and message fields, whereas OAuth 2.0 itself answers both
                // cases with 400 and the error invalid_grant.
                throw new ApiError(401, 401, "Wrong username or password");
            }
        } else if ("refresh_token".equals(r.form("grant_type"))) {
            String userId = refreshTokens.remove(String.valueOf(r.form("refresh_token")));
            if (userId == null) {
                throw new ApiError(401, 401, "Unknown refresh token");
            }
            account = accounts.get(userId);
        } else {
            throw new ApiError(400, 400, "Unsupported grant type");
        }
        long now = System.currentTimeMillis();
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        sessions.put(access, new Session(account.id(), now + tokenLifetimeMs));
        refreshTokens.put(refresh, account.id());
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("token_type", "Bearer");
        token.addProperty("refresh_token", refresh);
        token.addProperty("expires_in", tokenLifetimeMs / 1000);
        token.addProperty("expires_at", now + tokenLifetimeMs);
        token.addProperty("x_auth_token", UUID.randomUUID().toString());
        return token;
    }

    private Object applicationLayout(Request r) {
        // The layout is public (the splash loads it before sign-in); a token, when sent, must be valid.
        String header = r.header("Authorization");
        Account account = header == null || header.isEmpty() ? null : auth(r);
        JsonArray categories = new JsonArray();
        for (JsonElement e : layout.getAsJsonArray("categories")) {
            JsonObject seedCategory = e.getAsJsonObject();
            JsonObject category = new JsonObject();
            category.add("categoryInfos", seedCategory.get("categoryInfos"));
            JsonArray vodList = new JsonArray();
            for (JsonElement id : seedCategory.getAsJsonArray("vodIds")) {
                vodList.add(vodJson(vods.get(id.getAsString()), voter(account, "")));
            }
            category.add("vods", vodList);
            JsonArray featured = new JsonArray();
            for (JsonElement id : seedCategory.getAsJsonArray("featuredVodIds")) {
                featured.add(featured(vods.get(id.getAsString())));
            }
            category.add("featuredContents", featured);
            categories.add(category);
        }
        JsonObject appLayout = new JsonObject();
        appLayout.add("categories", categories);
        JsonObject reply = new JsonObject();
        reply.add("allowLandscapePhones", layout.get("allowLandscapePhones"));
        reply.add("allowLandscapeTablets", layout.get("allowLandscapeTablets"));
        reply.add("appLayout", appLayout);
        return reply;
    }

    private Object saveSettopBox(Request r) {
        checkApp(r, false);
        String name = r.form("name");
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(400, 400, "The device name is missing");
        }
        if (!settopBoxNames().stream().anyMatch(n -> n.equalsIgnoreCase(name.trim()))) {
            JsonObject box = new JsonObject();
            box.addProperty("id", next("stb"));
            box.addProperty("name", name.trim());
            settopBoxes.add(box);
        }
        return gson.toJsonTree(settopBoxes);
    }

    private Object activeCampaign(Request r) {
        checkApp(r, false);
        JsonObject entry = campaigns.get(r.query("placement"));
        String userId = r.query("userId");
        if (entry == null || entry.has("signedInUsersOnly") && entry.get("signedInUsersOnly").getAsBoolean()
                && (userId == null || !accounts.containsKey(userId))) {
            return null;
        }
        JsonObject campaign = new JsonObject();
        if (entry.has("insideAd")) {
            campaign.add("insideAd", entry.get("insideAd"));
        }
        if (entry.has("insidePoll")) {
            campaign.add("insidePoll", entry.get("insidePoll"));
        }
        return campaign.size() == 0 ? null : campaign;
    }

    private Object impression(Request r) {
        String adId = r.path("adId");
        for (JsonObject entry : campaigns.values()) {
            if (entry.has("insideAd") && adId.equals(str(entry.getAsJsonObject("insideAd"), "id"))) {
                impressions.put(adId, impressions(adId) + 1);
                return null;
            }
        }
        throw new ApiError(404, 404, "Unknown ad");
    }

    private Object register(Request r) {
        if (!app.get("applicationToken").getAsString().equals(r.header("x-application-token"))) {
            throw new ApiError(401, 401, "Unknown application");
        }
        JsonObject body = r.json();
        String username = str(body, "username");
        if (username == null || username.trim().isEmpty()) {
            throw new ApiError(400, 400, "The username is missing");
        }
        checkFree(null, body);
        String password = password(str(body, "password"));
        int couponStatus = 0;
        JsonObject coupon = null;
        String code = str(body, "couponCode");
        if (code != null && !code.isEmpty()) {
            coupon = coupon(code);
            couponStatus = 1;
        }
        Account account = new Account();
        account.password = password;
        account.user = new JsonObject();
        account.user.addProperty("id", next("u"));
        copyUserFields(body, account.user);
        if (str(body, "country") == null || str(body, "country").isEmpty()) {
            account.user.addProperty("country", r.query("countryCode"));
        }
        account.user.addProperty("couponCodeStatus", couponStatus);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", next("p"));
        profile.add("name", body.has("firstname") ? body.get("firstname") : body.get("username"));
        profile.addProperty("pinAccess", false);
        account.user.add("accountProfiles", new JsonArray());
        account.user.getAsJsonArray("accountProfiles").add(profile);
        accounts.put(account.id(), account);
        if (coupon != null) {
            grantPlan(account, planOr404(str(coupon, "packagePlanId")));
        }
        return account.user;
    }

    private Object referrer(Request r) {
        checkApp(r, true);
        String email = r.form("email");
        if (email == null || !email.contains("@")) {
            throw new ApiError(400, 400, "The e-mail address is not valid");
        }
        JsonObject body = new JsonObject();
        body.addProperty("username", email);
        body.addProperty("firstname", r.form("firstname"));
        body.add("emails", new JsonArray());
        body.getAsJsonArray("emails").add(email);
        checkFree(null, body);
        Account account = new Account();
        account.password = password(r.form("password"));
        account.user = new JsonObject();
        account.user.addProperty("id", next("u"));
        copyUserFields(body, account.user);
        account.user.add("accountProfiles", new JsonArray());
        accounts.put(account.id(), account);
        JsonObject reply = account.user.deepCopy();
        reply.addProperty("tempData", account.password);
        return reply;
    }

    private Object updateUser(Request r) {
        Account account = auth(r);
        JsonObject body = r.json();
        checkFree(account, body);
        copyUserFields(body, account.user);
        if (str(body, "password") != null) {
            account.password = password(str(body, "password"));
        }
        return account.user;
    }

    private Object avatar(Request r) throws IOException {
        Account account = auth(r);
        byte[] image = r.part("image");
        if (image == null || image.length == 0) {
            throw new ApiError(400, 400, "The image is missing");
        }
        String name = "avatars/" + account.id() + "-" + next("") + ".png";
        uploadedImages.put(name, image);
        account.user.addProperty("image", base + "img/" + name);
        return account.user;
    }

    private Object vote(Request r) {
        Account account = auth(r);
        JsonObject vod = vodOr404(r.path("vodId"));
        String vote = r.query("vote");
        if (!"like".equals(vote) && !"dislike".equals(vote) && !"none".equals(vote)) {
            throw new ApiError(400, 400, "Unknown vote");
        }
        profileIdOr404(account, r.query("accountProfileId"));
        String id = vod.get("id").getAsString();
        if (!votes.containsKey(id)) {
            votes.put(id, new HashMap<>());
        }
        String old = votes.get(id).remove(voter(account, r.query("accountProfileId")));
        count(vod, old, -1);
        if (!"none".equals(vote)) {
            votes.get(id).put(voter(account, r.query("accountProfileId")), vote);
            count(vod, vote, 1);
        }
        return null;
    }

    private void count(JsonObject vod, String vote, int delta) {
        if (vote != null) {
            String field = "like".equals(vote) ? "likes" : "dislikes";
            vod.addProperty(field, Math.max(0, vod.get(field).getAsInt() + delta));
        }
    }

    // ---- content ----

    private JsonObject vodJson(JsonObject vod, String voter) {
        JsonObject copy = vod.deepCopy();
        String id = vod.get("id").getAsString();
        copy.remove("packagePlanIds");
        copy.addProperty("availableAsPackagePlan", vod.getAsJsonArray("packagePlanIds").size() > 0);
        Map<String, String> vodVotes = votes.get(id);
        String vote = vodVotes == null || voter == null ? null : vodVotes.get(voter);
        copy.addProperty("likedByUser", "like".equals(vote));
        copy.addProperty("dislikedByUser", "dislike".equals(vote));
        JsonArray categories = new JsonArray();
        for (JsonElement e : layout.getAsJsonArray("categories")) {
            for (JsonElement vodId : e.getAsJsonObject().getAsJsonArray("vodIds")) {
                if (vodId.getAsString().equals(id)) {
                    JsonObject category = new JsonObject();
                    category.add("categoryInfos", e.getAsJsonObject().get("categoryInfos"));
                    categories.add(category);
                }
            }
        }
        copy.add("categories", categories);
        return copy;
    }

    private JsonObject featured(JsonObject vod) {
        JsonObject item = new JsonObject();
        item.add("id", vod.get("id"));
        JsonObject info = vod.getAsJsonArray("videoOnDemandInfos").get(0).getAsJsonObject();
        for (JsonElement e : vod.getAsJsonArray("videoOnDemandInfos")) {
            if ("en".equals(str(e.getAsJsonObject(), "languageCode"))) {
                info = e.getAsJsonObject();
            }
        }
        item.add("title", info.get("title"));
        item.add("image", vod.get("posterImage"));
        item.addProperty("availableAsPackagePlan", vod.getAsJsonArray("packagePlanIds").size() > 0);
        item.addProperty("showResultsInSeasonScreen", false);
        item.addProperty("url", "streannott://app/vod/" + vod.get("id").getAsString());
        item.add("price", vod.get("price"));
        item.add("currency", vod.get("currency"));
        item.add("googleInAppProductId", vod.get("googleInAppProductId"));
        return item;
    }

    /** Free content (no plan, no price), a bought VOD, or a service whose plan holds the VOD. */
    private boolean hasAccess(Account account, JsonObject vod) {
        JsonArray planIds = vod.getAsJsonArray("packagePlanIds");
        boolean priced = vod.has("price") && vod.get("price").getAsDouble() > 0;
        if (planIds.size() == 0 && !priced) {
            return true;
        }
        if (account == null) {
            return false;
        }
        if (account.vods.contains(vod.get("id").getAsString())) {
            return true;
        }
        for (JsonElement planId : planIds) {
            if (hasPlan(account, planId.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private JsonObject tritonInfo(Account account, String externalId) {
        String status = trackVotes.get(externalId + "/" + account.id());
        JsonObject info = new JsonObject();
        info.addProperty("externalId", externalId);
        info.addProperty("status", status == null ? "default" : status);
        info.addProperty("image", base + "img/" + externalId + ".png");
        return info;
    }

    private List<String> wishListOf(Account account, String profileId) {
        String key = profileIdOr404(account, profileId);
        if (!account.wishLists.containsKey(key)) {
            account.wishLists.put(key, new ArrayList<>());
        }
        return account.wishLists.get(key);
    }

    // ---- shop ----

    private boolean hasPlan(Account account, String planId) {
        for (JsonObject service : account.services) {
            if (service.getAsJsonObject("packagePlan").get("id").getAsString().equals(planId)) {
                return true;
            }
        }
        return false;
    }

    private void grantPlan(Account account, JsonObject plan) {
        if (!hasPlan(account, plan.get("id").getAsString())) {
            JsonObject service = new JsonObject();
            service.addProperty("id", next("svc"));
            JsonObject copy = plan.deepCopy();
            copy.addProperty("purchasedByUser", true);
            service.add("packagePlan", copy);
            account.services.add(service);
        }
    }

    private JsonObject services(Account account) {
        JsonObject reply = new JsonObject();
        reply.add("services", gson.toJsonTree(account.services));
        return reply;
    }

    private JsonObject coupon(String code) {
        JsonObject coupon = code == null ? null : coupons.get(code.trim());
        if (coupon == null) {
            throw new ApiError(400, 632, "The coupon does not exist");
        }
        if (!coupon.get("active").getAsBoolean()) {
            throw new ApiError(400, 633, "The coupon is not active");
        }
        return coupon;
    }

    private void checkSoldThrough(JsonObject plan, String purchaseType) {
        if (plan.get("price").getAsDouble() == 0) {
            throw new ApiError(400, 400, "This plan is free");
        }
        if (plan.has("purchaseType") && !purchaseType.equals(str(plan, "purchaseType"))) {
            throw new ApiError(400, 400, "This plan is not sold through " + purchaseType);
        }
    }

    /** The purchase must be one Google Play sold for this SKU and not one another user already used. */
    private void checkPlayPurchase(Account account, Request r, String sku) {
        String purchaseToken = r.form("purchaseToken");
        if (sku == null || !sku.equals(r.form("sku"))) {
            throw new ApiError(400, 400, "The SKU does not match");
        }
        // Google Play is never contacted: a purchase token counts as sold only after
        // arrangePlayPurchase has registered it for this same SKU.
        if (purchaseToken == null || !sku.equals(playPurchases.get(purchaseToken))) {
            throw new ApiError(402, 402, "Google Play knows no such purchase");
        }
        String usedBy = usedPlayTokens.get(purchaseToken);
        if (usedBy != null && !usedBy.equals(account.id())) {
            throw new ApiError(409, 409, "The purchase belongs to another user");
        }
        usedPlayTokens.put(purchaseToken, account.id());
    }

    private JsonObject razorOrder(Account account, String prefix, String kind, JsonObject item) {
        if (!item.has("price") || item.get("price").getAsDouble() <= 0) {
            throw new ApiError(400, 400, "Nothing to pay");
        }
        JsonObject order = new JsonObject();
        // Razorpay is not contacted: the order or subscription id is only made up here and kept in
        // razorOrders. A payment then validates only with a signature built from RAZOR_SECRET, as
        // razorSignature builds it.
        order.addProperty("id", prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 14));
        order.addProperty("amount", Math.round(item.get("price").getAsDouble() * 100));
        order.add("currency", item.get("currency"));
        order.addProperty("status", "created");
        JsonObject stored = order.deepCopy();
        stored.addProperty("userId", account.id());
        stored.addProperty("kind", kind);
        stored.add("itemId", item.get("id"));
        razorOrders.put(order.get("id").getAsString(), stored);
        return order;
    }

    // ---- users ----

    private Account findByLogin(String login) {
        if (login == null) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (login.equalsIgnoreCase(str(account.user, "username"))) {
                return account;
            }
            for (JsonElement email : account.user.getAsJsonArray("emails")) {
                if (login.equalsIgnoreCase(email.getAsString())) {
                    return account;
                }
            }
        }
        return null;
    }

    /** 622 when another account already has the body's username or one of its e-mail addresses. */
    private void checkFree(Account self, JsonObject body) {
        List<String> logins = new ArrayList<>();
        if (str(body, "username") != null) {
            logins.add(str(body, "username"));
        }
        if (body.has("emails") && body.get("emails").isJsonArray()) {
            for (JsonElement email : body.getAsJsonArray("emails")) {
                logins.add(email.getAsString());
            }
        }
        for (String login : logins) {
            Account owner = findByLogin(login);
            if (owner != null && owner != self) {
                throw new ApiError(400, 622, "The username or e-mail address already exists");
            }
        }
    }

    private void copyUserFields(JsonObject from, JsonObject to) {
        for (String field : USER_FIELDS) {
            if (from.has(field) && !from.get(field).isJsonNull()) {
                to.add(field, from.get(field));
            }
        }
        if (!to.has("emails")) {
            to.add("emails", new JsonArray());
        }
    }

    private String password(String password) {
        if (password == null || password.length() < 6) {
            throw new ApiError(400, 400, "The password needs 6 or more characters");
        }
        return password;
    }

    private JsonObject profile(Account account, String profileId) {
        if (account.user.has("accountProfiles")) {
            for (JsonElement e : account.user.getAsJsonArray("accountProfiles")) {
                if (profileId != null && profileId.equals(str(e.getAsJsonObject(), "id"))) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** "" (the user's own) or one of the user's account profiles. */
    private String profileIdOr404(Account account, String profileId) {
        if (profileId == null || profileId.isEmpty()) {
            return "";
        }
        if (profile(account, profileId) == null) {
            throw new ApiError(404, 404, "Unknown account profile");
        }
        return profileId;
    }

    private String voter(Account account, String profileId) {
        return account == null ? null : account.id() + "/" + (profileId == null ? "" : profileId);
    }

    private Account auth(Request r) {
        String header = r.header("Authorization");
        Session session = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
        if (session == null || session.expiresAt <= System.currentTimeMillis()) {
            throw new ApiError(401, 401, "The token is missing, unknown or expired");
        }
        return accounts.get(session.userId);
    }

    private void checkApp(Request r, boolean withAppId) {
        if (!app.get("hash").getAsString().equals(r.header("x-hash-token"))
                || withAppId && !app.get("appId").getAsString().equals(r.header("x-app-id"))) {
            throw new ApiError(401, 401, "Unknown application");
        }
    }

    private JsonObject vodOr404(String id) {
        JsonObject vod = id == null ? null : vods.get(id);
        if (vod == null) {
            throw new ApiError(404, 404, "Unknown VOD");
        }
        return vod;
    }

    private JsonObject planOr404(String id) {
        JsonObject plan = id == null ? null : plans.get(id);
        if (plan == null) {
            throw new ApiError(404, 404, "Unknown package plan");
        }
        return plan;
    }

    private String next(String prefix) {
        return prefix + (++counter);
    }

    private static String str(JsonObject object, String field) {
        JsonElement e = object == null ? null : object.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---- media and pages ----

    /** A small PNG of one colour taken from the name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.7f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, y < 150 ? color.getRGB() : color.darker().getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The bytes of a media file: 32 KiB generated from its name. */
    private static byte[] media(String name) {
        // The bytes are pseudo-random, and the same name always gives the same bytes, so a player
        // that is sent them finds no decodable MP4 or MP3 frames, unlike with real media files.
        byte[] bytes = new byte[32 * 1024];
        new Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }

    private static final String INSIDE_AD_PAGE = "<!DOCTYPE html><html><body style=\"margin:0;background:#000\">"
            + "<video id=\"v\" autoplay playsinline style=\"width:100%;height:100%\"></video>"
            + "<img id=\"i\" style=\"width:100%;display:none\">"
            + "<script>var p=new URLSearchParams(location.search);var ad=/image|banner/.test(p.get('type'))?"
            + "document.getElementById('i'):document.getElementById('v');ad.style.display='block';"
            + "if(ad.tagName==='VIDEO'){ad.muted=p.get('muted')==='true'&&p.get('unmuted')!=='1';"
            + "ad.onplaying=function(){Android.startAd();};ad.onended=function(){Android.stopAd();};}"
            + "else{ad.onload=function(){Android.startAd();};}"
            + "ad.onerror=function(){Android.adError();};ad.src=p.get('url');"
            + "setTimeout(function(){Android.stopAd();},(parseInt(p.get('duration'))||30)*1000);"
            + "</script></body></html>";

    /** The ad tag of VAST campaigns: one linear ad of two seconds. */
    private static final String VAST = "<VAST version=\"3.0\"><Ad id=\"vast1\"><InLine><AdSystem>Stand-in</AdSystem>"
            + "<AdTitle>Spring films</AdTitle><Creatives><Creative><Linear><Duration>00:00:02</Duration><MediaFiles>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">{base}media/ad_vast.mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    private static String buyPage(Request r) {
        return "<!DOCTYPE html><html><body><h2>" + html(r.header("name")) + "</h2><p>" + html(r.header("amount")) + " "
                + html(r.header("currency")) + "</p><p>Card payments cannot be made here.</p>"
                + "<button onclick=\"Android.paymentError('" + html(r.header("dataId")) + "','" + html(r.header("name"))
                + "')\">Cancel</button></body></html>";
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(RAZOR_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1(String data) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ---- HTTP plumbing ----

    private interface Handler {
        Object handle(Request r) throws Exception;
    }

    private static class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != segments.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                if (segments[i].startsWith("{")) {
                    params.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
                } else if (!segments[i].equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static class Request {
        final HttpExchange exchange;
        final Map<String, String> path;
        final Map<String, String> query;
        final byte[] body;
        Map<String, String> form;

        Request(HttpExchange exchange, Map<String, String> path, byte[] body) {
            this.exchange = exchange;
            this.path = path;
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        String path(String name) {
            return path.get(name);
        }

        String query(String name) {
            return query.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String form(String name) {
            if (form == null) {
                form = parseForm(new String(body, StandardCharsets.UTF_8));
            }
            return form.get(name);
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(400, 400, "The body is not a JSON object");
            }
        }

        /** The bytes of one part of a multipart/form-data body, or null. */
        byte[] part(String name) {
            String type = header("Content-Type");
            if (type == null || !type.contains("boundary=")) {
                return null;
            }
            byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int next = indexOf(body, delimiter, headersStart);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (next < 0 || headersEnd < 0 || headersEnd > next) {
                    return null;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
                if (headers.contains("name=\"" + name + "\"")) {
                    byte[] data = new byte[next - 2 - (headersEnd + 4)];
                    System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                    return data;
                }
                start = next;
            }
            return null;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            Map<String, String> seen = new HashMap<>();
            exchange.getRequestHeaders().forEach((name, values) -> seen.put(name.toLowerCase(), values.get(0)));
            seen.put("path", exchange.getRequestMethod() + " " + path);
            synchronized (this) {
                requests.add(seen);
            }
            reply = path.startsWith("/img/") ? image(path.substring(5)) : dispatch(exchange, path, body);
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            reply = new Reply(e.status, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply.status == 200 && exchange.getRequestURI().getPath().matches("/vods/[^/]+/stream")) {
            stream(exchange, reply);
        } else {
            send(exchange, reply.status, reply.type, reply.body);
        }
    }

    /** A VOD's stream goes out as a stream does, a chunk at a time: about eight seconds in all. */
    private static void stream(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(200, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < reply.body.length; at += STREAM_CHUNK) {
                out.write(reply.body, at, Math.min(STREAM_CHUNK, reply.body.length - at));
                out.flush();
                Thread.sleep(STREAM_CHUNK_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange, String path, byte[] body) throws Exception {
        String[] segments = path.replaceAll("^/+|/+$", "").split("/");
        for (Route route : routes) {
            Map<String, String> params = route.match(exchange.getRequestMethod(), segments);
            if (params != null) {
                Object result;
                synchronized (this) {
                    result = route.handler.handle(new Request(exchange, params, body));
                }
                if (result instanceof Reply) {
                    return (Reply) result;
                }
                return result == null ? new Reply(204, null, null)
                        : new Reply(200, "application/json; charset=utf-8", gson.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8));
            }
        }
        throw new ApiError(404, 404, "No such endpoint: " + exchange.getRequestMethod() + " " + path);
    }

    private synchronized Reply image(String name) throws IOException {
        byte[] uploaded = uploadedImages.get(name);
        return new Reply(200, "image/png", uploaded != null ? uploaded : png(name));
    }
}
