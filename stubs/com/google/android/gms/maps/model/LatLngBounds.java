/*
 * Stand-in for Google Play Services maps (com.google.android.gms.maps.model): the south-west and
 * north-east corners of an area.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * No check here; Google's throws IllegalArgumentException when north-east lies south of
	 * south-west.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
