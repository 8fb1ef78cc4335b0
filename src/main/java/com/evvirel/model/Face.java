package com.evvirel.model;

import java.io.Serializable;

/**
 * Face entity: individual face information
 **/
public class Face implements Serializable {
	/**
	 * Changing this breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = 1469049353914471509L;

	/**
	 * Face id
	 */
	public int id;

	/**
	 * Social Network id
	 */
	public String snid;

	/**
	 * Social Network code
	 */
	public String sn;

	public String snurl = null;

	/**
	 * Screen name
	 */
	public String cn;

	/**
	 * Status
	 */
	public String status;

	/**
	 * Photo URL
	 */
	public String photopath;

	/**
	 * -1 here and in the gender and wiped fields below marks a value that has not been set.
	 */
	public int canmessage = -1;

	public int male = -1;

	public int female = -1;

	public String checkinphotourl;

	/**
	 * SMS message to face
	 */
	public String sms = null;

	public int wiped = -1;

	public int hasPlaces = 0;

	public int row;

	public int col;

	/**
	 * Telephone number
	 */
	public String tel = "";

	public String msgUrl = "";

	/**
	 * As a friend
	 */
	public int isFriend = 0;

	public int isFollow = 0;

	public int order;

	/**
	 * Nearby event information
	 */
	public Place place;

	public int points = 0;

	/**
	 * Geographical location
	 */
	public Location loc;

	/**
	 * Active event
	 */
	public Event ev;
}
