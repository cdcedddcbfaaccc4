/*
 * Plays one VAST video ad inside a fragment by driving the IMA SDK through ExoPlayer's
 * ImaAdsLoader, and reports the ad's progress to the host activity through GoogleImaListener.
 * newInstance packs the ad and starting volume into the arguments, onCreate unpacks them, and
 * onCreateView runs init, which builds the ad tag URI, the loader and the player, then calls
 * setImaAdsLoader, setPlayer and setVolume in that order. The ad plays over a looping placeholder
 * content source. Ad media URIs come back through createMediaSource and become DASH, HLS or
 * progressive sources that share one data source factory. onAttach requires the host to implement
 * the listener, and onDetach releases the loader and player.
 */
package com.garrilin.streannott.campaign;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zalvomex.exo2player.Player;
import com.garrilin.streannott.R;
import com.garrilin.streannott.campaign.inside_ad.model.InsideAd;
import com.garrilin.streannott.util.Helper;
import com.garrilin.streannott.util.SharedPreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

/**
 * A simple {@link Fragment} subclass.
 */
public class GoogleImaPlayerFragment extends Fragment implements AdEvent.AdEventListener,
        AdErrorEvent.AdErrorListener, AdsMediaSource.MediaSourceFactory, VideoAdPlayer.VideoAdPlayerCallback {

    private static final String TAG = GoogleImaPlayerFragment.class.getSimpleName();

    // the parameter arguments for the fragment
    private static final String ARG_INSIDE_AD = "param1";
    private static final String ARG_VOLUME = "param2";

    /**
     * Built in init for the ad tag, given the player in setImaAdsLoader, and released in onDetach.
     */
    private ImaAdsLoader mImaAdsLoader;
    private SimpleExoPlayerView mPlayerView;
    private SimpleExoPlayer mExoPlayer;
    /**
     * Created in setPlayer and also read by buildMediaSource, so ad media sources can only be
     * built after setPlayer has run.
     */
    private DefaultDataSourceFactory mDataSourceFactory;

    /**
     * Started on LOADED only when non-null, and destroyed and cleared on ALL_ADS_COMPLETED.
     */
    private AdsManager mAdsManager;

    private InsideAd mInsideAd;
    /**
     * Host activity, set in onAttach and cleared in onDetach; several callbacks below check it for
     * null before use.
     */
    private GoogleImaListener mListener;
    /**
     * Starting volume passed straight to the player's setVolume, where 0 is mute; any value above
     * 0 shows the volume-on icon.
     */
    private int mVolume;
    private View mVolumeView;

    /**
     * Creates the fragment with the ad to play and the starting volume.
     *
     * @return A new instance of fragment GoogleImaPlayerFragment.
     */
    public static GoogleImaPlayerFragment newInstance(InsideAd insideAd, int volume) {
        // The ad goes in as a Serializable so the arguments survive the fragment being recreated.
        GoogleImaPlayerFragment fragment = new GoogleImaPlayerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_INSIDE_AD, insideAd);
        args.putInt(ARG_VOLUME, volume);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments must be made through newInstance, because init reads mInsideAd without a null
     * check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mInsideAd = (InsideAd) getArguments().getSerializable(ARG_INSIDE_AD);
            mVolume = getArguments().getInt(ARG_VOLUME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_google_ima_player, container, false);
        init(v);
        return v;
    }

    /**
     * Order matters here: the loader and player must both exist before setImaAdsLoader links them,
     * and they must be linked before setPlayer prepares the player. setVolume needs the volume
     * view found here.
     */
    private View init(View v) {

        // Builds the full VAST tag URL from the ad's URL, client IP and description URL.
        String vastAdTagUrl = Helper.populateVASTURL(getActivity(), mInsideAd.getUrl(), mInsideAd.getClientIp(), mInsideAd.getDescription_url());
        Uri adUri = Uri.parse(vastAdTagUrl);

        if(adUri.getEncodedQuery() != null) {
            Log.d(TAG, "init: "+adUri.getEncodedQuery());
            vastAdTagUrl.replace("?"+adUri.getEncodedQuery(), "");
        }

        Log.d(TAG, "init: "+adUri.toString());

        // Create an AdsLoader.
        mPlayerView = v.findViewById(R.id.vastPlayer);
        mVolumeView = v.findViewById(R.id.adVolume);
        // Both the VAST fetch and the ad media load give up after 15000 ms; ad events come to this
        // fragment, and the loader is bound to the tag URI.
        mImaAdsLoader = new ImaAdsLoader.Builder(getActivity())
                .setMediaLoadTimeoutMs(15000)
                .setVastLoadTimeoutMs(15000)
                .setAdEventListener(this)
                .buildForAdTag(adUri);
        // Load-time errors from the underlying IMA AdsLoader go to onAdError, which forwards the
        // message to the host.
        mImaAdsLoader.getAdsLoader().addAdErrorListener(this);

        mExoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity());

        setImaAdsLoader();
        setPlayer();
        setVolume();

        return v;
    }

    /**
     * Rebuilds a URI by appending every query parameter of url onto fullUri, each value
     * URL-encoded twice with double-encoded slashes turned back into '/'. For value "a/b": first
     * pass "a%2Fb", second "a%252Fb", then "a/b". For "a b": first "a+b", then "a%2Bb". A null or
     * empty value is appended as "name=".
     */
    private Uri encodeParameters(Uri url, String fullUri) {

        Set<String> parameters = url.getQueryParameterNames();

        Log.d(TAG, "encodeParameters: "+fullUri);
        StringBuilder newUrl = new StringBuilder(fullUri);
        for (String parameter : parameters) {

            String string = url.getQueryParameter(parameter);

            String encoded = "";
            if (string != null && !string.isEmpty()) {
                try {
                    // Encode the parameter
                    string = URLEncoder.encode(string, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Encode it a second time
                try {
                    string = URLEncoder.encode(string, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Turn double-escaped slashes back into plain '/'
                encoded = string.replace("%252F", "/");
            }
            // Add the parameter to the IMA tag
            if (newUrl.toString().contains("?")) {
                // The first parameter gets '?' unless fullUri already holds one; every later one
                // gets '&'.
                newUrl.append("&");
            } else {
                newUrl.append("?");
            }
            newUrl.append(parameter).append("=").append(encoded);
        }

        return Uri.parse(newUrl.toString());
    }

    private void setVolume() {
        // Toggles between mute and full volume: any volume above 0 becomes 0, otherwise 1, and the
        // host is told 0 or 1 while the icon switches to match.
        mVolumeView.setOnClickListener(view -> {
            if(mExoPlayer.getVolume() > 0){
                mListener.adVolumeChanged(0);
                mExoPlayer.setVolume(0);
                ((ImageView)mVolumeView.findViewById(R.id.image)).setImageResource(R.drawable.ic_volume_off_white_18dp);
            }else{
                mListener.adVolumeChanged(1);
                mExoPlayer.setVolume(1);
                ((ImageView)mVolumeView.findViewById(R.id.image)).setImageResource(R.drawable.ic_volume_up_white_18dp);
            }
        });

        // Sets the initial icon from the starting volume, before any click.
        if(mVolume > 0){
            ((ImageView)mVolumeView.findViewById(R.id.image)).setImageResource(R.drawable.ic_volume_up_white_18dp);
        }else {
            ((ImageView)mVolumeView.findViewById(R.id.image)).setImageResource(R.drawable.ic_volume_off_white_18dp);
        }
    }

    /**
     * Builds the media chain: a bundled asset clip looped as content, wrapped in an AdsMediaSource
     * that lets the IMA loader insert the ad over it. It then prepares the player and starts it.
     */
    private void setPlayer() {

        SurfaceView vw = (SurfaceView) mPlayerView.getVideoSurfaceView();
        // Puts the video surface above the window so the ad shows over other views.
        vw.setZOrderOnTop(true);
        vw.setZOrderMediaOverlay(true);
        // Bind the player to the view.
        mPlayerView.setPlayer(mExoPlayer);
        // Hides the playback controls.
        mPlayerView.setUseController(false);
        mExoPlayer.setVolume(mVolume);

        MediaSource contentMediaSource = new ExtractorMediaSource(
                Uri.parse("asset://black.mp4"),
                new DefaultDataSourceFactory(
                        getActivity(),
                        Player.WEB_CHROME_UA),
                new DefaultExtractorsFactory(), null, null);

        // Looping keeps the placeholder content from ending on its own.
        LoopingMediaSource loopSource = new LoopingMediaSource(contentMediaSource);

        // Kept in a field because buildMediaSource reuses this factory, with its bandwidth meter,
        // for ad media.
        mDataSourceFactory = new DefaultDataSourceFactory(
                getActivity(),
                Player.WEB_CHROME_UA,
                new DefaultBandwidthMeter());

        // The player view is passed so the loader can place ad overlays on it.
        AdsMediaSource adMediaSource = new AdsMediaSource(
                loopSource,
                mDataSourceFactory,
                mImaAdsLoader,
                mPlayerView);
        // Initialize the player with the media source.
        mExoPlayer.prepare(adMediaSource);
        // Start playback when the ad is ready.
        mExoPlayer.setPlayWhenReady(true);
    }

    /**
     * Links the player to the loader before setPlayer prepares it, and registers the callback that
     * actually drives the host listener; the fragment's own VideoAdPlayerCallback methods below
     * only log.
     */
    private void setImaAdsLoader() {

        mImaAdsLoader.setPlayer(mExoPlayer);
        mImaAdsLoader.addCallback(new VideoAdPlayer.VideoAdPlayerCallback() {

            @Override
            public void onVolumeChanged(int percent) {
                if(mListener!= null)mListener.adVolumeChanged(percent);
                Log.i(TAG, "onVolumeChanged: ");
            }

            @Override
            public void onPlay() {
                // Playback start is what reveals the volume button.
                if(mListener!= null)mListener.adReady();
                mVolumeView.setVisibility(View.VISIBLE);
                Log.i(TAG, "onPlay: ");
            }

            @Override
            public void onPause() {
                Log.i(TAG, "onPause: ");
                // A pause is reported to the host as completion, the same as onEnded.
                if(mListener!= null)mListener.adCompleted();
            }

            @Override
            public void onLoaded() {
                Log.i(TAG, "onLoaded: ");
            }

            @Override
            public void onResume() {
                Log.i(TAG, "onResume: ");
            }

            @Override
            public void onEnded() {
                // Ending and error both release the player before telling the host, so the player
                // is not usable after either.
                mExoPlayer.release();
                Log.i(TAG, "onEnded: ");
                if(mListener!= null)mListener.adCompleted();
            }

            @Override
            public void onError() {
                mExoPlayer.release();
                Log.i(TAG, "onError: ");
                if(mListener!= null)mListener.adError("");
            }

            @Override
            public void onBuffering() {
                Log.i(TAG, "onBuffering: ");
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach: ");
        // The loader is released before the player. Clearing mListener makes the null-checked
        // callbacks do nothing after detach.
        mImaAdsLoader.release();
        mExoPlayer.release();
        mListener = null;
    }

    @Override
    public void onAttach(Context context) {
        // The context is wrapped with the locale saved in preferences before it is passed up. The
        // host must implement GoogleImaListener or attaching throws.
        super.onAttach(Helper.changeLocale(context, SharedPreferencesHelper.getSelectedLanguage(context)));
        Log.d(TAG, "onAttach: ");
        if (context instanceof GoogleImaListener) {
            mListener = (GoogleImaListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement GoogleImaListener");
        }
    }



    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e(TAG, "Ad Error: " + adErrorEvent.getError().getMessage());
        mListener.adError(adErrorEvent.getError().getMessage());
    }

    /**
     * Maps IMA ad events to host listener calls; other event types are only logged.
     */
    @Override
    public void onAdEvent(AdEvent adEvent) {
        Log.i(TAG, "Event: " + adEvent.getType());

        switch (adEvent.getType()) {
            case LOADED:
                // Ads are ready to be played.
                if (mAdsManager != null) mAdsManager.start();
                break;
            case CLICKED:
                mListener.adClicked();
                break;
            case AD_PERIOD_STARTED:
                mListener.adReady();
                break;
            case SKIPPABLE_STATE_CHANGED:
                mListener.adSkippable();
                break;
            case SKIPPED:
                mListener.adSkipped();
                break;
            // The manager is nulled after destroy so a repeated event cannot destroy it twice.
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                mListener.adCompleted();
                break;
            default:
                break;
        }
    }

    /**
     * Called by AdsMediaSource for each ad media URI; the source is built by buildMediaSource.
     */
    @Override
    public MediaSource createMediaSource(Uri uri) {
        return buildMediaSource(uri);
    }

    /**
     * AdsMediaSource asks for these types before it hands any URI to createMediaSource.
     */
    @Override
    public int[] getSupportedTypes() {
        // Smooth Streaming is left out.
        return new int[]{C.TYPE_DASH, C.TYPE_HLS, C.TYPE_OTHER};
    }

    // Internal methods

    private MediaSource buildMediaSource(Uri uri) {
        // The type is inferred from the URI's file extension: ".mpd" gives DASH, ".m3u8" gives
        // HLS, and an unrecognised extension gives TYPE_OTHER, which is played as a progressive
        // file.
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mDataSourceFactory).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(mDataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mDataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mDataSourceFactory).createMediaSource(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    @Override
    public void onPlay() {
        Log.i(TAG, "onPlay: ");
    }

    @Override
    public void onVolumeChanged(int i) {

    }

    @Override
    public void onLoaded() {
        Log.i(TAG, "onLoaded: ");
    }

    @Override
    public void onEnded() {
        Log.i(TAG, "onEnded: ");
    }

    @Override
    public void onError() {
        Log.wtf(TAG, "onError: ");
    }

    @Override
    public void onBuffering() {
        Log.i(TAG, "onBuffering: ");
    }

    /**
     * Callbacks the host activity must implement. adVolumeChanged gets 0 or 1 from the mute button
     * but IMA's percent from the loader callback. adError gets an empty string from the player
     * callback and IMA's message from onAdError. adCompleted can arrive from onPause, onEnded and
     * ALL_ADS_COMPLETED.
     */
    public interface GoogleImaListener {
        void adVolumeChanged(int percent);
        void adSkippable();
        void adSkipped();
        void adReady();
        void adError(String error);
        void adCompleted();
        void adClicked();
    }
}
