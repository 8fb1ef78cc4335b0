/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook): SDK-wide switches, which change
 * nothing in the stand-in.
 */
package com.facebook;

public final class Settings {

	private Settings() {
	}

	public static void setPlatformCompatibilityEnabled(boolean enabled) {
	}

	public static void clearLoggingBehaviors() {
	}
}
