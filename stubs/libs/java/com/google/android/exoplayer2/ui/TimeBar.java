// Stand-in for ExoPlayer 2.10's TimeBar; it decodes nothing.
package com.google.android.exoplayer2.ui;

/** A bar showing the playback position and duration, which the user can drag (scrub). */
public interface TimeBar {

    interface OnScrubListener {
        void onScrubStart(TimeBar timeBar, long position);

        void onScrubMove(TimeBar timeBar, long position);

        void onScrubStop(TimeBar timeBar, long position, boolean canceled);
    }

    void addListener(OnScrubListener listener);

    void removeListener(OnScrubListener listener);

    void setEnabled(boolean enabled);

    void setPosition(long position);

    void setDuration(long duration);
}
