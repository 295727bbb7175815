package galrelia.android.webview.gm.version.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AppUtils {
    /**
     * The running MainActivity, set when it is created.
     */
    public static Activity mainActivity;

    public static String getUDID() {
        return Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Starts the intent; a context that is no Activity needs a new task for it.
     */
    public static void launchApp(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
