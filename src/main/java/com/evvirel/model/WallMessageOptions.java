/*
 * Plain holder of message, link, picture and action text fields, plus int useAlert and friendID
 * values.
 */
package com.evvirel.model;

public class WallMessageOptions {
	public String tok;

	public String name;
	public String caption;

	public String message;

	public String link;

	public String picture;

	public String actionName;

	public String actionLink;

	public int useAlert;

	public int friendID;
}
