/*
 * Launches another installed app by package name and can hand it text through a send intent.
 */
package galrelia.android.webview.gm.version.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class AppRouter {
    public final static String NEED_GOTO_SAVED = "NEED_GOTO_SAVED";
    public final static String NEED_BACK_TO_INS = "NEED_BACK_TO_INS";

    public static void openApp(Context context, String packageName, String msg) {
        PackageManager manager = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setPackage(packageName);

        // Finds the package's launcher activities; if there are none, nothing is started.
        List<ResolveInfo> list = manager.queryIntentActivities(i, 0);
        if (list.size() > 0) {
            ResolveInfo info = list.get(0);

            String pack = info.activityInfo.packageName;
            String mClass = info.activityInfo.name;

            ComponentName componentName = new ComponentName(pack, mClass);

            // The first match is targeted explicitly with ACTION_SEND. FLAG_ACTIVITY_NEW_TASK is
            // needed because the start goes through the application context rather than an
            // activity.
            Intent intent2 = new Intent(Intent.ACTION_SEND);
            intent2.addCategory(Intent.CATEGORY_LAUNCHER);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.setComponent(componentName);

            // With a null msg, no extra and no type are set.
            if (msg != null) {
                intent2.putExtra(Intent.EXTRA_TEXT, msg);
                intent2.setType("text/plain");
            }
            context.getApplicationContext().startActivity(intent2);
        }
    }
}
