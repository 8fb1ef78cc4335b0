/*
 * Stand-in for Google Play Services maps (com.google.android.gms.maps.model): a marker on the map.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private final String title;
	private BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		this.position = options.position;
		this.title = options.title;
		this.icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}
}
