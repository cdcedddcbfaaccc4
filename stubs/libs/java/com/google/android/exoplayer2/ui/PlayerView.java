// Stand-in for ExoPlayer 2.10's PlayerView, built in code; it decodes nothing and shows no video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.spherical.SphericalSurfaceView;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * A video surface, an artwork image, an overlay frame and the controls, stacked in that order.
 * The library inflates its controls from a layout; here the views written inside the PlayerView
 * in XML become the controls ({@link PlayerControlView}). The attribute {@code surface_type}
 * (none 0, surface_view 1 (default), texture_view 2, spherical_view 3) is read when the app
 * declares it. The default artwork shows while the media has tracks but none of video.
 */
public class PlayerView extends FrameLayout implements AdsLoader.AdViewProvider {

    private static final int SURFACE_TYPE_NONE = 0;
    private static final int SURFACE_TYPE_SURFACE_VIEW = 1;
    private static final int SURFACE_TYPE_TEXTURE_VIEW = 2;
    private static final int SURFACE_TYPE_SPHERICAL_VIEW = 3;

    private final View surfaceView;
    private final ImageView artworkView;
    private final FrameLayout adOverlayFrameLayout;
    private final FrameLayout overlayFrameLayout;
    private final PlayerControlView controller;
    private final int ownChildCount;
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            updateForCurrentTrackSelections();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            maybeShowController(false);
        }
    };

    private Player player;
    private boolean useController = true;
    private boolean useArtwork = true;
    private Drawable defaultArtwork;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutParams matchParent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Only surface_type is read from attrs. use_controller, use_artwork, default_artwork,
        // resize_mode, show_timeout and the library's other PlayerView attributes are ignored
        // here, so their setters must be used instead.
        switch (readSurfaceType(context, attrs)) {
            case SURFACE_TYPE_NONE:
                surfaceView = null;
                break;
            case SURFACE_TYPE_TEXTURE_VIEW:
                surfaceView = new TextureView(context);
                break;
            case SURFACE_TYPE_SPHERICAL_VIEW:
                surfaceView = new SphericalSurfaceView(context);
                break;
            default:
                surfaceView = new SurfaceView(context);
                break;
        }
        if (surfaceView != null) {
            // The surface goes straight into this view at full size, with no aspect-ratio frame,
            // so the resize modes that the library's AspectRatioFrameLayout applies have no
            // counterpart here.
            addView(surfaceView, matchParent);
        }
        artworkView = new ImageView(context);
        artworkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        artworkView.setVisibility(GONE);
        addView(artworkView, new LayoutParams(matchParent));
        adOverlayFrameLayout = new FrameLayout(context);
        addView(adOverlayFrameLayout, new LayoutParams(matchParent));
        overlayFrameLayout = new FrameLayout(context);
        addView(overlayFrameLayout, new LayoutParams(matchParent));
        controller = new PlayerControlView(context);
        addView(controller, new LayoutParams(matchParent));
        ownChildCount = getChildCount();
    }

    /** Moves the views written inside this PlayerView in XML into the controls. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        while (getChildCount() > ownChildCount) {
            View child = getChildAt(ownChildCount);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            removeViewAt(ownChildCount);
            controller.addView(child, params);
        }
        controller.bindControls();
    }

    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (useController) {
            controller.setPlayer(player);
        }
        if (player != null) {
            player.addListener(playerListener);
            maybeShowController(false);
        } else {
            hideController();
        }
        updateForCurrentTrackSelections();
    }

    public Player getPlayer() {
        return player;
    }

    public void setUseController(boolean useController) {
        if (this.useController == useController) {
            return;
        }
        this.useController = useController;
        if (useController) {
            controller.setPlayer(player);
        } else {
            controller.hide();
            controller.setPlayer(null);
        }
    }

    public void setUseArtwork(boolean useArtwork) {
        if (this.useArtwork != useArtwork) {
            this.useArtwork = useArtwork;
            updateForCurrentTrackSelections();
        }
    }

    public void setDefaultArtwork(Drawable defaultArtwork) {
        if (this.defaultArtwork != defaultArtwork) {
            this.defaultArtwork = defaultArtwork;
            updateForCurrentTrackSelections();
        }
    }

    public void showController() {
        showController(shouldShowControllerIndefinitely());
    }

    public void hideController() {
        controller.hide();
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        controller.setVisibilityListener(listener);
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        controller.setPlaybackPreparer(playbackPreparer);
    }

    /** The SurfaceView, TextureView or SphericalSurfaceView, as the surface type says; null for none. */
    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public FrameLayout getOverlayFrameLayout() {
        return overlayFrameLayout;
    }

    /** Resumes the spherical surface, if that is the surface; call from the activity's onResume. */
    public void onResume() {
        if (surfaceView instanceof SphericalSurfaceView) {
            ((SphericalSurfaceView) surfaceView).onResume();
        }
    }

    /** Pauses the spherical surface, if that is the surface; call from the activity's onPause. */
    public void onPause() {
        if (surfaceView instanceof SphericalSurfaceView) {
            ((SphericalSurfaceView) surfaceView).onPause();
        }
    }

    @Override
    public ViewGroup getAdViewGroup() {
        return adOverlayFrameLayout;
    }

    @Override
    public View[] getAdOverlayViews() {
        return new View[]{overlayFrameLayout, controller};
    }

    /** A touch shows the controls, or hides them when shown. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch always hides visible controls here. In the library, hide_on_touch or
        // setControllerHideOnTouch can turn that off.
        if (!useController || player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (controller.isVisible()) {
            controller.hide();
        } else {
            maybeShowController(true);
        }
        return true;
    }

    private void maybeShowController(boolean isForced) {
        if (!useController || player == null) {
            return;
        }
        boolean wasShowingIndefinitely = controller.isVisible() && controller.getShowTimeoutMs() <= 0;
        boolean showIndefinitely = shouldShowControllerIndefinitely();
        // There is no ad check here. The library does not auto-show the controls while an ad plays
        // when it is set to hide them during ads.
        if (isForced || wasShowingIndefinitely || showIndefinitely) {
            showController(showIndefinitely);
        }
    }

    private boolean shouldShowControllerIndefinitely() {
        if (player == null) {
            return true;
        }
        int state = player.getPlaybackState();
        return state == Player.STATE_IDLE || state == Player.STATE_ENDED || !player.getPlayWhenReady();
    }

    private void showController(boolean showIndefinitely) {
        if (!useController) {
            return;
        }
        // The timed case always uses 5000 ms here. The library uses its controller show timeout,
        // which show_timeout or setControllerShowTimeoutMs can change.
        controller.setShowTimeoutMs(showIndefinitely ? 0 : PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS);
        controller.show();
    }

    private void updateForCurrentTrackSelections() {
        boolean hasVideo = false;
        boolean hasTracks = player != null && !player.getCurrentTrackGroups().isEmpty();
        if (hasTracks) {
            TrackSelectionArray selections = player.getCurrentTrackSelections();
            for (int i = 0; i < selections.length; i++) {
                TrackSelection selection = selections.get(i);
                if (selection != null && MimeTypes.isVideo(selection.getSelectedFormat().sampleMimeType)) {
                    hasVideo = true;
                }
            }
        }
        // Only the default artwork can show here. The library first looks for artwork in the
        // metadata of the selected tracks and uses the default only when there is none.
        boolean showArtwork = hasTracks && !hasVideo && useArtwork && defaultArtwork != null;
        artworkView.setImageDrawable(showArtwork ? defaultArtwork : null);
        artworkView.setVisibility(showArtwork ? VISIBLE : GONE);
    }

    private static int readSurfaceType(Context context, AttributeSet attrs) {
        int attr = context.getResources().getIdentifier("surface_type", "attr", context.getPackageName());
        if (attrs != null && attr != 0) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeNameResource(i) == attr) {
                    return attrs.getAttributeIntValue(i, SURFACE_TYPE_SURFACE_VIEW);
                }
            }
        }
        return SURFACE_TYPE_SURFACE_VIEW;
    }
}
