// Stand-in for the ToastUtil library, which no registry here serves: shows a short Android Toast
// on the main thread, whichever thread calls it (the web view's script bridge calls from its own).
// It needs the application context, so MyApplication initialises it.
package tech.gujin.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    private static Context context;

    public static void initialize(Context context) {
        ToastUtil.context = context.getApplicationContext();
    }

    public static void show(String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }
}
