package com.evvirel.model;

import java.io.Serializable;

/**
 * SN entity: Social Network attributes
 **/
public class SocialNetwork implements Serializable {

    public static final String SOCIAL_FACEBOOK = "facebook";
    public static final String SOCIAL_TWITTER = "twitter";
    public static final String SOCIAL_FOURSQUARE = "foursquare";
    public static final String SOCIAL_INSTAGRAM = "instagram";

    /**
     * Changing this breaks reading previously serialized instances.
     */
    private static final long serialVersionUID = -4208567005882216789L;

    /**
     * Authorization token
     */
	public String auth_token;

    /**
     * Authorization token secret
     */
	public String auth_token_secret;

    /**
     * Social Network User ID
     */
	public String snid;

    /**
     * Username in SN
     */
	public String userName;

	public String api;

    /**
     * User photo URL
     */
	public String photopath;

	public int mesnid;

	public int isSelected = 0;

	/**
	 * -1 means the count is unknown.
	 */
	public int friendsCount = -1;
}
