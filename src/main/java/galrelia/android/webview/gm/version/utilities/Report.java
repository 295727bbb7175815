/*
 * Stands in for event reporting by writing each call as one info line to the log under the tag
 * Report. init, screen resume and pause, and custom events with optional parameters each produce a
 * single log line.
 */
package galrelia.android.webview.gm.version.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Event reporting. No analytics service is reachable, so each event and its parameters are written
 * to the log.
 */
public class Report {
    private static final String TAG = "Report";

    public static void init(Application application) {
        Log.i(TAG, "init " + application.getPackageName());
    }

    public static void report(Context context, String event) {
        report(context, event, null);
    }

    /**
     * Builds one line of the form event key=value; for example the event open with params
     * {src=feed} logs open src=feed, and null params log only the event name.
     */
    public static void report(Context context, String event, Bundle params) {
        StringBuilder line = new StringBuilder(event);
        if (params != null) {
            // Pairs are appended in whatever order the bundle's key set yields.
            for (String key : params.keySet()) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, line.toString());
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "resume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "pause " + activity.getClass().getSimpleName());
    }
}
