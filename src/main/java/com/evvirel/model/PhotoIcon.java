package com.evvirel.model;

public class PhotoIcon {

	/**
	 * Record id
	 */
	public long id;

	/**
	 * File name
	 */
	public String name;

	/**
	 * The time of the creation of the record
	 */
	public long timeCreate;

	/**
	 * Last updated
	 */
	public long timeUpdate;

	/**
	 * Photo source
	 */
	public String url;

	/**
	 * Last time the cached icon was read.
	 */
	public long timeAccess;

}
