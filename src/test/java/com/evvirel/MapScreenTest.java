/*
 * Drives MapScreen under Robolectric: each test starts the main screen, with or without a
 * location, opens MapScreen from an intent and reads its GoogleMap through the map fragment.
 * Marker titles and the camera target are read back through the helpers below, and info-window and
 * menu clicks are checked by the intent each one starts. The search tests build SearchScreen from
 * the intent MapScreen requested, answer its address lookup through GeocoderService, and hand its
 * result back to MapScreen by hand.
 */
package com.evvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ExpandableListView;

import com.evvirel.model.Face;
import com.evvirel.model.Location;
import com.evvirel.model.Place;
import com.evvirel.utils.MiscUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = MapScreenTest.GeocoderService.class)
public class MapScreenTest extends AppTest {

	/**
	 * The device's geocoding service: Robolectric's own Geocoder shadow does not answer the
	 * synchronous name lookup on SDK 35, so this one gives the addresses a test sets.
	 */
	@Implements(Geocoder.class)
	public static class GeocoderService {
		/**
		 * Static, so addresses set by one test stay for the next; each search test assigns it
		 * before searching.
		 */
		static List<Address> addresses = new ArrayList<Address>();
		/** The last name looked up, and whether that was on the main thread. */
		static volatile String name;
		/**
		 * Volatile because the lookup may run on a worker thread while the test reads these from
		 * its own.
		 */
		static volatile boolean onMainThread;

		/**
		 * Records the text and whether the caller is on the main looper, then answers at once with
		 * at most max of the set addresses: max 5 with one address set gives one, and an empty
		 * list gives none. The bounding box is not used.
		 */
		@Implementation
		protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
				double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
			GeocoderService.name = name;
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			listener.onGeocode(addresses.subList(0, Math.min(max, addresses.size())));
		}
	}

	/**
	 * The casts assume a SupportMapFragment under the "map" id; anything else there fails the test
	 * with an exception.
	 */
	static GoogleMap mapOf(MapScreen screen) {
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(MiscUtils.getID("map"))).getMap();
	}

	/**
	 * A fresh list on each call, so a waitFor condition sees markers added since its last check.
	 */
	static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	/**
	 * First marker with exactly that title; having none fails the test instead of returning null.
	 */
	static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().equals(title)) {
				return marker;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	static MapScreen openMap(Intent intent) {
		return Robolectric.buildActivity(MapScreen.class, intent).setup().get();
	}

	@Test
	public void theMapShowsTheFriendsAndPlacesOfItsVisibleRegion() throws Exception {
		startLocatedMain();
		MapScreen screen = openMap(new Intent(app(), MapScreen.class));
		GoogleMap map = mapOf(screen);

		waitFor(() -> titles(map).containsAll(Arrays.asList("Me", "Lucia Garcia", "Cafe Central")));
		// With no friend or place in the intent, the camera is on the user's latitude LAT, to
		// within 1e-6 degrees.
		assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
		// This friend shows once the map is centred on the market in the later tests, so its
		// absence here shows that markers are limited to the visible region.
		assertFalse(titles(map).contains("Diego Torres"));
	}

	@Test
	public void itOpensBeforeTheFirstFixAndAddsMeOnIt() throws Exception {
		startMain();
		GoogleMap map = mapOf(openMap(new Intent(app(), MapScreen.class)));
		// Opened before any location, the map has no "Me" marker until locate delivers one.
		assertFalse(titles(map).contains("Me"));
		locate(LAT, LON);
		waitFor(() -> titles(map).contains("Me"));
	}

	@Test
	public void itOpensOnTheFriendOrPlaceItIsGiven() throws Exception {
		Main main = startLocatedMain();
		main.openFaceInMap("4");
		// getNextStartedActivity takes the intent openFaceInMap started off Main's queue, so
		// MapScreen is built from it here.
		MapScreen screen = openMap(shadowOf(main).getNextStartedActivity());
		GoogleMap map = mapOf(screen);
		assertEquals(39.8628, map.getCameraPosition().target.latitude, 1e-6);
		assertTrue(titles(map).contains("Javier Moreno"));

		Place place = new Place();
		place.id = 2;
		place.cn = "Mercado de San Miguel";
		place.loc = new Location(40.4154, -3.7089);
		place.icon = server.mediaUrl() + "/icons/2.png";
		// A Place in the "place" extra centres the camera on its loc, here longitude -3.7089, and
		// gets a marker titled by its cn.
		map = mapOf(openMap(new Intent(app(), MapScreen.class).putExtra("place", place)));
		assertEquals(-3.7089, map.getCameraPosition().target.longitude, 1e-6);
		assertTrue(titles(map).contains("Mercado de San Miguel"));
	}

	@Test
	public void newOptionsAndANewBatchKeepOrRestoreMyMarkerAndThePlaceShown() throws Exception {
		startLocatedMain();
		Place market = PlacesTest.place(2, "Mercado de San Miguel", "foursquare", 40.4154, -3.7089);
		MapScreen screen = openMap(new Intent(app(), MapScreen.class).putExtra("place", market));
		GoogleMap map = mapOf(screen);
		waitFor(() -> titles(map).contains("Diego Torres"));
		settle();

		// The wait below expects MapScreen to set forceClear back to false once the forced refresh
		// has run.
		screen.forceClear = true;
		screen.refreshMap();
		waitFor(() -> !screen.forceClear);
		settle();
		assertTrue(titles(map).containsAll(Arrays.asList("Me", "Mercado de San Miguel", "Diego Torres")));
		// Exactly one marker with the place's title shows that the redraw after the clear does not
		// add the place twice.
		assertEquals(1, titles(map).stream().filter("Mercado de San Miguel"::equals).count());

		screen.clearMapNewOptions();
		locate(LAT, LON);
		waitFor(() -> titles(map).contains("Me"));
	}

	@Test
	public void theMenuFindsMeAndSwitchesSatelliteAndMap() throws Exception {
		Main main = startLocatedMain();
		main.openFaceInMap("5");
		MapScreen screen = openMap(shadowOf(main).getNextStartedActivity());
		GoogleMap map = mapOf(screen);
		screen.openOptionsMenu();

		shadowOf(screen).clickMenuItem(MiscUtils.getID("map_menu_findme"));
		// Opened on face "5", the find-me item moves the camera back to the user's latitude.
		assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);

		shadowOf(screen).clickMenuItem(MiscUtils.getID("map_menu_sattelite"));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		shadowOf(screen).clickMenuItem(MiscUtils.getID("map_menu_map"));
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void aMarkersInfoWindowOpensItsScreen() throws Exception {
		startLocatedMain();
		MapScreen screen = openMap(new Intent(app(), MapScreen.class));
		GoogleMap map = mapOf(screen);
		waitFor(() -> titles(map).containsAll(Arrays.asList("Lucia Garcia", "Cafe Central")));

		// Each click starts one activity and getNextStartedActivity takes the oldest off the
		// queue, so each is read back before the next click.
		map.clickInfoWindow(marker(map, "Me"));
		assertEquals(ProfileScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		map.clickInfoWindow(marker(map, "Lucia Garcia"));
		Intent friend = shadowOf(screen).getNextStartedActivity();
		assertEquals(FriendScreen.class.getName(), friend.getComponent().getClassName());
		// The friend's screen gets the clicked Face in its "face" extra and the place screen its
		// Place in "place", both with id 1.
		assertEquals(1, ((Face) friend.getSerializableExtra("face")).id);
		map.clickInfoWindow(marker(map, "Cafe Central"));
		Intent place = shadowOf(screen).getNextStartedActivity();
		assertEquals(PlaceScreen.class.getName(), place.getComponent().getClassName());
		assertEquals(1, ((Place) place.getSerializableExtra("place")).id);
	}

	@Test
	public void aSearchListsFriendsPlacesAndAddressesAndPickingOneMovesTheMap() throws Exception {
		startLocatedMain();
		Place market = new Place();
		market.id = 2;
		market.cn = "Mercado de San Miguel";
		market.icon = server.mediaUrl() + "/icons/2.png";
		market.loc = new Location(40.4154, -3.7089);
		MapScreen screen = openMap(new Intent(app(), MapScreen.class).putExtra("place", market));
		GoogleMap map = mapOf(screen);
		waitFor(() -> titles(map).contains("Diego Torres"));

		shadowOf(screen).clickMenuItem(MiscUtils.getID("map_menu_search"));
		// Robolectric only records the startActivityForResult request, so SearchScreen is built
		// from its intent here.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Paseo del Retiro");
		address.setLatitude(40.4153);
		address.setLongitude(-3.6845);
		GeocoderService.addresses = Arrays.asList(address);
		SearchScreen search = Robolectric.buildActivity(SearchScreen.class, request).setup().get();
		search.<EditText>findViewById(MiscUtils.getID("search_textfield")).setText("el");
		search.findViewById(MiscUtils.getID("search_do")).performClick();
		ExpandableListView list = search.findViewById(MiscUtils.getID("list"));
		// Each check advances the main looper by 600 ms to run the search's posted and delayed
		// work; groups 0, 1 and 2 hold friends, places and addresses.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			return list.getExpandableListAdapter().getChildrenCount(1) == 2 && list.getExpandableListAdapter().getChildrenCount(2) == 1;
		});
		assertEquals("Elena Navarro", list.getExpandableListAdapter().getChild(0, 0));
		assertEquals("Mercado de San Miguel", list.getExpandableListAdapter().getChild(1, 0));
		assertEquals("Paseo del Retiro\n", list.getExpandableListAdapter().getChild(2, 0));

		// Expanded first, since getFlatListPosition gives no flat position for a child of a
		// collapsed group.
		list.expandGroup(2);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
		assertTrue(search.isFinishing());
		// MapScreen receives SearchScreen's result as for its own request; the camera then moves
		// to the picked address and the place beside it gains a marker.
		shadowOf(screen).receiveResult(request, MapScreen.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals(-3.6845, map.getCameraPosition().target.longitude, 1e-6);
		waitFor(() -> titles(map).contains("Parque del Retiro"));
	}

	@Test
	public void aSearchLooksUpTheTextAsTypedAwayFromTheScreenAndIconsEveryPlace() throws Exception {
		startLocatedMain();
		MapScreen screen = openMap(new Intent(app(), MapScreen.class));
		shadowOf(screen).clickMenuItem(MiscUtils.getID("map_menu_search"));
		SearchScreen search = Robolectric.buildActivity(SearchScreen.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		// No addresses this time, so the first search lists only friends and places.
		GeocoderService.addresses = new ArrayList<Address>();
		search.<EditText>findViewById(MiscUtils.getID("search_textfield")).setText("Mercado");
		search.findViewById(MiscUtils.getID("search_do")).performClick();
		ExpandableListView list = search.findViewById(MiscUtils.getID("list"));
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			if (list.getExpandableListAdapter() == null || list.getExpandableListAdapter().getChildrenCount(1) != 2) {
				return false;
			}
			for (int i = 0; i < 2; i++) {
				// Each row is built fresh through the adapter; a place's icon counts as loaded
				// once its ImageView has a drawable, and both must have one.
				ImageView icon = list.getExpandableListAdapter().getChildView(1, i, false, null, list).findViewById(MiscUtils.getID("icon"));
				if (icon.getDrawable() == null) {
					return false;
				}
			}
			return true;
		});

		// Cleared so the wait ends only on a lookup of the new text, not on one left from the
		// first search.
		GeocoderService.name = null;
		search.<EditText>findViewById(MiscUtils.getID("search_textfield")).setText("Puerta del Sol");
		search.findViewById(MiscUtils.getID("search_do")).performClick();
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			return GeocoderService.name != null;
		});
		assertEquals("Puerta del Sol", GeocoderService.name);
		// The text must reach the geocoder exactly as typed, from a thread other than the main
		// one.
		assertFalse(GeocoderService.onMainThread);
	}
}
