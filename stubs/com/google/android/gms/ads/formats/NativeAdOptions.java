// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a plain ad stand-in.
// A load reports success at once with an empty ad; show() reports the ad closed.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
