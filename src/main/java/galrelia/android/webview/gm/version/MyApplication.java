/*
 * Initializes the Report helper and then the toast utility with this application instance once,
 * when the process starts.
 */
package galrelia.android.webview.gm.version;

import android.app.Application;

import tech.gujin.toast.ToastUtil;

import galrelia.android.webview.gm.version.utilities.Report;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Report.init(this);
        ToastUtil.initialize(this);
    }
}
