package com.evvirel.model;

import java.io.Serializable;

/**
 * Location entity: geographic point details
 **/
public class Location implements Serializable {

	/**
	 * Changing this breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = -3524718976318949246L;

	/**
	 * Address name
	 */
	public String cn;

	/**
	 * The id with the current place
	 */
	public int placeId;

	/**
	 * The id with the current city
	 */
	public int cityId;

	/**
	 * Geographical coordinates
	 */
	public double lat;

	/**
	 * Geographical coordinates
	 */
	public double lon;

	/**
	 * Radius
	 */
	public int r;

	/**
	 * Time of update
	 */
	public long locupdts;

	/**
	 * Distance from user
	 */
	public long distance;

	/**
	 * Country
	 */
	public String c;

	/**
	 * Locality
	 */
	public String l;

	/**
	 * Initializing full Location
	 */
	public Location(String cn, int placeId, int cityId, double lat,
			double lon, int r, long locupdts, long distance, String l, String c) {

		this.cn = cn;
		this.placeId = placeId;
		this.cityId = cityId;

		this.lat = lat;
		this.lon = lon;
		this.r = r;

		this.locupdts = locupdts;
		this.distance = distance;
		this.c = c;
		this.l = l;
	}

	public Location(double lat, double lon) {

		// Unknown ids, radius, update time and distance are set to -1, and names to null.
		this(null, -1, -1, lat, lon, -1, -1, -1, null, null);
	}

}
