package com.evvirel.view;

import android.location.Location;

/**
 * LISTENER FOR LOCATION MANAGER IN MAP
 */
public interface MapListener {
	/**
	 * Called with the new position reported to a map.
	 */
	void onLocationChanged(Location l);
}
