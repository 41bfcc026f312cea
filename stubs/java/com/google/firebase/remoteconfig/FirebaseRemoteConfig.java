// Stand-in for Firebase (not served by any registry here): Remote Config answered from the local class-path resource firebase_remote_config.properties.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class FirebaseRemoteConfig {
    /** The project's local settings file: Java properties (UTF-8), looked up on the class path. */
    private static final String RESOURCE = "firebase_remote_config.properties";

    private static FirebaseRemoteConfig instance;

    private volatile Properties activeValues = new Properties();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** "Fetches" the settings file and activates its values; succeeds with or without the file. */
    public Task<Boolean> fetchAndActivate() {
        Properties values = new Properties();
        InputStream in = FirebaseRemoteConfig.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in != null) {
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                values.load(reader);
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
        activeValues = values;
        return Tasks.forResult(true);
    }

    /** The activated value of the key, "" when it has none. */
    public String getString(String key) {
        return activeValues.getProperty(key, "");
    }
}
