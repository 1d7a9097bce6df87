/*
 * Stand-in for com.crashlytics.android.Crashlytics (the old 1.x crash-reporting API, not served
 * by any registry). Crash reporting is an outside service, so starting it does nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	/** No-op: there is no crash-reporting service to start. */
	public static void start(Context context) {
	}
}
