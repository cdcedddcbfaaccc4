/*
 * Shows one channel's chat from two sources: broadcast JSON messages from other users, and the
 * delivery callback for this user's own publishes. Attaching registers the receiver, marks the
 * view attached in AppController, shows and then clears the unread count, and subscribes on a
 * single-thread worker. Detaching undoes each step, queuing the unsubscribe behind the subscribe.
 */
package com.zalvomex.insidechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrilin.streannott.application.AppController;
import com.google.gson.Gson;
import com.zalvomex.insidechat.aws.AWSManager;
import com.zalvomex.insidechat.callback.MessageCallback;
import com.zalvomex.insidechat.model.SNSMessage;
import com.zalvomex.insidechat.util.Constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat panel of one channel: a message list, an input and a send button. While it is attached
 * the push service hands chat messages to it, and the device endpoint is subscribed to the topic.
 */
public class InsideChatView extends LinearLayout {

    private final String topicArn;
    private final String channelId;
    private final String endpoint;
    private final String userId;
    private final String userName;
    private final ArrayAdapter<String> messages;
    private final EditText input;
    private final TextView title;
    /**
     * A new worker is created on each attach and shut down on detach, so a reattached view gets a
     * fresh one.
     */
    private ExecutorService snsWorker;
    /**
     * Set by the subscribe task on the worker thread and read by the unsubscribe task queued
     * behind it on that same thread, so no other thread touches it.
     */
    private String subscriptionArn;

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decodes the intent's MESSAGE extra as JSON, and messages for other channels are
            // dropped.
            SNSMessage message = new Gson().fromJson(intent.getStringExtra(Constants.MESSAGE), SNSMessage.class);
            // Own messages are shown when their publish is delivered, so their echo is skipped.
            if (message != null && channelId.equals(message.getChannelId()) && !userId.equals(message.getUserId()))
                show(message);
        }
    };

    public InsideChatView(Context context, String topicArn, String channelId, String endpoint, String userId, String userName) {
        super(context);
        this.topicArn = topicArn;
        this.channelId = channelId;
        this.endpoint = endpoint;
        this.userId = userId;
        this.userName = userName;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.chat_view, this, true);
        title = findViewById(R.id.chat_title);
        input = findViewById(R.id.chat_input);
        messages = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.chat_messages)).setAdapter(messages);
        findViewById(R.id.chat_send).setOnClickListener(v -> send());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppController.setInsideChatViewAttached(true);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver,
                new IntentFilter(getContext().getString(R.string.notification_received)));

        // A positive unread count, say 3, picks the title string formatted with 3, otherwise the
        // plain title. The count is cleared right after, so it is shown once.
        int unread = Storage.getUserUnreadMessages(getContext(), channelId);
        title.setText(unread > 0 ? getContext().getString(R.string.chat_title_unread, unread) : getContext().getString(R.string.chat_title));
        Storage.clearUserUnreadMessages(getContext(), channelId);

        // One worker keeps subscribe before unsubscribe; both are blocking network calls.
        final Context appContext = getContext().getApplicationContext();
        snsWorker = Executors.newSingleThreadExecutor();
        snsWorker.execute(() -> subscriptionArn = AWSManager.subscribeToSNSTopic(topicArn, endpoint, appContext));
    }

    @Override
    protected void onDetachedFromWindow() {
        AppController.setInsideChatViewAttached(false);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);

        final Context appContext = getContext().getApplicationContext();
        // Queued rather than run directly, so it waits for a subscribe still in progress. Shutdown
        // then lets both queued tasks finish but refuses new ones.
        snsWorker.execute(() -> AWSManager.unSubscribeToSNSTopic(subscriptionArn, appContext));
        snsWorker.shutdown();
        super.onDetachedFromWindow();
    }

    private void send() {
        // Input that is only whitespace is not sent. The field is cleared before the publish
        // result is known, so failed text is lost and only a toast reports it.
        String text = input.getText().toString().trim();
        if (text.isEmpty())
            return;
        input.setText("");
        AWSManager.publishToSNSTopic(topicArn, new SNSMessage(channelId, userId, userName, text), new MessageCallback() {
            @Override
            public void delivered(SNSMessage message) {
                // post runs the adapter and toast work on the view's UI thread, whatever thread
                // the callback arrives on.
                post(() -> show(message));
            }

            @Override
            public void error() {
                post(() -> Toast.makeText(getContext(), R.string.chat_send_failed, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void show(SNSMessage message) {
        // Rows read "name: text", for example "user: hi". With no user name, only the text is
        // shown.
        messages.add(TextUtils.isEmpty(message.getUserName()) ? message.getText() : message.getUserName() + ": " + message.getText());
    }
}
