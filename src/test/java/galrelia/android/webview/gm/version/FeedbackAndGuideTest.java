/*
 * Tests the feedback screen and the guide pagers. setUp points the "feedback.url" system property
 * at a MockWebServer before MainActivity launches, and tearDown restores the property's earlier
 * value or clears it. That way feedback posts reach the local server and the property is left as
 * it was for other tests. openFeedback taps the drawer's feedback entry and builds
 * FeedbackActivity from the intent that tap started.
 */
package galrelia.android.webview.gm.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.example.gmwebview.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import galrelia.android.webview.gm.version.activities.FeedbackActivity;
import galrelia.android.webview.gm.version.activities.GuideActivity;
import galrelia.android.webview.gm.version.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAndGuideTest {
    private MockWebServer server;
    private MainActivity activity;
    private String feedbackUrl;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        server = new MockWebServer();
        server.start();
        // Keeps the earlier value, which may be null, so tearDown can restore it or clear the
        // property.
        feedbackUrl = System.getProperty("feedback.url");
        System.setProperty("feedback.url", server.url("/sendEmail").toString());
        activity = AppTestSupport.launchMain().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        if (feedbackUrl == null) {
            System.clearProperty("feedback.url");
        } else {
            System.setProperty("feedback.url", feedbackUrl);
        }
    }

    private FeedbackActivity openFeedback() {
        // Clears earlier starts, such as the first-start guide, so the next started activity is
        // the one the feedback tap opens.
        shadowOf(activity).clearNextStartedActivities();
        activity.drawerFeedbackDidTap(null);
        return Robolectric.buildActivity(FeedbackActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void feedbackIsPostedAsJsonAndServerErrorsAreToldApart() throws Exception {
        FeedbackActivity feedback = openFeedback();
        EditText field = feedback.findViewById(R.id.feedback_textview);
        // Text of blanks only counts as empty, so the submit button stays disabled for it as well
        // as for "".
        field.setText("   ");
        assertFalse(feedback.findViewById(R.id.submit_sender).isEnabled());
        field.setText("");
        assertFalse(feedback.findViewById(R.id.submit_sender).isEnabled());

        // The response is queued before the click. takeRequest then blocks until the app's post
        // arrives.
        server.enqueue(new MockResponse().setResponseCode(200));
        field.setText("Saving reels fails");
        assertTrue(feedback.findViewById(R.id.submit_sender).isEnabled());
        feedback.findViewById(R.id.submit_sender).performClick();
        RecordedRequest request = server.takeRequest();
        JSONObject json = new JSONObject(request.getBody().readUtf8());
        // The JSON body carries the text with a "content: " prefix and the app's package name
        // under "app".
        assertTrue(json.getString("text").contains("content: Saving reels fails"));
        assertEquals("com.ins.saver.videodownload", json.getString("app"));
        String success = feedback.getString(R.string.l_submit_success);
        // Success shows the success toast and clears the field.
        AppTestSupport.waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(success, ShadowToast.getTextOfLatestToast());
        assertEquals("", field.getText().toString());

        // A 500 reply must show the failure toast and keep the text, so the user can send it
        // again.
        server.enqueue(new MockResponse().setResponseCode(500));
        field.setText("again");
        feedback.findViewById(R.id.submit_sender).performClick();
        String failure = feedback.getString(R.string.l_submit_failure);
        AppTestSupport.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        assertEquals("again", field.getText().toString());

        // no server listens: the same failure, and the screen is usable again
        MockWebServer stopped = new MockWebServer();
        // Starting and then stopping a server yields a URL on which nothing listens, so the
        // connection itself fails.
        stopped.start();
        System.setProperty("feedback.url", stopped.url("/sendEmail").toString());
        stopped.shutdown();
        // Resets the toasts so the wait below cannot match the failure toast left from the 500
        // case.
        ShadowToast.reset();
        feedback.findViewById(R.id.submit_sender).performClick();
        // A dialog shows while the request runs. After the failure it is gone, and the field and
        // button are enabled again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppTestSupport.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(field.isEnabled());
        assertTrue(feedback.findViewById(R.id.submit_sender).isEnabled());
    }

    @Test
    public void guidePagesMoveTheDotsAndPauseIsReported() {
        // MainActivity opens the guide on the first start, so the first started activity is
        // GuideActivity.
        Intent open = shadowOf(activity).getNextStartedActivity(); // the guide of the first start
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class, open).setup();
        GuideActivity guide = controller.get();
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        LinearLayout dots = guide.findViewById(R.id.guide_page_indicator);
        assertEquals(3, pager.getAdapter().getCount());
        // Moving to the last of the three pages checks only its dot; the first dot is unchecked.
        pager.setCurrentItem(2);
        assertFalse(((CheckBox) dots.getChildAt(0)).isChecked());
        assertTrue(((CheckBox) dots.getChildAt(2)).isChecked());

        controller.pause();
        // Pausing logs under the "Report" tag; the newest entry must name the paused
        // GuideActivity.
        ShadowLog.LogItem last = ShadowLog.getLogsForTag("Report").get(ShadowLog.getLogsForTag("Report").size() - 1);
        assertEquals("pause GuideActivity", last.msg);

        // the feed tab's guide, shown while no account is stored
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.feed_guide_fragment).getVisibility());
        // The feed fragment has its own guide pager and dots, with the same three pages and one
        // checked dot per page.
        ViewPager feedPager = activity.getMainAdapter().getFeedFragment().getView().findViewById(R.id.guide_viewpager);
        LinearLayout feedDots = activity.getMainAdapter().getFeedFragment().getView().findViewById(R.id.guide_page_indicator);
        assertEquals(3, feedPager.getAdapter().getCount());
        feedPager.setCurrentItem(1);
        assertTrue(((CheckBox) feedDots.getChildAt(1)).isChecked());
        assertFalse(((CheckBox) feedDots.getChildAt(0)).isChecked());
    }
}
