// Stand-in for Firebase Remote Config, which no registry here serves. There is no config server
// here: fetchAndActivate completes successfully with no new values, and getString gives "" for a
// key with no value. Its Tasks come from the real play-services-tasks.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
