/*
 * Holds ad switches and refresh durations, starting from built-in defaults that can be overwritten
 * from a JSON string stored under the remote config key "ad_config". getConfig keeps one shared
 * instance and replaces its activity on each call. fetch asks Firebase Remote Config to fetch and
 * activate, parses the JSON on success, and then runs the caller's callback. Parsed values stay in
 * the shared instance until a later fetch changes them, while the cooldown goes into the static
 * AdManager.INTERSTITIAL_COOLDOWN.
 */
package galrelia.android.webview.gm.version.utilities;

import android.app.Activity;

import com.example.gmwebview.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import org.json.JSONObject;

import galrelia.android.webview.gm.version.data.AdManager;

public class RemoteConfig {
    /**
     * The activity the fetch listener is bound to; getConfig swaps it for the latest caller.
     */
    private Activity ctx;
    
    private static RemoteConfig rc;

    private FirebaseRemoteConfig firebaseRemoteConfig;

    /**
     * These defaults apply until a fetch supplies the matching JSON key.
     */
    private boolean ad_interstitial_tab_downloaded = true;
    private boolean ad_interstitial_share_click = true;
    private boolean ad_interstitial_preview_show = true;
    private boolean ad_interstitial_preview_dismiss = true;

    private boolean ad_native_downloaded_banner = true;
    private boolean ad_native_link_square = true;
    private int ad_native_link_refresh_duration = 10;
    private int ad_native_download_refresh_duration = 10;

    public boolean getInterstitialTabDownloaded() {
        return ad_interstitial_tab_downloaded;
    }

    public boolean getInterstitialShareClick() {
        return ad_interstitial_share_click;
    }

    public boolean getInterstitailPreviewShow() {
        return ad_interstitial_preview_show;
    }

    public boolean getInterstitialPreviewDismiss() {
        return ad_interstitial_preview_dismiss;
    }

    public boolean getNativeDownloadedBanner() {
        return ad_native_downloaded_banner;
    }

    public boolean getNativeLinkSquare() {
        return ad_native_link_square;
    }

    public int getNativeLinkRefreshDuration() {
        return ad_native_link_refresh_duration;
    }

    public int getNativeDownloadRefreshDuration() {
        return ad_native_download_refresh_duration;
    }

    /**
     * The first call builds the instance; later calls only update ctx, so init runs once through
     * this path.
     */
    public static RemoteConfig getConfig(Activity ctx) {
        if (RemoteConfig.rc == null)
            RemoteConfig.rc = new RemoteConfig(ctx);
        else {
            RemoteConfig.rc.ctx = ctx;
        }

        return RemoteConfig.rc;
    }

    public RemoteConfig(Activity ctx) {
        this.ctx = ctx;

        init();
    }

    private void init() {
        this.firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // 12 * 60 = 720 seconds, so a fetch within 12 minutes of the last one may be served from
        // cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(12 * 60)
                .build();

        this.firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Values from remote_config_defaults apply while nothing has been fetched. Both settings
        // calls are asynchronous and are not awaited.
        this.firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    public void fetch(final Runnable run) {
        this.firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this.ctx, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // On failure the fields keep their values, but run still executes.
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();

                            // Parse values
                            String json = firebaseRemoteConfig.getString("ad_config");

                            // An empty or absent ad_config leaves every field as it was.
                            if (json != null && json.length() > 0) {
                                parseJsonString(json);
                            }
                        }

                        run.run();
                    }
                });
    }

    private void parseJsonString(String json) {
        // Each key is optional, and a missing one keeps the current value. Keys are read in order,
        // and the first bad value ends parsing. With "ad_interstitial_share_click": "yes",
        // getBoolean throws, so the cooldown and the tab flag already read stay set, while
        // share_click and all later keys stay unchanged.
        try {
            JSONObject jobject = new JSONObject(json);
            if (jobject.has("ad_interstitial_cooldown")) {
                AdManager.INTERSTITIAL_COOLDOWN = jobject.getInt("ad_interstitial_cooldown");
            }
            // "ad_interstitial_tab_downloaded": true,
            if (jobject.has("ad_interstitial_tab_downloaded")) {
                ad_interstitial_tab_downloaded = jobject.getBoolean("ad_interstitial_tab_downloaded");
            }
            // "ad_interstitial_share_click": true,
            if (jobject.has("ad_interstitial_share_click")) {
                ad_interstitial_share_click = jobject.getBoolean("ad_interstitial_share_click");
            }
            // "ad_interstitial_preview_show": true,
            if (jobject.has("ad_interstitial_preview_show")) {
                ad_interstitial_preview_show = jobject.getBoolean("ad_interstitial_preview_show");
            }
            // "ad_interstitial_preview_dismiss": true,
            if (jobject.has("ad_interstitial_preview_dismiss")) {
                ad_interstitial_preview_dismiss = jobject.getBoolean("ad_interstitial_preview_dismiss");
            }
            // "ad_native_downloaded_banner": true,
            if (jobject.has("ad_native_downloaded_banner")) {
                ad_native_downloaded_banner = jobject.getBoolean("ad_native_downloaded_banner");
            }
            // "ad_native_link_square": true,
            if (jobject.has("ad_native_link_square")) {
                ad_native_link_square = jobject.getBoolean("ad_native_link_square");
            }
            // "ad_native_link_refresh_duration": 10,
            if (jobject.has("ad_native_link_refresh_duration")) {
                ad_native_link_refresh_duration = jobject.getInt("ad_native_link_refresh_duration");
            }
            // "ad_native_download_refresh_duration": 10,
            if (jobject.has("ad_native_download_refresh_duration")) {
                ad_native_download_refresh_duration = jobject.getInt("ad_native_download_refresh_duration");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
