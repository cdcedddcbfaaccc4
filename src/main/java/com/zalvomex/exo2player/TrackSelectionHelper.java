package com.zalvomex.exo2player;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Track dialogs over the shared selector. Renderer 0 is video quality, 1 audio and 2 subtitles,
 * as Player uses them. A choice becomes a selection override on the selector.
 */
public class TrackSelectionHelper {

    private static final int TEXT_RENDERER = 2;
    private static final int[] TITLES = {R.string.player_quality, R.string.player_audio, R.string.player_subtitles};

    private final DefaultTrackSelector selector;
    private AlertDialog dialog;

    /**
     * In ExoPlayer 2.10 the selector applies its own adaptive factory whenever no override is set,
     * so the factory is not kept here.
     */
    public TrackSelectionHelper(DefaultTrackSelector selector, TrackSelection.Factory adaptiveFactory) {
        this.selector = selector;
    }

    /**
     * Lists every track of the renderer. With withDefault the list starts with "Auto" (or "Off" for
     * subtitles), which clears the override. The callback gets the picked track's language.
     */
    public void showSelectionDialog(Activity activity, CharSequence title, MappingTrackSelector.MappedTrackInfo trackInfo, int rendererIndex, boolean withDefault, SubtitleChangeCallback callback) {
        hideSelectionDialog();
        final TrackGroupArray groups = trackInfo.getTrackGroups(rendererIndex);
        final List<int[]> choices = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        if (withDefault) {
            choices.add(null);
            labels.add(activity.getString(rendererIndex == TEXT_RENDERER ? R.string.player_track_off : R.string.player_track_auto));
        }
        for (int g = 0; g < groups.length; g++) {
            TrackGroup group = groups.get(g);
            for (int t = 0; t < group.length; t++) {
                choices.add(new int[]{g, t});
                labels.add(buildLabel(activity, group.getFormat(t), rendererIndex, labels.size() + (withDefault ? 0 : 1)));
            }
        }

        int checked = withDefault ? 0 : -1;
        DefaultTrackSelector.SelectionOverride override = selector.getParameters().getSelectionOverride(rendererIndex, groups);
        if (override != null && !selector.getParameters().getRendererDisabled(rendererIndex)) {
            for (int i = 0; i < choices.size(); i++) {
                int[] c = choices.get(i);
                if (c != null && c[0] == override.groupIndex && c[1] == override.tracks[0])
                    checked = i;
            }
        }

        if (TextUtils.isEmpty(title) && rendererIndex < TITLES.length)
            title = activity.getString(TITLES[rendererIndex]);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(labels.toArray(new CharSequence[0]), checked, (d, which) -> {
                    int[] choice = choices.get(which);
                    apply(rendererIndex, groups, choice);
                    if (callback != null)
                        callback.onSubtitleChanged(choice == null ? null : groups.get(choice[0]).getFormat(choice[1]).language);
                    hideSelectionDialog();
                })
                .show();
    }

    /**
     * Picks the first text track whose language starts with the given code ("en" matches "en" and
     * "en-US"). Nothing changes when no track matches.
     */
    public void setSubtitle(MappingTrackSelector.MappedTrackInfo trackInfo, int rendererIndex, String language) {
        TrackGroupArray groups = trackInfo.getTrackGroups(rendererIndex);
        String wanted = language.toLowerCase(Locale.ENGLISH);
        for (int g = 0; g < groups.length; g++) {
            TrackGroup group = groups.get(g);
            for (int t = 0; t < group.length; t++) {
                String trackLanguage = group.getFormat(t).language;
                if (trackLanguage != null && trackLanguage.toLowerCase(Locale.ENGLISH).startsWith(wanted)) {
                    apply(rendererIndex, groups, new int[]{g, t});
                    return;
                }
            }
        }
    }

    public void hideSelectionDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }

    /**
     * A null choice clears the override; for subtitles it also turns the renderer off.
     */
    private void apply(int rendererIndex, TrackGroupArray groups, int[] choice) {
        DefaultTrackSelector.ParametersBuilder builder = selector.buildUponParameters();
        if (choice == null) {
            builder.clearSelectionOverrides(rendererIndex);
            builder.setRendererDisabled(rendererIndex, rendererIndex == TEXT_RENDERER);
        } else {
            builder.setRendererDisabled(rendererIndex, false);
            builder.setSelectionOverride(rendererIndex, groups, new DefaultTrackSelector.SelectionOverride(choice[0], choice[1]));
        }
        selector.setParameters(builder);
    }

    private static String buildLabel(Activity activity, Format format, int rendererIndex, int number) {
        if (rendererIndex == 0 && format.height > 0)
            return format.height + "p";
        if (!TextUtils.isEmpty(format.language))
            return new Locale(format.language).getDisplayLanguage();
        if (format.bitrate > 0)
            return format.bitrate / 1000 + " kbps";
        return activity.getString(R.string.player_track_number, number);
    }
}
