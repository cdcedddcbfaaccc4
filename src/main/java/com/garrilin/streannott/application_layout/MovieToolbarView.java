/*
 * Renders the detail header for one video-on-demand item and handles the user's actions on it:
 * rating, wish list, play or buy, and offline download. Nothing is shown until showView runs. It
 * inflates the layout, binds every child view, and fills the view from the item, the access flag
 * and the reseller settings read from preferences. After that, the click handlers,
 * onConfigurationChanged and updateAccess all work on the shared fields mVod, mHasAccess and
 * mFullReseller. Network calls go through one CompositeDisposable, and download progress is polled
 * through one Handler. Both are cleared when the view leaves the window.
 */
package com.garrilin.streannott.application_layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.offline.Download;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.garrilin.streannott.R;
import com.garrilin.streannott.activity.BaseActivity;
import com.garrilin.streannott.activity.DownloadsActivity;
import com.garrilin.streannott.activity.ShopActivity;
import com.garrilin.streannott.activity.players.LivePlayerWithAdsActivity;
import com.garrilin.streannott.analytics.AnalyticsConstants;
import com.garrilin.streannott.analytics.FirebaseAnalyticsBundleBuilder;
import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.background.retrofit.RetrofitTasks;
import com.garrilin.streannott.fragment.BuyVodDialogFragment;
import com.garrilin.streannott.media.MediaDownload;
import com.garrilin.streannott.model.content.Category;
import com.garrilin.streannott.model.content.CategoryInfo;
import com.garrilin.streannott.model.content.Name;
import com.garrilin.streannott.model.content.SerieName;
import com.garrilin.streannott.model.content.VideoOnDemand;
import com.garrilin.streannott.model.reseller.AppSetting;
import com.garrilin.streannott.model.reseller.FeaturedContentDTO;
import com.garrilin.streannott.model.reseller.ResellerDTO;
import com.garrilin.streannott.model.user.UserDTO;
import com.garrilin.streannott.offline.util.DownloadedMediaUtil;
import com.garrilin.streannott.storage.app.AppDatabaseProvider;
import com.garrilin.streannott.storage.user.UserDatabaseProvider;
import com.garrilin.streannott.util.CategoryUtil;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.LikesManager;
import com.garrilin.streannott.util.LocaleHelper;
import com.garrilin.streannott.util.Logger;
import com.garrilin.streannott.util.SharedPreferencesHelper;
import com.garrilin.streannott.util.ViewBackgroundHelper;
import com.garrilin.streannott.util.VodUitls;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * One OnClickListener serves every clickable child, and onClick picks the action by view id, so a
 * new button needs both a listener in setClickListeners and a case in onClick.
 */
public class MovieToolbarView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = MovieToolbarView.class.getSimpleName();

    /**
     * These views are bound in showView from a freshly inflated layout. They stay null until then,
     * so every setter below needs showView to have run first.
     */
    private TextView mSerieNameView;
    private TextView mTitleView;
    private TextView movieYearRatingDurationView;
    private TextView mDescView;
    private TextView movieInfoAudioView;
    private TextView movieInfoSubtitlesView;
    private TextView movieInfoDirectorView;
    private TextView movieInfoStarringView;
    private TextView movieInfoGenreView;
    private ImageView mUpView;
    private ImageView mDownView;
    private ImageView mShareView;
    private ImageView mArtworkView;
    private View mDownloadBtn;
    private ImageView mWishList;
    private ImageView movieHasAccess;

    private TextView mMovieDislikesInfo;
    private TextView mMovieLikesInfo;
    private TextView playTextView;

    private LinearLayout mMovieLikesWrapper;
    private LinearLayout mMovieDislikesWrapper;

    private FrameLayout mMoviePlayWrapper;

    private ProgressBar mMovieProgressBar;
    private ProgressBar mDownloadProgress;

    private View mPlayBtn;

    /**
     * Kept from showView and used only to show the buy dialog when the user has no access.
     */
    private FragmentManager mFragmentManager;
    /**
     * The item on display. rateClicked changes its like counts in place, and updateAccess replaces
     * it whenever the server response carries a content object.
     */
    private VideoOnDemand mVod;
    /**
     * Reseller settings read from preferences in showView. They decide whether the like and
     * dislike buttons are shown, whether downloads are offered, and the play button colours. Every
     * use checks for null first.
     */
    private ResellerDTO mFullReseller;

    /**
     * Stays empty unless a last logged-in profile exists. It is sent with the wish-list add and
     * remove requests.
     */
    private String mAccountProfileId = "";
    /**
     * Where the screen was opened from. It is passed on to every analytics event and to the player
     * intent.
     */
    private String fromLayout;
    private String fromCategory;

    /**
     * oa1 squeezes the wish-list icon horizontally from 1 to 0, and oa2 stretches it back from 0
     * to 1. Both are rebuilt on each showView because they target the newly inflated icon.
     */
    private ObjectAnimator oa1, oa2;

    /**
     * Whether the user may play the item. It picks the play/rent label, the click action, the
     * thumb state and whether downloads are offered.
     */
    private boolean mHasAccess;

    /**
     * Holds every wish-list and access subscription so onDetachedFromWindow can dispose them
     * together.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Used only for the download progress polling. Clearing it with a null token removes every
     * pending poll at once.
     */
    private Handler mHandler = new Handler();

    private Context mContext;

    /**
     * The English name of the item's season category, or empty when there is none. It is only sent
     * with analytics events.
     */
    private String seasonName = "";

    /**
     * The constructors only call the superclass and store the context. No child views exist until
     * showView inflates them.
     */
    public MovieToolbarView(Context context) {
        super(context);
        mContext = context;
    }

    public MovieToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MovieToolbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * After a configuration change, this reapplies the saved app language and rewrites every
     * locale-dependent text.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The locale must be switched before the setters run, because they read their labels from
        // resources.
        String currentLang = SharedPreferencesHelper.getSelectedLanguage();
        Helper.changeLocale(getContext(), currentLang);
        // The mVod check keeps this a no-op before showView has bound the views. setInfo resets
        // its rows before filling them, so running it again rebuilds the rows instead of appending
        // twice.
        if (mVod != null) {
            setTitle(mVod);
            setDescription(mVod);
            setInfo(mVod);
            setPlayButtonText();
        }

    }

    /**
     * Builds the whole view for one item. It can be called again for another item because it
     * removes the old children and inflates a fresh layout. The order matters: mHasAccess and mVod
     * are assigned before the setters that read them, and the views are bound before anything
     * touches them.
     */
    public void showView(VideoOnDemand vod, FragmentManager fragmentManager, boolean hasAccess, String fromLayout, String fromCategory, boolean isInWishList) {
        this.fromLayout = fromLayout;
        this.fromCategory = fromCategory;

        // The season name is taken only when the season category has infos and an English entry is
        // found. Otherwise seasonName keeps whatever value it already had.
        if(vod.getSeasonCategory() != null && vod.getSeasonCategory().getCategoryInfos() != null && !vod.getSeasonCategory().getCategoryInfos().isEmpty()) {
            CategoryInfo categoryInfo = CategoryUtil.findCategoryInfoEnglish(vod.getSeasonCategory().getCategoryInfos());
            if(categoryInfo != null) {
                seasonName = categoryInfo.getName();
            }
        }

        // A screen-visited analytics event is sent on every showView call.
        new FirebaseAnalyticsBundleBuilder().sendSegmentScreenVisitedEvent(AnalyticsConstants.SEGMENT_SCREEN_VOD_DETAILS);
        if (SharedPreferencesHelper.getLastLoggedInAccountProfile() != null)
            mAccountProfileId = SharedPreferencesHelper.getLastLoggedInAccountProfile().getId();

        mFullReseller = SharedPreferencesHelper.getFullReseller();
        mFragmentManager = fragmentManager;

        // Removing the old children before inflating keeps repeated calls from stacking one layout
        // on top of another.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.part_movie_toolbar, this);
        // Copies the current layout direction onto the view, so right-to-left locales mirror the
        // header.
        setLayoutDirection(getContext().getResources().getConfiguration().getLayoutDirection());

        mSerieNameView = findViewById(R.id.serieName);
        mTitleView = findViewById(R.id.movieTitle);
        movieYearRatingDurationView = findViewById(R.id.movieYearRatingDurationInfo);
        mDescView = findViewById(R.id.movieDesc);
        movieInfoAudioView = findViewById(R.id.movieInfoAudio);
        movieInfoSubtitlesView = findViewById(R.id.movieInfoSubtitles);
        movieInfoDirectorView = findViewById(R.id.movieInfoDirector);
        movieInfoStarringView = findViewById(R.id.movieInfoStarring);
        movieInfoGenreView = findViewById(R.id.movieInfoGenre);
        mUpView = findViewById(R.id.movieUp);
        mDownView = findViewById(R.id.movieDown);
        mShareView = findViewById(R.id.movieShare);
        mArtworkView = findViewById(R.id.movieArtwork);
        mMoviePlayWrapper = findViewById(R.id.moviePlay);
        mPlayBtn = findViewById(R.id.playButton);
        movieHasAccess = findViewById(R.id.movieHasAccess);
        playTextView = findViewById(R.id.playTextView);

        mWishList = findViewById(R.id.movieWishList);
        // The animators are created after the icon is looked up, so they animate this layout's
        // icon and not one from an earlier inflate.
        oa1 = ObjectAnimator.ofFloat(mWishList, "scaleX", 1f, 0f);
        oa2 = ObjectAnimator.ofFloat(mWishList, "scaleX", 0f, 1f);

        mDownloadBtn = findViewById(R.id.downloadMovie);
        mDownloadProgress = findViewById(R.id.downloadProgress);

        mMovieLikesInfo = findViewById(R.id.movieLikes);
        mMovieProgressBar = findViewById(R.id.movie_progress);
        mMovieDislikesInfo = findViewById(R.id.movieDislikes);
        mMovieLikesWrapper = findViewById(R.id.movie_likes_wrapper);
        mMovieDislikesWrapper = findViewById(R.id.movie_dislikes_wrapper);


        // The share icon and the access badge start hidden. The badge is shown later by
        // setMovieHasAccess when it applies.
        mShareView.setVisibility(GONE);

        movieHasAccess.setVisibility(GONE);

        this.mHasAccess = hasAccess;
        this.mVod = vod;
        setTitle(vod);

        setDescription(vod);

        setInfo(vod);
        setArtwork(vod);
        // The last watched position and the total duration feed the resume progress bar.
        setMovieProgress(vod.getLastWatchedIndex(), vod.getDuration());
        setSerieName();

        // The icon's selected flag is what wishListClicked reads to choose between adding and
        // removing. It is set only when the item is already listed; otherwise the fresh layout's
        // default remains.
        if (isInWishList){
            mWishList.setSelected(true);
            mWishList.setImageDrawable(getResources().getDrawable(R.drawable.my_list_on));
        }
        mWishList.setVisibility(VISIBLE);

        // setLikes runs here and again inside setMovieHasAccess with the same access flag, so the
        // thumbs end up in the same state either way.
        setLikes(vod, hasAccess);
        setDownload();
        setClickListeners();
        setPlayButton();
        setMovieHasAccess(hasAccess);
        setPlayButtonText();


    }

    /**
     * The series name row is made visible only when the item has series names, using the entry
     * VodUitls picks from the list. Otherwise the row keeps its layout visibility.
     */
    private void setSerieName() {
        if (mVod.getSerieNames() != null && !mVod.getSerieNames().isEmpty()) {
            mSerieNameView.setVisibility(VISIBLE);
            SerieName serieName = VodUitls.findSerieNameInfo(mVod.getSerieNames());
            mSerieNameView.setText(serieName.getName());
        }
    }

    /**
     * The bar appears only when playback has already started. For example, a position of 1200 with
     * a duration of 5400 sets max 5400 and progress 1200, about 22 percent. A position of 0 leaves
     * the bar untouched.
     */
    private void setMovieProgress(int currentDurationInSeconds, int totalDurationInSeconds) {
        if (currentDurationInSeconds > 0) {
            mMovieProgressBar.setVisibility(VISIBLE);
            mMovieProgressBar.setMax(totalDurationInSeconds);
            mMovieProgressBar.setProgress(currentDurationInSeconds);
        }
    }

    /**
     * The play wrapper is made visible only when the item's flag asks for it. Otherwise it keeps
     * its layout visibility.
     */
    private void setPlayButton() {
        if (mVod.isShowPlayButton())
            mMoviePlayWrapper.setVisibility(VISIBLE);
    }

    /**
     * The reseller flags decide whether the like and dislike groups are shown. The counts are
     * always written in short form.
     */
    private void setLikes(VideoOnDemand vod, boolean hasAccess) {
        if (mFullReseller != null){
            if (mFullReseller.isShowLikeButton()){
                mMovieLikesWrapper.setVisibility(VISIBLE);
            }
            if (mFullReseller.isShowDislikeButton()){
                mMovieDislikesWrapper.setVisibility(VISIBLE);
            }
        }

        // roundNum shortens the counts, for example 1250 likes display as 1.2K.
        mMovieLikesInfo.setText(roundNum(vod.getLikes()));
        mMovieDislikesInfo.setText(roundNum(vod.getDislikes()));

        // Without access, both thumbs are disabled and greyed with an SRC_ATOP tint, so taps do
        // nothing.
        if (!hasAccess) {
            mUpView.setEnabled(false);
            mUpView.setColorFilter(Color.parseColor("#808080"), PorterDuff.Mode.SRC_ATOP);

            mDownView.setEnabled(false);
            mDownView.setColorFilter(Color.parseColor("#808080"), PorterDuff.Mode.SRC_ATOP);
        } else {
            mUpView.setEnabled(true);
            mDownView.setEnabled(true);
            mUpView.setColorFilter(null);
            mDownView.setColorFilter(null);
            mUpView.invalidate();
            mDownView.invalidate();

            if (vod.isLikedByUser()) {
                upVote();
            } else if (vod.isDislikedByUser()) {
                downVote();
            } else {
                removeVote();
            }
        }
    }

    /**
     * Shortens a count for display. Values below 1000 are returned unchanged. Larger values are
     * divided by 1000 and cut down, not rounded, to one decimal, so 1250 gives 1.2K and 999999
     * gives 999.9K. From one million up the thousands are shown as a whole number with grouping,
     * so 1500000 gives 1,500K. The separators follow the default locale.
     */
    private String roundNum(int num) {
        double d = Math.abs(num);
        if (num < 1000) {
            return String.valueOf(num);
        } else {
            d = d / 1000;
            if (d < 1000) {
                DecimalFormat dec = new DecimalFormat("###.#");
                dec.setRoundingMode(RoundingMode.DOWN);
                return dec.format(d) + "K";
            } else {
                DecimalFormat dec = new DecimalFormat("#,###");
                dec.setRoundingMode(RoundingMode.DOWN);
                return dec.format(d) + "K";
            }
        }

    }

    /**
     * The image URL is preferred, then the poster URL. Picasso loads it asynchronously into the
     * artwork view. When both URLs are empty the artwork is hidden.
     */
    private void setArtwork(VideoOnDemand vod) {
        if (!TextUtils.isEmpty(vod.getImage())) {
            Picasso.get().load(vod.getImage()).into(mArtworkView);
        } else if (!TextUtils.isEmpty(vod.getPosterImage())) {
            Picasso.get().load(vod.getPosterImage()).into(mArtworkView);
        } else {
            mArtworkView.setVisibility(GONE);
        }
    }

    /**
     * The access badge is shown only when the user lacks access and the item shows a play button.
     * setLikes then runs again so the thumbs follow the new access state; updateAccess relies on
     * this.
     */
    private void setMovieHasAccess(boolean hasAccess) {
        movieHasAccess.setVisibility(mVod != null && !hasAccess && mVod.isShowPlayButton() ? VISIBLE : GONE);
        setLikes(mVod, hasAccess);
    }

    /**
     * The play wrapper and the inner play button both lead to playMovie, so a tap on either part
     * of the button works.
     */
    private void setClickListeners() {
        mWishList.setOnClickListener(this);
        mUpView.setOnClickListener(this);
        mDownView.setOnClickListener(this);
        mShareView.setOnClickListener(this);
        mArtworkView.setOnClickListener(this);
        mPlayBtn.setOnClickListener(this);
        mMoviePlayWrapper.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
        mDownloadProgress.setOnClickListener(this);

    }

    /**
     * The localized title is parsed as HTML so entities and simple tags in it render. Nothing is
     * written when the item has no info list.
     */
    private void setTitle(VideoOnDemand vod) {
        if (vod.getVideoOnDemandInfos() != null) {
            mTitleView.setText(Html.fromHtml(VodUitls.findVideoOnDemandInfo(vod.getVideoOnDemandInfos()).getTitle()));
        }
    }

    /**
     * The label reads play when the user has access or the item is available through a package
     * plan, and rent otherwise. These are the same three cases playMovie branches on.
     */
    private void setPlayButtonText() {
        if (mHasAccess) {
            playTextView.setText(getContext().getString(R.string.play));
        } else if (mVod.isAvailableAsPackagePlan()) {
            playTextView.setText(getContext().getString(R.string.play));
        } else {
            playTextView.setText(getContext().getString(R.string.rent));
        }
        // The reseller colours are applied only when both the button colour and the text colour
        // are non-empty. They are then parsed with Color.parseColor for the rounded background,
        // the icon tint (MULTIPLY) and the label.
        if (mFullReseller != null && !TextUtils.isEmpty(mFullReseller.getAppButtonsColor())
                && !TextUtils.isEmpty(mFullReseller.getAppButtonsTextColor())) {
            ViewBackgroundHelper.setRoundedBackground(findViewById(R.id.moviePlay),
                    Color.parseColor(mFullReseller.getAppButtonsColor()), getContext());
            ((ImageView) findViewById(R.id.playImageView)).setColorFilter(Color.parseColor(mFullReseller.getAppButtonsTextColor()),
                    PorterDuff.Mode.MULTIPLY);
            playTextView.setTextColor(Color.parseColor(mFullReseller.getAppButtonsTextColor()));
        }
    }

    /**
     * Updates the counts on screen right away and reports the toggle to LikesManager. For example,
     * with 10 likes, 3 dislikes and the down thumb selected, tapping up gives 11 likes and 2
     * dislikes and selects up. Tapping up again gives 10 likes and clears the vote. Counts are not
     * taken below zero when a like, or a dislike being replaced, is removed. The like event is
     * sent to analytics only when a vote is added.
     */
    private void rateClicked(boolean up) {
        if (up) {
            if (!mUpView.isSelected()) {
                sendSegmentLikeEvent(true);
                LikesManager.toggleLike(mVod.getId(), true);
                mVod.setLikes(mVod.getLikes() + 1);
                mMovieLikesInfo.setText(roundNum(mVod.getLikes()));
                if (mDownView.isSelected()) {
                    if (mVod.getDislikes() > 0)
                        mVod.setDislikes(mVod.getDislikes() - 1);
                    mMovieDislikesInfo.setText(roundNum(mVod.getDislikes()));
                }
                upVote();
            } else {
                LikesManager.toggleLike(mVod.getId(), false);
                if (mVod.getLikes() > 0)
                    mVod.setLikes(mVod.getLikes() - 1);
                mMovieLikesInfo.setText(roundNum(mVod.getLikes()));
                if (mDownView.isSelected()) {
                    if (mVod.getDislikes() > 0)
                        mVod.setDislikes(mVod.getDislikes() - 1);
                    mMovieDislikesInfo.setText(roundNum(mVod.getDislikes()));
                }
                removeVote();
            }
        } else {
            if (!mDownView.isSelected()) {
                sendSegmentLikeEvent(false);

                LikesManager.toggleDislike(mVod.getId(), true);
                mVod.setDislikes(mVod.getDislikes() + 1);
                mMovieDislikesInfo.setText(roundNum(mVod.getDislikes()));
                if (mUpView.isSelected()) {
                    if (mVod.getLikes() > 0)
                        mVod.setLikes(mVod.getLikes() - 1);
                    mMovieLikesInfo.setText(roundNum(mVod.getLikes()));
                }
                downVote();
            } else {
                removeVote();
                LikesManager.toggleDislike(mVod.getId(), false);
                mVod.setDislikes(mVod.getDislikes() - 1);
                mMovieDislikesInfo.setText(roundNum(mVod.getDislikes()));
                if (mUpView.isSelected()) {
                    if (mVod.getLikes() > 0)
                        mVod.setLikes(mVod.getLikes() - 1);
                    mMovieLikesInfo.setText(roundNum(mVod.getLikes()));
                }
                removeVote();
            }
        }
    }

    /**
     * Reports a like (true) or a dislike (false), with the English title, the series name and the
     * season name, tagged as content type "vod".
     */
    private void sendSegmentLikeEvent(boolean like){
            new FirebaseAnalyticsBundleBuilder()
                    .sendSegmentContentLiked(mVod.getId(),
                            fromLayout,
                            fromCategory,
                            VodUitls.findSerieNameInfo(mVod.getSerieNames()).getName(),
                            mVod.getSeriesId(),
                            seasonName,
                            null,
                            VodUitls.findVideoOnDemandInfoEnglish(mVod.getVideoOnDemandInfos()).getTitle(),
                            "vod",
                            like);
    }

    /**
     * removeVote, downVote and upVote set both the icon and the selected flag of each thumb.
     * rateClicked reads those flags to know the current vote.
     */
    private void removeVote() {
        mDownView.setSelected(false);
        mDownView.setImageResource(R.drawable.ic_outline_thumb_down_36dp);
        mUpView.setImageResource(R.drawable.ic_outline_thumb_up_36dp);
        mUpView.setSelected(false);
    }

    private void downVote() {
        mDownView.setSelected(true);
        mDownView.setImageResource(R.drawable.ic_thumb_down_white_36dp);
        mUpView.setImageResource(R.drawable.ic_outline_thumb_up_36dp);
        mUpView.setSelected(false);
    }

    private void upVote() {
        mUpView.setSelected(true);
        mUpView.setImageResource(R.drawable.ic_thumb_up_white_36dp);
        mDownView.setImageResource(R.drawable.ic_outline_thumb_down_36dp);
        mDownView.setSelected(false);
    }

    private void shareClicked() {
    }

    /**
     * The icon is disabled until the request finishes, so a second tap cannot start a parallel
     * request. The selected flag chooses removal or addition, and the analytics event is sent
     * before the server answers. The pulse starts at once. On success, cancelling oa1 starts oa2,
     * which stretches the icon back and swaps in the new drawable, and the selected flag flips. On
     * failure, wishListFailed keeps the old state.
     */
    private void wishListClicked() {
        mWishList.setEnabled(false);

        if (mWishList.isSelected()) {
            animateWishListImage(getResources().getDrawable(R.drawable.my_list_off));
            new FirebaseAnalyticsBundleBuilder()
                    .sendSegmentContentAddedToWishlist(mVod.getId(),
                            fromLayout,
                            fromCategory,
                            VodUitls.findSerieNameInfo(mVod.getSerieNames()).getName(),
                            mVod.getSeriesId(),
                            seasonName,
                            null,
                            VodUitls.findVideoOnDemandInfoEnglish(mVod.getVideoOnDemandInfos()).getTitle(),
                            "vod",
                            false);
            mCompositeDisposable.add(AppController.getInstance().getApiInterface().removeFromWishList(
                    SharedPreferencesHelper.getFullAccessToken(),
                    mVod.getId(),
                    mAccountProfileId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        mWishList.setSelected(false);
                        oa1.cancel();
                        mWishList.setEnabled(true);
                    }, e -> {
                        mWishList.setEnabled(true);
                        wishListFailed();
                    }));
        } else {
            // The add request sends a JSON body with the content type "vod" and the item id. The
            // remove request passes the id directly.
            JsonObject jsonObject = new JsonObject();
            try {
                jsonObject.addProperty("type", "vod");
                jsonObject.addProperty("contentId", mVod.getId());
            } catch (JsonIOException e) {
                e.printStackTrace();
            }
            new FirebaseAnalyticsBundleBuilder()
                    .sendSegmentContentAddedToWishlist(mVod.getId(),
                            fromLayout,
                            fromCategory,
                            VodUitls.findSerieNameInfo(mVod.getSerieNames()).getName(),
                            mVod.getSeriesId(),
                            seasonName,
                            null,
                            VodUitls.findVideoOnDemandInfoEnglish(mVod.getVideoOnDemandInfos()).getTitle(),
                            "vod",
                            true);
            animateWishListImage(getResources().getDrawable(R.drawable.my_list_on));
            mCompositeDisposable.add(AppController.getInstance().getApiInterface().addToWishList(
                    SharedPreferencesHelper.getFullAccessToken(),
                    jsonObject,
                    mAccountProfileId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        mWishList.setSelected(true);
                        oa1.cancel();
                        mWishList.setEnabled(true);
                    }, e -> {
                        mWishList.setEnabled(true);
                        wishListFailed();
                    }));
        }
    }

    /**
     * A failed request leaves the selected state as it was: the pulse stops and oa2 grows the icon
     * back without swapping its drawable, and the user is told.
     */
    private void wishListFailed() {
        oa2.removeAllListeners();
        oa1.cancel();
        // Errors go to the hosting BaseActivity's snackbar when there is one, and to a short Toast
        // otherwise. The same pattern appears in download and updateAccess.
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).showSnackbarMessage(R.string.server_error_try_again);
        } else {
            Toast.makeText(getContext(), R.string.server_error_try_again, Toast.LENGTH_SHORT).show();
        }
    }

    private void animateWishListImage(Drawable drawable) {
        // Listeners of an earlier tap are dropped, so each cancel starts oa2 once and only this
        // tap's drawable is applied.
        oa1.removeAllListeners();
        oa2.removeAllListeners();
        // oa1 repeats forever in reverse at 500 ms per pass, so the icon keeps pulsing 1 to 0 to 1
        // until it is cancelled. Because it never ends on its own, only the cancel callback starts
        // oa2.
        oa1.setRepeatCount(ValueAnimator.INFINITE);
        oa1.setRepeatMode(ValueAnimator.REVERSE);
        oa1.setDuration(500);
        oa1.setInterpolator(new DecelerateInterpolator());
        oa2.setInterpolator(new AccelerateDecelerateInterpolator());
        oa2.setDuration(500);
        oa1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                oa2.start();
            }
        });

        // The drawable is swapped only when oa2 finishes, after the icon has grown back from zero
        // width.
        oa2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mWishList.setImageDrawable(drawable);
            }
        });

        oa1.start();
    }

    /**
     * Removing pending polls and disposing the requests stops their callbacks from touching this
     * view once it is off screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacksAndMessages(null);
        mCompositeDisposable.dispose();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.movieShare:
                shareClicked();
                break;
            case R.id.movieUp:
                rateClicked(true);
                break;
            case R.id.movieDown:
                rateClicked(false);
                break;
            case R.id.movieWishList:
                wishListClicked();
                break;
            case R.id.moviePlay:
            case R.id.playButton:
                playMovie();
                break;
            // A selected download button means setDownload saw a completed download, so the tap
            // opens the downloads screen instead of starting a download.
            case R.id.downloadMovie:
                if (v.isSelected()) {
                    getContext().startActivity(new Intent(getContext(), DownloadsActivity.class));
                } else {
                    download();
                }
                break;
            // Tapping the progress bar removes the running download through MediaDownload.
            case R.id.downloadProgress:
                MediaDownload.removeDownload(mVod.getId());
                break;
        }
    }

    /**
     * The button stays disabled until an outcome re-enables it. There are three cases. If
     * isDownloaded reports the id, the record is updated and setDownload redraws the control. If a
     * download record exists, it is updated and the view switches to the progress bar and starts
     * polling. Otherwise a new download starts from the stream URI; its start callback switches to
     * progress and sends analytics, and its error callback re-enables the button and shows the
     * message.
     */
    private void download() {
        mDownloadBtn.setEnabled(false);
        if (DownloadedMediaUtil.isDownloaded(mVod.getId())) {
            DownloadedMediaUtil.updateDownload(mVod, () -> {
                setDownload();
            });
        } else if (DownloadedMediaUtil.getDownload(mVod.getId()) != null) {
            DownloadedMediaUtil.updateDownload(mVod, () -> {
                mDownloadBtn.setEnabled(true);
                mDownloadBtn.setVisibility(GONE);
                mDownloadProgress.setVisibility(VISIBLE);
                startProgressWatcher();
            });
        } else {
            MediaDownload.download(AppController.getInstance(), mVod,
                    MediaDownload.getStreamUri(mVod.getId()), new MediaDownload.DownloadListener() {
                        @Override
                        public void downloadStarted() {
                            mDownloadBtn.setEnabled(true);
                            mDownloadBtn.setVisibility(GONE);
                            mDownloadProgress.setVisibility(VISIBLE);
                            startProgressWatcher();

                            new FirebaseAnalyticsBundleBuilder()
                                    .sendSegmentContentDownloadStarted(mVod.getId(),
                                            fromLayout,
                                            fromCategory,
                                            VodUitls.findSerieNameInfo(mVod.getSerieNames()).getName(),
                                            mVod.getSeriesId(),
                                            seasonName,
                                            null,
                                            VodUitls.findVideoOnDemandInfoEnglish(mVod.getVideoOnDemandInfos()).getTitle(),
                                            "vod");
                        }

                        @Override
                        public void downloadError(String message) {
                            mDownloadBtn.setEnabled(true);
                            if (getContext() instanceof BaseActivity) {
                                ((BaseActivity) getContext()).showSnackbarMessage(message);
                            } else {
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    private void showSubscriptionMessage() {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        try {
            alertDialog.setMessage(LocaleHelper.getStringWithLocaleById(R.string.movie_subscription_message, SharedPreferencesHelper.getSelectedLanguage(), getContext()));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", (dialog, which) -> {
                getContext().startActivity(new Intent(getContext(), ShopActivity.class));
            });
            alertDialog.show();

            TextView messageText = alertDialog.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setGravity(Gravity.CENTER);
            }
        } catch (Exception e) {
            Logger.logError("showAlert ", e);
        }
    }

    /**
     * With access, any running floating-player stream is ended first, then the player opens with
     * the analytics context. Without access, a package-plan item leads to the voucher alert, and
     * any other item to the buy dialog.
     */
    private void playMovie() {
        if (mHasAccess) {
            if (AppController.isFloatingPlaying && SharedPreferencesHelper.getFloatingPlayerContent() != null
                    && SharedPreferencesHelper.getFloatingPlayerContentType() != null) {
                RetrofitTasks.sendStreamEndRequest();
            }
            getContext().startActivity(LivePlayerWithAdsActivity.getIntent(getContext(), mVod, fromLayout, fromCategory));
        } else if (mVod.isAvailableAsPackagePlan()) {
            prepareVoucherCode();
        } else {
            showBuyVodDialog(mVod);
        }
    }

    /**
     * Asks the server again whether the user may watch the item; it does nothing before showView.
     * On success it stores hasAccess and replaces mVod when the response includes content. It then
     * redraws only the access badge, the thumbs and the download control. An error leaves the
     * state unchanged and shows a retry message.
     */
    public void updateAccess() {
        if (mVod != null) {
            mCompositeDisposable.add(AppController.getInstance().getApiInterface()
                    .checkAccess(SharedPreferencesHelper.getFullAccessToken(),
                            mVod.getId(), "vod",
                            SharedPreferencesHelper.getLastLoggedInAccountProfile() != null ? SharedPreferencesHelper.getLastLoggedInAccountProfile().getId() : "")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((result) -> {
                        mHasAccess = result.get("hasAccess").getAsBoolean();
                        if (result.has("content")) {
                            mVod = new Gson().fromJson(result.get("content"), VideoOnDemand.class);
                        }
                        setMovieHasAccess(mHasAccess);
                        setDownload();
                    }, e -> {
                        if (getContext() instanceof BaseActivity) {
                            ((BaseActivity) getContext()).showSnackbarMessage(R.string.server_error_try_again);
                        } else {
                            Toast.makeText(getContext(), R.string.server_error_try_again, Toast.LENGTH_SHORT).show();
                        }
                    }));
        }
    }

    /**
     * Runs only when the user has access and both the reseller and the item offer downloads.
     * Otherwise the controls are left as they are. A missing download, or one not linked to the
     * logged-in user, maps to state -1, which falls to the default branch and shows a fresh
     * download button.
     */
    private void setDownload() {
        if (mHasAccess && mFullReseller != null && mFullReseller.isHasDownloadOption() &&
                mVod != null && mVod.isHasDownloadOption()) {

            UserDTO loggedInUser = UserDatabaseProvider.provideUserDataSource().getUser();
            Download download = DownloadedMediaUtil.getDownload(mVod.getId());
            boolean isLinkedWithUser = DownloadedMediaUtil.getIsDownloadLinkedWithUser(download, loggedInUser, mFullReseller);
            int downloadState = (download != null && isLinkedWithUser) ? download.state : -1;
            switch (downloadState) {
                case Download.STATE_STOPPED:
                case Download.STATE_FAILED:
                    // stopped or failed downloads are discarded so the user can start over
                    MediaDownload.deleteItem(mVod.getId());
                    mDownloadBtn.setVisibility(VISIBLE);
                    mDownloadProgress.setVisibility(GONE);
                    mDownloadBtn.setSelected(false);
                    mDownloadBtn.setEnabled(true);
                    break;
                // While the download is queued, running or restarting, polling continues and the
                // bar shows the rounded percentage, so 42.6 displays as 43.
                case Download.STATE_QUEUED:
                case Download.STATE_DOWNLOADING:
                case Download.STATE_RESTARTING:
                    startProgressWatcher();
                    mDownloadBtn.setVisibility(GONE);
                    mDownloadProgress.setVisibility(VISIBLE);
                    mDownloadProgress.setProgress(Math.round(download.getPercentDownloaded()));
                    break;
                // A completed download selects the button, so onClick opens the downloads screen.
                // Pending polls are removed, which ends the loop in startProgressWatcher. The
                // completed event is sent every time this branch runs, including the first render
                // of an already downloaded item.
                case Download.STATE_COMPLETED:
                    mDownloadProgress.setVisibility(GONE);
                    mDownloadBtn.setSelected(true);
                    mDownloadBtn.setVisibility(VISIBLE);
                    mDownloadBtn.setEnabled(true);

                    new FirebaseAnalyticsBundleBuilder()
                            .sendSegmentContentDownloadCompleted(mVod.getId(),
                                    fromLayout,
                                    fromCategory,
                                    VodUitls.findSerieNameInfo(mVod.getSerieNames()).getName(),
                                    mVod.getSeriesId(),
                                    seasonName,
                                    null,
                                    VodUitls.findVideoOnDemandInfoEnglish(mVod.getVideoOnDemandInfos()).getTitle(),
                                    "vod");

                    mHandler.removeCallbacksAndMessages(null);
                    break;
                default:
                    mDownloadBtn.setVisibility(VISIBLE);
                    mDownloadProgress.setVisibility(GONE);
                    mDownloadBtn.setSelected(false);
                    mDownloadBtn.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Polls the download state every 3000 ms by rescheduling itself. Pending callbacks are cleared
     * first so repeated calls never run parallel loops. The next poll is scheduled before the state
     * is read, so that a completed download clears it: the loop ends on completion or when the
     * view is detached.
     */
    private void startProgressWatcher() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(() -> {
            startProgressWatcher();
            setDownload();
        }, 3000);
    }

    /**
     * Returns without any feedback when the reseller settings or the "shop" app setting are
     * missing. The shop setting is only checked for presence. Otherwise the localized subscription
     * message is shown through the shared no-access alert, with the reseller's voucher flag.
     */
    private void prepareVoucherCode() {
        AppSetting appSettings = AppDatabaseProvider.provideAppSettingsDataSource().getAppSetting("shop");
        if (mFullReseller == null || appSettings == null) {
            return;
        }
        String message = LocaleHelper.getStringWithLocaleById(R.string.movie_subscription_message,
                SharedPreferencesHelper.getSelectedLanguage(), getContext());
        Helper.showAlertNoAccess(getContext(), message, mFullReseller.isShowMessageForVaucher(), true);
    }

    /**
     * Wraps the item in a FeaturedContentDTO for the purchase dialog. The fragment manager from
     * showView hosts it, tagged with the dialog's class name.
     */
    private void showBuyVodDialog(VideoOnDemand vod){
        FeaturedContentDTO vodInfo = new FeaturedContentDTO(vod);
        BuyVodDialogFragment buyVodDialogFragment = BuyVodDialogFragment.newInstance(vodInfo);
        buyVodDialogFragment.show(mFragmentManager, BuyVodDialogFragment.class.getSimpleName());
    }

    /**
     * Line breaks are turned into <br /> before HTML parsing, because Html.fromHtml would
     * otherwise fold them into spaces. The text is then collapsed to three lines, with lower-case
     * more and less labels each prefixed by "...".
     */
    private void setDescription(VideoOnDemand vod) {
        if (vod.getVideoOnDemandInfos() != null) {
            String description = VodUitls.findVideoOnDemandInfo(vod.getVideoOnDemandInfos()).getDescription();
            if(!TextUtils.isEmpty(description)) {
                String desc = description.replaceAll("(\r\n|\n)", "<br />");
                mDescView.setText(Html.fromHtml(desc));
            }
            makeTextViewResizable(mDescView, 3, "..." +
                            getResources().getString(R.string.more).toLowerCase(),
                    "..." + getResources().getString(R.string.less).toLowerCase(), true);
        }
    }

    /**
     * Every row is first reset to its grey "Label : " prefix and hidden. A row is shown again only
     * if something is appended, so a second call after a language change rebuilds the rows instead
     * of extending them.
     */
    private void setInfo(VideoOnDemand vod) {
        movieInfoAudioView.setTextColor(Color.parseColor("#a8a8a8"));
        movieInfoAudioView.setText(String.format("%s : ", getResources().getString(R.string.audio)));
        movieInfoAudioView.setVisibility(GONE);
        movieInfoSubtitlesView.setTextColor(Color.parseColor("#a8a8a8"));
        movieInfoSubtitlesView.setText(String.format("%s : ", getResources().getString(R.string.subtitles)));
        movieInfoSubtitlesView.setVisibility(GONE);
        movieInfoDirectorView.setTextColor(Color.parseColor("#a8a8a8"));
        movieInfoDirectorView.setText(String.format("%s : ", getResources().getString(R.string.director)));
        movieInfoDirectorView.setVisibility(GONE);
        movieInfoStarringView.setTextColor(Color.parseColor("#a8a8a8"));
        movieInfoStarringView.setText(String.format("%s : ", getResources().getString(R.string.starring)));
        movieInfoStarringView.setVisibility(GONE);
        movieInfoGenreView.setTextColor(Color.parseColor("#a8a8a8"));
        movieInfoGenreView.setText(String.format("%s : ", getResources().getString(R.string.genre)));
        movieInfoGenreView.setVisibility(GONE);
        movieYearRatingDurationView.setText("");
        // The summary line is built up in pieces. For example, year 2019, rating PG-13 and 5400
        // seconds give "2019 | PG-13 | " followed by the formatted duration. Duration is converted
        // to milliseconds before formatting.
        if (vod.getYear() != 0) {
            movieYearRatingDurationView.setText(vod.getYear() + " | ");
        }

        if (!TextUtils.isEmpty(vod.getContentRating())) {
            movieYearRatingDurationView.setText(movieYearRatingDurationView.getText() + vod.getContentRating() + " | ");
        }

        if (vod.getDuration() != 0) {
            String duration = Helper.convertTimeForMovie(vod.getDuration() * 1000);
            movieYearRatingDurationView.setText(movieYearRatingDurationView.getText() + duration);
        }
        movieYearRatingDurationView.setGravity(Gravity.START);
        // A row still ending in ": " means nothing has been added yet. That decides whether the
        // next entry is written bare or after a comma: "Genre : Drama" first, then ", Comedy".
        // Categories without infos are skipped, and the genre row is shown only if at least one
        // name was added.
        if (vod.getCategories() != null) {
            for (int i = 0; i < vod.getCategories().size(); i++) {
                Category category = vod.getCategories().get(i);
                if (category.getCategoryInfos() != null && category.getCategoryInfos().size() > 0) {
                    movieInfoGenreView.append(movieInfoGenreView.getText().toString().endsWith(": ") ? category.getCategoryInfo().getName() :
                            String.format(", %s", category.getCategoryInfo().getName()));
                }
            }
            movieInfoGenreView.setVisibility(movieInfoGenreView.getText().toString().endsWith(": ") ? GONE : VISIBLE);
        }
        if (vod.getNames() != null) {
            for (int i = 0; i < vod.getNames().size(); i++) {
                Name name = vod.getNames().get(i);

                // Entries with an empty full name or no role are skipped. Only the exact roles
                // "cast", "director", "audio" and "subtitles" are placed; any other role is
                // ignored.
                if (name.getFullName().isEmpty() || name.getRole() == null) {
                    continue;
                }

                if (name.getRole().equals("cast")) {
                    movieInfoStarringView.append(movieInfoStarringView.getText().toString().endsWith(": ") ? name.getFullName() :
                            String.format(", %s", name.getFullName()));

                } else if (name.getRole().equals("director")) {
                    movieInfoDirectorView.append(movieInfoDirectorView.getText().toString().endsWith(": ") ? name.getFullName() :
                            String.format(", %s", name.getFullName()));
                } else if (name.getRole().equals("audio")) {
                    // Audio and subtitle names are translated first. An unrecognized first entry
                    // translates to an empty string and adds nothing, so the next entry is still
                    // written without a comma.
                    movieInfoAudioView.append(movieInfoAudioView.getText().toString().endsWith(": ") ? translateAudioSubtitles(name.getFullName()) :
                            String.format(", %s", translateAudioSubtitles(name.getFullName())));
                } else if (name.getRole().equals("subtitles")) {
                    movieInfoSubtitlesView.append(movieInfoSubtitlesView.getText().toString().endsWith(": ") ? translateAudioSubtitles(name.getFullName()) :
                            String.format(", %s", translateAudioSubtitles(name.getFullName())));
                }
            }
            // A missing subtitle list shows "N/A", so the subtitles row is visible whenever the
            // names list exists. Audio, starring and director stay hidden when empty. When the
            // names list is null, all four rows stay hidden from the reset at the top.
            if (movieInfoSubtitlesView.getText().toString().endsWith(": ")) {
                movieInfoSubtitlesView.append("N/A");
            }
            movieInfoAudioView.setVisibility(movieInfoAudioView.getText().toString().endsWith(": ") ? GONE : VISIBLE);
            movieInfoSubtitlesView.setVisibility(movieInfoSubtitlesView.getText().toString().endsWith(": ") ? GONE : VISIBLE);
            movieInfoStarringView.setVisibility(movieInfoStarringView.getText().toString().endsWith(": ") ? GONE : VISIBLE);
            movieInfoDirectorView.setVisibility(movieInfoDirectorView.getText().toString().endsWith(": ") ? GONE : VISIBLE);
        }
        movieInfoGenreView.setGravity(Gravity.START);

    }

    /**
     * Trims the input, then matches ten English language names exactly and case-sensitively,
     * returning the app's localized string for each. Any other input returns an empty string.
     */
    private String translateAudioSubtitles(String src) {
        String translated = "";
        switch (src.trim()) {
            case "English":
                translated = getResources().getString(R.string.english);
                break;

            case "Spanish":
                translated = getResources().getString(R.string.spanish);
                break;

            case "Italian":
                translated = getResources().getString(R.string.italian);
                break;

            case "German":
                translated = getResources().getString(R.string.german);
                break;

            case "French":
                translated = getResources().getString(R.string.french);
                break;

            case "Portuguese":
                translated = getResources().getString(R.string.portuguese);
                break;

            case "Danish":
                translated = getResources().getString(R.string.danish);
                break;

            case "Dutch":
                translated = getResources().getString(R.string.dutch);
                break;

            case "Norwegian":
                translated = getResources().getString(R.string.norwegian);
                break;

            case "Swedish":
                translated = getResources().getString(R.string.swedish);
                break;

            default:
                break;
        }
        return translated;
    }

    /**
     * Collapses or expands the text view's content behind a clickable label, with one
     * global-layout listener that removes itself. It waits for layout because line ends are known
     * only after layout. maxLine 0 keeps the first line, a positive maxLine cuts after that many
     * lines, and any other value, such as -1, shows the whole text with the less label.
     */
    public static void makeTextViewResizable(final TextView tv, final int maxLine, final String expandText, final String simplifyText, final boolean isFirstDraw) {

        // The tag keeps the original full text. It is written on the first draw of each text, so
        // later collapse and expand cycles always restore from the untouched text and never from a
        // truncated copy.
        if (tv.getTag() == null || isFirstDraw) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = tv.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);

                // On the first draw the text is left as it is, without a label, when there is no
                // layout yet or at most three lines. Three is the count setDescription passes.
                if (isFirstDraw) {
                    if (tv.getLayout() == null) return;
                    if (tv.getLayout().getLineCount() <= 3) return;
                }

                if (maxLine == 0) {
                    // maxLine 0 cuts the first line so the label fits. For example, a line end of
                    // 40 with a 7-character label keeps characters 0 to 33, then adds a space and
                    // the label.
                    int lineEndIndex = tv.getLayout().getLineEnd(0);
                    String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    // The cut text is set as a plain string, then read back, turned into HTML with
                    // <br /> for line breaks, and set again as a spannable with the clickable
                    // label. LinkMovementMethod is needed for the span to receive taps.
                    text = text.replaceAll("(\r\n|\n)", "<br />");
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString().replaceAll("(\r\n|\n)", "<br />")), tv, maxLine, expandText,
                            simplifyText), TextView.BufferType.SPANNABLE);
                } else if (maxLine > 0 && tv.getLineCount() > maxLine) {
                    try {
                        // The cut keeps the text up to the end of line maxLine minus the label
                        // length and one more character. For example, if the third line ends at
                        // 180 and the label has 7 characters, characters 0 to 171 are kept, then "
                        // ...more". A negative end, as with very short lines, throws, and the
                        // catch leaves the text untouched.
                        int lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                        String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() - 1) + " " + expandText;
                        text = text.replaceAll("(\r\n|\n)", "<br />");

                        tv.setText(text);
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setText(addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString().replaceAll("(\r\n|\n)", "<br />")), tv, maxLine, expandText,
                                simplifyText), TextView.BufferType.SPANNABLE);
                    } catch (Exception ignored) {
                    }

                } else {
                    // This branch keeps the whole text, since the end of the last line is the full
                    // length, and appends the less label with no space.
                    int lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex) + simplifyText;
                    text = text.replaceAll("(\r\n|\n)", "<br />");
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString().replaceAll("(\r\n|\n)", "<br />")), tv, lineEndIndex, expandText,
                            simplifyText), TextView.BufferType.SPANNABLE);
                }

            }
        });

    }

    /**
     * The label's first occurrence in the text gets the span. The more label is checked before the
     * less label, so collapsed text gets an expand action and expanded text a collapse action.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final Spanned strSpanned, final TextView tv,
                                                                            final int maxLine, final String spanableMoreText, final String spanableLessText) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);


        if (str.contains(spanableMoreText)) {
            ssb.setSpan(new MySpannable(false) {
                @Override
                public void onClick(View widget) {
                    // Setting the layout params again requests a layout pass, so the listener that
                    // makeTextViewResizable adds next gets its global layout callback.
                    tv.setLayoutParams(tv.getLayoutParams());
                    // The full text is restored from the tag as a plain string.
                    // makeTextViewResizable is then called with -1 and isFirstDraw false, which
                    // keeps the tag and shows the whole text with the less label.
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    makeTextViewResizable(tv, -1, spanableMoreText, spanableLessText, false);
                }
            }, str.indexOf(spanableMoreText), str.indexOf(spanableMoreText) + spanableMoreText.length(), 0);


        } else if (str.contains(spanableLessText)) {
            ssb.setSpan(new MySpannable(false) {
                @Override
                public void onClick(View widget) {
                    tv.setLayoutParams(tv.getLayoutParams());
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    // The collapse action restores the full text and cuts it back to three lines,
                    // adding the more label again.
                    makeTextViewResizable(tv, 3, spanableMoreText, spanableLessText, false);
                }
            }, str.indexOf(spanableLessText), str.indexOf(spanableLessText) + spanableLessText.length(), 0);

        }
        return ssb;

    }

    /**
     * A clickable span drawn in one fixed colour, with an underline only when asked; both callers
     * here pass false. Its onClick does nothing, so callers override it with the real action.
     */
    public static class MySpannable extends ClickableSpan {

        private boolean isUnderline = true;


        public MySpannable(boolean isUnderline) {
            this.isUnderline = isUnderline;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(isUnderline);
            ds.setColor(Color.parseColor("#eda128"));
        }

        @Override
        public void onClick(View widget) {

        }
    }

}
