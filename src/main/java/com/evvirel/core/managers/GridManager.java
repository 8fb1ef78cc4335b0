/*
 * Builds HTTP requests for a remote grid service and hands each one off for sending at once. Every
 * public request method checks the grid id (except createGrid), then builds a URL from the base
 * address stored in _options plus a resource path and query string. Write requests also get a JSON
 * body assembled by string concatenation. The result is wrapped in a QueueEntry carrying an
 * OPTION_ code and an HTTP method constant, and passed to enqueue. enqueue gives the entry, the
 * first registered listener, the shared ConnectionManager and the static user agent to a new
 * HttpConnection. A listener must be registered before any request is made; otherwise the entry is
 * dropped, which is also what happens to every request after stop() clears the listeners.
 */
package com.evvirel.core.managers;

import com.evvirel.core.AppSettings;
import com.evvirel.core.ConnectionManager;
import com.evvirel.core.HttpConnection;
import com.evvirel.model.Bell;
import com.evvirel.model.Face;
import com.evvirel.model.EvviRelGridOptions;
import com.evvirel.model.GeoLocation;
import com.evvirel.model.Grid;
import com.evvirel.model.Location;
import com.evvirel.model.PlacesInGridOptions;
import com.evvirel.model.SocialNetwork;
import com.evvirel.model.TurfsInGridOptions;
import com.evvirel.model.WallMessageOptions;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class GridManager {
	/**
	 * Request codes stored in each QueueEntry's method field, so whatever handles a finished
	 * request can tell which call produced it. The values are not contiguous but are all distinct;
	 * keep any new code distinct too, or two kinds of response become indistinguishable.
	 * wipeFriend and recoverFriend post to the same URL, and only their codes (OPTION_GRID_WIPE
	 * and OPTION_GRID_RECOVER) differ.
	 */
	public static final int OPTION_ADD_SNS = 5;
	public static final int OPTION_UPDATE_LOC = 4;
	public static final int OPTION_CELLS_GET = 3;
	public static final int OPTION_GRID_GET = 2;
	public static final int OPTION_GRID_CREATE = 1;
	public static final int OPTION_GET_MAP_ITEMS = 6;
	public static final int OPTION_ME_GET = 7;
	public static final int OPTION_GET_FACE = 8;
	public static final int OPTION_GET_PLACE = 9;
	public static final int OPTION_GRID_UPDATE = 10;
	public static final int OPTION_GRID_WIPE = 11;
	public static final int OPTION_GET_FRIEND_PLACES = 12;
	public static final int OPTION_GET_PLACE_FRIENDS = 13;
	public static final int OPTION_GET_PLACE_TIPS = 14;
	public static final int OPTION_SEARCH_MAP_ITEMS = 15;
	public static final int OPTION_FACE_UPDATE_TEL = 16;
	public static final int OPTION_GRID_PLACES_NEARBY = 30;
	public static final int OPTION_GRID_PLACES_POPULAR = 31;
	public static final int OPTION_GRID_PLACES_DISCOVERED = 32;
	public static final int OPTION_GRID_PLACES_TURFS = 33;
	public static final int OPTION_PLACE_CHECKIN = 34;
	public static final int OPTION_PLACE_CHECKIN_LIST = 35;
	public static final int OPTION_GET_WIPED = 52;
	public static final int OPTION_GRID_BELLS_ADD_NEARBY = 42;
	public static final int OPTION_GRID_BELLS_ADD_PLACE = 46;
	public static final int OPTION_GRID_BELLS_ADD_TURF = 51;
	public static final int OPTION_GRID_BELLS_DELETE = 45;
	public static final int OPTION_GRID_BELLS_GET = 40;
	public static final int OPTION_GRID_FACES_GET = 41;
	public static final int OPTION_GRID_POST_WALL = 49;
	public static final int OPTION_GRID_TURFS_GET = 50;
	public static final int OPTION_ALL_UPDATE_FOLLOW = 61;
	public static final int OPTION_FACE_UPDATE_FOLLOW = 60;
	
	public static final int OPTION_GRID_PLACES_GET = 48;
	public static final int OPTION_GRID_BELLS_UPDATE_FACES = 55;
	
	public static final int OPTION_GRID_BELLS_UPDATE = 47;
	public static final int OPTION_GRID_ADD_SMS = 43;
	
	public static final int OPTION_GRID_RECOVER = 53;
	public static final int OPTION_GRID_POST_MY_WALL = 59;
	public static final int OPTION_CHECK_TAG = 62;
	
	public static final int OPTION_GRID_RESET = 29;
	
	public static final int OPTION_SIGNOUT_SN = 57;
	public static final int OPTION_PLACE_CHECKIN_LIST_RECENT = 58;
	
	public static final int OPTION_GRID_UPDATE_ACTIVATION = 63;
	
	public static final int OPTION_GRID_REGISTER_GCM = 88;

	
	/**
	 * Shared by every HttpConnection this manager creates and sized by the constructor's
	 * maxConnections; stop() sets it to null.
	 */
	private ConnectionManager conn;
	/**
	 * Holds only the "url" key, filled once from AppSettings.gridEndPoint in the constructor;
	 * every request URL starts with this value.
	 */
	private Hashtable<String, String> _options;
	private final ArrayList<QueueEntry> _queue;
	/**
	 * Only the element at index 0 receives results, because enqueue passes _listeners.get(0) to
	 * each HttpConnection.
	 */
	private final ArrayList<GridListener> _listeners;
	/**
	 * Static, so one value is shared by all GridManager instances and passed with every request;
	 * it stays null until some other code assigns it.
	 */
	public static String FACES_UAGENT = null;

	/**
	 * HTTP verb codes kept in QueueEntry.httpMethod; they are separate from the OPTION_ codes,
	 * which go in QueueEntry.method.
	 */
	public static final int METHOD_POST = 2;
	public static final int METHOD_GET = 3;
	
	/**
	 * Inner (non-static) class, so an entry can only be created through a GridManager instance. It
	 * bundles everything one request needs. response is not set by the constructor and starts as
	 * null. Every entry built in this class passes useSession as false, and tag is null except for
	 * the three place-list requests.
	 */
	public class QueueEntry {
		public QueueEntry(int httpMethod, int method, String request, String requestBody, String tag, boolean useSession) {
			this.httpMethod = httpMethod;
			this.method = method;
			this.request = request;
			this.requestBody = requestBody;
			this.useSession = useSession;
			this.tag = tag;
		}
		
		public int httpMethod;
		public int method;
		public String request;
		public String requestBody;
		public String response;
		public boolean useSession;
		public String tag;
	}
	

/**
 * maxConnections is passed unchanged to the ConnectionManager that all requests share. The base
 * URL is copied into _options here, so a later change to AppSettings.gridEndPoint does not affect
 * this instance.
 */
public GridManager(int maxConnections)
	{
		super();
		conn = new ConnectionManager(maxConnections);
		_queue = new ArrayList<QueueEntry>();
		_listeners = new ArrayList<GridListener>();
		_options = new Hashtable<String, String>();
		_options.put("url", AppSettings.gridEndPoint);
	}
	
	/**
	 * Adds under the list's own lock. The same listener can be added twice, and only whichever
	 * listener sits first in the list receives results.
	 */
	public void registerListener(GridListener listener)
	{
		synchronized (_listeners)
		{
			_listeners.add(listener);
		}
	}
	
	/**
	 * ArrayList.remove(Object) removes only the first matching occurrence, so a listener
	 * registered twice stays registered once. If the removed listener was first, the next one in
	 * order becomes the receiver of results.
	 */
	public void removeListener(GridListener listener)
	{
		synchronized (_listeners)
		{
			_listeners.remove(listener);
		}
	}
	

	/**
	 * Sends the entry immediately rather than storing it in _queue. When no listener is
	 * registered, the method returns without sending and the request is silently lost.
	 */
	public void enqueue(QueueEntry entry) {
		// Send the request right away, reporting to the first registered listener
		
		if (_listeners != null && _listeners.size() > 0)
		{
			new HttpConnection().create(entry, _listeners.get(0), conn, FACES_UAGENT);
		}
	}
	
	public static final String ERROR = "ERROR";
	public static final String TIMEOUT = "TIMEOUT";
	
	
	/**
	 * Clears the listeners, which makes enqueue send nothing afterwards, so every request method
	 * becomes a no-op once this has run.
	 */
	public void stop() {
		conn = null;
		synchronized (_queue) {
			_listeners.clear();
		}
	}
	
	/**
	 * The only request method that does not need a grid id; it posts to /grids/ to create one.
	 * Location values are written as quoted strings here, unlike updateLocation, which writes them
	 * as bare numbers. With a location and mcc "310", the body reads like
	 * {"loc":{"lat":"1.5",...,"locupdts":"..."}, "mcc" : "310", "mnc" : "..." ,"app" :
	 * "...","version" : "an-<appVersion>","statkey" : "..."}.
	 */
	public void createGrid(Location loc, String mcc, String mnc, String statkey)
	{


		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/");

		StringBuilder sb = new StringBuilder(100);
		// Without a location, the body still needs its opening brace, so the else branch writes
		// just "{" and the remaining keys follow.
		if (loc != null) {
			sb.append("{\"loc\":{\"lat\":\"").append(loc.lat).append("\",\"lon\":\"").append(loc.lon).append("\",\"r\":\"").append(loc.r)
					.append("\",\"locupdts\":\"").append(loc.locupdts).append("\"},");
		}else
			sb.append("{");
		
		// mnc is written only when mcc is present. mnc itself is not checked, and
		// StringBuilder.append writes a null String as the text null.
		if (mcc != null) {
			sb.append(" \"mcc\" : \"").append(mcc).append("\", \"mnc\" : \"").append(mnc).append("\" ,");
		}
		
		sb.append("\"app\" : \"").append(AppSettings.gridAppName).append("\",");
		sb.append("\"version\" : \"").append("an-").append(AppSettings.appVersion).append("\",");
		sb.append("\"statkey\" : \"").append(statkey).append("\"}");
		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_CREATE, url.toString(), sb.toString(), null, false));
	}
	
	/**
	 * A null or empty grid id returns without sending. Both corners must be non-null because their
	 * fields are read directly. With corners (1,2) and (3,4) and a 320x480 view, the query is
	 * map?sw=1.0,2.0&ne=3.0,4.0&width=320&height=480&format=json.
	 */
	public void getMapItems(String gridID, GeoLocation swLoc, GeoLocation neLoc, int width, int height) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/map?sw=");
		
		url.append(swLoc.latitude).append(",").append(swLoc.longitude).append("&ne=").append(neLoc.latitude).append(",")
				.append(neLoc.longitude);
		
		url.append("&width=").append(width).append("&height=").append(height).append("&format=json");

		enqueue(new QueueEntry(METHOD_GET, OPTION_GET_MAP_ITEMS, url.toString(), null, null, false));
	}
	
	/**
	 * Same request as the GeoLocation overload, built from Google Maps LatLng corners, so both
	 * produce identical URLs for the same coordinates and size.
	 */
	public void getMapItems(String gridID, LatLng swLoc, LatLng neLoc, int width, int height) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/map?sw=");
		
		url.append(swLoc.latitude).append(",").append(swLoc.longitude).append("&ne=").append(neLoc.latitude).append(",")
				.append(neLoc.longitude);
		
		url.append("&width=").append(width).append("&height=").append(height).append("&format=json");

		enqueue(new QueueEntry(METHOD_GET, OPTION_GET_MAP_ITEMS, url.toString(), null, null, false));
	}
	
	
	/**
	 * The single-argument URLEncoder.encode uses the platform default charset, and it turns
	 * "coffee shop" into "coffee+shop" before the text is placed after q=.
	 */
	public void searchMapItems(String gridID, String text) {
		if (gridID == null || gridID.equals(""))
			return;
		
		// Encode text
		String encoded = URLEncoder.encode(text);

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/map?q=");
		url.append(encoded).append("&format=json");

		enqueue(new QueueEntry(METHOD_GET, OPTION_SEARCH_MAP_ITEMS, url.toString(), null, null, false));
	}

	public void getGrid(String gridID) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID);

		enqueue(new QueueEntry(METHOD_GET, OPTION_GRID_GET, url.toString(), null, null, false));
	}

	/**
	 * The distances list is fixed in the URL. When expire is true, cache=0 is appended after it,
	 * so the query becomes cells?distances=1,10,100,500,100000&cache=0.
	 */
	public void getCells(String gridID, boolean expire) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/cells?distances=1,10,100,500,100000");

		if (expire)
			url.append("&cache=0");

		enqueue(new QueueEntry(METHOD_GET, OPTION_CELLS_GET, url.toString(), null, null, false));
	}

	public void getMe(String gridID) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/me");

		enqueue(new QueueEntry(METHOD_GET, OPTION_ME_GET, url.toString(), null, null, false));

	}

	/**
	 * Posts to the grid root, the same URL that updateGrid, updateActivationCode, updateAllFollow
	 * and registerGCM use; only the body fields differ. Coordinates go out unquoted, and location
	 * must be non-null.
	 */
	public void updateLocation(String gridID, Location location) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID);

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"loc\":{\"lat\":").append(location.lat).append(",\"lon\":").append(location.lon).append(",\"r\":")
				.append(location.r).append(",\"locupdts\":").append(location.locupdts).append("},").append("\"app\" : \"")
				.append(AppSettings.gridAppName).append("\"}");
		enqueue(new QueueEntry(METHOD_POST, OPTION_UPDATE_LOC, url.toString(), sb.toString(), null, false));
	}

	/**
	 * Sign-out is sent as a GET, with the action in the query, for example
	 * /grids/abc/me/sns/3?op=signout.
	 */
	public void signOutSN(String gridID, int snID) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/me/sns/").append(snID).append("?op=signout");

		enqueue(new QueueEntry(METHOD_GET, OPTION_SIGNOUT_SN, url.toString(), null, null, false));
	}

	/**
	 * sn.api and sn.isSelected are always sent. Each token key is added only when its value is
	 * non-null, so a network with neither token produces {"sn":"...","isselected":"..."}.
	 */
	public void updateSNS(String gridID, SocialNetwork sn) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/me/sns");

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"sn\":\"").append(sn.api).append("\",\"isselected\":\"").append(sn.isSelected).append("\"");

		if (sn.auth_token != null)
			sb.append(",\"auth_token\":\"").append(sn.auth_token).append("\"");
		if (sn.auth_token_secret != null)
			sb.append(",\"auth_token_secret\":\"").append(sn.auth_token_secret).append("\"");
		sb.append("}");
		
		enqueue(new QueueEntry(METHOD_POST, OPTION_ADD_SNS, url.toString(), sb.toString(), null, false));
	}

	/**
	 * All three preference values and the app version are sent as quoted strings; the version gets
	 * the "an-" prefix, the same way createGrid writes it.
	 */
	public void updateGrid(String gridID, Grid grid) {
		if (gridID == null || gridID.equals(""))
			return;
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID);

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"onlyfriends\":\"").append(grid.onlyfriends).append("\"").append(",");
		sb.append("\"findfemale\":\"").append(grid.findFemale).append("\"").append(",");
		sb.append(" \"findmale\":\"").append(grid.findMale).append("\"").append(",");
		sb.append("\"version\" : \"").append("an-").append(AppSettings.appVersion).append("\"}");
		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_UPDATE, url.toString(), sb.toString(), null, false));
	}

	public void getFacePlaces(String gridID, int friendId) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/faces/").append(friendId).append("/places");

		enqueue(new QueueEntry(METHOD_GET, OPTION_GET_FRIEND_PLACES, url.toString(), null, null, false));

	}

	public void getPlaceFaces(String gridID, int placeId) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/places/").append(placeId).append("/faces");

		enqueue(new QueueEntry(METHOD_GET, OPTION_GET_PLACE_FRIENDS, url.toString(), null, null, false));

	}

	public void getPlaceTips(String gridID, int placeId) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/places/").append(placeId).append("/tips");

		enqueue(new QueueEntry(METHOD_GET, OPTION_GET_PLACE_TIPS, url.toString(), null, null, false));
	}

	public void getFace(String gridID, int faceId) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/faces/").append(faceId);

		enqueue(new QueueEntry(METHOD_GET, OPTION_GET_FACE, url.toString(), null, null, false));
	}

	/**
	 * When loc is null, no query string is added. Otherwise lat, lon and r are appended, as in
	 * places/5?lat=1.5&lon=2.5&r=10.
	 */
	public void getPlace(String gridID, int placeId, Location loc) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/places/").append(placeId);

		if (loc != null) {
			url.append("?lat=").append(loc.lat).append("&lon=").append(loc.lon).append("&r=").append(loc.r);
			
		}
		

		enqueue(new QueueEntry(METHOD_GET, OPTION_GET_PLACE, url.toString(), null, null, false));

	}
	
	/**
	 * number is inserted between quotes as is, so it must not contain a double quote or the body
	 * stops being valid JSON.
	 */
	public void updateFaceTelephone(String gridID, int friendId, String number) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/faces/").append(friendId);

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"tel\":\"").append(number).append("\"}");
		enqueue(new QueueEntry(METHOD_POST, OPTION_FACE_UPDATE_TEL, url.toString(), sb.toString(), null, false));
	}
	
	public void updateActivationCode(String gridID, String number) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID);

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"activationcode\":\"").append(number).append("\"}");
		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_UPDATE_ACTIVATION, url.toString(), sb.toString(), null, false));
	}
	
	/**
	 * The int is written inside quotes, so 1 is sent as "1".
	 */
	public void updateAllFollow(String gridID, int number) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID);

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"followall\":\"").append(number).append("\"}");
		enqueue(new QueueEntry(METHOD_POST, OPTION_ALL_UPDATE_FOLLOW, url.toString(), sb.toString(), null, false));
	}
	
	public void updateFaceFollow(String gridID, int friendId, int number) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/faces/").append(friendId);

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"follow\":\"").append(number).append("\"}");
		enqueue(new QueueEntry(METHOD_POST, OPTION_FACE_UPDATE_FOLLOW, url.toString(), sb.toString(), null, false));
	}

	/**
	 * Posts "wiped":"1" to the face resource; recoverFriend posts "0" to the same URL under a
	 * different request code.
	 */
	public void wipeFriend(String gridID, int friendId) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/faces/").append(friendId);

		StringBuffer sb = new StringBuffer(100);
		sb.append("{");
		sb.append("\"wiped\":\"1\"");
		sb.append("}");
		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_WIPE, url.toString(), sb.toString(), null, false));

	}
	
	public void recoverFriend(String gridID, int friendId) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/faces/").append(friendId);

		StringBuffer sb = new StringBuffer(100);
		sb.append("{");
		sb.append("\"wiped\":\"0\"");
		sb.append("}");
		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_RECOVER, url.toString(), sb.toString(), null, false));

	}
	
	/**
	 * Reset is requested with a GET whose query carries both op=delete and reset=1.
	 */
	public void resetGrid(String gridID) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("?op=delete&reset=1");

		enqueue(new QueueEntry(METHOD_GET, OPTION_GRID_RESET, url.toString(), null, null, false));

	}

	/**
	 * The tag is also stored as the entry's tag string (7 becomes "7", 0 becomes "0"), so it
	 * travels with the request. tagid is added only when tag is positive, and lat/lon only when
	 * location is non-null.
	 */
	public void getPlacesNearby(String gridId, int tag, String query, Location location) {
		if (gridId == null || gridId.equals(""))
			return;
		
		// Encode query
		try {
			if (query != null)
				query = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		
		} 

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/places/nearby?");
		
		if (tag>0)
			url.append("tagid=").append(tag);
		
		if (query != null && !query.equals(""))
			url.append("&q=").append(query);
		
		if (location != null)
			url.append("&lat=").append(location.lat).append("&lon=").append(location.lon);

		enqueue(new QueueEntry(METHOD_GET, OPTION_GRID_PLACES_NEARBY, url.toString(), null, String.valueOf(tag), false));
	}

	/**
	 * Same pattern as getPlacesNearby against places/popular, plus turfid when turf is positive.
	 * For example, tag 2, query "pizza" and turf 9 give popular?tagid=2&q=pizza&turfid=9.
	 */
	public void getPlacesPopular(String gridId, int tag, String query, int turf, Location location) {
		if (gridId == null || gridId.equals(""))
			return;
		
		// Encode query
		try {
			if (query != null)
				query = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		
		} 

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/places/popular?");
		
		if (tag>0)
			url.append("tagid=").append(tag);
		
		if (query != null && !query.equals(""))
			url.append("&q=").append(query);

		if (turf>0)
			url.append("&turfid=").append(turf);
		
		if (location != null)
			url.append("&lat=").append(location.lat).append("&lon=").append(location.lon);
		
		enqueue(new QueueEntry(METHOD_GET, OPTION_GRID_PLACES_POPULAR, url.toString(), null, String.valueOf(tag), false));

	}
	
	/**
	 * Same filters as getPlacesNearby, sent to places/discovered.
	 */
	public void getPlacesDiscovered(String gridId, int tag, String query, Location location) {
		if (gridId == null || gridId.equals(""))
			return;
		
		// Encode query
		try {
			if (query != null)
				query = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		
		} 

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/places/discovered?");
		
		if (tag>0)
			url.append("tagid=").append(tag);
		
		if (query != null && !query.equals(""))
			url.append("&q=").append(query);

		if (location != null)
			url.append("&lat=").append(location.lat).append("&lon=").append(location.lon);
		
		enqueue(new QueueEntry(METHOD_GET, OPTION_GRID_PLACES_DISCOVERED, url.toString(), null, String.valueOf(tag), false));

	}
	
	public void getPlacesTurfs(String gridId) {
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/places/popular/turfs");

		enqueue(new QueueEntry(METHOD_GET, OPTION_GRID_PLACES_TURFS, url.toString(), null, null, false));
	}
	
	/**
	 * With no location, the URL still carries lat=0&lon=0, so q is always appended after an
	 * existing parameter. Text is encoded with the platform default charset, as in searchMapItems.
	 */
	public void getPlacesForCheckin(String gridId, String text, Location location)
	{
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		
		if(location != null)
			url.append(_options.get("url")).append("/grids/").append(gridId).append("/places/checkin?lat=").append(location.lat).append("&lon=").append(location.lon);
		else
			url.append(_options.get("url")).append("/grids/").append(gridId).append("/places/checkin?lat=").append(0).append("&lon=").append(0);

		if (text != null && !text.equals(""))
			url.append("&q=").append(URLEncoder.encode(text));
		enqueue(new QueueEntry(METHOD_GET, OPTION_PLACE_CHECKIN_LIST, url.toString(), null, null, false));

	}
	
	public void getRecentCheckins(String gridId) {
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/me/checkins/recent");

		enqueue(new QueueEntry(METHOD_GET, OPTION_PLACE_CHECKIN_LIST_RECENT, url.toString(), null, null, false));

	}
	
	/**
	 * Deletion is a GET with op=del, for example /grids/abc/bells/12?op=del.
	 */
	public void deleteBell(String gridId, int bellId) {
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/bells/").append(bellId).append("?op=del");

		enqueue(new QueueEntry(METHOD_GET, OPTION_GRID_BELLS_DELETE, url.toString(), null, null, false));

	}
	
	public void getBells(String gridId) {
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/bells");

		enqueue(new QueueEntry(METHOD_GET, OPTION_GRID_BELLS_GET, url.toString(), null, null, false));

	}
	
	public void getWipedFaces(String gridId)
	{
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/faces/wiped");

		enqueue(new QueueEntry(METHOD_GET, OPTION_GET_WIPED, url.toString(), null, null, false));

	}
	
	/**
	 * Always sent with enabled "1" and type place. The faces key is written only for a non-empty
	 * list. Each face adds an object followed by a comma, and deleteCharAt drops the last comma.
	 * For faces 3 and 8 the body ends ,"faces" :[{"faceid" : "3"},{"faceid" : "8"}]}.
	 */
	public void addPlaceBell(String gridId, Bell bell) {
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/bells");

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"t\" : \"place\", ").append("\"sn\": \"").append(bell.sn).append("\",").append("\"enabled\":\"1\",")
				.append("\"placeid\": \"").append(bell.placeid).append("\"");

		if (bell.faces != null && bell.faces.size() > 0) {
			sb.append(",\"faces\" :[");
			for (Face f : bell.faces)
				sb.append("{\"faceid\" : \"").append(f.id).append("\"},");

			sb.deleteCharAt(sb.length() - 1);
			sb.append("]");
		}

		sb.append("}");

		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_BELLS_ADD_PLACE, url.toString(), sb.toString(), null, false));

	}
	
	/**
	 * Same layout as addPlaceBell, but keyed by turfid and without the sn field.
	 */
	public void addTurfBell(String gridId, Bell bell) {
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/bells");

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"t\" : \"turf\",")
		.append("\"enabled\":\"1\",")
				.append("\"turfid\": \"").append(bell.turfid).append("\"");

		if (bell.faces != null && bell.faces.size() > 0) {
			sb.append(",\"faces\" :[");
			for (Face f : bell.faces)
				sb.append("{\"faceid\" : \"").append(f.id).append("\"},");

			sb.deleteCharAt(sb.length() - 1);
			sb.append("]");
		}

		sb.append("}");

		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_BELLS_ADD_TURF, url.toString(), sb.toString(), null, false));

	}
	
	/**
	 * Unlike the add methods, a null or empty face list is sent explicitly as "faces" :[], so the
	 * request always carries a faces array.
	 */
	public void updateBellFaces(String gridId, Bell bell) {
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/bells");

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"bellid\": \"").append(bell.bellId).append("\"");

		{
			if (bell.faces != null && bell.faces.size() > 0)
			{
				sb.append(",\"faces\" :[");
				for (Face f : bell.faces)
					sb.append("{\"faceid\" : \"").append(f.id).append("\"},");
	
				sb.deleteCharAt(sb.length() - 1);
				sb.append("]");
			}else
			{
				sb.append(",\"faces\" :[]");
			}
		}

		sb.append("}");

		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_BELLS_UPDATE_FACES, url.toString(), sb.toString(), null, false));

	}
	
	/**
	 * Any bell.t other than the exact string "place" is sent as a turf bell with turfid. bell.t
	 * must be non-null, because equals is called on it.
	 */
	public void updateBell(String gridId, Bell bell) {
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/bells");

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"bellid\": \"").append(bell.bellId).append("\",")
		.append("\"enabled\":\"").append(bell.enabled).append("\"");

		if (bell.t.equals("place"))
		{
			sb.append(",\"t\":\"place\"");
			sb.append(",\"placeid\" : \"").append(bell.placeid).append("\"");
		}	
		else
		{
			sb.append(",\"t\":\"turf\"");
			sb.append(",\"turfid\" : \"").append(bell.turfid).append("\"");
		}
		{
			if (bell.faces != null && bell.faces.size() > 0)
			{
				sb.append(",\"faces\" :[");
				for (Face f : bell.faces)
					sb.append("{\"faceid\" : \"").append(f.id).append("\"},");
	
				sb.deleteCharAt(sb.length() - 1);
				sb.append("]");
			}else
			{
				sb.append(",\"faces\" :[]");
			}
		}

		sb.append("}");

		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_BELLS_UPDATE, url.toString(), sb.toString(), null, false));

	}
	
	/**
	 * The space after the opening bracket matters. With faces, deleteCharAt removes the trailing
	 * comma; with an empty list, it removes that space instead, giving "faces" :[]. faces must be
	 * non-null because it is iterated directly.
	 */
	public void addNearbyBell(String gridId, ArrayList<Face> faces) {
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/bells");

		StringBuilder sb = new StringBuilder(100);

		sb.append("{\"faces\" :[ ");

		for (Face f : faces) {
			sb.append("{\"faceid\" : \"").append(f.id).append("\"},");
		}

		sb.deleteCharAt(sb.length() - 1);
		sb.append("], \"enabled\": \"1\",\"t\":\"nearby\"}");

		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_BELLS_ADD_NEARBY, url.toString(), sb.toString(), null, false));

	}
	
	/**
	 * The closing brace is appended in both branches, so the body is {"sms" :"..."} without a pin
	 * and gains ,"pin" : "..." only when a non-empty pin is given.
	 */
	public void setSMS(String gridID, String sms, String pin) {
		if (gridID == null || gridID.equals(""))
			return;

		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridID).append("/me");

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"sms\" :\"").append(sms).append("\"");

		if (pin != null && !pin.equals(""))
			sb.append(",\"pin\" : \"").append(pin).append("\"}");
		else
			sb.append("}");
		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_ADD_SMS, url.toString(), sb.toString(), null, false));
	}
	
	/**
	 * onlyfriends is always sent, while q, sn, location and top are each optional. A latitude of
	 * exactly 0 omits both lat and lon, and a top of 0 omits top. For example, q "ann",
	 * onlyFriends 1 and top 20 give faces?q=ann&onlyfriends=1&top=20.
	 */
	public void doGetEvviRelGrid(String gridId, EvviRelGridOptions opts)
	{
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/faces?");

		if (opts.q != null && !opts.q.equals(""))
			url.append("q=").append(opts.q);
		
		if (opts.sn != null && !opts.sn.equals(""))
			url.append("&sn=").append(opts.sn);
		
		url.append("&onlyfriends=").append(opts.onlyFriends);
		
		if (opts.lat != 0)
			url.append("&lat=").append(opts.lat).append("&lon=").append(opts.lon);
		
		if (opts.top != 0)
			url.append("&top=").append(opts.top);
		
		enqueue(new QueueEntry(METHOD_GET, OPTION_GRID_FACES_GET, url.toString(), null, null, false));
		
	}
	
	/**
	 * Unlike doGetEvviRelGrid, opts.q must be non-null, because equals is called on it directly.
	 * sn is added whenever it is non-null, even when it is empty.
	 */
	public void doGetPlacesInGrid(String gridId, PlacesInGridOptions opts)
	{
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/places?");

		if (!opts.q.equals(""))
			url.append("q=").append(opts.q);
		
		if (opts.sn != null)
			url.append("&sn=").append(opts.sn);
		
		url.append("&onlyfriends=").append(opts.onlyFriends);
		
		if (opts.lat != 0)
			url.append("&lat=").append(opts.lat).append("&lon=").append(opts.lon);
		
		if (opts.top != 0)
			url.append("&top=").append(opts.top);
		
		enqueue(new QueueEntry(METHOD_GET, OPTION_GRID_PLACES_GET, url.toString(), null, null, false));
		
	}
	
	/**
	 * The type filter is fixed to city and is always appended, between the location and top
	 * parameters.
	 */
	public void doGetTurfsInGrid(String gridId, TurfsInGridOptions opts)
	{
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/turfs?");

		if (!opts.q.equals(""))
			url.append("q=").append(opts.q);
		
		if (opts.lat != 0)
			url.append("&lat=").append(opts.lat).append("&lon=").append(opts.lon);
		
		url.append("&t=city");
		
		if (opts.top != 0)
			url.append("&top=").append(opts.top);
		
		enqueue(new QueueEntry(METHOD_GET, OPTION_GRID_TURFS_GET, url.toString(), null, null, false));
		
	}
	
	
	/**
	 * Only the message goes through JSONObject.quote, which adds the surrounding quotes and
	 * escapes special characters; the other fields are inserted as is.
	 */
	public void postWallMessage(String gridId , WallMessageOptions opts)
	{
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/faces/").append(opts.friendID).append("/wall");

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"message\" :").append(JSONObject.quote(opts.message)).append(",");
		
		// Without an action name, name is always written and link, tok and caption are added only
		// together when link is non-null. With an action name, only the action object follows the
		// message, and link, tok, caption and name are not sent.
		if(opts.actionName == null)
		{
			if (opts.link != null) {
				sb.append("\"link\" : \"").append(opts.link).append("\",");
				sb.append("\"tok\" : \"").append(opts.tok).append("\",");
				sb.append("\"caption\" : \"").append(opts.caption).append("\",");
			}
			sb.append("\"name\":\"").append(opts.name).append("\"}");
			
		}else
		{
			sb.append("\"action\": {\"name\" : \"").append(opts.actionName).append("\", \"link\" : \"").append(opts.actionLink).append("\"}}");
		}
		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_POST_WALL, url.toString(), sb.toString(), null, false));
		
	}
	
	/**
	 * The location object ends with its own comma, so the message can always follow it. Without a
	 * location the body is simply {"message" : "..."}.
	 */
	public void doPlaceCheckin(String gridId , int placeID, Location loc, String message)
	{
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/places/").append(placeID).append("/checkins");

		StringBuilder sb = new StringBuilder(100);
		sb.append("{");
		
		if (loc != null) {
			sb.append("\"loc\":{\"lat\":").append(loc.lat).append(",\"lon\":").append(loc.lon).append(",\"r\":")
					.append(loc.r).append(",\"locupdts\":").append(loc.locupdts).append("},");
			
		}

		sb.append("\"message\" : \"").append(message).append("\"}");
		
		enqueue(new QueueEntry(METHOD_POST, OPTION_PLACE_CHECKIN, url.toString(), sb.toString(), null, false));
		
	}
	
	/**
	 * Face ids are written here as bare numbers, unlike the quoted ids in the bell methods.
	 * Because faces comes first in the body, the location and message each begin with a leading
	 * comma. faces must be non-null.
	 */
	public void doCheckWithTag(String gridId , int placeID, Location loc, ArrayList<Face> faces, String message)
	{
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/places/").append(placeID).append("/checkins");

		StringBuilder sb = new StringBuilder(100);

		sb.append("{\"faces\": [");
		
        for(Face fc : faces)
        {
                        sb.append("{\"faceid\" :").append(fc.id).append("}").append(",");
        }
        sb.deleteCharAt(sb.length()-1);
        sb.append("]");
        
        
		if (loc != null) {
	        sb.append(",\"loc\":{\"lat\":").append(loc.lat).append(",\"lon\":").append(loc.lon).append(",\"r\":")
			.append(loc.r).append(",\"locupdts\":").append(loc.locupdts).append("}");
			}

			sb.append(",\"message\" : \"").append(message).append("\"}");

		
		enqueue(new QueueEntry(METHOD_POST, OPTION_CHECK_TAG, url.toString(), sb.toString(), null, false));
		
	}
	
	/**
	 * The registration id is posted to the grid root as the single field gcmregistrationid.
	 */
	public void registerGCM(String gridId,String regId)
	{
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId);

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"gcmregistrationid\" :\"").append(regId).append("\"}");
		
		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_REGISTER_GCM, url.toString(), sb.toString(), null, false));
		
	}
	
	/**
	 * Every field is always included, so unset options appear as the text null. The message is
	 * placed between plain quotes rather than going through JSONObject.quote as in
	 * postWallMessage.
	 */
	public void postMyWallMessage(String gridId , WallMessageOptions opts)
	{
		if (gridId == null || gridId.equals(""))
			return;
		
		StringBuilder url = new StringBuilder(100);
		url.append(_options.get("url")).append("/grids/").append(gridId).append("/me/wall");

		StringBuilder sb = new StringBuilder(100);
		sb.append("{\"message\" :\"").append(opts.message).append("\",");
		sb.append("\"action\": {\"name\" : \"").append(opts.actionName).append("\", \"link\" : \"").append(opts.actionLink).append("\"},");
		sb.append("\"picture\": \"").append(opts.picture).append("\", \"link\" : \"").append(opts.link).append("\", \"name\":\"").append(opts.name).append("\"}");
		
		enqueue(new QueueEntry(METHOD_POST, OPTION_GRID_POST_MY_WALL, url.toString(), sb.toString(), null, false));
		
	}
}
