/*
 * Plain data for one map item: coordinates, display strings, an isFace flag and a long update
 * value.
 */
package com.evvirel.model;

public class MapItem {
	public int id;
	public double lat;
	public double lon;
	public String cn;
	public String placecn;
	public String icon;
	public String photopath;
	public String sn;

	public boolean isFace;

	public long update;
}
