/*
 * Robolectric tests of text shared into the app and of the messages routed back to MainActivity. A
 * share builds OverlayShareActivity, and the download's progress and outcome appear in the
 * DownloadOverlay kept by MediaDownloadManager. Posts come from the local MockWebServer site, and
 * saved items are read from SavedManager. The main activity's controller is kept so intents can be
 * delivered to the running screen. The last test covers legacy external storage: the download
 * waits for the permission answer, and a file saved there is shared through the FileProvider.
 */
package galrelia.android.webview.gm.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.example.gmwebview.R;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.activities.OverlayShareActivity;
import galrelia.android.webview.gm.version.activities.PreviewActivity;
import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.data.PostContent;
import galrelia.android.webview.gm.version.data.SavedManager;
import galrelia.android.webview.gm.version.utilities.AppRouter;
import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.views.DownloadOverlay;
import galrelia.android.webview.gm.version.views.MainPagerAdapter;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private SiteServer site;
    /**
     * Kept so tests can deliver new intents to the running main screen.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        site = SiteServer.start();
        main = AppTestSupport.launchMain();
        activity = main.get();
        ShadowSettings.setCanDrawOverlays(true); // the user allowed drawing over other apps
    }

    @After
    public void tearDown() throws Exception {
        site.server.shutdown();
    }

    private List<PostContent> saved() {
        return SavedManager.getManager(activity).getSavedPostContents();
    }

    /**
     * The plain-text ACTION_SEND intent that another app sends; the tests also use it to carry
     * AppRouter's messages to MainActivity.
     */
    private static Intent sendText(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Sets the share activity up through onResume, then runs 100 ms of the main looper's virtual
     * clock so posted work runs; the overlay is read from the download manager singleton, not from
     * the activity.
     */
    private DownloadOverlay share(String text) {
        Robolectric.buildActivity(OverlayShareActivity.class, sendText(text)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return MediaDownloadManager.getManager(activity).getOverlay();
    }

    private static boolean shows(DownloadOverlay overlay, int panel) {
        return overlay.findViewById(panel).getVisibility() == View.VISIBLE;
    }

    private Intent nextRouted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void sharedPostLinkIsSavedAndViewGoesToTheSavedTab() throws Exception {
        DownloadOverlay overlay = share(site.postLink("MANY"));
        assertTrue(overlay.getParent() != null); // shown over other apps
        // Both must hold at once: the two MANY items saved and the success panel showing.
        AppTestSupport.waitFor(() -> saved().size() == 2 && shows(overlay, R.id.download_success));
        assertTrue(shows(overlay, R.id.download_success));
        // Items that arrive through a share are tagged FROM_SHARE.
        assertEquals(PostContent.FROM_SHARE, saved().get(0).savedFrom);

        // View downloaded takes the overlay off the window, leaves the pager on the saved tab and
        // starts MainActivity with NEED_GOTO_SAVED as EXTRA_TEXT.
        overlay.findViewById(R.id.view_downloaded).performClick();
        assertEquals(null, overlay.getParent());
        assertEquals(MainPagerAdapter.TAB_SAVED, ((ViewPager) activity.findViewById(R.id.main_pager)).getCurrentItem());
        Intent routed = nextRouted();
        assertEquals(MainActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals(AppRouter.NEED_GOTO_SAVED, routed.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedShareRetriesAllAndNonPostTextFailsTheCheck() throws Exception {
        // missing_2.mp4 answers 404 while missingFails is set, so the overlay ends on its failure
        // panel with only the picture saved.
        DownloadOverlay overlay = share(site.postLink("BROKEN"));
        AppTestSupport.waitFor(() -> shows(overlay, R.id.download_failure));
        assertTrue(shows(overlay, R.id.download_failure));
        assertEquals(1, saved().size());

        site.missingFails = false;
        // With the site now answering, the retry saves the video, which becomes the newest item.
        overlay.findViewById(R.id.retry_failure).performClick();
        AppTestSupport.waitFor(() -> saved().size() == 2);
        assertEquals("missing_2.mp4", saved().get(0).srcId);

        // Text with no post link gets the check-failure panel instead.
        DownloadOverlay check = share("look at this");
        assertTrue(shows(check, R.id.download_check_failure));
        assertTrue(shows(share(null), R.id.download_check_failure)); // a share that carries no text
    }

    @Test
    public void routerMessagesReachMainActivity() throws Exception {
        ViewPager pager = activity.findViewById(R.id.main_pager);
        // newIntent delivers the message to the running activity; NEED_GOTO_SAVED switches the
        // pager to the saved tab.
        main.newIntent(sendText(AppRouter.NEED_GOTO_SAVED));
        assertEquals(MainPagerAdapter.TAB_SAVED, pager.getCurrentItem());

        String story = "https://www.instagram.com/stories/someone/123/";
        // The shared story link is routed to MainActivity as EXTRA_TEXT; delivering that intent
        // switches to the feed tab and loads the link in the feed fragment's WebView.
        share(story);
        Intent routed = nextRouted();
        assertEquals(story, routed.getStringExtra(Intent.EXTRA_TEXT));
        main.newIntent(routed);
        assertEquals(MainPagerAdapter.TAB_FEED, pager.getCurrentItem());
        assertEquals(story, shadowOf(activity.getMainAdapter().getFeedFragment().webView).getLastLoadedUrl());

        main.newIntent(sendText(AppRouter.NEED_BACK_TO_INS));
        // NEED_BACK_TO_INS moves the task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // a message that arrives as the app starts
        AppTestSupport.resetSingletons();
        MainActivity started = Robolectric.buildActivity(MainActivity.class, sendText(AppRouter.NEED_GOTO_SAVED)).setup().get();
        assertEquals(MainPagerAdapter.TAB_SAVED, ((ViewPager) started.findViewById(R.id.main_pager)).getCurrentItem());

        // is handled once: turning the phone later does not send the app back again
        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class, sendText(AppRouter.NEED_BACK_TO_INS)).setup();
        assertTrue(shadowOf(back.get()).isTaskMovedToBack());
        // recreate makes a new instance with the same launch intent; the moved-to-back flag lives
        // on each instance's shadow, so false here shows that the new instance did not act on the
        // message again.
        back.recreate();
        assertFalse(shadowOf(back.get()).isTaskMovedToBack());
    }

    @Test
    public void downloadWaitsForTheStoragePermissionThenResumes() throws Exception {
        // Legacy external storage is the case in which the download below asks for storage
        // permission.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        SiteServer.paste(activity, site.postLink("MANY"));
        activity.linkDownloadButtonDidTap(null);
        // Waits until a request is recorded; the app asks with request code 1.
        AppTestSupport.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denying both through the activity's callback leaves no queued download and nothing
        // saved.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppTestSupport.idle();
        assertTrue(MediaDownloadManager.getManager(activity).getDownloadMedias().isEmpty());
        assertTrue(saved().isEmpty());

        // both items of the carousel waited, and the grant saves them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Granted in the shadow as well, so a permission check made by the app agrees with the
        // results passed in.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppTestSupport.waitFor(() -> saved().size() == 2);
        // Newest first: the video, the carousel's second item, comes before the picture, and its
        // path names a real file.
        assertEquals("many_2.mp4", saved().get(0).srcId);
        assertEquals("many_1.jpg", saved().get(1).srcId);
        assertTrue(new File(saved().get(0).path).isFile());

        // a file saved on legacy storage is shared through the FileProvider, also when the system
        // brought the preview back alone, with no main screen
        PreviewActivity.intentStart(activity, "many_1.jpg");
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        AppTestSupport.idle();
        AppUtils.mainActivity = null;
        preview.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.post_share).performClick();
        Intent share = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ins.saver.videodownload.provider", stream.getAuthority());
        assertEquals("image/*", share.getType());
        // Restores the static so the steps below run with the main screen present.
        AppUtils.mainActivity = activity;

        // another app now owns the file's media store row and refuses the delete: the item still
        // leaves the saved list
        Robolectric.setupContentProvider(AppTestSupport.ForeignMediaStore.class, MediaStore.AUTHORITY);
        SavedManager.getManager(activity).deletePostContent("many_2.mp4");
        assertEquals(1, saved().size());
        assertEquals("many_1.jpg", saved().get(0).srcId);
    }
}
