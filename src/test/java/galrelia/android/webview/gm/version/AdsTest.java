/*
 * Robolectric tests of MainActivity's ad flow: the first ad loads after launch, the timed refresh
 * of the link ad, and the interstitial cooldown. Each test resets the app singletons and launches
 * a fresh MainActivity, so timestamps and ads start from their initial state.
 */
package galrelia.android.webview.gm.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.example.gmwebview.R;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.data.AdManager;
import galrelia.android.webview.gm.version.views.SavedAdapter;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        activity = AppTestSupport.launchMain().get();
    }

    @Test
    public void firstLoadsFillTheLinkTabAndTheSavedBannerThenRefresh() {
        View linkTab = activity.getMainAdapter().getNewLinkFragment().getView();
        assertEquals(View.VISIBLE, linkTab.findViewById(R.id.ad_container).getVisibility());
        ViewGroup template = linkTab.findViewById(R.id.my_template);
        // The first child of the native template is expected to show the text Ad once the link ad
        // is bound.
        assertEquals("Ad", ((TextView) template.getChildAt(0)).getText().toString());

        SavedAdapter grid = activity.getMainAdapter().getSavedFragment().getSavedAdapter();
        // Position 0 of the saved grid holds the banner ad when the first load has filled it.
        assertEquals(SavedAdapter.VIEW_TYPE.VIEW_TYPE_AD_BANNER.ordinal(), grid.getItemViewType(0));

        // the app is in the foreground, so the link ad refreshes after its duration
        assertTrue(ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        UnifiedNativeAd first = AdManager.getManager(activity).getLinkAd();
        // Advances the main looper by 11 seconds; the test expects the link ad to have been
        // replaced by then, so it is a different object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNotSame(first, AdManager.getManager(activity).getLinkAd());
    }

    @Test
    public void interstitialShowsOnceThenTheCooldownHoldsTheNextBack() {
        assertEquals(0, AdManager.INTERSTITIAL_LAST_TS);
        activity.savedButtonDidTap(null);
        // Showing the downloaded-tab interstitial records a show time, so the value moves above
        // the reset value of 0.
        long shownAt = AdManager.INTERSTITIAL_LAST_TS;
        assertTrue(shownAt > 0);
        assertTrue(AdManager.getManager(activity).getDownloadedInterstitialAd().isLoaded()); // reloaded on close

        activity.showPreviewInterstitialAd();
        activity.savedButtonDidTap(null);
        // Both calls fall inside the cooldown, so neither ad shows and the recorded time stays the
        // same.
        assertEquals(shownAt, AdManager.INTERSTITIAL_LAST_TS);

        // Moves the last show time back by one more than the cooldown, so the cooldown has passed
        // for the next call.
        AdManager.INTERSTITIAL_LAST_TS -= AdManager.INTERSTITIAL_COOLDOWN + 1;
        activity.showPreviewInterstitialAd();
        // Without a show the value would be shownAt minus the cooldown minus 1, which fails this
        // check; passing it proves the preview interstitial showed and stamped a new time.
        assertTrue(AdManager.INTERSTITIAL_LAST_TS > shownAt - AdManager.INTERSTITIAL_COOLDOWN);
    }
}
