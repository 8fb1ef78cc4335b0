package com.evvirel.model;

/**
 * PhotoFace entity: cached photo of a Face
 **/
public class PhotoFace {

	/**
	 * Record id
	 */
	public int id;

	/**
	 * Face entity id
	 */
	public int faceId;

	/**
	 * Photo size, one of PhotoManager's SIZE_ constants
	 */
	public int size;

	/**
	 * Number of file download attempts
	 */
	public int retry;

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
	public String photopath;

	/**
	 * Last time the cached photo was read.
	 */
	public long timeAccess;

}
