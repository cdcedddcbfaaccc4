/*
 * Static helpers wrap an SNS client taken from AWSController.getSNSClient(). They subscribe a
 * device endpoint to a topic, unsubscribe it, publish JSON messages, and map a project id to a
 * platform application ARN. Each successful subscribe or unsubscribe is mirrored in the
 * SharedPreferences file named by R.string.app_name, under the key "snsSubscriptions", as a Gson
 * JSON set that getSubscriptions reads back. Subscribe and the first unsubscribe attempt block the
 * calling thread while SNS answers. Publishing returns at once and reports its outcome from a
 * worker thread.
 */
package com.zalvomex.insidechat.aws;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvomex.insidechat.R;
import com.zalvomex.insidechat.callback.MessageCallback;
import com.zalvomex.insidechat.model.SNSMessage;

import java.util.LinkedHashSet;
import java.util.Set;

public class AWSManager {

    /**
     * Project ids that getARN compares with equals, so a match must be exact and case-sensitive.
     * Each id pairs with one ARN constant below.
     */
    private static final String PROJECT_1_ID = "platform-one.example";
    private static final String PROJECT_2_ID = "platform-two.example";
    private static final String PROJECT_3_ID = "platform-three.example";
    private static final String PROJECT_4_ID = "platform-four.example";
    private static final String PROJECT_5_ID = "platform-five.example";
    private static final String PROJECT_6_ID = "platform-six.example";
    private static final String PROJECT_7_ID = "platform-seven.example";
    private static final String PROJECT_8_ID = "platform-eight.example";
    private static final String PROJECT_9_ID = "platform-nine.example";
    private static final String PROJECT_CRP_RADIOS_ID = "audio-group.example";
    private static final String PROJECT_RTV_ID = "broadcast-daily.example";
    private static final String PROJECT_LETS_BRASIL_ID = "tropic-land.example";
    private static final String PROJECT_E_VIDEO_NEWS_ID = "clip-bulletin.example";

    private static final String PROJECT_EUROPA_PLUS = "continent-plus.example";
    private static final String PROJECT_TVN_PASS = "stream-ticket.example";
    private static final String PROJECT_KRAYON = "sketchpad.example";
    private static final String PROJECT_CINEMIO = "movie-hub.example";
    private static final String PROJECT_MJUZI = "tune-box.example";
    private static final String PROJECT_PLANT_BASED_NETWORK = "green-kitchen.example";
    private static final String PROJECT_PANAM_SPORTS_CHANNEL = "athletics-channel.example";

    /**
     * Platform application ARNs that getARN returns, one per project id above, with ARN5 also
     * serving as the fallback.
     */
    private static final String ARN1 = "arn:aws:sns:us-east-1:000000000000:app/GCM/Platform-FCM";
    private static final String ARN2 = "arn:aws:sns:us-east-1:000000000000:app/GCM/Platform-FCM-2";
    private static final String ARN3 = "arn:aws:sns:us-east-1:000000000000:app/GCM/Platform-FCM-3";
    private static final String ARN4 = "arn:aws:sns:us-east-1:000000000000:app/GCM/Platform-FCM-4";
    private static final String ARN5 = "arn:aws:sns:us-east-1:000000000000:app/GCM/Platform-FCM-5";
    private static final String ARN6 = "arn:aws:sns:us-east-1:000000000000:app/GCM/Platform-FCM-6";
    private static final String ARN7 = "arn:aws:sns:us-east-1:000000000000:app/GCM/Platform-FCM-7";
    private static final String ARN8 = "arn:aws:sns:us-east-1:000000000000:app/GCM/Platform-FCM-8";
    private static final String ARN9 = "arn:aws:sns:us-east-1:000000000000:app/GCM/Platform-FCM-9";
    private static final String ARN_RTV = "arn:aws:sns:us-east-1:000000000000:app/GCM/BroadcastDaily";
    private static final String ARN_CRP_RADIOS = "arn:aws:sns:us-east-1:000000000000:app/GCM/AudioGroupFCM";
    private static final String ARN_LETS_BRASIL = "arn:aws:sns:us-east-1:000000000000:app/GCM/TropicLand";
    private static final String ARN_E_VIDEO_NEWS = "arn:aws:sns:us-east-1:000000000000:app/GCM/ClipBulletinFCM";

    private static final String ARN_EUROPA_PLUS = "arn:aws:sns:us-east-1:000000000000:app/GCM/ContinentPlusFCM";
    private static final String ARN_TVN_PASS = "arn:aws:sns:us-east-1:000000000000:app/GCM/StreamTicketFCM";
    private static final String ARN_KRAYON = "arn:aws:sns:us-east-1:000000000000:app/GCM/Sketchpad";
    private static final String ARN_CINEMIO = "arn:aws:sns:us-east-1:000000000000:app/GCM/MovieHub";
    private static final String ARN_MJUZI = "arn:aws:sns:us-east-1:000000000000:app/GCM/TuneBoxFCM";
    private static final String ARN_PLANT_BASED_NETWORK = "arn:aws:sns:us-east-1:000000000000:app/GCM/GreenKitchenFCM";
    private static final String ARN_PANAM_SPORTS_CHANNEL = "arn:aws:sns:us-east-1:000000000000:app/GCM/ATHLETICS_FCM";

    public static final String CORE_TOPIC_ARN = "arn:aws:sns:us-east-1:000000000000:inside-chat-core-topic";


    public static final String CHANNEL_PREFIX = "ch_";
    public static final String USER_PREFIX = "usr_";
    public static final String RESELLER_PREFIX = "dm_";

    private static final String TAG = "AWS Manager";

    /**
     * Returns the subscription ARN, or null when either argument is empty or anything in the try
     * block throws. The ARN is saved locally before it is returned, so a later getSubscriptions
     * call already lists it.
     */
    public static String subscribeToSNSTopic(String topicARN, String endpoint, Context context){
        try {
            if(TextUtils.isEmpty(topicARN) || TextUtils.isEmpty(endpoint)){
                return null;
            }
            // The "application" protocol tells SNS that the endpoint is a mobile platform endpoint
            // ARN rather than an address such as an email or URL.
            SubscribeResult result = AWSController.getSNSClient()
                    .subscribe(new SubscribeRequest(topicARN, "application", endpoint));
            saveSubsription(context, result.getSubscriptionArn());
            return result.getSubscriptionArn();
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Entry point for a first attempt, so a failure may still schedule the single retry.
     */
    public static void unSubscribeToSNSTopic(String subscriptionArn, Context context){
        unSubscribeToSNSTopic(subscriptionArn, context, false);
    }

    /**
     * isRetry limits the work to two attempts. A failed first attempt starts one thread that calls
     * back with true, and a failure there is only printed. The local record is removed only after
     * SNS accepts the request, so an ARN that failed both times stays in getSubscriptions.
     */
    public static void unSubscribeToSNSTopic(String subscriptionArn, Context context, boolean isRetry){
        if(TextUtils.isEmpty(subscriptionArn)){
            return;
        }
        try {
            AWSController.getSNSClient().unsubscribe(subscriptionArn);
            removeSubsription(context, subscriptionArn);
        } catch (Exception e){
            // Retry once on a background thread
            if (!isRetry){
                // The retry starts immediately with no delay and runs off the caller's thread, so
                // the caller is not told whether it succeeded.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        unSubscribeToSNSTopic(subscriptionArn, context, true);
                    }
                }).start();
            }
            e.printStackTrace();
        }
    }

    /**
     * An empty topic reports error() synchronously on the caller's thread. In every other case the
     * callback fires later on a new worker thread, so callers that touch UI must post back to the
     * main thread. delivered() receives the same message object that was passed in.
     */
    public static void publishToSNSTopic(final String topicARN, final SNSMessage message, final MessageCallback callback){
        if(TextUtils.isEmpty(topicARN)){
            if(callback != null){
                callback.error();
            }
            return;
        }

        // The client is fetched and the request is built on the caller's thread. Only the network
        // call runs on the worker.
        final AmazonSNSClient snsClient = AWSController.getSNSClient();
        final PublishRequest publishRequest = new PublishRequest();
        publishRequest.setTopicArn(topicARN);
        // The message is serialized here, before the thread starts, so changes made to the message
        // object after this call do not alter the published payload.
        publishRequest.setMessage(new Gson().toJson(message));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    snsClient.publish(publishRequest);
                    if(callback != null){
                        callback.delivered(message);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    if(callback != null){
                        callback.error();
                    }
                }
            }
        }).start();
    }

    /**
     * Checks the ids one at a time in this order and returns the first match. For example,
     * "audio-group.example" fails the nine numbered checks and the RTV check, then matches
     * PROJECT_CRP_RADIOS_ID and returns ARN_CRP_RADIOS. A null projectId throws
     * NullPointerException at the first equals call.
     */
    public static String getARN(String projectId){
        if(projectId.equals(PROJECT_1_ID)) {
            return ARN1;
        }else if(projectId.equals(PROJECT_2_ID)) {
            return ARN2;
        }else if(projectId.equals(PROJECT_3_ID)) {
            return ARN3;
        }else if(projectId.equals(PROJECT_4_ID)) {
            return ARN4;
        }else if(projectId.equals(PROJECT_5_ID)) {
            return ARN5;
        }else if(projectId.equals(PROJECT_6_ID)) {
            return ARN6;
        }else if(projectId.equals(PROJECT_7_ID)) {
            return ARN7;
        }else if(projectId.equals(PROJECT_8_ID)) {
            return ARN8;
        }else if(projectId.equals(PROJECT_9_ID)) {
            return ARN9;
        }else if(projectId.equals(PROJECT_RTV_ID)) {
            return ARN_RTV;
        }else if(projectId.equals(PROJECT_CRP_RADIOS_ID)) {
            return ARN_CRP_RADIOS;
        }else if(projectId.equals(PROJECT_LETS_BRASIL_ID)) {
            return ARN_LETS_BRASIL;
        }else if(projectId.equals(PROJECT_E_VIDEO_NEWS_ID)) {
            return ARN_E_VIDEO_NEWS;
        }else if(projectId.equals(PROJECT_EUROPA_PLUS)){
            return ARN_EUROPA_PLUS;
        }else if(projectId.equals(PROJECT_TVN_PASS)){
            return ARN_TVN_PASS;
        }else if(projectId.equals(PROJECT_KRAYON)) {
            return ARN_KRAYON;
        }else if(projectId.equals(PROJECT_CINEMIO)) {
            return ARN_CINEMIO;
        }else if(projectId.equals(PROJECT_MJUZI)) {
            return ARN_MJUZI;
        }else if(projectId.equals(PROJECT_PLANT_BASED_NETWORK)) {
            return ARN_PLANT_BASED_NETWORK;
        }else if(projectId.equals(PROJECT_PANAM_SPORTS_CHANNEL)) {
            return ARN_PANAM_SPORTS_CHANNEL;
        }
        // Unknown projects fall back to the fifth platform application
        return ARN5;
    }


    /**
     * Read-modify-write under the class lock, shared with removeSubsription, so no save or
     * removal is lost. The LinkedHashSet ignores duplicates.
     */
    private static synchronized void saveSubsription(Context context, String subscriptionARN){
        // Gson returns null when no set has been stored yet, so the first save starts a new
        // insertion-ordered set.
        Set<String> subscriptions = getSubscriptions(context);
        if(subscriptions == null){
            subscriptions = new LinkedHashSet<>();
        }
        subscriptions.add(subscriptionARN);
        // Uses the same file and key that getSubscriptions reads. apply() updates the in-memory
        // preferences at once and writes to disk later, so the next locked read sees this change.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("snsSubscriptions", new Gson().toJson(subscriptions)).apply();
    }

    /**
     * Shares the class lock with saveSubsription. If nothing has been stored yet there is nothing
     * to remove, so nothing is written. Removing an ARN that is not in the set rewrites the stored
     * JSON unchanged.
     */
    private static synchronized void removeSubsription(Context context, String subscriptionARN){
        Set<String> subscriptions = getSubscriptions(context);
        if(subscriptions == null){
            return;
        }
        subscriptions.remove(subscriptionARN);
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("snsSubscriptions", new Gson().toJson(subscriptions)).apply();
    }

    /**
     * Returns a newly deserialized set on each call, or null if nothing has been saved. Changing
     * the returned set does not affect what is stored. This method is not synchronized, but each
     * read sees a whole JSON string because every write puts a complete one.
     */
    public static Set<String> getSubscriptions(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        return new Gson().fromJson(sharedPreferences.getString("snsSubscriptions", null), new TypeToken<Set<String>>() {}.getType());
    }
}
