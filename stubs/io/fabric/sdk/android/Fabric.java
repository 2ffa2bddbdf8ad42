// Stand-in for the Fabric SDK that starts Crashlytics, which no package registry serves. It holds
// only the member the app calls; there is no service to start.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static final String TAG = "Fabric";

    public static void with(Context context, Crashlytics kit) {
        Log.d(TAG, "Crash reporting stand-in set up for " + context.getPackageName());
    }
}
