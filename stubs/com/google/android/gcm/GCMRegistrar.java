/*
 * Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar), which no
 * registry here serves. There is no push service on this machine, so a device is never
 * registered: getRegistrationId answers "" and register starts nothing.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	/**
	 * Never throws. The library throws on devices without GCM support.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
	}

	public static void onDestroy(Context context) {
	}
}
