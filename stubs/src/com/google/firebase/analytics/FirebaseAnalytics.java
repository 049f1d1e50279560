// Stand-in for Firebase's FirebaseAnalytics (the real SDK is not served here). Unlike the database and
// storage stand-ins it reads no files under the folder named by the system property "firebase.stub.dir":
// no analytics service is rebuilt, and logEvent only writes the event to the log (Log.d).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "logEvent " + name + " " + params);
    }
}
