package com.evvirel.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Place entity: individual place information
 **/
public class Place implements Serializable {
	/**
	 * Changing this breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = 7678226524031627639L;

	/**
	 * Place id
	 */
	public int id;

	/**
	 * Place name
	 */
	public String cn;

	/**
	 * Place address
	 */
	public String addr;

	/**
	 * Social Network place code
	 */
	public String sn;

	/**
	 * Social Network url
	 */
	public String snurl;

	public String subcn;

	public String icon;

	/**
	 * -1 means not yet known.
	 */
	public int hasFaces = -1;

	public int hasTips = -1;

	public int isownable = 0;

	public int ownabledistance = 0;

	public int canown = 0;

	/**
	 * Geographical location
	 */
	public Location loc;

	/**
	 * Users in place
	 */
	public ArrayList<Face> faces;

	public int distance;
}
