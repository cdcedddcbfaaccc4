// Stands in for Amazon SNS's query API as AmazonSNSClient calls it (form-encoded POSTs with
// Action=Subscribe|Unsubscribe|Publish, SNS 2010-03-31 XML answers). Served by BackendStandIn under
// /sns/; any well-formed topic ARN is a topic, made on first use.
package com.garrilin.streannott.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps SNS query-API calls in memory, answering Subscribe, Unsubscribe and Publish with SNS-style
 * XML and exposing topics, endpoints and published messages for inspection.
 */
public class SnsStandIn implements HttpHandler {

    private static final String XMLNS = "http://sns.amazonaws.com/doc/2010-03-31/";

    private final Set<String> topics = new LinkedHashSet<>();
    /** Subscription ARN -> {topic ARN, protocol, endpoint}. */
    private final Map<String, String[]> subscriptions = new LinkedHashMap<>();
    /** Topic ARN -> the messages published to it. */
    private final Map<String, List<String>> messages = new LinkedHashMap<>();

    public synchronized Set<String> topics() {
        return new LinkedHashSet<>(topics);
    }

    /** The endpoints subscribed to a topic. */
    public synchronized List<String> endpoints(String topicArn) {
        List<String> endpoints = new ArrayList<>();
        for (String[] subscription : subscriptions.values()) {
            if (subscription[0].equals(topicArn)) {
                endpoints.add(subscription[2]);
            }
        }
        return endpoints;
    }

    /** The messages published to a topic, oldest first. */
    public synchronized List<String> messages(String topicArn) {
        List<String> list = messages.get(topicArn);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = BackendStandIn.parseForm(new String(BackendStandIn.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        form.putAll(BackendStandIn.parseForm(exchange.getRequestURI().getRawQuery()));
        String action = form.get("Action");
        String requestId = UUID.randomUUID().toString();
        String result;
        try {
            synchronized (this) {
                if ("Subscribe".equals(action)) {
                    result = "<SubscribeResult><SubscriptionArn>" + xml(subscribe(form)) + "</SubscriptionArn></SubscribeResult>";
                } else if ("Unsubscribe".equals(action)) {
                    if (subscriptions.remove(form.get("SubscriptionArn")) == null) {
                        throw new SnsError(404, "NotFound", "Subscription does not exist");
                    }
                    result = "";
                } else if ("Publish".equals(action)) {
                    result = "<PublishResult><MessageId>" + publish(form) + "</MessageId></PublishResult>";
                } else {
                    throw new SnsError(400, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
                }
            }
        } catch (SnsError e) {
            String error = "<ErrorResponse xmlns=\"" + XMLNS + "\"><Error><Type>Sender</Type><Code>" + e.code
                    + "</Code><Message>" + xml(e.getMessage()) + "</Message></Error><RequestId>" + requestId
                    + "</RequestId></ErrorResponse>";
            BackendStandIn.send(exchange, e.status, "text/xml", error.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = "<" + action + "Response xmlns=\"" + XMLNS + "\">" + result
                + "<ResponseMetadata><RequestId>" + requestId + "</RequestId></ResponseMetadata></" + action + "Response>";
        BackendStandIn.send(exchange, 200, "text/xml", body.getBytes(StandardCharsets.UTF_8));
    }

    /** The subscription's ARN; subscribing an endpoint again returns its existing ARN, as SNS does. */
    private String subscribe(Map<String, String> form) {
        String topicArn = topic(form.get("TopicArn"));
        String protocol = form.get("Protocol");
        String endpoint = form.get("Endpoint");
        if (protocol == null || protocol.isEmpty() || endpoint == null || endpoint.isEmpty()) {
            throw new SnsError(400, "InvalidParameter", "Invalid parameter: Protocol and Endpoint are required");
        }
        for (Map.Entry<String, String[]> e : subscriptions.entrySet()) {
            String[] s = e.getValue();
            if (s[0].equals(topicArn) && s[1].equals(protocol) && s[2].equals(endpoint)) {
                return e.getKey();
            }
        }
        // The new ARN comes back at once for every protocol, unlike SNS, which returns "pending
        // confirmation" for protocols such as http or email until the endpoint confirms.
        String arn = topicArn + ":" + UUID.randomUUID();
        subscriptions.put(arn, new String[]{topicArn, protocol, endpoint});
        return arn;
    }

    private String publish(Map<String, String> form) {
        String topicArn = topic(form.containsKey("TopicArn") ? form.get("TopicArn") : form.get("TargetArn"));
        String message = form.get("Message");
        if (message == null || message.isEmpty()) {
            throw new SnsError(400, "InvalidParameter", "Invalid parameter: Empty message");
        }
        // The message is only stored, never delivered to subscribed endpoints as SNS would.
        messages.get(topicArn).add(message);
        return UUID.randomUUID().toString();
    }

    private String topic(String topicArn) {
        if (topicArn == null || !topicArn.startsWith("arn:aws:sns:") || topicArn.split(":").length != 6) {
            throw new SnsError(400, "InvalidParameter", "Invalid parameter: TopicArn");
        }
        // An unseen but well-formed topic ARN becomes a topic here, unlike SNS, which answers
        // NotFound unless the topic was created first.
        if (topics.add(topicArn)) {
            messages.put(topicArn, new ArrayList<>());
        }
        return topicArn;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static class SnsError extends RuntimeException {
        final int status;
        final String code;

        SnsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
