// Stand-in for ExoPlayer 2.10's DefaultTimeBar, drawn in code; it decodes nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.C;

import java.util.concurrent.CopyOnWriteArraySet;

/** A thin bar (played part white) with a round scrubber; dragging it tells the scrub listeners. */
public class DefaultTimeBar extends View implements TimeBar {

    private final CopyOnWriteArraySet<OnScrubListener> listeners = new CopyOnWriteArraySet<>();
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unplayedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private long position;
    private long duration = C.TIME_UNSET;
    private boolean scrubbing;
    private long scrubPosition;

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultTimeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        // Both colors are fixed here, and attrs go only to the superclass. The library's
        // DefaultTimeBar reads played_color, unplayed_color, bar_height and its other attributes
        // from them.
        playedPaint.setColor(0xFFFFFFFF);
        unplayedPaint.setColor(0x33FFFFFF);
        // This view is focusable, but this stub handles no keys. In the library, D-pad left and
        // right move the scrubber and report a scrub to the listeners.
        setFocusable(true);
    }

    @Override
    public void addListener(OnScrubListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(OnScrubListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setPosition(long position) {
        this.position = position;
        invalidate();
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : (int) (26 * density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft() + 6 * density;
        float right = getWidth() - getPaddingRight() - 6 * density;
        float centerY = getHeight() / 2f;
        float halfBar = 2 * density;
        canvas.drawRect(left, centerY - halfBar, right, centerY + halfBar, unplayedPaint);
        if (duration <= 0 || duration == C.TIME_UNSET) {
            return;
        }
        long shown = scrubbing ? scrubPosition : position;
        float x = left + (right - left) * Math.max(0, Math.min(shown, duration)) / duration;
        // Only the played part and the scrubber are drawn. The library also draws a buffered part
        // and ad markers.
        canvas.drawRect(left, centerY - halfBar, x, centerY + halfBar, playedPaint);
        canvas.drawCircle(x, centerY, 6 * density, playedPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || duration <= 0 || duration == C.TIME_UNSET) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scrubbing = true;
                scrubPosition = positionAt(event.getX());
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                for (OnScrubListener listener : listeners) {
                    listener.onScrubStart(this, scrubPosition);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (scrubbing) {
                    scrubPosition = positionAt(event.getX());
                    for (OnScrubListener listener : listeners) {
                        listener.onScrubMove(this, scrubPosition);
                    }
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrubbing) {
                    stopScrubbing(event.getAction() == MotionEvent.ACTION_CANCEL);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void stopScrubbing(boolean canceled) {
        scrubbing = false;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        for (OnScrubListener listener : listeners) {
            listener.onScrubStop(this, scrubPosition, canceled);
        }
        invalidate();
    }

    private long positionAt(float x) {
        float left = getPaddingLeft() + 6 * density;
        float right = getWidth() - getPaddingRight() - 6 * density;
        float fraction = right <= left ? 0 : Math.max(0, Math.min(1, (x - left) / (right - left)));
        return (long) (fraction * duration);
    }
}
