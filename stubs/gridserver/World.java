/*
 * State and rules of the grid server's replacement (see GridServer): the seeded people, places,
 * cities (turfs) and network accounts, and the grids that the app creates, each with its own
 * location, filters, linked networks, wiped faces, follows, phone numbers, bells and check-ins.
 */
package gridserver;

import gridserver.GridServer.Reply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class World {
	static final String[] NETWORKS = { "facebook", "foursquare", "twitter", "instagram" };
	static final int CATEGORY_MISC = 7;
	static final String[] CATEGORIES = { "Coffee", "Food", "Shopping", "Entertainment", "Drinks", "Travel", "Other" };
	private static final long HOUR = 3600;
	private static final long DAY = 24 * HOUR;

	/** Base address of the images and pages it hands out. */
	final String url;
	final Map<Integer, Person> people = new LinkedHashMap<Integer, Person>();
	final Map<Integer, Place> places = new LinkedHashMap<Integer, Place>();
	final Map<Integer, Turf> turfs = new LinkedHashMap<Integer, Turf>();
	final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, Grid> grids = new HashMap<String, Grid>();
	private final Random random = new Random();
	private int nextBellId = 1;

	World(JSONObject seed, String url) throws JSONException {
		this.url = url;
		long now = now();
		JSONArray list = seed.getJSONArray("turfs");
		for (int i = 0; i < list.length(); i++) {
			Turf turf = new Turf(list.getJSONObject(i));
			turfs.put(turf.id, turf);
		}
		list = seed.getJSONArray("places");
		for (int i = 0; i < list.length(); i++) {
			Place place = new Place(list.getJSONObject(i), now);
			places.put(place.id, place);
		}
		list = seed.getJSONArray("people");
		for (int i = 0; i < list.length(); i++) {
			Person person = new Person(list.getJSONObject(i), now);
			people.put(person.id, person);
		}
		list = seed.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			accounts.add(new Account(list.getJSONObject(i)));
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** The grid with this id, for tests and the standalone run; null when unknown. */
	public synchronized Grid grid(String id) {
		return grids.get(id);
	}

	synchronized Reply answer(String path, Map<String, String> query, JSONObject body) throws JSONException {
		String[] parts = path.replaceAll("^/+|/+$", "").split("/");
		switch (parts[0]) {
		case "photos":
			return Reply.png(Png.square(size(parts[parts.length - 1]), Png.colour(path.hashCode())));
		case "icons":
			return Reply.png(Png.square(new int[] { 32, 32 }, Png.colour(path.hashCode())));
		case "pages":
			return Reply.html("<html><body><h1>" + path + "</h1></body></html>");
		case "oauth":
			return signInPage(parts[1]);
		case "staticmap":
			return Reply.png(Png.square(size(query.containsKey("size") ? query.get("size") : "256x256"), new int[] { 0xD6, 0xE4, 0xC8 }));
		case "grids":
			break;
		default:
			return Reply.notFound();
		}
		if (parts.length == 1) {
			return createGrid(body);
		}
		Grid grid = grids.get(parts[1]);
		if (grid == null) {
			return Reply.notFound();
		}
		String[] rest = new String[parts.length - 2];
		System.arraycopy(parts, 2, rest, 0, rest.length);
		String route = rest.length == 0 ? "" : rest[0];
		switch (route) {
		case "":
			if (body != null) {
				return updateGrid(grid, body);
			}
			if ("delete".equals(query.get("op"))) {
				grids.put(grid.id, new Grid(grid.id, grid.number));
				return Reply.list(ok());
			}
			return Reply.list(gridInfo(grid));
		case "me":
			return me(grid, rest, body);
		case "cells":
			return cells(grid, query.get("distances"));
		case "faces":
			return faces(grid, rest, query, body);
		case "bells":
			return bells(grid, rest, query, body);
		case "map":
			return map(grid, query);
		case "places":
			return places(grid, rest, query, body);
		case "turfs":
			return turfs(grid, query);
		default:
			return Reply.notFound();
		}
	}

	// ---- grids

	private Reply createGrid(JSONObject body) throws JSONException {
		Grid grid = new Grid(UUID.randomUUID().toString().replace("-", ""), grids.size() + 1);
		if (body != null && body.has("loc")) {
			grid.setLocation(body.getJSONObject("loc"));
		}
		grids.put(grid.id, grid);
		return Reply.list(gridInfo(grid));
	}

	private JSONObject gridInfo(Grid grid) throws JSONException {
		JSONObject info = ok().put("gridurl", grid.id).put("opt_onlyfriends", grid.optOnlyfriends)
				.put("onlyfriends", grid.onlyfriends).put("findmale", grid.findMale).put("findfemale", grid.findFemale)
				.put("followall", grid.followAll).put("msisdn", grid.msisdn);
		int located = 0;
		for (Person person : people.values()) {
			located += isFriend(grid, person) ? 1 : 0;
		}
		info.put("hasfriendslocated", located > 0 ? 1 : 0);
		if (grid.located) {
			info.put("loc", new JSONObject().put("lat", grid.lat).put("lon", grid.lon).put("r", grid.r)
					.put("locupdts", grid.locupdts));
		}
		return info;
	}

	private Reply updateGrid(Grid grid, JSONObject body) throws JSONException {
		if (body.has("loc")) {
			grid.setLocation(body.getJSONObject("loc"));
		}
		if (body.has("onlyfriends")) {
			grid.onlyfriends = body.getInt("onlyfriends");
		}
		if (body.has("findmale")) {
			grid.findMale = body.getInt("findmale");
		}
		if (body.has("findfemale")) {
			grid.findFemale = body.getInt("findfemale");
		}
		if (body.has("followall")) {
			grid.followAll = body.getInt("followall");
		}
		if (body.has("gcmregistrationid")) {
			grid.gcmRegistrationId = body.getString("gcmregistrationid");
		}
		if (body.has("activationcode")) {
			grid.activationCode = body.getString("activationcode");
		}
		return Reply.list(ok());
	}

	// ---- me and networks

	private Reply me(Grid grid, String[] rest, JSONObject body) throws JSONException {
		if (rest.length == 1 && body != null) {
			return setSms(grid, body);
		}
		if (rest.length == 1) {
			return Reply.list(meObject(grid));
		}
		if (rest[1].equals("wall")) {
			grid.wall.add(body.getString("message"));
			return Reply.list(ok());
		}
		if (rest[1].equals("checkins")) {
			JSONArray recent = new JSONArray();
			for (int i = grid.checkins.size() - 1; i >= 0; i--) {
				Checkin checkin = grid.checkins.get(i);
				Place place = places.get(checkin.placeId);
				recent.put(placeObject(place, null, null).put("loc", new JSONObject().put("lat", place.lat)
						.put("lon", place.lon).put("locupdts", checkin.ts)));
			}
			return Reply.json(recent);
		}
		if (rest[1].equals("sns") && rest.length == 2 && body != null) {
			String sn = body.getString("sn");
			if (body.has("auth_token")) {
				Account account = accountByToken(sn, body.getString("auth_token"));
				if (account == null) {
					return Reply.list(error("The sign-in was refused"));
				}
				grid.linked.put(sn, account);
			}
			grid.selected.put(sn, body.optInt("isselected", 0));
			return Reply.list(ok().put("gridurl", grid.id).put("sns", networks(grid)));
		}
		if (rest[1].equals("sns") && rest.length == 3) {
			int mesnid = Integer.parseInt(rest[2]);
			for (String sn : NETWORKS) {
				if (grid.mesnid(sn) == mesnid) {
					grid.linked.remove(sn);
					grid.selected.remove(sn);
				}
			}
			return Reply.list(meObject(grid).put("gridurl", grid.id));
		}
		return Reply.notFound();
	}

	private JSONObject meObject(Grid grid) throws JSONException {
		JSONObject me = ok().put("meid", grid.number).put("sns", networks(grid));
		return grid.sms == null ? me : me.put("sms", grid.sms);
	}

	/**
	 * A phone number is set in two steps: the number, for which a PIN is made (and would be sent
	 * by SMS), then the number with that PIN. A wrong PIN is answered without "sms", as the app
	 * reads a rejected one.
	 */
	private Reply setSms(Grid grid, JSONObject body) throws JSONException {
		String number = body.getString("sms");
		if (!body.has("pin")) {
			grid.pendingSms = number;
			grid.pin = String.format("%04d", random.nextInt(10000));
			return Reply.list(ok());
		}
		if (!number.equals(grid.pendingSms) || !body.getString("pin").equals(grid.pin)) {
			return Reply.list(ok());
		}
		grid.sms = number;
		grid.msisdn = number;
		return Reply.list(ok().put("sms", number));
	}

	private JSONArray networks(Grid grid) throws JSONException {
		JSONArray sns = new JSONArray();
		for (String sn : NETWORKS) {
			Account account = grid.linked.get(sn);
			JSONObject network = new JSONObject().put("sn", sn).put("mesnid", grid.mesnid(sn));
			if (account != null) {
				int located = 0;
				for (int friend : account.friends) {
					located += people.containsKey(friend) ? 1 : 0;
				}
				network.put("snid", account.snid).put("cn", account.cn).put("friendscount", located)
						.put("photopath", url + "/photos/mesn/" + grid.mesnid(sn))
						.put("isselected", grid.selected.containsKey(sn) ? grid.selected.get(sn) : 1);
			} else {
				network.put("snid", JSONObject.NULL).put("isselected", 0);
			}
			sns.put(network);
		}
		return sns;
	}

	/**
	 * The page that a network's sign-in ends on, for its seeded account: Foursquare's carries the
	 * token, name and id as quoted fields, Instagram's is the JSON of its token answer.
	 */
	private Reply signInPage(String sn) throws JSONException {
		for (Account account : accounts) {
			if (account.sn.equals(sn) && sn.equals("foursquare")) {
				return Reply.html("<html><body>{\"id\": \"" + account.snid + "\", \"name\": \"" + account.cn
						+ "\", \"oauth_token\": \"" + account.token + "\"}</body></html>");
			}
			if (account.sn.equals(sn) && sn.equals("instagram")) {
				return Reply.html("<html><body>" + new JSONObject().put("access_token", account.token)
						.put("user", new JSONObject().put("full_name", account.cn).put("id", account.snid)) + "</body></html>");
			}
		}
		return Reply.notFound();
	}

	private Account accountByToken(String sn, String token) {
		for (Account account : accounts) {
			if (account.sn.equals(sn) && account.token.equals(token)) {
				return account;
			}
		}
		return null;
	}

	// ---- faces

	boolean isFriend(Grid grid, Person person) {
		for (Map.Entry<String, Account> linked : grid.linked.entrySet()) {
			Integer selected = grid.selected.get(linked.getKey());
			if ((selected == null || selected == 1) && linked.getValue().friends.contains(person.id)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the grid may see the person: not wiped, a friend when only friends are wanted, and of a wanted gender. */
	boolean visible(Grid grid, Person person) {
		if (grid.wiped.contains(person.id)) {
			return false;
		}
		if (grid.onlyfriends == 1 && !isFriend(grid, person)) {
			return false;
		}
		return !(grid.findMale == 0 && person.male == 1) && !(grid.findFemale == 0 && person.female == 1);
	}

	private Reply cells(Grid grid, String distances) throws JSONException {
		String[] bands = (distances == null ? "1,10,100,500,100000" : distances).split(",");
		JSONArray[][] cells = new JSONArray[bands.length][3];
		for (int row = 0; row < bands.length; row++) {
			for (int col = 0; col < 3; col++) {
				cells[row][col] = new JSONArray();
			}
		}
		long now = now();
		for (Person person : people.values()) {
			if (!visible(grid, person)) {
				continue;
			}
			int row = bands.length - 1;
			if (grid.located) {
				double km = Geo.distance(grid.lat, grid.lon, person.lat, person.lon) / 1000;
				row = 0;
				while (row < bands.length - 1 && km > Double.parseDouble(bands[row])) {
					row++;
				}
			}
			long age = now - person.updated;
			int col = age < HOUR ? 0 : age < DAY ? 1 : 2;
			cells[row][col].put(face(grid, person));
		}
		JSONArray reply = new JSONArray();
		for (JSONArray[] row : cells) {
			JSONArray jsonRow = new JSONArray();
			for (JSONArray faces : row) {
				jsonRow.put(new JSONObject().put("faces", faces));
			}
			reply.put(jsonRow);
		}
		return Reply.json(reply);
	}

	/** A face as the cells, bells and face detail carry it. */
	JSONObject face(Grid grid, Person person) throws JSONException {
		JSONObject face = new JSONObject().put("faceid", person.id).put("cn", person.cn).put("sn", person.sn)
				.put("snid", person.snid).put("snurl", url + "/pages/face/" + person.id)
				.put("msgurl", url + "/pages/message/" + person.id).put("photopath", url + "/photos/face/" + person.id)
				.put("isfriend", isFriend(grid, person) ? 1 : 0).put("hasplaces", person.places.isEmpty() ? 0 : 1)
				.put("canmessage", person.canmessage).put("male", person.male).put("female", person.female)
				.put("wiped", grid.wiped.contains(person.id) ? 1 : 0).put("status", person.status)
				.put("loc", location(person));
		String tel = grid.tel.containsKey(person.id) ? grid.tel.get(person.id) : person.tel;
		if (tel != null) {
			face.put("tel", tel);
		}
		if (person.sms != null) {
			face.put("sms", person.sms);
		}
		if (person.event != null) {
			face.put("event", new JSONObject().put("cn", person.event).put("loc", location(person)));
		}
		return face;
	}

	JSONObject location(Person person) throws JSONException {
		Place place = places.get(person.placeId);
		return new JSONObject().put("lat", person.lat).put("lon", person.lon).put("r", person.r)
				.put("locupdts", person.updated).put("cn", place != null ? place.cn : nearestTurf(person.lat, person.lon).cn);
	}

	Turf nearestTurf(double lat, double lon) {
		Turf nearest = null;
		for (Turf turf : turfs.values()) {
			if (nearest == null || Geo.distance(lat, lon, turf.lat, turf.lon) < Geo.distance(lat, lon, nearest.lat, nearest.lon)) {
				nearest = turf;
			}
		}
		return nearest;
	}

	private Reply faces(Grid grid, String[] rest, Map<String, String> query, JSONObject body) throws JSONException {
		if (rest.length == 1) {
			return findFaces(grid, query);
		}
		if (rest[1].equals("wiped")) {
			JSONArray wiped = new JSONArray();
			for (int id : grid.wiped) {
				wiped.put(face(grid, people.get(id)));
			}
			return Reply.json(wiped);
		}
		Person person = people.get(Integer.parseInt(rest[1]));
		if (person == null) {
			return Reply.notFound();
		}
		if (body != null) {
			if (body.has("wiped")) {
				if (body.getInt("wiped") == 1) {
					grid.wiped.add(person.id);
				} else {
					grid.wiped.remove(Integer.valueOf(person.id));
				}
			}
			if (body.has("tel")) {
				grid.tel.put(person.id, body.getString("tel"));
			}
			JSONObject reply = ok();
			if (body.has("follow")) {
				grid.follow.put(person.id, body.getInt("follow"));
				reply.put("follow", body.getInt("follow"));
			}
			return Reply.list(reply);
		}
		if (rest.length == 3 && rest[2].equals("places")) {
			JSONArray visited = new JSONArray();
			for (Map.Entry<Integer, Long> visit : person.places.entrySet()) {
				Place place = places.get(visit.getKey());
				visited.put(placeObject(place, null, null).put("loc", new JSONObject().put("lat", place.lat)
						.put("lon", place.lon).put("locupdts", visit.getValue())));
			}
			return Reply.json(visited);
		}
		JSONObject face = face(grid, person).put("follow", grid.follow.containsKey(person.id) ? grid.follow.get(person.id) : 0);
		Place at = places.get(person.placeId);
		if (at != null) {
			face.put("place", new JSONObject().put("placeid", at.id).put("cn", at.cn));
		}
		return Reply.list(face);
	}

	/** People by name, network and friendship, nearest first, at most top of them. */
	private Reply findFaces(Grid grid, Map<String, String> query) throws JSONException {
		List<Person> found = new ArrayList<Person>();
		for (Person person : people.values()) {
			if (!grid.wiped.contains(person.id) && matches(person.cn, query.get("q"))
					&& (!query.containsKey("sn") || person.sn.equals(query.get("sn")))
					&& (!"1".equals(query.get("onlyfriends")) || isFriend(grid, person))) {
				found.add(person);
			}
		}
		double[] from = origin(grid, query);
		found.sort((a, b) -> Double.compare(Geo.distance(from[0], from[1], a.lat, a.lon), Geo.distance(from[0], from[1], b.lat, b.lon)));
		JSONArray list = new JSONArray();
		for (Person person : found.subList(0, top(query, found.size()))) {
			list.put(new JSONObject().put("faceid", person.id).put("cn", person.cn).put("sn", person.sn)
					.put("photopath", url + "/photos/face/" + person.id).put("loc", location(person)));
		}
		return Reply.json(list);
	}

	// ---- map and search

	private Reply map(Grid grid, Map<String, String> query) throws JSONException {
		String q = query.get("q");
		double[] sw = q == null ? coordinates(query.get("sw")) : null;
		double[] ne = q == null ? coordinates(query.get("ne")) : null;
		JSONArray faces = new JSONArray();
		for (Person person : people.values()) {
			if (visible(grid, person) && (q != null ? matches(person.cn, q) : inside(person.lat, person.lon, sw, ne))) {
				faces.put(new JSONObject().put("faceid", person.id).put("cn", person.cn)
						.put("photopath", url + "/photos/face/" + person.id).put("iconurl", url + "/icons/sn/" + person.sn + ".png")
						.put("loc", location(person)));
			}
		}
		JSONArray found = new JSONArray();
		for (Place place : places.values()) {
			if (q != null ? matches(place.cn, q) : inside(place.lat, place.lon, sw, ne)) {
				found.put(placeObject(place, null, null).put("loc", new JSONObject().put("lat", place.lat).put("lon", place.lon)));
			}
		}
		return Reply.json(ok().put("faces", faces).put("places", found));
	}

	private static double[] coordinates(String latLon) {
		String[] parts = latLon.split(",");
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
	}

	private static boolean inside(double lat, double lon, double[] sw, double[] ne) {
		return lat >= sw[0] && lat <= ne[0] && lon >= sw[1] && lon <= ne[1];
	}

	// ---- places

	private Reply places(Grid grid, String[] rest, Map<String, String> query, JSONObject body) throws JSONException {
		double[] from = origin(grid, query);
		if (rest.length == 1) {
			return placeList(grid, from, query, null, false);
		}
		switch (rest[1]) {
		case "nearby":
			return placeList(grid, from, query, null, true);
		case "popular":
			Turf current = nearestTurf(from[0], from[1]);
			if (rest.length == 3) {
				JSONArray list = new JSONArray();
				for (Turf turf : turfs.values()) {
					list.put(new JSONObject().put("turfid", turf.id).put("cn", turf.cn).put("iscurrent", turf == current ? 1 : 0)
							.put("loc", new JSONObject().put("lat", turf.lat).put("lon", turf.lon).put("r", turf.r)));
				}
				return Reply.json(list);
			}
			Turf turf = turfs.get(Integer.parseInt(query.containsKey("turfid") ? query.get("turfid") : "0"));
			return placeList(grid, from, query, turf != null ? turf : current, true);
		case "discovered":
			return discovered(grid, from, query);
		case "checkin":
			return placeList(grid, from, query, null, false);
		default:
			break;
		}
		Place place = places.get(Integer.parseInt(rest[1]));
		if (place == null) {
			return Reply.notFound();
		}
		if (rest.length == 2) {
			JSONObject loc = placeLocation(place, from).put("addr", place.addr).put("cn", place.cn).put("locupdts", now());
			return Reply.list(placeObject(place, null, null).put("snurl", url + "/pages/place/" + place.id)
					.put("hasfaces", facesAt(grid, place).isEmpty() ? 0 : 1).put("hastips", place.tips.isEmpty() ? 0 : 1)
					.put("isownable", 0).put("ownabledistance", 0).put("canown", 0).put("loc", loc));
		}
		switch (rest[2]) {
		case "faces":
			JSONArray faces = new JSONArray();
			for (Person person : facesAt(grid, place)) {
				faces.put(new JSONObject().put("faceid", person.id).put("cn", person.cn)
						.put("photopath", url + "/photos/face/" + person.id)
						.put("loc", new JSONObject().put("lat", person.lat).put("lon", person.lon)));
			}
			return Reply.json(faces);
		case "tips":
			JSONArray tips = new JSONArray();
			for (JSONObject tip : place.tips) {
				tips.put(new JSONObject(tip.toString()).put("photopath", url + "/photos/face/" + tip.getInt("faceid")));
			}
			return Reply.list(new JSONObject().put("faces", tips));
		case "checkins":
			return checkin(grid, place, body);
		default:
			return Reply.notFound();
		}
	}

	/**
	 * Places nearest first (or, in a city, the most visited first), filtered by category (misc,
	 * 7, takes all) and name, at most top of them; nearby and popular lists carry the visible
	 * people there.
	 */
	private Reply placeList(Grid grid, double[] from, Map<String, String> query, Turf turf, boolean withFaces) throws JSONException {
		int category = Integer.parseInt(query.containsKey("tagid") ? query.get("tagid") : "0");
		List<Place> found = new ArrayList<Place>();
		for (Place place : places.values()) {
			if ((category == 0 || category == CATEGORY_MISC || place.category == category) && matches(place.cn, query.get("q"))
					&& (turf == null || place.turfId == turf.id) && (!query.containsKey("sn") || place.sn.equals(query.get("sn")))) {
				found.add(place);
			}
		}
		if (turf != null) {
			found.sort((a, b) -> visits(b) - visits(a));
		} else {
			found.sort((a, b) -> Double.compare(Geo.distance(from[0], from[1], a.lat, a.lon), Geo.distance(from[0], from[1], b.lat, b.lon)));
		}
		JSONArray list = new JSONArray();
		for (Place place : found.subList(0, top(query, found.size()))) {
			list.put(placeObject(place, withFaces ? grid : null, from).put("loc", placeLocation(place, from)));
		}
		return Reply.json(list);
	}

	/** Places where visible friends have been, the latest visit first. */
	private Reply discovered(Grid grid, double[] from, Map<String, String> query) throws JSONException {
		int category = Integer.parseInt(query.containsKey("tagid") ? query.get("tagid") : "0");
		Map<Place, Long> latest = new HashMap<Place, Long>();
		for (Person person : people.values()) {
			if (visible(grid, person) && isFriend(grid, person)) {
				for (Map.Entry<Integer, Long> visit : person.places.entrySet()) {
					Place place = places.get(visit.getKey());
					if ((category == 0 || category == CATEGORY_MISC || place.category == category) && matches(place.cn, query.get("q"))
							&& (!latest.containsKey(place) || latest.get(place) < visit.getValue())) {
						latest.put(place, visit.getValue());
					}
				}
			}
		}
		List<Place> found = new ArrayList<Place>(latest.keySet());
		found.sort((a, b) -> Long.compare(latest.get(b), latest.get(a)));
		JSONArray list = new JSONArray();
		for (Place place : found) {
			list.put(placeObject(place, grid, from).put("loc", placeLocation(place, from).put("locupdts", latest.get(place))));
		}
		return Reply.json(list);
	}

	private int visits(Place place) {
		int visits = place.tips.size();
		for (Person person : people.values()) {
			visits += person.places.containsKey(place.id) ? 1 : 0;
		}
		return visits;
	}

	/** The people the grid may see who are at the place now or have been there. */
	private List<Person> facesAt(Grid grid, Place place) {
		List<Person> there = new ArrayList<Person>();
		for (Person person : people.values()) {
			if (visible(grid, person) && (person.placeId == place.id || person.places.containsKey(place.id))) {
				there.add(person);
			}
		}
		return there;
	}

	JSONObject placeObject(Place place, Grid grid, double[] from) throws JSONException {
		JSONObject json = new JSONObject().put("placeid", place.id).put("cn", place.cn).put("sn", place.sn)
				.put("category", CATEGORIES[place.category - 1]).put("iconurl", url + "/icons/" + place.category + ".png");
		if (grid != null) {
			JSONArray faces = new JSONArray();
			for (Person person : facesAt(grid, place)) {
				faces.put(new JSONObject().put("faceid", person.id).put("photopath", url + "/photos/face/" + person.id)
						.put("loc", new JSONObject().put("lat", person.lat).put("lon", person.lon).put("r", person.r)
								.put("distance", (int) Geo.distance(from[0], from[1], place.lat, place.lon))));
			}
			json.put("faces", faces);
		}
		return json;
	}

	private JSONObject placeLocation(Place place, double[] from) throws JSONException {
		Turf turf = turfs.get(place.turfId);
		return new JSONObject().put("lat", place.lat).put("lon", place.lon).put("r", 30).put("c", turf.c).put("l", turf.l)
				.put("distance", (int) Geo.distance(from[0], from[1], place.lat, place.lon));
	}

	private Reply checkin(Grid grid, Place place, JSONObject body) throws JSONException {
		if (!grid.linked.containsKey(place.sn)) {
			return Reply.list(error("Sign in with " + place.sn + " to check in here.").put("msg2", ""));
		}
		Checkin checkin = new Checkin();
		checkin.placeId = place.id;
		checkin.ts = now();
		checkin.message = body.optString("message", "");
		JSONArray faces = body.optJSONArray("faces");
		for (int i = 0; faces != null && i < faces.length(); i++) {
			checkin.faces.add(faces.getJSONObject(i).getInt("faceid"));
		}
		grid.checkins.add(checkin);
		return Reply.list(ok().put("response", "Checked in at " + place.cn));
	}

	private Reply turfs(Grid grid, Map<String, String> query) throws JSONException {
		double[] from = origin(grid, query);
		List<Turf> found = new ArrayList<Turf>();
		for (Turf turf : turfs.values()) {
			if (matches(turf.cn, query.get("q"))) {
				found.add(turf);
			}
		}
		found.sort((a, b) -> Double.compare(Geo.distance(from[0], from[1], a.lat, a.lon), Geo.distance(from[0], from[1], b.lat, b.lon)));
		JSONArray list = new JSONArray();
		for (Turf turf : found.subList(0, top(query, found.size()))) {
			list.put(new JSONObject().put("turfid", turf.id).put("cn", turf.cn).put("loc",
					new JSONObject().put("lat", turf.lat).put("lon", turf.lon).put("c", turf.c).put("l", turf.l)));
		}
		return Reply.json(list);
	}

	/** Where distances are measured from: the query's lat and lon, else the grid's location. */
	private static double[] origin(Grid grid, Map<String, String> query) {
		if (query.containsKey("lat") && query.containsKey("lon")) {
			return new double[] { Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")) };
		}
		return new double[] { grid.lat, grid.lon };
	}

	private static boolean matches(String name, String q) {
		return q == null || name.toLowerCase().contains(q.toLowerCase());
	}

	private static int top(Map<String, String> query, int size) {
		int top = Integer.parseInt(query.containsKey("top") ? query.get("top") : "0");
		return top > 0 ? Math.min(top, size) : size;
	}

	// ---- bells

	private Reply bells(Grid grid, String[] rest, Map<String, String> query, JSONObject body) throws JSONException {
		if (rest.length == 2 && "del".equals(query.get("op"))) {
			grid.bells.remove(grid.bell(Integer.parseInt(rest[1])));
			return Reply.list(ok());
		}
		if (body == null) {
			JSONArray list = new JSONArray();
			for (Bell bell : grid.bells) {
				list.put(bellObject(grid, bell));
			}
			return Reply.json(list);
		}
		Bell bell;
		String t = body.optString("t", null);
		if ("nearby".equals(t)) {
			bell = grid.nearbyBell();
			if (bell == null) {
				bell = grid.newBell(nextBellId++, t);
			}
		} else if (!body.has("bellid")) {
			bell = grid.newBell(nextBellId++, t);
			bell.placeId = body.optInt("placeid", 0);
			bell.turfId = body.optInt("turfid", 0);
		} else {
			bell = grid.bell(body.getInt("bellid"));
			if (bell == null) {
				return Reply.list(error("No such bell"));
			}
		}
		bell.enabled = body.optInt("enabled", bell.enabled);
		JSONArray faces = body.optJSONArray("faces");
		if (faces != null) {
			bell.faces.clear();
			for (int i = 0; i < faces.length(); i++) {
				bell.faces.add(faces.getJSONObject(i).getInt("faceid"));
			}
		}
		JSONObject reply = ok().put("bellid", bell.id);
		Place place = places.get(bell.placeId);
		if (place != null) {
			reply.put("sn", place.sn).put("placecn", place.cn);
		}
		Turf turf = turfs.get(bell.turfId);
		if (turf != null) {
			reply.put("turfcn", turf.cn);
		}
		return Reply.list(reply);
	}

	private JSONObject bellObject(Grid grid, Bell bell) throws JSONException {
		JSONObject json = new JSONObject().put("bellid", bell.id).put("t", bell.t).put("enabled", bell.enabled);
		Place place = places.get(bell.placeId);
		if (place != null) {
			json.put("placeid", place.id).put("placecn", place.cn).put("sn", place.sn);
		}
		Turf turf = turfs.get(bell.turfId);
		if (turf != null) {
			json.put("turfid", turf.id).put("turfcn", turf.cn);
		}
		JSONArray faces = new JSONArray();
		for (int id : bell.faces) {
			Person person = people.get(id);
			faces.put(new JSONObject().put("faceid", id).put("cn", person.cn).put("sn", person.sn)
					.put("photopath", url + "/photos/face/" + id).put("loc", location(person)));
		}
		return json.put("faces", faces);
	}

	// ---- helpers

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("err", JSONObject.NULL);
	}

	static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("err", "error").put("msg", message);
	}

	/** Width and height from a photo file name such as "100x100.png"; 100 by 100 otherwise. */
	static int[] size(String name) {
		String[] wh = name.replaceAll("\\..*$", "").split("x");
		try {
			return new int[] { Integer.parseInt(wh[0]), Integer.parseInt(wh[1]) };
		} catch (RuntimeException e) {
			return new int[] { 100, 100 };
		}
	}

	// ---- the data

	/** A person of the seed: a face that grids may see. */
	static class Person {
		final int id;
		final String cn, sn, snid, status, tel, sms, event;
		final double lat, lon;
		final int r, male, female, canmessage, placeId;
		final long updated;
		final Map<Integer, Long> places = new LinkedHashMap<Integer, Long>();

		Person(JSONObject json, long now) throws JSONException {
			id = json.getInt("id");
			cn = json.getString("cn");
			sn = json.getString("sn");
			snid = json.getString("snid");
			status = json.optString("status", "");
			tel = json.has("tel") ? json.getString("tel") : null;
			sms = json.has("sms") ? json.getString("sms") : null;
			event = json.has("event") ? json.getString("event") : null;
			lat = json.getDouble("lat");
			lon = json.getDouble("lon");
			r = json.optInt("r", 50);
			male = json.optInt("male", 0);
			female = json.optInt("female", 0);
			canmessage = json.optInt("canmessage", 0);
			placeId = json.optInt("placeid", 0);
			updated = now - json.getLong("age");
			JSONArray visits = json.optJSONArray("places");
			for (int i = 0; visits != null && i < visits.length(); i++) {
				places.put(visits.getJSONObject(i).getInt("placeid"), now - visits.getJSONObject(i).getLong("age"));
			}
		}
	}

	/** A place of the seed, with its tips. */
	static class Place {
		final int id, category, turfId;
		final String cn, sn, addr;
		final double lat, lon;
		final List<JSONObject> tips = new ArrayList<JSONObject>();

		Place(JSONObject json, long now) throws JSONException {
			id = json.getInt("id");
			cn = json.getString("cn");
			sn = json.getString("sn");
			addr = json.getString("addr");
			category = json.getInt("category");
			turfId = json.getInt("turf");
			lat = json.getDouble("lat");
			lon = json.getDouble("lon");
			JSONArray list = json.optJSONArray("tips");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject tip = list.getJSONObject(i);
				tips.add(new JSONObject().put("faceid", tip.getInt("faceid")).put("text", tip.getString("text"))
						.put("ts", now - tip.getLong("age")));
			}
		}
	}

	/** A city. */
	static class Turf {
		final int id, r;
		final String cn, c, l;
		final double lat, lon;

		Turf(JSONObject json) throws JSONException {
			id = json.getInt("id");
			cn = json.getString("cn");
			c = json.getString("c");
			l = json.getString("l");
			lat = json.getDouble("lat");
			lon = json.getDouble("lon");
			r = json.getInt("r");
		}
	}

	/** A network account that signing in links to a grid: its token and the people who are its friends. */
	static class Account {
		final String sn, snid, cn, token;
		final List<Integer> friends = new ArrayList<Integer>();

		Account(JSONObject json) throws JSONException {
			sn = json.getString("sn");
			snid = json.getString("snid");
			cn = json.getString("cn");
			token = json.getString("token");
			JSONArray list = json.getJSONArray("friends");
			for (int i = 0; i < list.length(); i++) {
				friends.add(list.getInt(i));
			}
		}
	}

	/** A check-in of a grid at a place, with the friends tagged. */
	public static class Checkin {
		public int placeId;
		long ts;
		public String message;
		public final List<Integer> faces = new ArrayList<Integer>();
	}

	/** A bell of a grid: nearby, place or turf (city), with the faces that ring it. */
	public static class Bell {
		public int id, enabled = 1, placeId, turfId;
		public String t;
		public final List<Integer> faces = new ArrayList<Integer>();
	}

	/** What the server keeps of one grid. */
	public static class Grid {
		public final String id;
		final int number;
		public boolean located;
		public double lat, lon;
		public int r;
		public long locupdts;
		public int onlyfriends, findMale = 1, findFemale = 1, followAll, optOnlyfriends;
		public String msisdn = "";
		public String sms, pendingSms, pin, activationCode;
		String gcmRegistrationId;
		public final List<String> wall = new ArrayList<String>();
		public final List<Checkin> checkins = new ArrayList<Checkin>();
		final Map<String, Account> linked = new LinkedHashMap<String, Account>();
		final Map<String, Integer> selected = new HashMap<String, Integer>();
		public final List<Integer> wiped = new ArrayList<Integer>();
		public final Map<Integer, Integer> follow = new HashMap<Integer, Integer>();
		public final Map<Integer, String> tel = new HashMap<Integer, String>();
		public final List<Bell> bells = new ArrayList<Bell>();

		Grid(String id, int number) {
			this.id = id;
			this.number = number;
		}

		void setLocation(JSONObject loc) throws JSONException {
			located = true;
			lat = loc.getDouble("lat");
			lon = loc.getDouble("lon");
			r = loc.optInt("r", 0);
			locupdts = loc.optLong("locupdts", now());
		}

		/** The id of this grid's own entry in a network, as the photo paths and sign-out carry it. */
		int mesnid(String sn) {
			for (int i = 0; i < NETWORKS.length; i++) {
				if (NETWORKS[i].equals(sn)) {
					return number * 10 + i + 1;
				}
			}
			return 0;
		}

		Bell newBell(int id, String t) {
			Bell bell = new Bell();
			bell.id = id;
			bell.t = t;
			bells.add(bell);
			return bell;
		}

		Bell nearbyBell() {
			for (Bell bell : bells) {
				if (bell.t.equals("nearby")) {
					return bell;
				}
			}
			return null;
		}

		Bell bell(int id) {
			for (Bell bell : bells) {
				if (bell.id == id) {
					return bell;
				}
			}
			return null;
		}
	}
}
