// Stand-in for the Crittercism crash-reporting service, whose SDK no package registry serves. It
// reports nothing: it only logs the app id that it is initialized with.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
    public static void initialize(Context context, String appId) {
        Log.i("Crittercism", "initialized for app " + appId + " in " + context);
    }
}
