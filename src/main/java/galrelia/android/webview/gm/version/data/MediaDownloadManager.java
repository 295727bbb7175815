/*
 * Coordinates media downloads as a process-wide singleton. It turns a media URL into a PostContent
 * and gates the request on storage permission, stashing it for resumeTmpDownload. It skips files
 * SavedManager already holds or that are already running, and otherwise starts a DownloadMedia
 * wrapping one DownloadTask. The downloadMedias list, keyed by srcId, is the shared state: entries
 * are added on start, marked failed on error so they can be restarted, and removed on success.
 * Task callbacks are moved to the UI thread. Starts, completions and failures are announced with a
 * DOWNLOAD_UPDATE_ACTION broadcast, and the manager shows or hides a progress overlay that
 * silences toasts while visible.
 */
package galrelia.android.webview.gm.version.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.WindowManager;

import androidx.room.Room;

import com.example.gmwebview.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tech.gujin.toast.ToastUtil;

import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.utilities.AppRouter;
import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.utilities.PermissionUtils;
import galrelia.android.webview.gm.version.utilities.Report;
import galrelia.android.webview.gm.version.views.DownloadOverlay;

public class MediaDownloadManager {
    public final static int SRC_TYPE_PICTURE = 1;
    public final static int SRC_TYPE_VIDEO = 2;
    /**
     * downloadState values; lookups return STATE_NONE (0) when no entry has the srcId.
     */
    public final static int STATE_DOWNLOADING = 1;
    public final static int STATE_DOWNLOAD_FAIL = 2;
    private final static int STATE_NONE = 0;
    /**
     * Created lazily by getManager and kept for the process lifetime; each later non-null context
     * passed there replaces ctx.
     */
    private static MediaDownloadManager mgr;
    /**
     * Holds running downloads plus failed ones awaiting retry; successful entries are removed.
     * Matching is by srcId, the last URL path segment, so two URLs ending in the same file name
     * share one entry.
     */
    private List<DownloadMedia> downloadMedias = new ArrayList<>();
    private List<PostMedia> currentPostMedias = null;
    private Context ctx;
    /**
     * Set when a request is stashed for lack of storage permission; tmpDownloadPostContents holds
     * those requests in arrival order.
     */
    private boolean hasTmpDownload = false;
    private final List<PostContent> tmpDownloadPostContents = new ArrayList<>();
    private final DownloadOverlay overlay;
    private DownloadOverlay shareOverlay;
    /**
     * The activity hosting shareOverlay; while it is alive, getOverlay prefers its overlay over
     * the system window.
     */
    private Activity shareActivity;
    private final AppDatabase db;

    public static String DOWNLOAD_UPDATE_ACTION = "download.update.action";

    /**
     * True while either overlay counts as on screen; showToast and showOverlay branch on it.
     */
    private boolean isShowOverlay = false;

    /**
     * The first call must pass a non-null context because the constructor dereferences it; later
     * calls with null keep the previous one. DownloadMedia casts this context to Activity, so the
     * latest context should be an Activity before downloads start.
     */
    public static MediaDownloadManager getManager(Context ctx) {
        if (mgr == null) {
            mgr = new MediaDownloadManager(ctx);
        }else{
            if (ctx != null){
                mgr.ctx = ctx;
            }
        }
        return mgr;
    }

    public MediaDownloadManager(Context ctx) {
        this.ctx = ctx;
        // allowMainThreadQueries lets Room run queries on the UI thread without throwing.
        db = Room.databaseBuilder(ctx.getApplicationContext(),
            AppDatabase.class, "posts.db").allowMainThreadQueries().build();
        LayoutInflater inflater = LayoutInflater.from(ctx.getApplicationContext());
        // Inflated once against the application context with no parent, so the same view can be
        // added to and removed from the WindowManager repeatedly.
        overlay = (DownloadOverlay) inflater.inflate(R.layout.system_overlay, null, false);
        overlay.setHideListener(() -> {
            hideOverlay();
            if (AppUtils.mainActivity != null) {
                Report.report(AppUtils.mainActivity, "sharedownload_popup_hide_click");
            }
        });
        overlay.setGotoSavedListener(()->{
            gotoSaved();
            if (AppUtils.mainActivity != null) {
                Report.report(AppUtils.mainActivity, "sharedownload_popup_view_click");
            }
        });
        // Restarts only entries in STATE_DOWNLOAD_FAIL, setting them to downloading first so a
        // second tap skips them.
        overlay.setRetryAllListener(()->{
            getDownloadMedias().forEach(media->{
                if (media.downloadState == STATE_DOWNLOAD_FAIL){
                    media.downloadState = STATE_DOWNLOADING;
                    media.restart();
                }
            });
        });
    }

    public List<DownloadMedia> getDownloadMedias() {
        return downloadMedias;
    }

    public List<PostMedia> getCurrentPostMedias() {
        return currentPostMedias;
    }

    /**
     * Compares srcUrl with the PostMedia url and returns the first hit, or null when no running or
     * failed entry has that URL.
     */
    public DownloadMedia getDownloadMediaByPostMedia(PostMedia postMedia) {
        if (downloadMedias.size() > 0) {
            for (DownloadMedia media : downloadMedias) {
                if (media.postContent.srcUrl.contentEquals(postMedia.url)) {
                    return media;
                }
            }
        }
        return null;
    }

    private int currentStateWithMediaName(String mediaId) {
        for (DownloadMedia media : downloadMedias) {
            if (media.postContent.srcId.contentEquals(mediaId)) {
                return media.downloadState;
            }
        }
        return STATE_NONE;
    }

    /**
     * Returns the updated entry, or null when no entry has this srcId.
     */
    private DownloadMedia updateCurrentStateWithMediaName(String mediaId, int downloadState) {
        for (DownloadMedia media : downloadMedias) {
            if (media.postContent.srcId.contentEquals(mediaId)) {
                media.downloadState = downloadState;
                return media;
            }
        }
        return null;
    }

    public void completeCurrentStateWithMediaName(String mediaId) {
        for (DownloadMedia media : downloadMedias) {
            if (media.postContent.srcId.contentEquals(mediaId)) {
                // Removing inside the for-each works only because the loop breaks straight after;
                // continuing would throw ConcurrentModificationException.
                downloadMedias.remove(media);
                break;
            }
        }
    }

    private PostContent postContentParse(Activity activity, String url, String content, int savedFrom, boolean isStory, String cover, boolean isAvatar) {
        if (url != null && url.length() > 0) {
            try {
                URL oUrl = new URL(url);
                String srcId = oUrl.getPath().substring(oUrl.getPath().lastIndexOf("/") + 1);
                PostContent postContent = null;
                // The type test scans the whole URL including the query, and .mp4 wins over image
                // extensions; a URL with none of the three falls through to the fallback below.
                if (url.contains(".mp4")) {
                    postContent = new PostContent(content, srcId, url, cover);
                } else if (url.contains(".png") || url.contains(".jpg")) {
                    postContent = new PostContent(content, srcId, url);
                }
                if (postContent != null) {
                    postContent.isStory = isStory;
                    postContent.isAvatar = isAvatar;
                    postContent.savedFrom = savedFrom;
                    return postContent;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fallback has no srcUrl, which downloadMedia treats as an unsupported link; isAvatar
        // is left false here.
        PostContent postContent = new PostContent();
        postContent.content = content == null ? "" : content;
        postContent.savedFrom = savedFrom;
        postContent.isStory = isStory;
        return postContent;
    }

    /**
     * Starts every media of one post with isStory false and no per-item toast, after one start
     * toast. currentPostMedias is replaced even with null, and one broadcast follows all the
     * starts.
     */
    public void downloadMedias(Activity activity, String content, List<PostMedia> postMedias, int savedFrom) {
        if (activity != null) {

            showToast(activity.getResources().getString(R.string.l_downloading_start));
            if (postMedias != null) {
                postMedias.forEach(media -> {
                    downloadMedia(activity, media.url, content, savedFrom,false, media.cover, false, media.isAvatar);
                });
            }
            currentPostMedias = postMedias;
            updateDownloading();
        }
    }

    public void downloadMedia(Activity activity, String url, String content, int savedFrom, boolean isStory, String cover, boolean showResult, boolean isAvatar) {
        PostContent postContent = postContentParse(activity, url, content, savedFrom, isStory, cover, isAvatar);
        // An empty or missing srcUrl means the URL was not recognised. The click and a failure are
        // reported, and the unsupported-link toast replaces the download.
        if (postContent.srcUrl != null && postContent.srcUrl.length() > 0) {
            downloadMedia(activity, postContent, showResult);
        } else {
            final Bundle eventParams = bundleWith(postContent);
            if (AppUtils.mainActivity != null){
                eventParams.putString("udid", AppUtils.getUDID());
            }
            if (AccountManager.getInstance().getCurrentAccount() != null){
                eventParams.putString("uid", AccountManager.getInstance().getCurrentAccount().id);
            }

            Report.report(activity, "download_all_click", eventParams);
            Report.report(activity, "download_failed", bundleWith(postContent));
            showToast(activity.getResources().getString(R.string.l_unsupport_link));
        }
    }

    /**
     * Replays every download stashed while storage permission was missing, in the order they
     * came, then empties the stash.
     */
    public void resumeTmpDownload(Activity activity){
        if (this.hasTmpDownload){
            this.hasTmpDownload = false;
            // Iterates a copy because downloadMedia can append to tmpDownloadPostContents while
            // permission is still missing.
            new ArrayList<>(this.tmpDownloadPostContents).forEach(postContent -> this.downloadMedia(activity, postContent, true));
            this.tmpDownloadPostContents.clear();
        }
    }

    /**
     * Checks run in order: permission (stash and return), analytics click, already saved (toast
     * and refresh), already downloading (toast and refresh), failed (restart that entry),
     * otherwise a new entry. showResult only controls the per-item toast.
     */
    public void downloadMedia(Activity activity, PostContent postContent, boolean showResult) {
        if (!PermissionUtils.verifyStoragePermissions(activity)){
            hasTmpDownload = true;
            this.tmpDownloadPostContents.add(postContent);
            return;
        }
        boolean isVideo = postContent.type == PostContent.VIDEO_TYPE;
        final Bundle eventParams = bundleWith(postContent);
        if (AppUtils.mainActivity != null){
            eventParams.putString("udid", AppUtils.getUDID());
        }
        if (AccountManager.getInstance().getCurrentAccount() != null){
            eventParams.putString("uid", AccountManager.getInstance().getCurrentAccount().id);
        }
        Report.report(activity, "download_all_click", eventParams);
        // SavedManager is queried by srcId, so a file saved earlier from another URL with the same
        // name also counts as saved.
        if (SavedManager.getManager(ctx).didSavedPostContent(postContent.srcId)) {
            ToastUtil.show(activity.getResources().getString((isVideo ? R.string.l_saved_video : R.string.l_saved_picture)));
            updateDownloading();
            return;
        }
        int savedState = currentStateWithMediaName(postContent.srcId);
        if (savedState == STATE_DOWNLOADING) {
            showToast(activity.getResources().getString(R.string.l_downloading_toast));
            updateDownloading();
            return;
        }
        if (savedState == STATE_DOWNLOAD_FAIL) {
            // Non-null because savedState came from an entry with this srcId.
            DownloadMedia media = updateCurrentStateWithMediaName(postContent.srcId, STATE_DOWNLOADING);
            media.restart();
            if (showResult) {
                showToast(activity.getResources().getString((isVideo) ? R.string.l_downloading_video : R.string.l_downloading_picture));
            }
        } else {
            // Added to the list before start, so state lookups and the broadcast that start sends
            // already see the entry.
            DownloadMedia media = new DownloadMedia(ctx, postContent);
            media.downloadState = STATE_DOWNLOADING;
            downloadMedias.add(media);
            media.start();
            if (showResult) {
                showToast(activity.getResources().getString((isVideo) ? R.string.l_downloading_video : R.string.l_downloading_picture));
            }
        }
    }

    private Bundle bundleWith(PostContent postContent) {
        final Bundle eventParams = new Bundle();
        String source = null;
        String content = null;
        if (postContent.savedFrom == PostContent.FROM_LINK) {
            // Example: FROM_FEED with content "" and isStory true yields "story_feed"; content of
            // two or more characters is sent unchanged.
            content = postContent.content != null && postContent.content.length() > 1 ? postContent.content : (postContent.isStory) ? "story_link" : "content_link";
            source = "link";
        } else if (postContent.savedFrom == PostContent.FROM_FEED) {
            content = postContent.content != null && postContent.content.length() > 1 ? postContent.content : (postContent.isStory) ? "story_feed" : "content_feed";
            source = "feed";
        } else if (postContent.savedFrom == PostContent.FROM_DOWNLOADING) {
            content = postContent.content != null && postContent.content.length() > 1 ? postContent.content : (postContent.isStory) ? "story_downloading_page" : "content_downloading_page";
            source = "downloading_page";
        } else if (postContent.savedFrom == PostContent.FROM_SHARE) {
            content = postContent.content != null && postContent.content.length() > 1 ? postContent.content : null;
            source = "share";
        } else {
            content = null;
            source = "unknown";
        }
        eventParams.putString("source", source);
        eventParams.putString("content", content);
        // The avatar key reuses the content text and is added only when that text is non-empty.
        if (postContent.isAvatar && postContent.content != null && postContent.content.length() > 0){
            eventParams.putString("avatar", postContent.content);
        }
        return eventParams;
    }

    public void updateDownloading() {
        Intent intent = new Intent();
        intent.setAction(DOWNLOAD_UPDATE_ACTION);
        // Sent with no extras; receivers have to query the manager for the current state.
        ctx.sendBroadcast(intent);
    }

    private void updateToAlbum(String file_path) {
        Intent file_scan_intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        if (file_path.startsWith("content://")) {
            file_scan_intent.setData(Uri.parse(file_path));
        } else {
            file_scan_intent.setData(Uri.fromFile(new File(file_path)));
        }
        ctx.sendBroadcast(file_scan_intent);
    }

    public void setShareOverlay(Activity activity, DownloadOverlay overlay) {
        this.shareOverlay = overlay;
        this.shareActivity = activity;
    }

    public DownloadOverlay getOverlay() {
        // The share overlay is used only while its activity exists and is not finishing; otherwise
        // the system overlay is returned.
        if (shareOverlay != null && shareActivity != null && !shareActivity.isFinishing()) {
            return shareOverlay;
        }
        return overlay;
    }

    public void showOverlay(int state) {
        // When an overlay is already shown, only its state changes: the share overlay if one is
        // set, else the system overlay.
        if (isShowOverlay) {
            if (shareOverlay != null) {
                shareOverlay.setState(state);
            } else {
                overlay.setState(state);
            }
            return;
        }
        // The share overlay lives inside its own activity, so marking it shown needs no
        // WindowManager call.
        if (shareActivity != null && shareOverlay != null) {
            shareOverlay.setState(state);
            isShowOverlay = true;
            return;
        }
        // Without the draw-over-other-apps permission nothing is shown and isShowOverlay stays
        // false, so toasts keep appearing.
        if (AppUtils.mainActivity != null && Settings.canDrawOverlays(AppUtils.mainActivity)) {
            WindowManager wm = (WindowManager) AppUtils.mainActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            final WindowManager.LayoutParams lparams = new WindowManager.LayoutParams();
            lparams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lparams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lparams.format = PixelFormat.RGBA_8888;
            lparams.dimAmount = 0.6f;
            // FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach the windows behind it,
            // while FLAG_DIM_BEHIND darkens them by dimAmount 0.6.
            lparams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lparams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            lparams.token = AppUtils.mainActivity.getWindow().getDecorView().getWindowToken();
            // Adding a view that already has a parent throws IllegalStateException, so an attached
            // overlay is left as it is.
            if (overlay.getParent() == null) {
                overlay.setState(state);
                wm.addView(overlay, lparams);
                isShowOverlay = true;
            }
        } else {
            System.out.println("need overlay permission");
        }
    }

    public void hideOverlay() {
        // The system overlay is removed only when it is attached and flagged shown. Otherwise the
        // share path clears shareOverlay and finishes its activity, leaving shareActivity set.
        if (overlay != null && overlay.getParent() != null) {
            if (isShowOverlay) {
                WindowManager wm = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(overlay);
                isShowOverlay = false;
            }
        } else {
            if (shareActivity != null && shareOverlay != null && isShowOverlay) {
                shareOverlay = null;
                shareActivity.finish();
                isShowOverlay = false;
            }
        }
    }

    public void showToast(String msg) {
        // Toasts are dropped, not queued, while an overlay is shown.
        if (!isShowOverlay) {
            ToastUtil.show(msg);
        }
    }

    public void gotoSaved() {
        // Requires the main activity to be a MainActivity; it then opens the app with the fixed
        // package id and NEED_GOTO_SAVED. Without a main activity, only the app opening is
        // attempted, using ctx.
        if (AppUtils.mainActivity != null) {
            ((MainActivity) AppUtils.mainActivity).savedButtonDidTap(null);
            AppRouter.openApp(AppUtils.mainActivity, "com.ins.saver.videodownload", AppRouter.NEED_GOTO_SAVED);
        } else {
            if (ctx != null) {
                AppRouter.openApp(ctx, "com.ins.saver.videodownload", AppRouter.NEED_GOTO_SAVED);
            }
        }
    }

    /**
     * Inner, non-static class, so its callbacks use the manager's showToast, list and ctx
     * directly. Each instance pairs one PostContent with its current DownloadTask and an optional
     * UI listener.
     */
    public class DownloadMedia{
        public PostContent postContent;
        public int downloadState = STATE_NONE;
        private DownloadTask downloadTask;
        private DownloadTask.DownloadListener downloadingStateListener;
        private Activity activity;

        public DownloadMedia(Context ctx, PostContent postContent){
            // Throws ClassCastException if the manager's context is not an Activity; the activity
            // is needed for runOnUiThread.
            activity = (Activity) ctx;
            this.postContent = postContent;
            configTask();
        }

        private void configTask(){
            // Each callback arrives on the worker thread and is re-posted to the UI thread before
            // it touches the UI listener, the list or SavedManager.
            downloadTask = new DownloadTask(postContent, new DownloadTask.DownloadListener() {
                @Override
                public void onDownloadProgressChanged(double progress) {
                    activity.runOnUiThread(() -> {
                        if (downloadingStateListener != null) {
                            downloadingStateListener.onDownloadProgressChanged(progress);
                        }
                    });
                }

                @Override
                public void onDownloadCompleted(String path) {
                    activity.runOnUiThread(() -> {
                        if (downloadingStateListener != null) {
                            downloadingStateListener.onDownloadCompleted(path);
                        }
                        showToast(activity.getResources().getString(R.string.l_download_success));
                        // The entry leaves the list here, so a later request for this srcId is
                        // decided by SavedManager alone.
                        completeCurrentStateWithMediaName(postContent.srcId);
                        // ctx here is the manager's current context, not the constructor argument.
                        SavedManager.getManager(ctx).savedPostContent(postContent, path);
                        System.out.println("sl2577 " + path);
                        updateToAlbum(path);
                        updateDownloading();
                        Bundle eventParams = bundleWith(postContent);
                        Report.report(activity, "download_success", eventParams);
                    });
                }

                @Override
                public void onDownloadCancelled() {
                    // Cancellation only notifies the UI listener; the entry stays in the list with
                    // its state unchanged.
                    activity.runOnUiThread(() -> {
                        if (downloadingStateListener != null) {
                            downloadingStateListener.onDownloadCancelled();
                        }
                    });
                }

                @Override
                public void onDownloadFailed() {
                    activity.runOnUiThread(() -> {
                        if (downloadingStateListener != null) {
                            downloadingStateListener.onDownloadFailed();
                        }
                        showToast(activity.getResources().getString(R.string.l_downloaded_failed));
                        // Marked failed rather than removed, so retry-all or a repeated request
                        // can restart the same entry.
                        updateCurrentStateWithMediaName(postContent.srcId, STATE_DOWNLOAD_FAIL);
                        updateDownloading();
                        Bundle eventParams = bundleWith(postContent);
                        Report.report(activity, "download_failed", eventParams);
                    });
                }
            });
        }

        /**
         * Holds one listener at a time; a new call replaces the previous one, and null silences UI
         * callbacks.
         */
        public void setDownloadingStateListener(DownloadTask.DownloadListener downloadingStateListener) {
            this.downloadingStateListener = downloadingStateListener;
        }

        public void start(){
            // execute uses AsyncTask's default serial executor, so several downloads run one after
            // another rather than in parallel.
            this.downloadTask.execute();
            MediaDownloadManager.this.updateDownloading();
        }

        public void restart(){
            // A new task is needed because an AsyncTask instance can execute only once; the UI
            // listener is kept.
            configTask();
            start();
        }

        public DownloadTask getDownloadTask() {
            return downloadTask;
        }
    }

}
