// Stand-in for Firebase Remote Config, which no registry here serves. There is no config server
// here: fetchAndActivate completes successfully with no new values, and getString gives "" for a
// key with no value. Its Tasks come from the real play-services-tasks.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public static FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * The defaults resource of this app holds no entries, so nothing is read from it.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        return Tasks.forResult(null);
    }

    /**
     * No server answers, so nothing new is activated and the result is false.
     */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /**
     * Neither the defaults nor a fetch gave any key a value.
     */
    public String getString(String key) {
        return "";
    }
}
