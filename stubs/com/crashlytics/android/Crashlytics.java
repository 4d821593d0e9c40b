// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): keeps the keys and the user
// identifier it is given; no crash-reporting service exists here.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    private static final Map<String, String> keys = new HashMap<>();
    private static String userIdentifier;

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
