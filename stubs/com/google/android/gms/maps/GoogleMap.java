/*
 * Stand-in for Google Play Services maps (com.google.android.gms.maps.GoogleMap), a renderer that
 * cannot be had here. It draws nothing: it keeps the markers, the camera and the map type, and
 * works out the visible region from the camera and its view's size. getMarkers and
 * clickInfoWindow stand for what a user sees and taps on a real map.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final View view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private OnCameraChangeListener cameraListener;
	private OnInfoWindowClickListener infoWindowListener;

	GoogleMap(View view) {
		this.view = view;
	}

	/**
	 * Ignored. No my-location dot or button appears, unlike on the real map.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	/** Moves the camera; the listener hears of it once the view has its size, as after a real animation. */
	public void animateCamera(CameraUpdate update) {
		camera = update.position;
		final Runnable notify = new Runnable() {
			public void run() {
				if (cameraListener != null) {
					cameraListener.onCameraChange(camera);
				}
			}
		};
		if (view.getWidth() > 0) {
			new Handler(Looper.getMainLooper()).post(notify);
		} else {
			view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
					view.removeOnLayoutChangeListener(this);
					new Handler(Looper.getMainLooper()).post(notify);
				}
			});
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** The markers on the map, as a user sees them. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** A user's tap on the marker's info window. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowListener != null) {
			infoWindowListener.onInfoWindowClick(marker);
		}
	}

	public Projection getProjection() {
		float density = view.getResources().getDisplayMetrics().density;
		return new Projection(camera, view.getWidth() / density, view.getHeight() / density);
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}
}
