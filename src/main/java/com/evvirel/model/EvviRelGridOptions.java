/*
 * Plain holder of query settings; onlyFriends starts at 0, the rest at Java defaults.
 */
package com.evvirel.model;

public class EvviRelGridOptions {
	public double lat;
	public double lon;
	public long maxelapsed;
	public String sn;
	public int onlyFriends = 0;
	public int top;
	public String q;
}
