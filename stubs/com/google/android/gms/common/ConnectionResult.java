/*
 * Stand-in for Google Play Services (com.google.android.gms.common), which cannot be had here:
 * why a connection to the services failed. The stand-in's clients never fail.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
