/*
 * Robolectric tests of the saved tab, its preview and the downloading screen, driven through real
 * taps. Each test downloads posts from the local MockWebServer site through the link tab, then
 * checks the saved list kept by SavedManager and the download list kept by MediaDownloadManager.
 * setUp resets the app's singletons before it starts the server and launches MainActivity, so no
 * test sees another test's saved items. Screens that taps start are built from the intents
 * Robolectric recorded, and RecyclerViews are laid out by hand before their view holders are read.
 */
package galrelia.android.webview.gm.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.gmwebview.R;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import galrelia.android.webview.gm.version.activities.DownloadingActivity;
import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.activities.PostActivity;
import galrelia.android.webview.gm.version.activities.PreviewActivity;
import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.data.PostContent;
import galrelia.android.webview.gm.version.data.SavedManager;
import galrelia.android.webview.gm.version.views.PostFragment;
import galrelia.android.webview.gm.version.views.SavedAdapter;

@RunWith(RobolectricTestRunner.class)
public class SavedTabTest {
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
     * Read afresh on each call; index 0 is the newest item, so after a MANY download the list
     * holds many_2.mp4, then many_1.jpg.
     */
    private List<PostContent> saved() {
        return SavedManager.getManager(activity).getSavedPostContents();
    }

    /**
     * A fixed 1080x1920 layout makes a RecyclerView bind holders for its visible positions;
     * findViewHolderForAdapterPosition gives null for a position with no bound holder, so the
     * tests lay out again after each change that rebinds the list.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void gridOpensPreviewAndDeletesTheSelectedInEditMode() throws Exception {
        View tab = activity.getMainAdapter().getSavedFragment().getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.saved_empty).getVisibility());
        site.download(activity, "MANY", 2);
        activity.savedButtonDidTap(null);
        AppTestSupport.idle();
        assertEquals(View.GONE, tab.findViewById(R.id.saved_empty).getVisibility());

        RecyclerView grid = tab.findViewById(R.id.saved_recycler);
        layout(grid);
        SavedAdapter adapter = activity.getMainAdapter().getSavedFragment().getSavedAdapter();
        // Two positions from the end; the preview assertion below shows that this card holds the
        // newest item, many_2.mp4.
        int newest = adapter.getItemCount() - 2;
        View card = grid.findViewHolderForAdapterPosition(newest).itemView;
        // Empties the started-activity queue so the next read returns the intent this click
        // starts, not one left from launch.
        shadowOf(activity).clearNextStartedActivities();
        card.findViewById(R.id.image).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("many_2.mp4", preview.getStringExtra("EXTRA_SRC_ID"));

        // A long click enters edit mode and shows the edit bar; select-all then checks both saved
        // items.
        card.findViewById(R.id.image).performLongClick();
        assertTrue(adapter.isEditMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saved_edit_bar).getVisibility());
        activity.findViewById(R.id.saved_select_all).performClick();
        assertEquals(2, adapter.getCheckedSrcIdSet().size());
        // a list that reloads takes edit mode, its bar and the select-all box with it
        activity.sendBroadcast(new Intent(SavedManager.SAVED_RELOAD_ACTION));
        AppTestSupport.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.saved_edit_bar).getVisibility());
        assertFalse(((CheckBox) activity.findViewById(R.id.saved_select_all)).isChecked());

        layout(grid);
        grid.findViewHolderForAdapterPosition(newest).itemView.findViewById(R.id.image).performLongClick(); // checks it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the banner refreshes
        // Deletes the checked items; only many_2.mp4 was checked, so many_1.jpg remains.
        activity.savedDeleteDidTap(null);
        AppTestSupport.idle();
        assertEquals(1, saved().size());
        assertEquals("many_1.jpg", saved().get(0).srcId);

        layout(grid);
        // Position 1 now holds the last item; its long click checks it, and deleting it empties
        // the list, shows the placeholder and hides the edit bar.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).performLongClick();
        activity.savedDeleteDidTap(null);
        AppTestSupport.idle();
        assertEquals(0, saved().size());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.saved_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.saved_edit_bar).getVisibility());
    }

    @Test
    public void previewPlaysSharesAndDeletesUntilItCloses() throws Exception {
        site.download(activity, "MANY", 2);
        // intentStart only records the intent; building the activity from that intent also takes
        // it off the queue, so the chooser is the next intent read below.
        PreviewActivity.intentStart(activity, "many_1.jpg");
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        PreviewActivity preview = controller.get();
        AppTestSupport.idle();
        ViewPager pager = preview.findViewById(R.id.view_pager);
        // Pages run newest first, so the picture asked for opens at index 1 and the video sits at
        // index 0.
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        AppTestSupport.idle();
        // Several pages stay attached at once, so the page is found by its media kind, not by its
        // pager position.
        View video = pageShowing(preview, "many_2.mp4");
        // a device's player knows the clip's length; the seek bar's timer divides by it
        shadowOf((VideoView) video.findViewById(R.id.video_view)).setDuration(60000);
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_control).getVisibility());
        video.findViewById(R.id.video_pause).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_play).getVisibility());
        video.findViewById(R.id.video_play).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_pause).getVisibility());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.video_play).getVisibility());

        // leaving the screen stops the clip, and coming back starts it again
        controller.pause().stop();
        // pause and stop must halt the video; start and resume bring the pause button back, which
        // means playback started again.
        assertFalse(((VideoView) video.findViewById(R.id.video_view)).isPlaying());
        controller.start().resume();
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_pause).getVisibility());

        video.findViewById(R.id.post_share).performClick();
        // Robolectric keeps one started-activity queue for the app, so the chooser that the
        // preview starts is read through the main activity's shadow.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals(Uri.parse(saved().get(0).path), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Each delete waits for a confirm; the preview drops that page and stays open while an
        // item is left, and it finishes once the last one goes.
        video.findViewById(R.id.post_delete).performClick();
        confirmDelete();
        assertEquals(1, saved().size());
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(!preview.isFinishing());

        pageShowing(preview, "many_1.jpg").findViewById(R.id.post_delete).performClick();
        confirmDelete();
        assertEquals(0, saved().size());
        assertTrue(preview.isFinishing());
        controller.pause().stop().destroy(); // stops the seek bar's timer
    }

    /**
     * The cast assumes the latest dialog is an AppCompat AlertDialog; idling lets the delete it
     * confirms finish before the caller asserts.
     */
    private static void confirmDelete() {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    /**
     * A page counts as video when its video controls are visible, and it is taken when that
     * matches the saved item's type. This tells pages apart only when the items differ in kind, as
     * MANY's picture and video do. srcId must be a saved item.
     */
    private static View pageShowing(PreviewActivity preview, String srcId) {
        for (Fragment fragment : preview.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PostFragment && fragment.getView() != null) {
                PostContent content = SavedManager.getManager(preview).getSavedContent(srcId);
                boolean isVideo = fragment.getView().findViewById(R.id.video_control).getVisibility() == View.VISIBLE;
                if (isVideo == (content.type == PostContent.VIDEO_TYPE)) {
                    return fragment.getView();
                }
            }
        }
        throw new AssertionError("no page for " + srcId);
    }

    @Test
    public void downloadingIndicatorAndScreenRetryCancelAndInfo() throws Exception {
        MediaDownloadManager manager = MediaDownloadManager.getManager(activity);
        // While missingFails is set, missing_2.mp4 answers 404: the picture saves and the video
        // stays in the download list as failed. download returns once one item is saved, so the
        // wait below is what waits for the failure.
        site.download(activity, "BROKEN", 1);
        AppTestSupport.waitFor(() -> manager.getDownloadMedias().size() == 1
                && manager.getDownloadMedias().get(0).downloadState == MediaDownloadManager.STATE_DOWNLOAD_FAIL);
        View tab = activity.getMainAdapter().getSavedFragment().getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.downloading_indicator).getVisibility());
        // The failed entry is counted: one entry gives the downloading label followed by (1).
        assertEquals(activity.getString(R.string.l_downloading) + "(1)",
                ((TextView) tab.findViewById(R.id.downloading_text_view)).getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.downloading_error).getVisibility());

        shadowOf(activity).clearNextStartedActivities();
        tab.findViewById(R.id.downloading_button).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadingActivity.class.getName(), open.getComponent().getClassName());
        // Built from the intent the button recorded; its list needs a layout before row 0 exists.
        DownloadingActivity screen = Robolectric.buildActivity(DownloadingActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.downloading_recycler);
        layout(list);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(screen.getString(R.string.l_downloading_failed), ((TextView) row.findViewById(R.id.text_view)).getText().toString());

        row.findViewById(R.id.info_button).performClick();
        Intent post = shadowOf(screen).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        Robolectric.buildActivity(PostActivity.class, post).setup();

        row.findViewById(R.id.cancel_button).performClick();
        AppTestSupport.idle();
        assertEquals(0, manager.getDownloadMedias().size());
        assertEquals(0, list.getAdapter().getItemCount());

        // fails again, then a retry once the file is there saves it
        site.download(activity, "BROKEN", 1);
        AppTestSupport.waitFor(() -> manager.getDownloadMedias().size() == 1
                && manager.getDownloadMedias().get(0).downloadState == MediaDownloadManager.STATE_DOWNLOAD_FAIL);
        layout(list);
        // From here the server answers missing_2.mp4, so a retry saves it as the newest item,
        // removes its entry from the still-open list and hides the tab's indicator.
        site.missingFails = false;
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.retry_button).performClick();
        AppTestSupport.waitFor(() -> saved().size() == 2);
        assertEquals("missing_2.mp4", saved().get(0).srcId);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, tab.findViewById(R.id.downloading_indicator).getVisibility());
    }
}
