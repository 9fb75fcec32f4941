/*
 * Stand-in for com.mobileapptracker.MobileAppTracker, the install and event tracker (an ad
 * service), which no Maven registry serves. Written from the app's calls
 * (application/ClusterApplication, activities/IntroActivity.java, LoginActivity.java,
 * fragments/SignUpFragment.java): it sends nothing, it records the last measured action and logs.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";

    private String lastAction;

    public MobileAppTracker(Context context) {
    }

    public void setReferralSources(Activity activity) {
        Log.d(TAG, "referral source: " + activity.getCallingPackage());
    }

    public void measureAction(String eventName) {
        lastAction = eventName;
        Log.d(TAG, "action: " + lastAction);
    }
}
