/*
 * Integer codes that tag WRManager queue entries with their request kind.
 */
package com.evvirel.core.wr;

public interface WRMethod {

	public static final int SEND_EMAIL = 1;
	public static final int GET_MESSAGES = 2;
	public static final int OPTIONS = 4;
	public static final int SEARCH = 5;
}
