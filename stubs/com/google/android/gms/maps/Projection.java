/*
 * Stand-in for Google Play Services maps (com.google.android.gms.maps): the area that the map's
 * view shows, worked out in Web Mercator from the camera and the view's size (256 dp span the
 * world at zoom 0).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;
	private final float widthDp;
	private final float heightDp;

	Projection(CameraPosition camera, float widthDp, float heightDp) {
		this.camera = camera;
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}

	/**
	 * Ignores bearing and tilt, which turn and skew Google's visible region, and lets longitude
	 * run past ±180.
	 */
	public VisibleRegion getVisibleRegion() {
		double world = 256 * Math.pow(2, camera.zoom);
		double x = (camera.target.longitude + 180) / 360 * world;
		double sin = Math.sin(Math.toRadians(camera.target.latitude));
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
		LatLng southwest = point(x - widthDp / 2, y + heightDp / 2, world);
		LatLng northeast = point(x + widthDp / 2, y - heightDp / 2, world);
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	private static LatLng point(double x, double y, double world) {
		double lon = x / world * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
		return new LatLng(lat, lon);
	}
}
