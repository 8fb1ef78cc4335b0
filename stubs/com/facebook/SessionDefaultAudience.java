/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook): who sees what the app posts.
 */
package com.facebook;

public enum SessionDefaultAudience {
	/**
	 * Only FRIENDS. The SDK also has NONE, ONLY_ME and EVERYONE.
	 */
	FRIENDS
}
