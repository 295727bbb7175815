/*
 * Hosts the feed web view that runs the ig_feed.js script, along with a login prompt and a
 * three-page guide that are shown while no account is stored. The script's hook forwards downloads
 * to MediaDownloadManager, previews to SinglePreviewActivity, and logins and logouts to
 * AccountManager. updateLogin chooses between the web view and the prompt from AccountManager's
 * stored accounts, and showLogin opens the login page with cookies cleared. A story link requested
 * before the view exists is kept until onCreateView loads it.
 */
package galrelia.android.webview.gm.version.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.gmwebview.R;

import java.util.Arrays;

import galrelia.android.webview.gm.version.activities.SinglePreviewActivity;
import galrelia.android.webview.gm.version.data.AccountManager;
import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.data.PostContent;
import galrelia.android.webview.gm.version.gm.GMWebView;
import galrelia.android.webview.gm.version.gm.GMWebViewHook;
import galrelia.android.webview.gm.version.utilities.AppUtils;

public class FeedFragment extends Fragment {

    private LinearLayout loginRequire;
    private ScrollView guideFragment;
    private ViewPager guidePager;
    private LinearLayout guidePagerIndicator;

    public GMWebView webView;

    /**
     * Holds a story link from gotoStory while the web view does not exist yet, and is cleared once
     * that link is loaded.
     */
    private String tmpStoryLink = null;

    private static final String LOGIN_URL = "https://www.instagram.com/accounts/login/";
    // Set while the login page that showLogin opened is showing: that page is signed out, and its
    // script's GM_logout must not put the current account back before the user signs in there.
    private volatile boolean loginShown = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);

        loginRequire = view.findViewById(R.id.feed_login_require);
        loginRequire.setOnClickListener(v -> showLogin());
        guideFragment = view.findViewById(R.id.feed_guide_fragment);
        guidePager = view.findViewById(R.id.guide_viewpager);
        guidePagerIndicator = view.findViewById(R.id.guide_page_indicator);
        // The gap between guide pages is 12 dp in pixels, for example 36 px at 480 dpi.
        guidePager.setPageMargin(12 * getResources().getDisplayMetrics().densityDpi / 160);
        // The guide uses the main activity's fragment manager and has 3 pages.
        guidePager.setAdapter(new GuideFragmentAdapter(((AppCompatActivity) AppUtils.mainActivity).getSupportFragmentManager(), AppUtils.mainActivity, 3));
        guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every indicator child is expected to be a CheckBox. Only the one at the selected
                // index is checked, so page 2 checks the third box.
                int childCount = guidePagerIndicator.getChildCount();
                for (int i = 0; i < childCount; ++i) {
                    CheckBox checkBox = (CheckBox) guidePagerIndicator.getChildAt(i);
                    checkBox.setChecked(position == i);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        webView = view.findViewById(R.id.webView);

        GMWebViewHook webViewHook = new GMWebViewHook(new GMWebViewHook.GMWebViewHookListener() {
            @Override
            public void onLog(String message) {

            }

            @Override
            public void onDownload(String srcUrl, String content, boolean isStory, String cover) {
                // Download and preview requests are dropped while the fragment is detached from an
                // activity.
                if (getActivity() != null) {
                    MediaDownloadManager mediaDownloadManager = MediaDownloadManager.getManager(getActivity());
                    mediaDownloadManager.downloadMedia(getActivity(), srcUrl, content, PostContent.FROM_FEED, isStory, cover, true, false);
                }
            }

            @Override
            public void onShow(String srcUrl, String content, String cover) {
                if (getActivity() != null) {
                    SinglePreviewActivity.intentStart(getActivity(), srcUrl, content, PostContent.FROM_FEED, cover);
                }
            }

            @Override
            public void onLogin(String name, String avatar) {
                AccountManager.getInstance().feedLogin(name, avatar);
            }

            @Override
            public void onLogout() {
                if (!loginShown) {
                    AccountManager.getInstance().logout();
                }
            }

            @Override
            public void onPageFinished(String url) {
                // The flag stays set only while every finished page is under LOGIN_URL. The first
                // page that finishes elsewhere, such as the home page after signing in, clears it
                // until showLogin sets it again.
                loginShown = loginShown && url.startsWith(LOGIN_URL);
            }
        });
        // The hook is attached before any page loads in this view.
        webView.setJsAssets(Arrays.asList("ig_feed.js"), webViewHook);

        // A pending story link takes the place of the home page and is used once.
        if (tmpStoryLink != null) {
            webView.loadUrl(tmpStoryLink);
            tmpStoryLink = null;
        } else {
            webView.loadUrl("https://www.instagram.com");
        }
        // When accounts are stored, updateLogin also reloads the page just requested.
        updateLogin();

        return view;
    }

    /**
     * updateLogin can run before onCreateView, so every view is null-checked. With at least one
     * stored account it shows and reloads the web view and clears the guide for good. With none it
     * shows the prompt, and the guide only when AccountManager allows it.
     */
    public void updateLogin() {
        if (AccountManager.getInstance().getStoreAccounts().size() > 0) {
            if (loginRequire != null) {
                loginRequire.setVisibility(View.GONE);
            }
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                webView.reload();
            }

            AccountManager.getInstance().clearFeedGuide();
            if (guideFragment != null) {
                guideFragment.setVisibility(View.GONE);
            }
        } else {
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
            if (loginRequire != null) {
                loginRequire.setVisibility(View.VISIBLE);
            }

            if (AccountManager.getInstance().showFeedGuide()) {
                if (guideFragment != null) {
                    guideFragment.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void reload() {
        if (webView != null) {
            // The blank page replaces the current page before the home page loads.
            webView.loadUrl("about:blank");
        }
        if (webView != null) {
            webView.loadUrl("https://www.instagram.com");
        }
        updateLogin();
    }

    /**
     * Shows the site's login page in the feed web view, without the cookies of the current account.
     */
    public void showLogin() {
        // This removes every cookie in the app's shared web-view store, not only the feed's, and
        // the null callback ignores when removal finishes.
        CookieManager.getInstance().removeAllCookies(null);
        // These views are used without null checks, so showLogin must only be called after
        // onCreateView.
        loginRequire.setVisibility(View.GONE);
        guideFragment.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // The flag is set before the load, so callbacks from the login page already see it.
        loginShown = true;
        webView.loadUrl(LOGIN_URL);
    }

    /**
     * With a view the link loads now and any pending link is dropped. Without one the link is
     * stored for onCreateView to load.
     */
    public void gotoStory(String src) {
        if (webView != null) {
            webView.loadUrl(src);
            tmpStoryLink = null;
        } else {
            tmpStoryLink = src;
        }
    }
}
