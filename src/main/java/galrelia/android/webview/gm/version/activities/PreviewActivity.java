/*
 * Shows the saved posts in a swipeable pager that can open at a chosen item, and lets the user
 * delete or share each one. Deleting goes through SavedManager and closes the screen once nothing
 * is left. Sharing builds a content URI and MIME type for the saved file and opens the system
 * chooser. A broadcast receiver registered in onCreate and removed in onDestroy refreshes the
 * pager whenever SavedManager announces a reload. Share and leave interstitials are preloaded at
 * creation and shown later, but static flags skip the first chance of each per process.
 */
package galrelia.android.webview.gm.version.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.example.gmwebview.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;

import galrelia.android.webview.gm.version.data.AdManager;
import galrelia.android.webview.gm.version.data.PostContent;
import galrelia.android.webview.gm.version.data.SavedManager;
import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.utilities.RemoteConfig;
import galrelia.android.webview.gm.version.utilities.Report;
import galrelia.android.webview.gm.version.views.PreviewPagerAdpater;

public class PreviewActivity extends AppCompatActivity {

    /**
     * These are static, so they outlive this activity: the first back-close and the first share in
     * the process only set the flag, and ads are considered from the second one on.
     */
    private static boolean adPassBackFirst = false;
    private static boolean adPassShareFirst = false;
    private static String EXTRA_SRC_ID = "EXTRA_SRC_ID";

    private FrameLayout statusBarPlaceholder = null;
    private ViewPager viewPager;
    private PreviewPagerAdpater pagerAdpater;
    private String initSrcId = null;
    SavedUpdateBroadcastReceiver savedBroadcastRec = null;

    /**
     * Builds an intent for the anonymous object's enclosing class, which is PreviewActivity, adds
     * the source id to preselect and hands it to AppUtils.launchApp; any exception is printed and
     * swallowed, so the caller gets no signal that the start failed.
     */
    public static void intentStart(Context context, String srcId) {
        try {
            Class<?> localClass = new Object() {
            }.getClass().getEnclosingClass();
            String className = localClass.getName();
            Class<?> c = Class.forName(className);
            Intent intent = new Intent(context, c);
            intent.putExtra(EXTRA_SRC_ID, srcId);
            AppUtils.launchApp(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        // Ads are initialised and preloaded before the pager is built, so the interstitials have
        // time to load before the user can share or leave.
        configuAds();

        // Looks up the platform's status_bar_height dimension; when that resource is missing the
        // id is 0 and the placeholder height becomes 0.
        int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int heigth = (resourceId > 0) ? getApplicationContext().getResources().getDimensionPixelSize(resourceId) : 0;
        statusBarPlaceholder = findViewById(R.id.statusbar_placeholder);
        ViewGroup.LayoutParams lp = statusBarPlaceholder.getLayoutParams();
        lp.height = heigth;

        Intent intent = getIntent();
        this.initSrcId = intent.getStringExtra(EXTRA_SRC_ID);

        viewPager = findViewById(R.id.view_pager);
        // Keeps up to three pages on each side of the current one alive, so nearby pages are not
        // recreated while swiping.
        viewPager.setOffscreenPageLimit(3);
        // Converts 12 dp to pixels: at densityDpi 480 this is 12 * 480 / 160 = 36 px between
        // pages.
        int margin = 12 * getResources().getDisplayMetrics().densityDpi / 160;
        viewPager.setPageMargin(margin);

        final SavedManager mgr = SavedManager.getManager(this);
        this.pagerAdpater = new PreviewPagerAdpater(getSupportFragmentManager(), this, new PreviewPagerAdpater.VideoFragmentListener() {
            @Override
            public void onVideoFragmentDeleteVideo(String id) {
                // Once the item is removed, an empty saved list closes the preview through the
                // same path as the back button, so the back interstitial may show.
                mgr.deletePostContent(id);
                if(mgr.getSavedPostContents().size() == 0) {
                    previewBackButtonDidTap(null);
                }
            }

            @Override
            public void onVideoFragmentShareVideo(String id) {
                PostContent pc = mgr.getSavedContent(id);
                if(pc != null) {
                    Uri photoURI = null;
                    // Content URIs are shared as stored; plain file paths are wrapped by
                    // FileProvider, whose authority must match a provider configured for the app
                    // or getUriForFile throws.
                    if(pc.path.startsWith("content://")) {
                        photoURI = Uri.parse(pc.path);
                    } else {
                        File file = new File(pc.path);
                        photoURI = FileProvider.getUriForFile(PreviewActivity.this, "com.ins.saver.videodownload.provider", file);
                    }

                    // The wildcard type remains when the content is neither a video nor a picture.
                    String mineType = "*/*";
                    if(pc.type == PostContent.VIDEO_TYPE) {
                        mineType = "video/*";
                    } else if(pc.type == PostContent.PICTURE_TYPE) {
                        mineType = "image/*";
                    }
                    ShareCompat.IntentBuilder.from(PreviewActivity.this)
                            .setStream(photoURI)
                            .setType(mineType)
                            .startChooser();
                }

                //----ADs show----------------------------------------------------------------------
                if(adPassShareFirst == false) {
                    adPassShareFirst = true;
                    return;
                }
                // Share ads use the main activity's AdManager, so nothing shows while
                // AppUtils.mainActivity is null; otherwise the ad must already be loaded and the
                // cooldown check must pass.
                if(AppUtils.mainActivity == null) return;
                AdManager adMgr = AdManager.getManager(AppUtils.mainActivity);
                InterstitialAd adInter =  adMgr.getShareInterstitialAd();
                if (adInter != null && adInter.isLoaded()) {
                    if(adMgr.interstitialCooldown() == true) {
                        adInter.show();
                    }
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }
            }
        });
        viewPager.setAdapter(pagerAdpater);

        // Selects the page at the index of the first saved content whose srcId matches, taking
        // that index from getSavedPostContents' order; with no match the pager stays on its first
        // page, and the id is then cleared so it is used only once.
        if(initSrcId != null && viewPager != null) {
            for(int i = 0; i < mgr.getSavedPostContents().size(); ++i) {
                if(mgr.getSavedPostContents().get(i).srcId.contentEquals(initSrcId)) {
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
            initSrcId = null;
        }

        // Registration here is paired with the unregister in onDestroy.
        addBoardcastReceiver();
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

    public void previewBackButtonDidTap(View view) {
        onFinish();
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    /**
     * Back button, system back and the deleted-last-item case all end here: the close is reported,
     * finish() is requested, and then the back interstitial gets its chance.
     */
    private void onFinish() {
        Report.report(this, "fullscreen_close");
        finish();

        //---ADS show back-----------------------------------------------------------------------
        showBackInterstitialAd();
    }

    private void showBackInterstitialAd() {
        if(adPassBackFirst == false) {
            adPassBackFirst = true;
            return;
        }
        // An ad is shown only when one was preloaded and AdManager's cooldown check passes; an ad
        // that isn't loaded yet is only logged.
        AdManager adManager = AdManager.getManager(this);
        InterstitialAd adInter =  adManager.getBackInterstitialAd();

        if (adInter != null && adInter.isLoaded()) {
            if(adManager.interstitialCooldown() == true) {
                adInter.show();
            }
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * Registered with a context and no handler, so onReceive runs on the main thread, where
     * telling the adapter to refresh its pages from the saved data is allowed.
     */
    private class SavedUpdateBroadcastReceiver extends BroadcastReceiver {
        public SavedUpdateBroadcastReceiver() {}

        public void onReceive(Context context, Intent intent) {
            if(pagerAdpater != null) {
                pagerAdpater.notifyDataSetChanged();
            }
        }
    }

    private void addBoardcastReceiver() {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(SavedManager.SAVED_RELOAD_ACTION);
        savedBroadcastRec = new SavedUpdateBroadcastReceiver();
        registerReceiver(savedBroadcastRec, ifilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the receiver added in onCreate so it doesn't outlive the activity; the null
        // check and reset keep it from being unregistered twice.
        if(savedBroadcastRec != null) {
            unregisterReceiver(savedBroadcastRec);
            savedBroadcastRec = null;
        }
    }

    //-----ADs configu-------------------------------------------------------------------------------
    private void configuAds() {
            // MobileAds is initialised with an empty completion listener, and the ad requests
            // below are issued without waiting for it.
            RemoteConfig config = RemoteConfig.getConfig(this);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });

        // Each interstitial is requested only when its remote-config switch is on and AdManager
        // supplies an instance; otherwise it stays unloaded and the show paths only log.
        InterstitialAd adInter = AdManager.getManager(this).getShareInterstitialAd();
        boolean isAdShare = config.getInterstitialShareClick() && (adInter != null);
        if(isAdShare) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adInter.loadAd(adRequest);
        }

        InterstitialAd adInter2 = AdManager.getManager(this).getBackInterstitialAd();
        boolean isAdBack = config.getInterstitialPreviewDismiss() && (adInter2 != null);
        if(isAdBack) {
            AdRequest adRequest2 = new AdRequest.Builder().build();
            adInter2.loadAd(adRequest2);
        }
    }
}
