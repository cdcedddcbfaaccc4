// Stand-in for ExoPlayer 2.10's Timeline; it decodes nothing.
package com.google.android.exoplayer2;

/**
 * The windows of the media being played. The stand-in sources always give one window (see
 * {@link com.google.android.exoplayer2.source.SinglePeriodTimeline}).
 */
public abstract class Timeline {

    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window) {
            throw new IndexOutOfBoundsException();
        }
    };

    public static final class Window {
        public long defaultPositionUs;
        public long durationUs;
        public boolean isSeekable;
        public boolean isDynamic;

        public long getDefaultPositionMs() {
            return C.usToMs(defaultPositionUs);
        }

        public long getDurationMs() {
            return C.usToMs(durationUs);
        }
    }

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window);

    /** The window after this one, or {@link C#INDEX_UNSET} at the end (no repeat here). */
    public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        return windowIndex == getWindowCount() - 1 ? C.INDEX_UNSET : windowIndex + 1;
    }
}
