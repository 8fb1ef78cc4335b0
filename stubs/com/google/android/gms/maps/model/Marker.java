/*
 * Stand-in for Google Play Services maps (com.google.android.gms.maps.model): a marker on the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> map;
	private LatLng position;
	private final String title;
	private BitmapDescriptor icon;

	public Marker(MarkerOptions options, List<Marker> map) {
		this.map = map;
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

	/**
	 * Only stores the image, which this class never reads again, whereas Play Services redraws the
	 * marker with it.
	 */
	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void remove() {
		map.remove(this);
	}
}
