/*
 * Builds a poll overlay in code: loadPoll fills a vertical column with the question, one button
 * per answer and a close button. Every button reports to the hosting Context when it implements
 * OnFragmentInteractionListener. An answer calls pollAnswered and then hidePoll, while closing
 * calls only hidePoll.
 */
package com.garrilin.streannott.campaign.inside_poll;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrilin.streannott.R;
import com.garrilin.streannott.campaign.inside_poll.model.Poll;

/**
 * Shows a poll's question with one button per answer and a close button. Answering or closing
 * tells the host (its Context, when it implements OnFragmentInteractionListener).
 */
public class PollView extends FrameLayout {

    public interface OnFragmentInteractionListener {
        void pollAnswered();

        void hidePoll();
    }

    private final LinearLayout content;

    public PollView(Context context) {
        super(context);
        // Black at alpha 200 of 255, so the content under the poll shows faintly through.
        setBackgroundColor(Color.argb(200, 0, 0, 0));
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void loadPoll(Poll poll) {
        // Clearing first lets a reused view show a new poll without stacking the old poll's rows.
        content.removeAllViews();

        TextView question = new TextView(getContext());
        question.setTextColor(Color.WHITE);
        question.setTextSize(18);
        question.setGravity(Gravity.CENTER);
        question.setText(poll.getQuestion());
        content.addView(question);

        // With no answers, only the question and the close button appear.
        if (poll.getAnswers() != null) {
            for (String answer : poll.getAnswers()) {
                Button button = new Button(getContext());
                button.setText(answer);
                // Every answer button triggers the same call, whichever answer was tapped.
                button.setOnClickListener(v -> answered());
                content.addView(button, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        Button close = new Button(getContext());
        close.setText(R.string.core_poll_close);
        close.setOnClickListener(v -> {
            // When the Context is not such a listener, the tap does nothing.
            if (getContext() instanceof OnFragmentInteractionListener) {
                ((OnFragmentInteractionListener) getContext()).hidePoll();
            }
        });
        content.addView(close);
    }

    private void answered() {
        if (getContext() instanceof OnFragmentInteractionListener) {
            OnFragmentInteractionListener listener = (OnFragmentInteractionListener) getContext();
            // pollAnswered always comes before hidePoll.
            listener.pollAnswered();
            listener.hidePoll();
        }
    }
}
