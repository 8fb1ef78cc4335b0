package com.evvirel.model;

import java.io.Serializable;

/**
 * Auxiliary class to store the grid in cache
 **/
public class GridCache implements Serializable {
	/**
	 * Changing this breaks reading cached grids written earlier.
	 */
	private static final long serialVersionUID = 6810981970280916735L;

	public String gridurl;
	/**
	 * The filter flags default to 0 here, but Grid defaults findMale and findFemale to 1.
	 */
	public int onlyfriends = 0;
	public int findMale = 0;
	public int findFemale = 0;
	public Location loc = null;
}
