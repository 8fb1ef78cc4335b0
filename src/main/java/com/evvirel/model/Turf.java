package com.evvirel.model;

/**
 * Turf entity: individual circle information
 **/
public class Turf {

    /**
     * Circle id
     */
    public int turfId;

    /**
     * Circle name
     */
    public String cn;

    /**
     * Nonzero for the current circle.
     */
    public int isCurrent;

    /**
     * Geographical coordinates
     */
    public Location loc;

}
