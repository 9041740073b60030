// Stand-in for React Native's bridge API (React Native itself cannot run on a JVM): only the
// members that the wallet module, its package and the example host call.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/** The application context that modules get; the host tells it which activity is in front. */
public class ReactApplicationContext extends ContextWrapper {
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * This only records the activity, whereas React Native's also tells its lifecycle listeners.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }
}
