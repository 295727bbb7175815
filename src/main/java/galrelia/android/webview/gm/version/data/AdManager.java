/*
 * Holds one shared set of ad objects: four interstitials that request a new ad after closing or 30
 * seconds after a failed load, and two native-ad loaders whose newest ad is kept for the link and
 * saved screens. The native loaders schedule each next load through delayPost, which waits the
 * refresh time from RemoteConfig and loads only while the app is in the foreground and the
 * matching tab button is checked, otherwise checking again every 2 seconds. A process lifecycle
 * observer keeps the foreground flag current. A static timestamp spaces interstitials at least two
 * minutes apart.
 */
package galrelia.android.webview.gm.version.data;

import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

import galrelia.android.webview.gm.version.activities.MainActivity;
import galrelia.android.webview.gm.version.utilities.AppUtils;
import galrelia.android.webview.gm.version.utilities.RemoteConfig;

public class AdManager {
    /**
     * Single instance shared through getManager; isForeground is written by ApplicationObserver
     * and read by delayPost.
     */
    private static AdManager mgr = null;
    private static boolean isForeground = false;

    private Context ctx = null;
    private InterstitialAd mDownloadedInterstitialAd;
    private InterstitialAd mPreviewInterstitialAd;
    private InterstitialAd mShareInterstitialAd;
    private InterstitialAd mBackInterstitialAd;

    private List<UnifiedNativeAd> bannerAds;
    private List<UnifiedNativeAd> linkAds;

    private AdLoader mLinkAdLoader;
    private AdLoader mBannerAdLoader;

    /**
     * Time in ms of the last interstitial let through by interstitialCooldown; the cooldown is 2 *
     * 60 * 1000 = 120000 ms.
     */
    public static long INTERSTITIAL_LAST_TS = 0;
    public static int INTERSTITIAL_COOLDOWN = 2 * 60 * 1000;

    /**
     * Passes and restarts the window only when strictly more than the cooldown has gone by: with
     * the last at 1000000 ms, a call at 1120000 returns false and one at 1120001 returns true and
     * stores that time. The first call passes because the timestamp starts at 0.
     */
    public static boolean interstitialCooldown() {
        long now = System.currentTimeMillis();
        if (now > (INTERSTITIAL_LAST_TS + INTERSTITIAL_COOLDOWN)) {
            INTERSTITIAL_LAST_TS = now;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reuses the instance but swaps in the latest caller's context.
     */
    public static AdManager getManager(Context c) {
        if (mgr == null) {
            mgr = new AdManager(c);
        } else {
            mgr.ctx = c;
        }
        return mgr;
    }

    /**
     * Each construction registers another lifecycle observer. If AppUtils.mainActivity is null at
     * this point, configAds builds nothing, and every interstitial and loader getter returns null.
     */
    public AdManager(Context c) {
        this.ctx = c;
        this.bannerAds = new ArrayList<>();
        this.linkAds = new ArrayList<>();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationObserver());
        configAds();
    }


    /**
     * The newest ad goes to index 0 and is what getBannerAd returns. The ads it replaces are
     * removed and destroyed.
     */
    public void addBannerAd(UnifiedNativeAd ad) {
        this.bannerAds.add(0, ad);
        while (this.bannerAds.size() > 1) {
            this.bannerAds.remove(1).destroy();
        }
    }

    /**
     * Returns null until a banner ad has been delivered.
     */
    public UnifiedNativeAd getBannerAd() {
        if (this.bannerAds.size() > 0) {
            return this.bannerAds.get(0);
        }

        return null;
    }

    /**
     * Same newest-first, keep-one rule as addBannerAd, for the link screen's ad.
     */
    public void addLinkAd(UnifiedNativeAd ad) {
        this.linkAds.add(0, ad);
        while (this.linkAds.size() > 1) {
            this.linkAds.remove(1).destroy();
        }
    }

    public UnifiedNativeAd getLinkAd() {
        if (this.linkAds.size() > 0) {
            return this.linkAds.get(0);
        }

        return null;
    }

    public InterstitialAd getDownloadedInterstitialAd() {
        return this.mDownloadedInterstitialAd;
    }

    public InterstitialAd getPreviewInterstitialAd() {
        return this.mPreviewInterstitialAd;
    }

    public InterstitialAd getShareInterstitialAd() {
        return this.mShareInterstitialAd;
    }

    public InterstitialAd getBackInterstitialAd() {
        return this.mBackInterstitialAd;
    }

    public AdLoader getLinkAdLoader() {
        return this.mLinkAdLoader;
    }

    public AdLoader getBannerAdLoader() {
        return this.mBannerAdLoader;
    }

    /**
     * Builds the ad objects and their listeners; no ad is requested here.
     */
    private void configAds() {

        if (AppUtils.mainActivity != null) {
            this.mDownloadedInterstitialAd = new InterstitialAd(AppUtils.mainActivity);
            this.mDownloadedInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
            this.mDownloadedInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // The retry waits 30 * 1000 = 30000 ms and uses a Handler on the thread that
                    // delivered the failure callback.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        if (mDownloadedInterstitialAd != null) {
                            mDownloadedInterstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                    }, 30 * 1000);
                }

                @Override
                public void onAdClosed() {
                    if (mDownloadedInterstitialAd != null) {
                        mDownloadedInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }
            });

            // The preview, share and back interstitials repeat the download interstitial's reload
            // and retry pattern with their own units.
            this.mPreviewInterstitialAd = new InterstitialAd(AppUtils.mainActivity);
            this.mPreviewInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
            this.mPreviewInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        if (mPreviewInterstitialAd != null) {
                            mPreviewInterstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                    }, 30 * 1000);
                }

                @Override
                public void onAdClosed() {
                    if (mPreviewInterstitialAd != null) {
                        mPreviewInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }
            });

            this.mShareInterstitialAd = new InterstitialAd(AppUtils.mainActivity);
            this.mShareInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000003");
            this.mShareInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        if (mShareInterstitialAd != null) {
                            mShareInterstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                    }, 30 * 1000);
                }

                @Override
                public void onAdClosed() {
                    if (mShareInterstitialAd != null) {
                        mShareInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }
            });

            this.mBackInterstitialAd = new InterstitialAd(AppUtils.mainActivity);
            this.mBackInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000004");
            this.mBackInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        if (mBackInterstitialAd != null) {
                            mBackInterstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                    }, 30 * 1000);
                }

                @Override
                public void onAdClosed() {
                    if (mBackInterstitialAd != null) {
                        mBackInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }
            });

            // Read once here; the listeners below take their refresh delays, in seconds, from this
            // config.
            RemoteConfig remoteConfig= RemoteConfig.getConfig(AppUtils.mainActivity);

            this.mLinkAdLoader = new AdLoader.Builder(AppUtils.mainActivity, "ca-app-pub-0000000000000000/0000000005")
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // Loaded ads go through getManager rather than this object, so they
                            // land in the shared instance.
                            if (AppUtils.mainActivity != null) {
                                AdManager.getManager(AppUtils.mainActivity).addLinkAd(unifiedNativeAd);
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Failure and success both schedule the next attempt after the link
                            // refresh time, so the loader keeps cycling.
                            delayPost(mLinkAdLoader, remoteConfig.getNativeLinkRefreshDuration());
                        }

                        @Override
                        public void onAdLoaded() {
                            if (AppUtils.mainActivity != null) {
                                // The cast requires the main activity to be a MainActivity; its
                                // adapter then redraws the link ad slot.
                                MainActivity mact = (MainActivity)AppUtils.mainActivity;
                                if (mact.getMainAdapter() != null) {
                                    mact.getMainAdapter().updateLinkAd();
                                }
                            }
                            delayPost(mLinkAdLoader, remoteConfig.getNativeLinkRefreshDuration());
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();

            // Mirrors the link loader, but it feeds addBannerAd, refreshes the saved fragment and
            // uses the download refresh time.
            this.mBannerAdLoader = new AdLoader.Builder(AppUtils.mainActivity, "ca-app-pub-0000000000000000/0000000006")
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            if (AppUtils.mainActivity != null) {
                                AdManager.getManager(AppUtils.mainActivity).addBannerAd(unifiedNativeAd);
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            delayPost(mBannerAdLoader, remoteConfig.getNativeDownloadRefreshDuration());
                        }

                        @Override
                        public void onAdLoaded() {
                            if (AppUtils.mainActivity != null) {
                                MainActivity mact = (MainActivity)AppUtils.mainActivity;
                                if (mact.getMainAdapter() != null) {
                                    mact.getMainAdapter().updateSavedFragment();
                                }
                            }
                            delayPost(mBannerAdLoader, remoteConfig.getNativeDownloadRefreshDuration());
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
        }
    }

    /**
     * delay is in seconds. When it fires, a load starts only if the app is in the foreground, this
     * loader's tab button is checked and its RemoteConfig switch is on. Any other case falls back
     * to the short poll, and once a load starts, the loader's own listener schedules the next
     * round.
     */
    private void delayPost(AdLoader loader, int delay) {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // Retry in 2 seconds unless a load was started
            boolean repeat = false;
            if (isForeground) {
                RemoteConfig rc = RemoteConfig.getConfig(AppUtils.mainActivity);
                MainActivity mact = (MainActivity) AppUtils.mainActivity;
                // Loaders are matched by identity with the fields. For example, the banner loader
                // with the saved button checked but the downloaded-banner switch off keeps polling
                // every 2 s until the switch turns on.
                if (loader == mBannerAdLoader && mact.savedButton != null &&
                        mact.savedButton.isChecked()) {
                    if (mBannerAdLoader != null && rc.getNativeDownloadedBanner()) {
                        mBannerAdLoader.loadAd(new AdRequest.Builder().build());
                    } else {
                        repeat = true;
                    }
                } else if (loader == mLinkAdLoader && mact.linkButton != null && mact.linkButton.isChecked()) {
                    if (mLinkAdLoader != null && rc.getNativeLinkSquare()) {
                        mLinkAdLoader.loadAd(new AdRequest.Builder().build());
                    } else {
                        repeat = true;
                    }
                } else {
                    repeat = true;
                }
            } else {
                repeat = true;
            }
            if (repeat) {
                delayPost(loader, 2);
            }
        }, delay * 1000);
    }

    /**
     * Observes the whole process, so isForeground turns false only when no activity of the app is
     * started, not on each switch between activities.
     */
    static class ApplicationObserver implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onForeground() {
            isForeground = true;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onBackground() {
            isForeground = false;
        }
    }
}
