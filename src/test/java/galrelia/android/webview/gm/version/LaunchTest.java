/*
 * Checks the launcher start of MainActivity. It registers itself in AppUtils.mainActivity, shows
 * three tabs with the link tab selected, a drawer with no accounts and a saved-tab button that
 * switches pages. The test also checks that the tabs' fragment views exist again after a recreate,
 * and that the guide opens on the first start but not on a later launch.
 */
package galrelia.android.webview.gm.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.example.gmwebview.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galrelia.android.webview.gm.version.activities.GuideActivity;
import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.utilities.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        // Clears static singletons kept from other tests, so the launch below behaves as a first
        // start.
        AppTestSupport.resetSingletons();
    }

    @Test
    public void launcherOpensThreeTabsDrawerAndGuideOnce() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = AppTestSupport.launchMain();
        MainActivity activity = controller.get();

        assertSame(activity, AppUtils.mainActivity);
        ViewPager pager = activity.findViewById(R.id.main_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.linkButton.isChecked());
        assertNotNull(activity.getMainAdapter().getNewLinkFragment().getView());
        assertNotNull(activity.getMainAdapter().getFeedFragment().getView());
        assertNotNull(activity.getMainAdapter().getSavedFragment().getView());

        activity.drawerButtonDidTap(null);
        android.widget.LinearLayout accounts = activity.findViewById(R.id.drawer_accounts);
        // No account is stored after the reset, so the drawer holds only the add-account cell.
        assertEquals(1, accounts.getChildCount()); // only the add-account cell

        activity.savedButtonDidTap(null);
        // The saved button moves the pager to index 2 and checks its own button.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.savedButton.isChecked());

        // re-created (as on rotation), the tabs are the restored fragments
        controller.recreate();
        // Idles the looper so fragment work posted during the recreate finishes before the views
        // are read.
        AppTestSupport.idle();
        assertNotNull(controller.get().getMainAdapter().getNewLinkFragment().getView());
        assertNotNull(controller.get().getMainAdapter().getSavedFragment().getView());

        // the link guide shows on first start only
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // The reset clears static fields only, so whatever the first launch recorded still holds
        // and the second launch starts no guide.
        AppTestSupport.resetSingletons();
        MainActivity second = AppTestSupport.launchMain().get();
        assertEquals(null, shadowOf(second).getNextStartedActivity());
    }
}
