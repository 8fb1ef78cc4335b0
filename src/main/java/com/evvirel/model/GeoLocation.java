/*
 * A latitude and longitude pair that starts at 0,0. toString gives a short display form, and
 * equals compares both coordinates exactly.
 */
package com.evvirel.model;

public class GeoLocation {
	public double latitude = 0;
	public double longitude = 0;

	public GeoLocation() {
	}

	public GeoLocation(double latitude, double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		String s1 = String.valueOf(latitude);
		// Cuts rather than rounds, to at most six characters with sign and point included:
		// 51.507351 becomes 51.507 and -0.127758 becomes -0.127.
		s1 = s1.substring(0, s1.length() > 6 ? 6 : s1.length()) + " , ";

		String s2 = String.valueOf(longitude);
		s2 = s2.substring(0, s2.length() > 6 ? 6 : s2.length());

		return s1 + s2;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof GeoLocation))
			return false;
		// Uses double ==, so 0.0 matches -0.0 and NaN never matches itself.
		if (((GeoLocation) object).latitude == this.latitude
				&& ((GeoLocation) object).longitude == this.longitude)
			return true;
		return false;
	}

}
