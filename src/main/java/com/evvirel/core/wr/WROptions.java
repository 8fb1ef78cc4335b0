/*
 * Holds client options as a single string-keyed table, seeded with defaults; the OPTION_ fields
 * hold the key names. Add overwrites a key, and Get returns null for an unknown key. WRManager
 * reads the "wrurl" value once, when its own class loads.
 */
package com.evvirel.core.wr;

import com.evvirel.core.AppSettings;

import java.util.Hashtable;

public class WROptions {

	public static String OPTION_User_Agent;
	public static String OPTION_Session_ID;
	public static String OPTION_Map;
	public static String OPTION_WR_URL;
	public static String OPTION_Map_OSM_URL;
	public static String OPTION_Map_YAHOO_URL;
	public static String CLIENT_Version;


	static {
		OPTION_User_Agent = "ua";
		OPTION_Session_ID = "wrsesid";

		OPTION_Map = "prefmapsvc";
		OPTION_WR_URL = "wrurl";
		OPTION_Map_OSM_URL = "osmurl";
		OPTION_Map_YAHOO_URL = "yhoourl";

		// Copied once, at class initialization; later changes to AppSettings.appVersion are not
		// seen.
		CLIENT_Version = AppSettings.appVersion;
	}

	/**
	 * Static initializers run in textual order, so the block above has already set the OPTION_
	 * keys when this constructor uses them. Hashtable rejects null keys, so moving this line above
	 * that block would make the class fail to initialize.
	 */
	private static WROptions instance = new WROptions();
	private Hashtable<String, String> hash;

	public static WROptions getInstance() {
		if (instance == null) {
			instance = new WROptions();
		}
		return instance;
	}

	private WROptions() {

		hash = new Hashtable<String, String>();

		hash.put("referer", "");
		hash.put("wrfevers", "User-Agent, wrevfe-0.2-341");
		hash.put("veappkey", "");
		hash.put("updmsec", "2000");
		hash.put(OPTION_User_Agent, "Mozilla/5.0 (Windows; U; Windows NT 5.0; en-US; rv,1.9.0.2); Gecko/2008092313 Firefox/3.1.6");

		hash.put(OPTION_Map, "gm");

		hash.put(OPTION_WR_URL, "http://wr.portal.example");
		hash.put(OPTION_Map_YAHOO_URL, "http://us.tile.maps.yimg.com/tl?v=4.2");
		hash.put(OPTION_Map_OSM_URL, "http://tah.openstreetmap.org/Tiles/tile/");
	}


	/**
	 * Hashtable throws NullPointerException for a null key or value.
	 */
	public void Add(String key, String value) {
		hash.put(key, value);
	}

	public String Get(String key) {
		return hash.get(key);
	}

}
