/*
 * Receives text shared from other apps and turns it into a download without staying on screen. If
 * the main activity is missing or destroyed, it first opens the app. After a delay it reads the
 * shared link: links containing "stories" are routed to the app, and others are formatted, parsed
 * with AsyncParseLink and downloaded while the manager's overlay shows the check, progress or
 * failure state. onResume finishes the activity, so the delayed work runs after it has closed.
 */
package galrelia.android.webview.gm.version.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.example.gmwebview.R;

import galrelia.android.webview.gm.version.client.AsyncParseLink;
import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.data.PostContent;
import galrelia.android.webview.gm.version.utilities.AppRouter;
import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.utilities.LinkUtil;
import galrelia.android.webview.gm.version.views.DownloadOverlay;

public class OverlayShareActivity extends Activity {
    public static void intentStart(Context context) {
        try {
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
        setContentView(R.layout.activity_share_overlay);

        boolean needShowInsApp = false;
        // The static reference kept in AppUtils is what tells whether the main screen is alive.
        if (AppUtils.mainActivity == null || AppUtils.mainActivity.isDestroyed()) {
            AppRouter.openApp(getApplicationContext(), "com.ins.saver.videodownload", AppRouter.NEED_BACK_TO_INS);
            needShowInsApp = true;
        }

        // wait longer when the app had to be opened first
        int time = 50;
        if (needShowInsApp) {
            time = 1000;
        }
        // The handler is bound to the main looper, and the finish in onResume does not cancel the
        // posted runnable, so it still runs.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            // Only plain-text ACTION_SEND is handled; any other intent does nothing beyond
            // closing.
            if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
                String link = intent.getStringExtra(Intent.EXTRA_TEXT);

                if (link != null && link.contains("stories")) {
                    AppRouter.openApp(getApplicationContext(), "com.ins.saver.videodownload", link);
                } else {
                    String formatLink = LinkUtil.formatLink(link);
                    MediaDownloadManager manager = MediaDownloadManager.getManager(this);
                    // The check state is shown before parsing, so the overlay is visible while the
                    // request runs.
                    manager.showOverlay(DownloadOverlay.STATE_CHECK);

                    // A null formatted link goes straight to the failure state.
                    if (formatLink != null) {
                        Activity activity = this;
                        // Prefers the main activity as the parse and download host, since this one
                        // finishes almost at once.
                        if (AppUtils.mainActivity != null) {
                            activity = AppUtils.mainActivity;
                        }
                        if (activity == null) {
                            manager.showOverlay(DownloadOverlay.STATE_CHECK_FAILURE);
                        } else {
                            Activity finalActivity = activity;

                            AsyncParseLink parseLink = new AsyncParseLink(activity, formatLink, (finish, responds) -> {
                                // Success needs both completion and at least one parsed item; an
                                // empty list counts as failure.
                                if (finish && responds.size() > 0) {
                                    // The original shared link, not the formatted one, is passed
                                    // to the download together with the share origin.
                                    manager.downloadMedias(finalActivity, link, responds, PostContent.FROM_SHARE);
                                    manager.showOverlay(DownloadOverlay.STATE_PROGRESS);
                                } else {
                                    manager.showOverlay(DownloadOverlay.STATE_CHECK_FAILURE);
                                }

                            });
                            parseLink.fetch();
                        }
                    } else {
                        manager.showOverlay(DownloadOverlay.STATE_CHECK_FAILURE);
                    }
                }
            }
        }, time);
    }

    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
