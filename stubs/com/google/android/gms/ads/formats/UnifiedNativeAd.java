// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad stand-in.
// A load reports success at once with an empty ad; show() reports the ad closed.
package com.google.android.gms.ads.formats;

/**
 * An empty native ad: it carries no headline, image or call to action.
 */
public class UnifiedNativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    /** Holds nothing, so there is nothing to release. */
    public void destroy() {
    }
}
