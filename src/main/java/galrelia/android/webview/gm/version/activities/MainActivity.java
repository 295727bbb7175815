/*
 * Hosts the main three-tab screen and the account drawer, and routes in-app messages, broadcasts
 * and permission results to the tab fragments. The ViewPager and the radio buttons are kept in
 * step both ways: taps move the pager, and page changes check the matching button. Messages sent
 * by AppRouter can arrive at creation or through onNewIntent, and both paths go through
 * handleRouterMessage. A receiver registered in onCreate and released in onDestroy turns download,
 * saved-list and account broadcasts into refreshes of the fragments held by MainPagerAdapter.
 * Interstitial ads are shown only when the remote config flag is on, the ad has loaded and
 * AdManager's cooldown allows it.
 */
package galrelia.android.webview.gm.version.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.example.gmwebview.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import galrelia.android.webview.gm.version.data.AccountManager;
import galrelia.android.webview.gm.version.data.AdManager;
import galrelia.android.webview.gm.version.data.MediaDownloadManager;
import galrelia.android.webview.gm.version.data.SavedManager;
import galrelia.android.webview.gm.version.utilities.AppRouter;
import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.utilities.PermissionUtils;
import galrelia.android.webview.gm.version.utilities.RemoteConfig;
import galrelia.android.webview.gm.version.utilities.Report;
import galrelia.android.webview.gm.version.views.AccountCell;
import galrelia.android.webview.gm.version.views.MainPagerAdapter;
import galrelia.android.webview.gm.version.views.NewLinkFragment;
import galrelia.android.webview.gm.version.views.SavedAdapter;

/**
 * The launcher screen: link, feed and saved tabs, and a left drawer with the stored accounts.
 */
public class MainActivity extends AppCompatActivity {

    public RadioButton linkButton;
    public RadioButton savedButton;
    private RadioButton feedButton;

    private ViewPager viewPager;
    private MainPagerAdapter mainAdapter;
    private DrawerLayout drawerLayout;
    private LinearLayout drawerAccounts;
    private LinearLayout savedEditBar;
    private CheckBox savedSelectAll;

    /**
     * Registered in onCreate and unregistered in onDestroy; it is set back to null there so the
     * receiver is unregistered at most once.
     */
    private MainBroadcastReceiver broadcastReceiver;

    /**
     * Handed to the saved grid through getSavedAdapterClickListener; the grid reports taps, long
     * presses and its select-all state through it.
     */
    private final SavedAdapter.SavedAdapterClickListener savedAdapterClickListener = new SavedAdapter.SavedAdapterClickListener() {
        @Override
        public void onCardClick(int index, String srcId) {
            // The preview is started first, and then the preview interstitial may show over it.
            PreviewActivity.intentStart(MainActivity.this, srcId);
            showPreviewInterstitialAd();
        }

        @Override
        public void onCardLongClick(int index, String srcId) {
            // A long press is taken as the start of edit mode, so the bar with select-all, delete
            // and done is shown.
            savedEditBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCardAllSelected(boolean isAllSelected) {
            // Keeps the checkbox in step with the grid, for example unchecking it when one card of
            // a fully selected grid is unchecked.
            savedSelectAll.setChecked(isAllSelected);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else runs, because AppUtils.getUDID reads its content resolver
        // through this field.
        AppUtils.mainActivity = this;
        setContentView(R.layout.activity_main);

        linkButton = findViewById(R.id.link_button);
        feedButton = findViewById(R.id.feed_button);
        savedButton = findViewById(R.id.saved_button);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerAccounts = findViewById(R.id.drawer_accounts);
        savedEditBar = findViewById(R.id.saved_edit_bar);
        savedSelectAll = findViewById(R.id.saved_select_all);

        mainAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.main_pager);
        // With three tabs, a limit of 2 keeps every tab alive from any page, so broadcasts and
        // router messages can call into any fragment's view.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(mainAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The array order must match TAB_LINK 0, TAB_FEED 1 and TAB_SAVED 2, because the
                // page position is used directly as the index.
                RadioButton[] tabs = {linkButton, feedButton, savedButton};
                tabs[position].setChecked(true);
            }
        });

        // The receiver is registered before the drawer and the ads are set up, so account or
        // download broadcasts sent during that setup are not lost.
        addBroadcastReceiver();
        reloadDrawer();
        configAds();

        // The link guide is shown once: the flag is cleared right after the guide is started.
        if (AccountManager.getInstance().showLinkGuide()) {
            GuideActivity.intentStart(this, 3);
            AccountManager.getInstance().clearLinkGuide();
        }
        if (savedInstanceState == null) { // a re-created activity has handled its launch intent
            handleRouterMessage(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleRouterMessage(intent);
    }

    /**
     * AppRouter.openApp sends ACTION_SEND with a message or a story link to this activity.
     */
    private void handleRouterMessage(Intent intent) {
        // Only ACTION_SEND intents that carry text are handled; any other intent, including a
        // normal launch, is ignored.
        if (!Intent.ACTION_SEND.equals(intent.getAction()) || intent.getStringExtra(Intent.EXTRA_TEXT) == null) {
            return;
        }
        String msg = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The checks run in a fixed order: the go-to-saved marker, then the back marker, and only
        // then the story-link test, so a marker string is never treated as a link.
        if (AppRouter.NEED_GOTO_SAVED.equals(msg)) {
            savedButtonDidTap(null);
        } else if (AppRouter.NEED_BACK_TO_INS.equals(msg)) {
            // Sends the whole task to the back, which leaves the user in whatever app was in front
            // before.
            moveTaskToBack(true);
        } else if (NewLinkFragment.isAvailableStoryLink(msg)) {
            // The feed tab is selected first so that the story opens in the tab the user is
            // looking at.
            feedButtonDidTap(null);
            mainAdapter.getFeedFragment().gotoStory(msg);
        }
    }

    /**
     * Fetches the remote config, then makes the first ad loads that AdManager leaves to its caller.
     */
    private void configAds() {
        MobileAds.initialize(this, status -> {
        });
        RemoteConfig config = RemoteConfig.getConfig(this);
        // Each ad is loaded only after the fetch has finished, and only when its config flag is on
        // and AdManager has a loader for it, so nothing is requested for a disabled placement.
        config.fetch(() -> {
            AdManager adManager = AdManager.getManager(this);
            if (config.getNativeLinkSquare() && adManager.getLinkAdLoader() != null) {
                adManager.getLinkAdLoader().loadAd(new AdRequest.Builder().build());
            }
            if (config.getNativeDownloadedBanner() && adManager.getBannerAdLoader() != null) {
                adManager.getBannerAdLoader().loadAd(new AdRequest.Builder().build());
            }
            if (config.getInterstitialTabDownloaded() && adManager.getDownloadedInterstitialAd() != null) {
                adManager.getDownloadedInterstitialAd().loadAd(new AdRequest.Builder().build());
            }
            if (config.getInterstitailPreviewShow() && adManager.getPreviewInterstitialAd() != null) {
                adManager.getPreviewInterstitialAd().loadAd(new AdRequest.Builder().build());
            }
        });
    }

    public MainPagerAdapter getMainAdapter() {
        return mainAdapter;
    }

    public SavedAdapter.SavedAdapterClickListener getSavedAdapterClickListener() {
        return savedAdapterClickListener;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Report.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Report.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against unregistering a receiver that was never registered or was already
        // unregistered.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // the storage permission asked for a pending download: a grant resumes it, and after a
        // denial it waits for the next grant
        if (requestCode == PermissionUtils.REQUEST_EXTERNAL_STORAGE) {
            // The grant result array can be empty when the request was interrupted, so its length
            // is checked before the first result is read; only that first result decides whether
            // the download resumes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MediaDownloadManager.getManager(this).resumeTmpDownload(this);
            }
        } else {
            // Request codes other than the storage code are passed up to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //-----tabs------------------------------------------------------------------------------------
    public void linkButtonDidTap(View view) {
        viewPager.setCurrentItem(MainPagerAdapter.TAB_LINK);
    }

    public void feedButtonDidTap(View view) {
        viewPager.setCurrentItem(MainPagerAdapter.TAB_FEED);
    }

    public void savedButtonDidTap(View view) {
        viewPager.setCurrentItem(MainPagerAdapter.TAB_SAVED);
        // Switching tabs happens first; the downloaded-tab interstitial is then tried and may
        // still be held back by showInterstitialAd's checks.
        if (RemoteConfig.getConfig(this).getInterstitialTabDownloaded()) {
            showInterstitialAd(AdManager.getManager(this).getDownloadedInterstitialAd());
        }
    }

    public void linkDownloadButtonDidTap(View view) {
        // Behaves as if the link tab's own download button had been pressed.
        mainAdapter.getNewLinkFragment().goLink(null);
    }

    public void showPreviewInterstitialAd() {
        if (RemoteConfig.getConfig(this).getInterstitailPreviewShow()) {
            showInterstitialAd(AdManager.getManager(this).getPreviewInterstitialAd());
        }
    }

    private void showInterstitialAd(InterstitialAd ad) {
        // All three must hold: the ad exists, it has finished loading, and AdManager's cooldown
        // has passed, which AdsTest shows also records the new show time.
        if (ad != null && ad.isLoaded() && AdManager.interstitialCooldown()) {
            ad.show();
        }
    }

    //-----saved tab edit mode---------------------------------------------------------------------
    public void savedSelectAllDidTap(View view) {
        // Applies the checkbox's new state to every card in the grid.
        mainAdapter.getSavedFragment().getSavedAdapter().selectAll(savedSelectAll.isChecked());
    }

    public void savedDeleteDidTap(View view) {
        // Deletes the checked posts, then leaves edit mode through the done handler so the grid,
        // the checkbox and the bar are all reset the same way.
        SavedManager.getManager(this).deletePostContents(mainAdapter.getSavedFragment().getSavedAdapter().getCheckedSrcIdSet());
        savedEditDoneDidTap(view);
    }

    public void savedEditDoneDidTap(View view) {
        mainAdapter.getSavedFragment().getSavedAdapter().exitEditMode();
        savedSelectAll.setChecked(false);
        savedEditBar.setVisibility(View.GONE);
    }

    //-----drawer----------------------------------------------------------------------------------
    public void drawerButtonDidTap(View view) {
        // Rebuilt before opening so the list shows accounts added or removed since the last build.
        reloadDrawer();
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * One cell per stored account, then the add-account cell.
     */
    private void reloadDrawer() {
        // Cleared first so repeated reloads do not stack duplicate cells.
        drawerAccounts.removeAllViews();
        for (AccountManager.Account account : AccountManager.getInstance().getStoreAccounts()) {
            drawerAccounts.addView(new AccountCell(this, account).inflater());
        }
        // An AccountCell with a null account becomes the add-account cell, which always comes
        // last.
        drawerAccounts.addView(new AccountCell(this, null).inflater());
    }

    public void drawerLeftAccountChange(AccountManager.Account account) {
        // The drawer is closed before the account changes, and the account-reload broadcast then
        // refreshes the feed, the link tab and the drawer.
        drawerLayout.closeDrawer(GravityCompat.START);
        AccountManager.getInstance().changeAccount(account);
    }

    public void drawerLeftLogoutDidTap(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        AccountManager.getInstance().logoutCurrentAccount();
    }

    public void drawerLeftAddAccountDidTap(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        // Switching to the feed tab first puts the login form on the visible page.
        feedButtonDidTap(view);
        mainAdapter.getFeedFragment().showLogin();
    }

    public void drawerFeedbackDidTap(View view) {
        FeedbackActivity.intentStart(this);
    }

    public void drawerGuideDidTap(View view) {
        GuideActivity.intentStart(this, 3);
    }

    //-----broadcasts------------------------------------------------------------------------------
    private void addBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        // The receiver answers to exactly these three actions.
        filter.addAction(MediaDownloadManager.DOWNLOAD_UPDATE_ACTION);
        filter.addAction(SavedManager.SAVED_RELOAD_ACTION);
        filter.addAction(AccountManager.USER_RELOAD_ACTION);
        broadcastReceiver = new MainBroadcastReceiver();
        registerReceiver(broadcastReceiver, filter);
    }

    private class MainBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MediaDownloadManager.DOWNLOAD_UPDATE_ACTION.equals(action)) {
                // A download update refreshes both the link tab and the saved tab, since each
                // shows download progress.
                mainAdapter.getNewLinkFragment().updateDownloading();
                mainAdapter.getSavedFragment().updateDownloading();
            } else if (SavedManager.SAVED_RELOAD_ACTION.equals(action)) {
                mainAdapter.getSavedFragment().reloadData();
                // the reloaded grid is out of edit mode, and so is its bar
                savedSelectAll.setChecked(false);
                savedEditBar.setVisibility(View.GONE);
            } else if (AccountManager.USER_RELOAD_ACTION.equals(action)) {
                // An account change reloads the feed, refreshes the link tab's login state and
                // rebuilds the drawer list.
                mainAdapter.getFeedFragment().reload();
                mainAdapter.getNewLinkFragment().updateLogin();
                reloadDrawer();
            }
        }
    }
}
