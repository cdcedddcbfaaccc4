/*
 * Robolectric tests that open the player through the `pa` rule and check three features. The radio
 * overlay follows a simulated cue point, and like and dislike clicks are read back from the
 * backend. The chat panel subscribes to and unsubscribes from an SNS topic, shows pushed lines,
 * counts unread ones and publishes typed text. The consent and sign-in dialogs decide whether the
 * chat opens. Every test shares the rule's app, live activity and fake backend, and must call
 * `chatConsent` before it looks for the chat view in the right container.
 */
package com.garrilin.streannott.player;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.tritonmediaplayer.TritonMediaPlayerSingleton;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.LoginActivity;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.zalvomex.exo2player.Player;
import com.zalvomex.insidechat.InsideChatView;
import com.zalvomex.insidechat.aws.AWSManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RadioAndChatTest {

    /**
     * The chat's topic in the fake backend's SNS. The tests count its endpoints to see
     * subscriptions and read its messages to see what was published; its last segment matches the
     * `channelId` that `message` puts in each payload.
     */
    private static final String TOPIC = "arn:aws:sns:us-east-1:000000000000:ch_v1";

    /**
     * A JUnit rule, so each test method gets a fresh `PlayerApp` whose app, backend and live
     * activity are torn down after it.
     */
    @Rule
    public final PlayerApp pa = new PlayerApp();


    /** The backend's vote on a track for the signed-in user, asked through the app's API. */
    private String vote(String artist, String title) throws Exception {
        // Runs the Retrofit call synchronously with `execute()`, so the backend's stored vote can
        // be read right after a click. A non-successful response has a null `body()`, so the
        // chained `getStatus()` throws and the test fails.
        return AppController.getInstance().getApiInterface()
                .getTritonInfo(SharedPreferencesHelper.getFullAccessToken(), "CITYRADIO", artist, title).execute().body().getStatus();
    }

    @Test
    public void radioOverlayFollowsCuePointsAndSendsVotes() throws Exception {
        Player player = pa.openFromPush("v4");
        assertTrue(player.hasOverlay());
        assertEquals("triton://CITYRADIO", player.getCurrentUrl());
        View overlay = player.getOverlayView();
        TextView title = overlay.findViewById(R.id.title);
        assertEquals("City Radio", title.getText().toString());

        // The cue fields are the ones the overlay reads. Artist and title are joined with " - ",
        // so this cue becomes "Ann Artist - Night Drive".
        Bundle cue = new Bundle();
        cue.putString("cue_type", "track");
        cue.putString("track_artist_name", "Ann Artist");
        cue.putString("cue_title", "Night Drive");
        // The cover is served by the fake backend, so the image can load and the drawable is
        // non-null after idling.
        cue.putString("track_cover_url", pa.app.backend.url() + "img/cover.png");
        TritonMediaPlayerSingleton.getInstance().testCuePoint(cue);
        // 1500 ms lets the cover download and the vote lookup finish before the overlay is
        // checked.
        pa.app.idle(1500);
        assertEquals("Ann Artist - Night Drive", title.getText().toString());
        assertNotNull(((ImageView) overlay.findViewById(R.id.img)).getDrawable());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.like_dislike_layout).getVisibility());
        // The cue point disabled voting; the backend's answer through setTritonInfo enables it.
        View like = overlay.findViewById(R.id.triton_like);
        assertTrue(like.isEnabled());

        // Both clicks are for the same track, so the dislike replaces the like and `vote` returns
        // the latest status.
        like.performClick();
        pa.app.idle(1000);
        assertEquals("liked", vote("Ann Artist", "Night Drive"));
        overlay.findViewById(R.id.triton_dislike).performClick();
        pa.app.idle(1000);
        assertEquals("disliked", vote("Ann Artist", "Night Drive"));
    }

    /**
     * Reads every adapter row in order; each row is expected to be a String formatted as "name:
     * text".
     */
    private static List<String> lines(InsideChatView chat) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.chat_messages)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            lines.add((String) adapter.getItem(i));
        }
        return lines;
    }

    /**
     * Builds the JSON payload the chat reads from a push on the "default" key. The channel is
     * fixed to the one in `TOPIC`.
     */
    private static String message(String userId, String name, String text) {
        return "{\"channelId\":\"ch_v1\",\"userId\":\"" + userId + "\",\"userName\":\"" + name + "\",\"text\":\"" + text + "\"}";
    }

    /** Clicks the chat button and answers the chat rules. */
    private void chatConsent(int button) {
        // The click shows the rules dialog, which `getLatestDialog` then returns; `button` is one
        // of the `AlertDialog.BUTTON_*` constants.
        pa.click(R.id.part_controller_chat);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        pa.app.idle(300);
    }

    @Test
    public void chatPanelSubscribesShowsPushesAndPublishes() throws Exception {
        Player player = pa.openFromPush("v1");
        chatConsent(AlertDialog.BUTTON_POSITIVE);
        assertTrue(player.isViewSplitted(Player.RIGHT));
        // The chat panel is the first child of the right container once the view is split.
        InsideChatView chat = (InsideChatView) ((ViewGroup) pa.live.findViewById(R.id.container_right)).getChildAt(0);
        pa.app.idle(1000);
        assertTrue(AppController.isInsideChatViewAttached());
        // One endpoint on the topic and one stored subscription show that opening the panel
        // subscribed exactly once.
        assertEquals(1, pa.app.backend.sns().endpoints(TOPIC).size());
        assertEquals(1, AWSManager.getSubscriptions(pa.live).size());

        pa.push("default", message("u9", "Bo", "Hi all"));
        ((EditText) chat.findViewById(R.id.chat_input)).setText("Hello");
        chat.findViewById(R.id.chat_send).performClick();
        pa.app.idle(1000);
        // Rows appear in arrival order: the pushed line first, then the sent one, shown under the
        // signed-in user's name.
        assertTrue(pa.app.backend.sns().messages(TOPIC).get(0).contains("\"text\":\"Hello\""));
        assertEquals("[Bo: Hi all, Dana: Hello]", lines(chat).toString());

        // Closed: unsubscribed, and the push service keeps messages as unread.
        pa.click(R.id.part_controller_chat);
        pa.app.idle(1000);
        assertFalse(AppController.isInsideChatViewAttached());
        assertTrue(pa.app.backend.sns().endpoints(TOPIC).isEmpty());
        assertTrue(AWSManager.getSubscriptions(pa.live).isEmpty());
        // This push arrives while the panel is closed, so it is only counted as unread.
        pa.push("default", message("u9", "Bo", "Still there?"));
        pa.click(R.id.part_controller_chat);
        // Looked up again because the panel was closed and reopened; the reopened title shows the
        // single unread push.
        chat = (InsideChatView) ((ViewGroup) pa.live.findViewById(R.id.container_right)).getChildAt(0);
        assertEquals("Chat (1 new)", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());

        // Without a topic a message is not sent.
        InsideChatView noTopic = new InsideChatView(pa.live, "", "ch_v1", "endpoint", "u1", "Dana");
        // Split to the left, so the right-hand chat stays in place while this panel's send fails
        // with the `chat_send_failed` toast.
        player.splitView(noTopic, Player.LEFT);
        ((EditText) noTopic.findViewById(R.id.chat_input)).setText("Lost");
        noTopic.findViewById(R.id.chat_send).performClick();
        pa.app.idle(300);
        assertEquals(pa.live.getString(R.string.chat_send_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpersAnswerConsentSignInAndFailedCalls() throws Exception {
        Player player = pa.openFromPush("v1");
        // Declining the rules leaves the player unsplit.
        chatConsent(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(player.isViewSplitted(Player.RIGHT));
        // Accepted, the chat opens; the Instagram call's failure is only logged.
        pa.app.backend.stop();
        chatConsent(AlertDialog.BUTTON_POSITIVE);
        assertTrue(player.isViewSplitted(Player.RIGHT));
        pa.app.idle(1000);
        // The failure shows up only as a log line under the tag "Streannott" that starts with
        // "getApplicationLayout".
        assertTrue(ShadowLog.getLogsForTag("Streannott").stream().anyMatch(l -> l.msg.startsWith("getApplicationLayout")));
        // Closes the chat before the sign-out push, so the next click opens it fresh.
        pa.click(R.id.part_controller_chat);

        // Signed out (a forced logout push), the chat asks to sign in; the button opens the sign-in
        // screen through the hidden control, and the player stays while it is in front.
        pa.push("code", "5");
        pa.click(R.id.part_controller_chat);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertNotNull(pa.next(LoginActivity.class));
        // Leaving the player for the sign-in screen does not finish it.
        pa.leave();
        assertFalse(pa.live.isFinishing());
    }
}
