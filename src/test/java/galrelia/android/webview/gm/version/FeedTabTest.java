/*
 * Drives the feed tab's web view through its JavaScript hook. Each test resets the app singletons,
 * clears cookies, starts a local site server and launches MainActivity, then takes three things
 * from the feed fragment's web view: the hook registered as "GMWebView", and the unique key from
 * its web view client. The tests then make the hook calls (download, show, login, logout) that the
 * injected script would make, passing that key. They check saved posts, started intents, cookies,
 * stored accounts and the drawer. The helpers finishPage and signIn stand in for a page load and a
 * sign-in, and each idles the main looper so posted UI work has run before the next assertion.
 */
package galrelia.android.webview.gm.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.gmwebview.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.activities.SinglePreviewActivity;
import galrelia.android.webview.gm.version.data.AccountManager;
import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.data.PostContent;
import galrelia.android.webview.gm.version.data.SavedManager;
import galrelia.android.webview.gm.version.gm.GMWebView;
import galrelia.android.webview.gm.version.gm.GMWebViewClient;
import galrelia.android.webview.gm.version.gm.GMWebViewHook;

/**
 * Robolectric runs no JavaScript: the injected script's calls are made on the hook with the web
 * view's unique key, as the script does.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTabTest {
    /**
     * Site root that the feed loads. Cookie lookups and loaded-URL assertions compare against it;
     * after an account switch the test expects the same root without its trailing slash.
     */
    private static final String SITE = "https://www.instagram.com/";

    /**
     * Local server that serves the media files; tearDown shuts it down so each test starts with a
     * fresh one.
     */
    private SiteServer site;
    private MainActivity activity;
    private GMWebView webView;
    private GMWebViewHook hook;
    /**
     * Key that the hook checks on every call. A call with any other key is ignored, as the first
     * test shows with "wrong-key".
     */
    private String key;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before the launch so MainActivity builds fresh managers. Cookies
        // are cleared so a sign-in from an earlier test cannot hide the login prompt.
        AppTestSupport.resetSingletons();
        CookieManager.getInstance().removeAllCookies(null);
        site = SiteServer.start();
        activity = AppTestSupport.launchMain().get();
        webView = activity.getMainAdapter().getFeedFragment().webView;
        // The hook is read back from the shadow's registered interfaces, so tests call the exact
        // object the page script would reach.
        hook = (GMWebViewHook) shadowOf(webView).getJavascriptInterface("GMWebView");
        key = ((GMWebViewClient) shadowOf(webView).getWebViewClient()).getUniqueKey();
    }

    @After
    public void tearDown() throws Exception {
        site.server.shutdown();
    }

    /**
     * Asks SavedManager again on each call, so the waitFor lambdas see items saved by background
     * downloads.
     */
    private List<PostContent> saved() {
        return SavedManager.getManager(activity).getSavedPostContents();
    }

    @Test
    public void scriptIsInjectedAndItsDownloadSavesWithTheRightKeyOnly() throws Exception {
        // Finishing a page load makes the client evaluate its script. The last evaluated script
        // must carry the key and define addControls.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE);
        String injected = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(injected.contains(key));
        assertTrue(injected.contains("function addControls()"));

        String src = site.server.url("/media/feed.jpg").toString();
        // A download carrying the wrong key must leave the download queue empty.
        hook.download("ig_feed.js", "wrong-key", src, SITE + "p/FEED/", false, src);
        assertTrue(MediaDownloadManager.getManager(activity).getDownloadMedias().isEmpty());

        hook.download("ig_feed.js", key, src, SITE + "p/FEED/", false, src);
        // The download runs in the background, so waitFor polls for up to ten seconds. The saved
        // srcId is the last path segment of the source, for example "/media/feed.jpg" gives
        // "feed.jpg".
        AppTestSupport.waitFor(() -> saved().size() == 1);
        assertEquals("feed.jpg", saved().get(0).srcId);
        assertEquals(PostContent.FROM_FEED, saved().get(0).savedFrom);
    }

    @Test
    public void showOpensSinglePreviewWhoseDownloadSaves() throws Exception {
        String src = site.server.url("/media/single.mp4").toString();
        String cover = site.server.url("/media/single.jpg").toString();
        // show opens SinglePreviewActivity rather than downloading; the source, post and cover go
        // along as extras.
        hook.show("ig_feed.js", key, src, SITE + "p/SINGLE/", cover);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SinglePreviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(src, open.getStringExtra("EXTRA_SRC"));
        assertEquals(SITE + "p/SINGLE/", open.getStringExtra("EXTRA_POST"));
        assertEquals(cover, open.getStringExtra("EXTRA_COVER"));

        // The preview is built from the captured intent; an .mp4 source makes the video view
        // visible.
        SinglePreviewActivity preview = Robolectric.buildActivity(SinglePreviewActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.src_videoview).getVisibility());
        // on legacy storage a denial keeps the download waiting, and the grant saves it
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // With legacy storage the tap asks for storage permissions under request code 1, which the
        // next two calls answer.
        preview.downloadButtonDidTap(null);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        preview.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // A grant after the earlier denial must still carry out the download that was waiting.
        preview.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppTestSupport.waitFor(() -> saved().size() == 1);
        assertEquals("single.mp4", saved().get(0).srcId);
        assertEquals(PostContent.VIDEO_TYPE, saved().get(0).type);
        assertEquals(PostContent.FROM_FEED, saved().get(0).savedFrom);
        // The saved item keeps the cover URL passed to show, and is marked as video from the feed.
        assertEquals(cover, saved().get(0).cover);
    }

    @Test
    public void loginPromptSignInSwitchAndLogoutInTheDrawer() throws Exception {
        // With no cookies the feed shows the login prompt and hides the web view; clicking the
        // prompt shows the web view and loads the login page.
        View prompt = activity.findViewById(R.id.feed_login_require);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        prompt.performClick();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(SITE + "accounts/login/", shadowOf(webView).getLastLoadedUrl());

        // Each sign-in stores one account and makes it current, so after alice then bob there are
        // two accounts and the current id is 43.
        signIn("ds_user_id=42; sessionid=a", "alice");
        signIn("ds_user_id=43; sessionid=b", "bob");
        AccountManager accounts = AccountManager.getInstance();
        assertEquals(2, accounts.getStoreAccounts().size());
        assertEquals("43", accounts.getCurrentAccount().id);

        activity.drawerButtonDidTap(null);
        LinearLayout drawer = activity.findViewById(R.id.drawer_accounts);
        // Three cells: bob at index 0 with the highlight colour, alice at index 1, and the add
        // cell. Alice's logout button is hidden while she is not current.
        assertEquals(3, drawer.getChildCount());
        View bobCell = drawer.getChildAt(0);
        View aliceCell = drawer.getChildAt(1);
        assertEquals("bob", ((TextView) bobCell.findViewById(R.id.account_name)).getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.account_highlighted),
                ((TextView) bobCell.findViewById(R.id.account_name)).getCurrentTextColor());
        assertEquals(View.GONE, aliceCell.findViewById(R.id.account_logout).getVisibility());

        // Tapping alice's overlay switches accounts: her ds_user_id cookie returns and the feed
        // reloads the site root.
        aliceCell.findViewById(R.id.account_overlay).performClick();
        AppTestSupport.idle();
        assertEquals("42", accounts.getCurrentAccount().id);
        assertTrue(CookieManager.getInstance().getCookie(SITE).contains("ds_user_id=42"));
        assertEquals("https://www.instagram.com", shadowOf(webView).getLastLoadedUrl());
        // Alice's logout button becomes visible only once the reloaded feed reports her as signed
        // in.
        hook.login("ig_feed.js", key, "alice", ""); // the reloaded feed reports its user
        aliceCell = drawer.getChildAt(1);
        assertEquals(View.VISIBLE, aliceCell.findViewById(R.id.account_logout).getVisibility());

        // Logging alice out drops her account, leaves bob (43) current and rebuilds the drawer
        // with two cells.
        aliceCell.findViewById(R.id.account_logout).performClick();
        AppTestSupport.idle();
        assertEquals(1, accounts.getStoreAccounts().size());
        assertEquals("43", accounts.getCurrentAccount().id);
        assertEquals(2, drawer.getChildCount());

        // add leads to the login page, which stays while signed out until the user signs in there
        drawer.getChildAt(1).findViewById(R.id.account_add).performClick();
        // The add cell loads the login page.
        assertEquals(SITE + "accounts/login/", shadowOf(webView).getLastLoadedUrl());
        finishPage(SITE + "accounts/login/");
        // Finishing the login page while signed out leaves it loaded instead of redirecting.
        assertEquals(SITE + "accounts/login/", shadowOf(webView).getLastLoadedUrl());
        signIn("ds_user_id=44; sessionid=c", "carol");
        // Cookies are set by now, so finishPage reports no logout and carol (44) stays current
        // next to bob.
        finishPage(SITE);
        assertEquals(2, accounts.getStoreAccounts().size());
        assertEquals("44", accounts.getCurrentAccount().id);
        activity.drawerButtonDidTap(null);
        // After the drawer is reopened, the current account's name, now carol's, is highlighted in
        // the first cell.
        assertEquals(ContextCompat.getColor(activity, R.color.account_highlighted),
                ((TextView) drawer.getChildAt(0).findViewById(R.id.account_name)).getCurrentTextColor());

        // any other signed-out page puts the current account's cookies back
        CookieManager.getInstance().removeAllCookies(null);
        // With every cookie removed, finishPage reports a logout; that must restore the
        // ds_user_id=44 cookie of the current account.
        finishPage(SITE);
        assertTrue(CookieManager.getInstance().getCookie(SITE).contains("ds_user_id=44"));

        // another screen that reads the stored accounts first, before MainActivity is set, gets
        // them all
        AppTestSupport.resetSingletons();
        // The instance is built from storage with AppUtils.mainActivity cleared by the reset, and
        // it must still load both accounts and carol as current.
        AccountManager reread = AccountManager.getInstance(activity);
        assertEquals("44", reread.getCurrentAccount().id);
        assertEquals(2, reread.getStoreAccounts().size());
    }

    /** The page finishes loading, and the script finds no signed-in user there. */
    private void finishPage(String url) {
        // Runs the client's page-finished step, then reports a logout when the site has no
        // cookies, as the script would on a signed-out page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        if (CookieManager.getInstance().getCookie(SITE) == null) {
            hook.logout("ig_feed.js", key);
        }
        AppTestSupport.idle();
    }

    private void signIn(String cookies, String name) {
        // Sets each cookie separately, for example "ds_user_id=42; sessionid=a" gives two
        // setCookie calls, before the hook reports the user by name.
        for (String cookie : cookies.split("; ")) {
            CookieManager.getInstance().setCookie(SITE, cookie);
        }
        hook.login("ig_feed.js", key, name, "");
        AppTestSupport.idle();
    }
}
