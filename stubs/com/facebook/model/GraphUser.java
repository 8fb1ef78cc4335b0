/*
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.model): a Facebook user.
 */
package com.facebook.model;

/**
 * The SDK's GraphUser extends GraphObject and has more getters.
 */
public interface GraphUser {
	String getId();

	String getName();
}
