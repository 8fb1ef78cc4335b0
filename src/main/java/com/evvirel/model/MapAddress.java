/*
 * An address string with its latitude and longitude, held as plain data.
 */
package com.evvirel.model;

public class MapAddress {
	public String addr;
	public double lat;
	public double lon;
}
