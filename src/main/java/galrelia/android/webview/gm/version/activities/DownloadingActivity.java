/*
 * Lists media downloads from the MediaDownloadManager in a single-column grid. onCreate fits the
 * layout under the status bar, builds the list through reloadData, and registers a receiver for
 * the manager's update action. Each broadcast of that action rebuilds the adapter from a fresh
 * getDownloadMedias list. The receiver is unregistered in onDestroy, so updates reach the list
 * only while the activity exists.
 */
package galrelia.android.webview.gm.version.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.gmwebview.R;

import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.utilities.Report;
import galrelia.android.webview.gm.version.views.DownloadingAdapter;
import galrelia.android.webview.gm.version.views.SpacesItemDecoration;

public class DownloadingActivity extends AppCompatActivity {

    private FrameLayout statusBarPlaceholder;

    private RecyclerView recyclerView;

    private DownloadingAdapter.DownloadingAdapterClickListener listener;
    private DownloadingAdapter downloadingAdapter;

    public static void intentStart(Context context) {
        try {
            // Resolves this class through an anonymous subclass's enclosing class instead of a
            // class literal; any exception, including one from launchApp, is only printed.
            Class<?> cls = Class.forName(new Object(){}.getClass().getEnclosingClass().getName());
            Intent intent = new Intent(context, cls);
            AppUtils.launchApp(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloading);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        int statusBarHeight = 0;
        // Looks up the platform status bar height by resource name; if the id is 0 the placeholder
        // keeps height 0.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
        }
        statusBarPlaceholder = findViewById(R.id.statusbar_placeholder);
        statusBarPlaceholder.getLayoutParams().height = statusBarHeight;

        recyclerView = findViewById(R.id.downloading_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        // Spacing is the density scale truncated to an int, e.g. 420 dpi / 160 = 2 pixels; below
        // 160 dpi it becomes 0.
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDisplayMetrics().densityDpi / 160));

        reloadData();
        addBoardcastReceiver();
    }

    public void reloadData() {
        // Clears the old adapter's listener before replacing it. A new adapter is built each time
        // rather than updated in place, and the recyclerView check skips the rebuild if this
        // public method runs before onCreate has found the view.
        if (downloadingAdapter != null) {
            downloadingAdapter.setListener(null);
        }
        if (recyclerView != null) {
            downloadingAdapter = new DownloadingAdapter(this, MediaDownloadManager.getManager(this).getDownloadMedias(), null);
            recyclerView.setAdapter(downloadingAdapter);
            downloadingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Report.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Report.onPause(this);
    }

    public void navBackDidTap(View v) {
        this.finish();
    }

    /**
     * Non-null only between addBoardcastReceiver and removeBoardcastReceiver, which keeps
     * onDestroy from unregistering twice.
     */
    private DownloadingUpdateBroadReceiver downloadingBroadcastRec = null;

    private void addBoardcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaDownloadManager.DOWNLOAD_UPDATE_ACTION);
        downloadingBroadcastRec = new DownloadingUpdateBroadReceiver();
        registerReceiver(downloadingBroadcastRec, filter);
    }

    private void removeBoardcastReceiver() {
        if (downloadingBroadcastRec != null) {
            unregisterReceiver(downloadingBroadcastRec);
            downloadingBroadcastRec = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeBoardcastReceiver();
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and reloadData can touch
     * views directly.
     */
    private class DownloadingUpdateBroadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    }

}
