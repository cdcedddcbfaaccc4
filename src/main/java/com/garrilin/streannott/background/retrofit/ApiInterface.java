/*
 * Retrofit turns each declared method into an HTTP request against the base URL that AppController
 * supplies, sent through the client that carries HeadersInterceptor. Paths have no leading slash,
 * so they resolve under the base URL's own path: with a base ending in /api/, "user" becomes
 * /api/user. The return type decides how a call runs: Call needs execute or enqueue, Observable
 * and Completable come from the RxJava 2 call adapter and send on subscribe, and
 * Observable<Response<...>> also hands back the status code and error body instead of failing on a
 * non-2xx reply.
 */
package com.garrilin.streannott.background.retrofit;

import com.garrilin.streannott.campaign.model.Campaign;
import com.garrilin.streannott.model.ServerUrl;
import com.garrilin.streannott.model.SettopboxDevicesDTO;
import com.garrilin.streannott.model.Token;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.model.instagram.InstagramUserResponse;
import com.garrilin.streannott.model.post.RegisterUser;
import com.garrilin.streannott.model.reseller.ApplicationLayoutDTO;
import com.garrilin.streannott.model.reseller.BasicResellerDTO;
import com.garrilin.streannott.model.reseller.FeaturedContentDTO;
import com.garrilin.streannott.model.reseller.PackagePlan;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.model.user.ServiceDTO;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.model.user.UserServicesDTO;
import com.google.gson.JsonObject;
import com.zalvomex.exo2player.TritonInfo;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's REST API. Signed-in calls carry the OAuth "Authorization" header (and the
 * "x-auth-token" where the app has one); calls made before sign-in carry the app's hash and id as
 * the "x-hash-token" and "x-app-id" headers. Error bodies are {@link CustomError} JSON.
 */
public interface ApiInterface {

    // OAuth

    @FormUrlEncoded
    @POST("oauth/token")
    Call<Token> login(@Field("grant_type") String grantType, @Field("username") String username,
                      @Field("password") String password, @Field("client_id") String clientId);

    /**
     * This shares the oauth/token endpoint with login; the grant_type field tells the server which
     * exchange is meant, and the form carries the refresh token instead of a username and
     * password.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Call<Token> refreshToken(@Field("grant_type") String grantType, @Field("refresh_token") String refreshToken,
                             @Field("client_id") String clientId);

    // App, reseller and devices

    @GET("serverurls")
    Call<ServerUrl> getServerUrl(@Header("x-hash-token") String hash, @Header("x-app-id") String appId);

    /**
     * This uses the same pair of pre-sign-in headers as getServerUrl.
     */
    @GET("reseller/basic")
    Call<BasicResellerDTO> getResellerBasic(@Header("x-hash-token") String hash, @Header("x-app-id") String appId);

    /**
     * Full reseller details need both the Authorization header and the x-auth-token.
     */
    @GET("reseller")
    Call<ResellerDTO> getResellerFull(@Header("Authorization") String fullToken, @Header("x-auth-token") String xAuth);

    @GET("applicationlayout")
    Call<ApplicationLayoutDTO> getApplicationLayout(@Header("Authorization") String fullToken);

    /**
     * The device list is requested with the hash alone, without an app id or user token.
     */
    @GET("stbs")
    Call<List<SettopboxDevicesDTO>> getSTBs(@Header("x-hash-token") String hash);

    /**
     * The device name goes as a form field, and the reply is parsed as a JSON array of devices.
     */
    @FormUrlEncoded
    @POST("stbs")
    Call<List<SettopboxDevicesDTO>> saveSTB(@Header("x-hash-token") String hash, @Field("name") String deviceName);

    // Campaigns

    @GET("campaigns/active")
    Call<Campaign> getActiveCampaign(@Header("x-hash-token") String hash, @Query("placement") String placement,
                                     @Query("userId") String userId, @Query("gender") int gender,
                                     @Query("dateOfBirth") long dateOfBirth);

    /**
     * The ad id is placed in the path; the method declares no header or body parameter of its own.
     */
    @PUT("insideads/{adId}/impression")
    Call<ResponseBody> putInsideAdImpression(@Path("adId") String adId);

    // Users

    @POST("users")
    Call<UserDTO> registerUser(@Header("x-application-token") String applicationToken, @Body RegisterUser body,
                               @Query("countryCode") String countryCode);

    /**
     * Header and form parameters are mixed here: hash, auth token and app id travel as headers,
     * and first name, email and password as form fields, whatever order they are declared in.
     */
    @FormUrlEncoded
    @POST("users/referrer")
    Call<UserDTO> getUserForReferrer(@Header("x-hash-token") String hash, @Header("x-auth-token") String xAuth,
                                     @Field("firstname") String firstname, @Field("email") String email,
                                     @Field("password") String password, @Header("x-app-id") String appId);

    /**
     * Nothing is sent until the Observable is subscribed, and a non-2xx reply arrives as an error,
     * not as a UserDTO; withAccountProfiles is sent as true or false in the query.
     */
    @GET("user")
    Observable<UserDTO> getUser(@Header("Authorization") String fullToken, @Header("x-auth-token") String xAuth,
                                @Query("withAccountProfiles") boolean withAccountProfiles);

    /**
     * The Gson converter serializes the RegisterUser body to JSON; it is the same type used to
     * create the user.
     */
    @PUT("user")
    Call<UserDTO> updateUser(@Header("Authorization") String fullToken, @Header("x-auth-token") String xAuth,
                             @Body RegisterUser body);

    /**
     * Call<Object> lets Gson map the reply into generic maps and lists instead of a model class.
     */
    @FormUrlEncoded
    @PUT("user/password")
    Call<Object> changeUserPassword(@Header("Authorization") String fullToken, @Header("x-auth-token") String xAuth,
                                    @Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword);

    @Multipart
    @POST("user/avatar")
    Call<UserDTO> uploadAvatar(@Header("Authorization") String fullToken, @Part MultipartBody.Part image);

    /**
     * This is a POST with no body; the server gets only the token and the profile id placed in the
     * path.
     */
    @POST("user/accountprofiles/{accountProfileId}/forgotpin")
    Observable<JsonObject> profileForgotPin(@Header("Authorization") String fullToken,
                                            @Path("accountProfileId") String accountProfileId);

    @GET("user/instagram")
    Call<InstagramUserResponse> getInstagramUser(@Header("Authorization") String fullToken,
                                                 @Header("x-auth-token") String xAuth);

    @GET("user/services")
    Call<UserServicesDTO> getUserServices(@Header("Authorization") String fullToken, @Header("x-auth-token") String xAuth);

    /**
     * It sends the same two headers as the other user calls; the reply is parsed as a JSON array
     * of ServiceDTO.
     */
    @GET("user/subscriptions")
    Call<List<ServiceDTO>> getUserSubscriptions(@Header("Authorization") String fullToken,
                                                @Header("x-auth-token") String xAuth);

    /**
     * The service id goes in the path; the raw ResponseBody comes back unparsed, and whoever reads
     * it has to close it.
     */
    @DELETE("user/subscriptions/{serviceId}")
    Call<ResponseBody> cancelRazorSubscription(@Header("Authorization") String fullToken,
                                               @Path("serviceId") String serviceId);

    // Content

    @GET("access/{type}/{contentId}")
    Observable<JsonObject> checkAccess(@Header("Authorization") String fullToken, @Path("contentId") String contentId,
                                       @Path("type") String type, @Query("accountProfileId") String accountProfileId);

    @GET("vods/{vodId}")
    Observable<VideoOnDemand> getVodById(@Header("Authorization") String fullToken, @Path("vodId") String vodId);

    /**
     * For a Completable, success means a 2xx reply and any body is dropped; the vote value and
     * profile id go in the query string.
     */
    @PUT("vods/{vodId}/vote")
    Completable voteVod(@Header("Authorization") String fullToken, @Path("vodId") String vodId,
                        @Query("vote") String vote, @Query("accountProfileId") String accountProfileId);

    @GET("live/{contentId}/resources")
    Call<Object> getLiveResources(@Header("Authorization") String fullToken, @Path("contentId") String contentId);

    /**
     * A form-encoded report with the content id and content type as fields.
     */
    @FormUrlEncoded
    @POST("streams/end")
    Call<ResponseBody> sendStreamEnd(@Header("Authorization") String fullToken, @Field("contentId") String contentId,
                                     @Field("contentType") String contentType);

    /**
     * A null accountProfileId leaves the query parameter out of the URL.
     */
    @GET("wishlist")
    Call<List<FeaturedContentDTO>> getWishListContent(@Header("Authorization") String fullToken,
                                                      @Header("x-auth-token") String xAuth,
                                                      @Query("accountProfileId") String accountProfileId);

    /**
     * The JsonObject is sent as the JSON payload; only the profile id goes in the query.
     */
    @POST("wishlist")
    Completable addToWishList(@Header("Authorization") String fullToken, @Body JsonObject body,
                              @Query("accountProfileId") String accountProfileId);

    /**
     * Removal names the item by vod id in the path, not in a body.
     */
    @DELETE("wishlist/{vodId}")
    Completable removeFromWishList(@Header("Authorization") String fullToken, @Path("vodId") String vodId,
                                   @Query("accountProfileId") String accountProfileId);

    /**
     * Artist and title go in the query string, which Retrofit URL-encodes, so callers pass spaces
     * and punctuation in them unencoded.
     */
    @GET("triton/info")
    Call<TritonInfo> getTritonInfo(@Header("Authorization") String fullToken, @Query("stationId") String stationId,
                                   @Query("artist") String artist, @Query("title") String title);

    /**
     * The vote is sent as form fields: the externalId together with a status string.
     */
    @FormUrlEncoded
    @POST("triton/vote")
    Call<TritonInfo> voteTritonTrack(@Header("Authorization") String fullToken, @Field("externalId") String externalId,
                                     @Field("status") String status);

    // Shop

    @GET("packageplans")
    Call<List<PackagePlan>> getPackagePlans(@Header("Authorization") String fullToken, @Header("x-auth-token") String xAuth,
                                            @Query("withPurchased") boolean withPurchased,
                                            @Query("purchaseType") String purchaseType);

    /**
     * The plan id goes in the path and the data type as a form field; the reply parses as
     * UserServicesDTO.
     */
    @FormUrlEncoded
    @POST("packageplans/{packagePlanId}/free")
    Call<UserServicesDTO> buyFreePlan(@Header("Authorization") String fullToken, @Header("x-auth-token") String xAuth,
                                      @Path("packagePlanId") String packagePlanId, @Field("dataType") String dataType);

    /**
     * Redeeming a coupon returns the same UserServicesDTO type as the purchase calls.
     */
    @FormUrlEncoded
    @POST("coupons/redeem")
    Call<UserServicesDTO> setCouponCode(@Header("Authorization") String fullToken, @Header("x-auth-token") String xAuth,
                                        @Field("code") String code, @Field("packagePlanId") String packagePlanId);

    /**
     * Wrapping the result in Response lets the caller read the status code and error body of a
     * rejected purchase without the Observable failing; restore is sent as a boolean form field.
     */
    @FormUrlEncoded
    @POST("packageplans/{packagePlanId}/inapp")
    Observable<Response<UserServicesDTO>> inAppPurchasePlan(@Header("Authorization") String fullToken,
                                                            @Path("packagePlanId") String packagePlanId,
                                                            @Field("deviceId") String deviceId,
                                                            @Field("deviceKind") String deviceKind,
                                                            @Field("osVersion") String osVersion,
                                                            @Field("zip") String zip,
                                                            @Field("timeZone") String timeZone,
                                                            @Field("packageName") String packageName,
                                                            @Field("sku") String sku,
                                                            @Field("purchaseToken") String purchaseToken,
                                                            @Field("restore") boolean restore);

    /**
     * This is the single-VOD counterpart of inAppPurchasePlan, with the same device and purchase
     * fields but no restore flag.
     */
    @FormUrlEncoded
    @POST("vods/{vodId}/inapp")
    Observable<Response<UserServicesDTO>> inAppPurchaseVod(@Header("Authorization") String fullToken,
                                                           @Path("vodId") String vodId,
                                                           @Field("deviceId") String deviceId,
                                                           @Field("deviceKind") String deviceKind,
                                                           @Field("osVersion") String osVersion,
                                                           @Field("zip") String zip,
                                                           @Field("timeZone") String timeZone,
                                                           @Field("packageName") String packageName,
                                                           @Field("sku") String sku,
                                                           @Field("purchaseToken") String purchaseToken);

    /**
     * This is a POST with no body, so apart from the token the server gets only the plan id in the
     * path; the reply is read as a generic JsonObject.
     */
    @POST("packageplans/{packagePlanId}/razor/order")
    Observable<JsonObject> getOrderIdPlan(@Header("Authorization") String fullToken,
                                          @Path("packagePlanId") String packagePlanId);

    /**
     * Same request shape as getOrderIdPlan, sent to the subscription path.
     */
    @POST("packageplans/{packagePlanId}/razor/subscription")
    Observable<JsonObject> getSubscriptionId(@Header("Authorization") String fullToken,
                                             @Path("packagePlanId") String packagePlanId);

    @POST("vods/{vodId}/razor/order")
    Observable<JsonObject> getOrderIdVod(@Header("Authorization") String fullToken, @Path("vodId") String vodId);

    /**
     * The order id, payment id and signature go as form fields, and the caller interprets the
     * JsonObject reply.
     */
    @FormUrlEncoded
    @POST("razor/validate")
    Observable<JsonObject> validateRazorSignature(@Header("Authorization") String fullToken,
                                                  @Field("orderId") String orderId,
                                                  @Field("razorpayPaymentId") String razorpayPaymentId,
                                                  @Field("razorpaySignature") String razorpaySignature);
}
