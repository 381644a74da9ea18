package app.util;

import android.content.Context;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Player set-up used by the live screen; the work is done by AppHelper.
 */
public class PlayerUtils {

    /** Set when an ad should be attached to the next live play. */
    public static boolean adRequested = false;

    public static String valueToString(Object value) {
        return AppHelper.valueToString(value);
    }

    public static RenderersFactory buildRenderersFactory(Context context, boolean preferExtensionDecoders) {
        return AppHelper.createPlayer(context, preferExtensionDecoders);
    }

    public static DataSource.Factory buildDataSourceFactory(Context context, String appName) {
        return AppHelper.getDataSourceFactory(context, appName);
    }
}
