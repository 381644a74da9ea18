/*
 * Builds a single-choice dialog over ExoPlayer's DefaultTrackSelector for the first text renderer
 * that has track groups, and writes the user's pick back into the selector's parameters. create
 * stores the selector and dismiss listener in public fields before the dialog is shown. hasTracks
 * and textRenderer run the same renderer search, so a caller can check beforehand whether the
 * dialog will offer any tracks. Picking an entry rebuilds the parameters, applies them and
 * dismisses the dialog, and onDismiss then passes the dismissal to the stored listener.
 */
package app.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.dorvobex.night.lite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of the text tracks that the track selector currently maps, or turn
 * subtitles off.
 */
public class SubtitleDialog extends DialogFragment {
    public DefaultTrackSelector trackSelector;
    public DialogInterface.OnDismissListener onDismissListener;

    public static boolean hasTracks(DefaultTrackSelector trackSelector) {
        // False when the selector is null, when its mapped info is null, or when no text renderer
        // has tracks; textRenderer itself handles the null info.
        return trackSelector != null && textRenderer(trackSelector.getCurrentMappedTrackInfo()) != -1;
    }

    public static SubtitleDialog create(DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
        SubtitleDialog dialog = new SubtitleDialog();
        dialog.trackSelector = trackSelector;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    /**
     * Index of the first text renderer that has tracks, or -1.
     */
    public static int textRenderer(MappingTrackSelector.MappedTrackInfo info) {
        if (info == null) return -1;
        for (int i = 0; i < info.getRendererCount(); i++) {
            // A text renderer with zero track groups is skipped, so a later text renderer that has
            // groups can still be returned.
            if (info.getRendererType(i) == C.TRACK_TYPE_TEXT && info.getTrackGroups(i).length > 0) return i;
        }
        return -1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null selector, such as one never set through create, gives null info and so the
        // message-only dialog below.
        MappingTrackSelector.MappedTrackInfo info = trackSelector == null ? null : trackSelector.getCurrentMappedTrackInfo();
        int renderer = textRenderer(info);
        if (renderer == -1) {
            return new AlertDialog.Builder(requireContext()).setMessage(R.string.no_subtitles_available).create();
        }
        final TrackGroupArray groups = info.getTrackGroups(renderer);
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        DefaultTrackSelector.SelectionOverride current = parameters.getSelectionOverride(renderer, groups);
        // labels and choices are parallel lists: index 0 is the off entry with a null choice, then
        // one {group, track} pair per track in group order. With two tracks in group 0 and one in
        // group 1, choices are null, {0,0}, {0,1}, {1,0}, and an override on group 1 track 0
        // checks index 3.
        List<String> labels = new ArrayList<>();
        List<int[]> choices = new ArrayList<>();
        labels.add(getString(R.string.subtitles_off));
        choices.add(null);
        // -1 leaves no row checked; a disabled renderer checks the off row, and a matching
        // override found in the loop replaces either value.
        int checked = parameters.getRendererDisabled(renderer) ? 0 : -1;
        for (int g = 0; g < groups.length; g++) {
            for (int t = 0; t < groups.get(g).length; t++) {
                Format format = groups.get(g).getFormat(t);
                // labels.size() is read before the add, so an unnamed track gets its 1-based
                // position among all tracks, e.g. the first one ends in " 1".
                String label = format.label != null ? format.label : format.language != null ? format.language : getString(R.string.subtitle_track) + " " + labels.size();
                if (current != null && current.groupIndex == g && current.containsTrack(t)) checked = labels.size();
                labels.add(label);
                choices.add(new int[]{g, t});
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.subtitles)
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, which) -> {
                    DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
                    int[] choice = choices.get(which);
                    if (choice == null) {
                        // Turning subtitles off disables the renderer and also drops any override,
                        // so enabling it again starts from the selector's own choice.
                        builder.setRendererDisabled(renderer, true).clearSelectionOverrides(renderer);
                    } else {
                        // The renderer is re-enabled first because an override has no effect while
                        // the renderer stays disabled.
                        builder.setRendererDisabled(renderer, false)
                                .setSelectionOverride(renderer, groups, new DefaultTrackSelector.SelectionOverride(choice[0], choice[1]));
                    }
                    // Nothing changes in the player until setParameters is called with the
                    // builder.
                    trackSelector.setParameters(builder);
                    dialog.dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional; a dialog created without one is simply dismissed.
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
