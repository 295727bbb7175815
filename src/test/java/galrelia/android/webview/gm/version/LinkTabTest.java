/*
 * Drives the link tab. A test pastes text through SiteServer.paste, starts a download with the
 * button or the keyboard's GO action, then waits on the saved list, the download queue or the
 * latest toast. The tests cover posts with one and with several items (saved newest first and
 * still there after a relaunch) and a profile link whose avatar comes through a local
 * AvatarServer. They also cover text that is not a link, unsupported and already-saved links,
 * failing items and a media store that refuses entries, and the help panel opening the photo app.
 */
package galrelia.android.webview.gm.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.example.gmwebview.R;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import avatarservice.AvatarServer;
import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.activities.PreviewActivity;
import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.data.PostContent;
import galrelia.android.webview.gm.version.data.SavedManager;

@RunWith(RobolectricTestRunner.class)
public class LinkTabTest {
    private SiteServer site;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        site = SiteServer.start();
        activity = AppTestSupport.launchMain().get();
    }

    @After
    public void tearDown() throws Exception {
        site.server.shutdown();
    }

    /**
     * Looks views up inside the link fragment's own view.
     */
    private View linkView(int id) {
        return activity.getMainAdapter().getNewLinkFragment().getView().findViewById(id);
    }

    private List<PostContent> saved() {
        return SavedManager.getManager(activity).getSavedPostContents();
    }

    private void paste(String text) {
        SiteServer.paste(activity, text);
    }

    @Test
    public void postLinksOfOneAndSeveralItemsAreSavedNewestFirst() throws Exception {
        paste(site.postLink("ONE"));
        activity.linkDownloadButtonDidTap(null);
        AppTestSupport.waitFor(() -> saved().size() == 1);
        assertEquals("one.jpg", saved().get(0).srcId);
        assertEquals(PostContent.PICTURE_TYPE, saved().get(0).type);
        assertTrue(saved().get(0).path.startsWith("content://media/"));

        paste(site.postLink("MANY"));
        ((EditText) linkView(R.id.addressField)).onEditorAction(EditorInfo.IME_ACTION_GO);
        // The several-item post adds two items. The list reads newest first: many_2.mp4,
        // many_1.jpg, then one.jpg.
        AppTestSupport.waitFor(() -> saved().size() == 3);
        assertEquals("many_2.mp4", saved().get(0).srcId);
        assertEquals(PostContent.VIDEO_TYPE, saved().get(0).type);
        assertEquals("many_1.jpg", saved().get(1).srcId);
        assertEquals("one.jpg", saved().get(2).srcId);
        // The progress panel is hidden once every item has finished.
        assertEquals(View.GONE, linkView(R.id.progress_content).getVisibility());

        // the table keeps them, read back newest first
        AppTestSupport.resetSingletons();
        // A relaunch after the reset builds new managers, which read the three items back from the
        // table in the same order.
        activity = AppTestSupport.launchMain().get();
        assertEquals(3, saved().size());
        assertEquals("many_2.mp4", saved().get(0).srcId);
        assertEquals("one.jpg", saved().get(2).srcId);

        // tapping the cover opens the preview of the first item of the last link
        paste(site.postLink("MANY"));
        activity.linkDownloadButtonDidTap(null);
        MediaDownloadManager manager = MediaDownloadManager.getManager(activity);
        // Waits until the pasted link's items are known, so the cover has something to preview.
        AppTestSupport.waitFor(() -> manager.getCurrentPostMedias() != null);
        shadowOf(activity).clearNextStartedActivities();
        linkView(R.id.link_content_cover).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("many_1.jpg", preview.getStringExtra("EXTRA_SRC_ID"));
    }

    @Test
    public void profileLinkSavesTheHdAvatar() throws Exception {
        // Users file handed to AvatarServer, one line with name, id and HD avatar URL.
        Path users = Files.createTempFile("users", ".txt");
        Files.writeString(users, "someone 4242 " + site.server.url("/avatars/someone_hd.jpg") + "\n");
        // The app names a fixed port; another run on this machine (a second checkout) may hold it
        // until its own profile test ends, so wait for the port rather than fail.
        AvatarServer avatars = null;
        // Retries every 50 ms while the port is taken, and gives up with the BindException after
        // two minutes.
        long end = System.currentTimeMillis() + 120_000;
        while (avatars == null) {
            try {
                avatars = new AvatarServer(users);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(50);
            }
        }
        avatars.start();
        try {
            paste("https://www.instagram.com/someone/");
            activity.linkDownloadButtonDidTap(null);
            AppTestSupport.waitFor(() -> saved().size() == 1);
        } finally {
            // Stopping in finally frees the fixed port even when the wait throws.
            avatars.stop();
        }
        assertEquals("someone_hd.jpg", saved().get(0).srcId);
        // The saved item's srcId comes from the HD avatar URL, and its content is the profile
        // link.
        assertEquals("https://www.instagram.com/someone/", saved().get(0).content);
    }

    @Test
    public void checkedMistakesShowHelpOrToast() throws Exception {
        paste("just some words");
        activity.linkDownloadButtonDidTap(null);
        // Text that is not a link shows the help panel and hides the content panel.
        assertEquals(View.VISIBLE, linkView(R.id.link_help).getVisibility());
        assertEquals(View.GONE, linkView(R.id.link_content).getVisibility());

        paste(site.postLink("EMPTY"));
        activity.linkDownloadButtonDidTap(null);
        // A post with no media ends in the unsupported-link toast, and the help panel stays
        // hidden.
        AppTestSupport.waitFor(() -> activity.getString(R.string.l_unsupport_link).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.l_unsupport_link), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, linkView(R.id.link_help).getVisibility());

        paste(site.postLink("ONE"));
        activity.linkDownloadButtonDidTap(null);
        AppTestSupport.waitFor(() -> saved().size() == 1);
        // Downloading the same post again only shows the already-saved toast; no second copy is
        // saved.
        activity.linkDownloadButtonDidTap(null);
        AppTestSupport.waitFor(() -> activity.getString(R.string.l_saved_picture).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.l_saved_picture), ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().size());
    }

    @Test
    public void oneFailedItemOfSeveralEndsInTheFailurePanel() throws Exception {
        paste(site.postLink("BROKEN"));
        activity.linkDownloadButtonDidTap(null);
        MediaDownloadManager manager = MediaDownloadManager.getManager(activity);
        // The broken post saves one item and leaves the other failed in the queue. The overlay
        // then shows its failure view and the progress panel is hidden.
        AppTestSupport.waitFor(() -> saved().size() == 1 && manager.getDownloadMedias().size() == 1
                && manager.getDownloadMedias().get(0).downloadState == MediaDownloadManager.STATE_DOWNLOAD_FAIL);
        assertEquals(MediaDownloadManager.STATE_DOWNLOAD_FAIL, manager.getDownloadMedias().get(0).downloadState);
        assertEquals(1, saved().size());
        assertEquals(View.GONE, linkView(R.id.progress_content).getVisibility());
        assertEquals(View.VISIBLE, manager.getOverlay().findViewById(R.id.download_failure).getVisibility());

        // the media store takes no new entry: the item ends failed, not downloading for ever
        Robolectric.setupContentProvider(AppTestSupport.ForeignMediaStore.class, MediaStore.AUTHORITY);
        // The foreign media store returns no URI on insert, so the new item ends failed as the
        // second queue entry and the saved list stays at one.
        paste(site.postLink("ONE"));
        activity.linkDownloadButtonDidTap(null);
        AppTestSupport.waitFor(() -> manager.getDownloadMedias().size() == 2
                && manager.getDownloadMedias().get(1).downloadState == MediaDownloadManager.STATE_DOWNLOAD_FAIL);
        assertEquals("one.jpg", manager.getDownloadMedias().get(1).postContent.srcId);
        assertEquals(MediaDownloadManager.STATE_DOWNLOAD_FAIL, manager.getDownloadMedias().get(1).downloadState);
        assertEquals(1, saved().size());
    }

    @Test
    public void helpPanelOpensThePhotoApp() {
        // Registers a launcher activity for the photo app's package, so the help button can
        // resolve it.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.instagram.android";
        launcher.activityInfo.name = "com.instagram.mainactivity.LauncherActivity";
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, launcher);

        paste("not a link");
        activity.linkDownloadButtonDidTap(null);
        // The help panel's button sends ACTION_SEND to the photo app's package.
        linkView(R.id.link_open_ins_btn).performClick();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.instagram.android", opened.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND, opened.getAction());
    }
}
