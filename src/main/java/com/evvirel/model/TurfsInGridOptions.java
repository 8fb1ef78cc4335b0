/*
 * Plain holder of query settings with the same fields as PlacesInGridOptions; onlyFriends starts
 * at 0.
 */
package com.evvirel.model;

public class TurfsInGridOptions {
    public double lat;
    public double lon;
    public long maxelapsed;
    public String sn;
    public int onlyFriends = 0;
    public int top;
    public String q;
}
