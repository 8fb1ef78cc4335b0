package com.evvirel.model;

import java.io.Serializable;

/**
 * Event entity: individual event information
 **/
public class Event implements Serializable {

	/**
	 * Changing this breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = -7622043078241613212L;

	/**
	 * Event name
	 */
	public String cn;
	
	/**
	 * Location information
	 */
	public Location loc;

}
