/*
 * Shows a poll or an inside ad in one frame: showPoll destroys the ad player, and getAdPlayerView
 * destroys the poll. "vast" ads go into a fragment placed in the inner container mContainer, while
 * other types load a URL into a lazily created AdPlayerView through a posted handler task. Ad
 * heights come from the view's measured width, so showAd defers itself until the first layout
 * while that width is still zero. destroyAdPlayer cancels pending loads and subscriptions before
 * tearing the player down.
 */
package com.garrilin.streannott.campaign;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.campaign.inside_ad.AdPlayerView;
import com.garrilin.streannott.campaign.inside_ad.model.InsideAd;
import com.garrilin.streannott.campaign.inside_poll.PollView;
import com.garrilin.streannott.campaign.inside_poll.model.Poll;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;
import com.garrilin.streannott.util.Helper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class CampaignView extends FrameLayout {
    private AdPlayerView mAdPlayerView = null;
    private FrameLayout mContainer;
    private PollView mPollView = null;
    /**
     * True from the start of showAd until destroyAdPlayer; outside code can also change it through
     * setAddPlaying.
     */
    private boolean isAddPlaying = false;

    /**
     * Holds the image-size lookup subscription so it can be cleared on detach or in
     * destroyAdPlayer before its result reaches a removed player.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();
    /**
     * Bound to the looper of the thread that constructs the view; it queues the deferred ad loads
     * that destroyAdPlayer cancels.
     */
    private final Handler mHandler = new Handler();

    public CampaignView(Context context) {
        super(context);
        init(context);
    }

    public CampaignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CampaignView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.setForegroundGravity(Gravity.CENTER);
        this.setBackgroundColor(Color.TRANSPARENT);

        mContainer = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        layoutParams.gravity = Gravity.CENTER;
        mContainer.setLayoutParams(layoutParams);
        this.setLayoutParams(layoutParams);
        // The generated id lets the fragment transaction in showAd target this container with
        // replace.
        mContainer.setId(View.generateViewId());
        this.addView(mContainer);
    }

    /**
     * Clears any ad first; with no stored user the whole view is hidden and no poll is shown.
     */
    public void showPoll(Poll poll) {
        destroyAdPlayer();

        if (UserDatabaseProvider.provideUserDataSource().getUser() == null) {
            setVisibility(GONE);
        } else {
            // The PollView is built and loaded only once; while it exists, a poll passed in a
            // later call is not loaded until destroyPoll clears it.
            if (mPollView == null) {
                mPollView = new PollView(getContext());
                mPollView.loadPoll(poll);
            }

            // addView throws if the child already has a parent, so any earlier parent gives it up
            // first.
            if (mPollView.getParent() != null) {
                ((ViewGroup) mPollView.getParent()).removeView(mPollView);
            }

            addView(mPollView);
            setVisibility(VISIBLE);
            mPollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            mPollView.requestLayout();
        }
    }

    public void destroyPoll() {
        if (mPollView != null) {
            removeView(mPollView);
            mPollView.removeAllViews();
            mPollView = null;
            // INVISIBLE, unlike GONE, keeps the view's space in the layout.
            setVisibility(INVISIBLE);
        }
    }

    private void playAd(String url, int delay) {
        // A delay of 0 still defers loading to the next main-loop pass, after the layout params
        // set in showAd apply. destroyAdPlayer drops a load still waiting.
        mHandler.postDelayed(() -> playAd(url), delay);
    }

    private void playAd(String url) {
        getAdPlayerView().loadUrl(url);
    }

    /**
     * Side effect: any poll is destroyed. The player is created hidden and inserted at index 0, so
     * it is drawn beneath mContainer.
     */
    public WebView getAdPlayerView() {
        destroyPoll();
        if (mAdPlayerView == null) {
            mAdPlayerView = new AdPlayerView(getContext());
            mAdPlayerView.setVisibility(View.INVISIBLE);

            if (mAdPlayerView.getParent() != null) {
                ((ViewGroup) mAdPlayerView.getParent()).removeView(mAdPlayerView);
            }
            addView(mAdPlayerView, 0);
        }
        return mAdPlayerView;
    }

    public void releaseAdAudioFocus() {
        mAdPlayerView.getRootView().clearFocus();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Without a poll, getAdPlayerView creates the ad player here if none exists, just so it
        // can be centered.
        if (mPollView != null) {
            ((LayoutParams) mPollView.getLayoutParams()).gravity = Gravity.CENTER;
        } else {
            ((LayoutParams) getAdPlayerView().getLayoutParams()).gravity = Gravity.CENTER;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mDisposable.clear();
        super.onDetachedFromWindow();
    }

    public void destroyAdPlayer() {
        isAddPlaying = false;
        // Dropping posted loads and subscriptions first keeps a delayed playAd or an image-size
        // result from reaching the destroyed web view.
        mHandler.removeCallbacksAndMessages(null);
        mDisposable.clear();
        if (mAdPlayerView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // On API 26 and later every fragment in the activity's framework fragment manager
                // is removed, so any player fragment placed into mContainer goes too; the cast
                // requires the context to be an Activity.
                FragmentManager fm = ((Activity) getContext()).getFragmentManager();
                List<Fragment> fragments = fm.getFragments();
                if (fragments.size() > 0) {
                    for (Fragment fragment : fragments) {
                        ((Activity) getContext()).getFragmentManager().beginTransaction()
                                .remove(fragment)
                                .commitAllowingStateLoss();
                    }
                }
            }
            mContainer.removeAllViews();
            mAdPlayerView.destroy();
            removeView(mAdPlayerView);
            mAdPlayerView = null;
        }
    }

    /**
     * method prepares and displays the ad, either in the Google IMA player (VAST) or in the ad web view
     */
    public void showAd(InsideAd ad, int hasSound) {
        isAddPlaying = true;
        //in case when CampaignView measured dimensions are unknown we need to wait before preparing ad
        if (getMeasuredWidth() == 0) {
            //we're waiting until CampagnView completes layout and got it's size
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // we can proceed with showAd method only one time
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    //starting ad
                    CampaignView.this.showAd(ad, hasSound);
                }
            });
            return;
        }

        // "vast" ads replace whatever fragment sits in mContainer with a GoogleImaPlayerFragment;
        // committing with state loss allowed avoids an exception after the activity has saved its
        // state.
        if (ad != null && "vast".equals(ad.getType())) {//preparing Google IMA player for GoogleImaAd
            mContainer.setVisibility(View.GONE);
            ((Activity) getContext()).getFragmentManager().beginTransaction()
                    .replace(mContainer.getId(), GoogleImaPlayerFragment.newInstance(ad, hasSound))
                    .disallowAddToBackStack()
                    .commitAllowingStateLoss();

            mContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (ad.getShowInsideAdsInFullScreen()) {
                mContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // Integer division runs before the multiply: a width of 1080 gives 1080 / 16 = 67,
                // times 9 = 603, not 607.5.
                mContainer.getLayoutParams().height = getMeasuredWidth() / 16 * 9;
            }
        } else {
            // hidding google player
            mContainer.setVisibility(View.GONE);
            //other ad types
            if (ad != null && ad.getType() != null) {

                // checking weather ad should occupy full height of the view
                if (ad.getShowInsideAdsInFullScreen()) {
                    // Here the web view height is full or 16:9 of the width as above;
                    // "local_image" may later replace it with the image's own ratio.
                    getAdPlayerView().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    getAdPlayerView().getLayoutParams().height = getMeasuredWidth() / 16 * 9;
                }

                if (ad.getType().equals("vast")||ad.getType().equals("local_video")||ad.getType().equals("selfie_ad")||ad.getType().equals("local_image")) {

                    if (ad.getType().equals("local_image")){
                        // The image size is read on a new thread and applied on the main thread:
                        // width 1080 with an 800 by 600 image gives 1080 * 600 / 800 = 810. Any
                        // exception there, such as a zero image width, leaves the earlier height
                        // in place.
                        Observable.fromCallable(() -> AdPlayerView.getImageDimensions(ad.getUrl()))
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<int[]>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {
                                        mDisposable.add(d);
                                    }

                                    @Override
                                    public void onNext(int[] widthHeight) {
                                        try {
                                            getAdPlayerView().getLayoutParams().height=getMeasuredWidth()*widthHeight[1]/widthHeight[0];
                                        } catch (Exception e) {
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.d("t", "onError:  ");
                                    }

                                    @Override
                                    public void onComplete() {

                                    }
                                });
                    }

                    // With sound requested a flag is appended as a query parameter, joined with
                    // "&" when the URL already has a query and with "?" otherwise; the load itself
                    // is posted through the handler.
                    String url = Helper.prepareWebViewAdURL(getContext(), ad);
                    Log.d("Campaign", "showAd with url: " + url);
                    if (hasSound == 1) {
                        String finalUrl = url + (url.contains("?") ? "&" : "?") + "unmuted=1";
                        playAd(finalUrl, 0);
                    } else {
                        playAd(url, 0);
                    }
                } else if (ad.getType().equals("affiliate_banners")) {
                    // Affiliate banners wait getStartAfterSeconds seconds, e.g. 5 becomes a 5000
                    // ms delay, but the impression is reported at once, before the load runs.
                    playAd(ad.getUrl(), ad.getStartAfterSeconds() * 1000);
                    RetrofitTasks.putInsideAdImpression(ad.getId());
                }
            }
        }

    }

    /**
     * Exposes the fragment host container that showAd hides and resizes.
     */
    public FrameLayout getContainerView() {
        return mContainer;
    }

    public boolean isAddPlaying() {
        return isAddPlaying;
    }

    public void setAddPlaying(boolean addPlaying) {
        isAddPlaying = addPlaying;
    }
}
