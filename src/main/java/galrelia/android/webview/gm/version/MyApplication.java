package galrelia.android.webview.gm.version;

import android.app.Application;

import galrelia.android.webview.gm.version.utilities.Report;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Report.init(this);
    }
}
