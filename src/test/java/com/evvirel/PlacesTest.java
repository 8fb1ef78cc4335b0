/*
 * Exercises the places screens against the test server: the PlacesScreen lists, PlaceScreen and
 * its detail tab, check-ins through TagScreen, and the Checkins screen. Helpers link a network
 * through Main.updateSN, build Place values, open screens with Robolectric and read list rows by
 * rendering them through the adapter. Activities started for a result are built by hand from the
 * recorded intent and answered with receiveResult, and check-ins are verified on the world the
 * server recorded for AppSettings.gridUrl. ProfileTest reuses link.
 */
package com.evvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.model.Place;
import com.evvirel.model.SocialNetwork;
import com.evvirel.utils.MiscUtils;
import com.evvirel.view.PlaceTabDetail;

import gridserver.World;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlacesTest extends AppTest {

	/**
	 * Links network sn with the token through Main.updateSN and returns only once AppSettings.me
	 * holds an entry for it with a non-null snid.
	 */
	static void link(Main main, String sn, String token) throws Exception {
		SocialNetwork network = new SocialNetwork();
		network.api = sn;
		network.auth_token = token;
		network.isSelected = 1;
		main.updateSN(network, false);
		waitFor(() -> AppSettings.me.sns.get(sn) != null && AppSettings.me.sns.get(sn).snid != null);
		settle();
	}

	/**
	 * Renders every row through getView with no view to reuse, so each is inflated from scratch,
	 * and reads the TextView with resource name field; a view of another type there fails with a
	 * ClassCastException.
	 */
	static List<String> names(ListView list, String field) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(MiscUtils.getID(field))).getText().toString());
		}
		return names;
	}

	/**
	 * Returns only after the popular list has at least one row, so tests start once the first
	 * places have loaded.
	 */
	static PlacesScreen openPlaces() throws Exception {
		PlacesScreen places = Robolectric.buildActivity(PlacesScreen.class, new Intent(app(), PlacesScreen.class)).setup().get();
		ListView popular = places.findViewById(MiscUtils.getID("places_list_popular"));
		waitFor(() -> popular.getAdapter().getCount() > 0);
		return places;
	}

	/**
	 * Every place built here gets the icon at /icons/1.png on the test server's media URL,
	 * whatever its id.
	 */
	static Place place(int id, String cn, String sn, double lat, double lon) {
		Place place = new Place();
		place.id = id;
		place.cn = cn;
		place.sn = sn;
		place.icon = server.mediaUrl() + "/icons/1.png";
		place.loc = new com.evvirel.model.Location(lat, lon);
		return place;
	}

	static PlaceScreen openPlace(Intent intent) {
		return Robolectric.buildActivity(PlaceScreen.class, intent).setup().get();
	}

	/**
	 * The detail tab's activity is looked up in the local activity manager under the cn of the
	 * Place the screen was opened with.
	 */
	static PlaceTabDetail detail(PlaceScreen screen) {
		return (PlaceTabDetail) screen.getLocalActivityManager().getActivity(((Place) screen.getIntent().getSerializableExtra("place")).cn);
	}

	@Test
	public void placesAreBrowsedNearbyPopularAndDiscovered() throws Exception {
		Main main = startLocatedMain();
		link(main, "facebook", "fb-token-alex");
		PlacesScreen places = openPlaces();
		ListView nearby = places.findViewById(MiscUtils.getID("places_list_nearby"));
		ListView discovered = places.findViewById(MiscUtils.getID("places_list_discovered"));
		// Once "facebook" is linked, nearby holds 9 places and discovered 3.
		waitFor(() -> nearby.getAdapter().getCount() == 9 && discovered.getAdapter().getCount() == 3);

		assertEquals("Cafe Central", names(nearby, "row_place_h1").get(0));
		assertEquals("Cafe de Flore", names(nearby, "row_place_h1").get(8));
		assertEquals("Madrid", places.<TextView>findViewById(MiscUtils.getID("pop_city")).getText().toString());
		assertEquals(Arrays.asList("Cafe Central", "Mercado de San Miguel", "Teatro Real", "Galeria Preciados", "Museo Chicote",
				"Estacion de Atocha", "Parque del Retiro"), names(places.findViewById(MiscUtils.getID("places_list_popular")), "row_place_h1"));
		assertEquals(Arrays.asList("Cafe Central", "Mercado Central", "Teatro Real"), names(discovered, "row_place_h1"));
		// The no-results sign stays hidden while the discovered list has rows.
		assertEquals(View.GONE, places.findViewById(MiscUtils.getID("places_list_discovered_nosign")).getVisibility());
	}

	@Test
	public void aCategoryAndASearchTextNarrowTheLists() throws Exception {
		startLocatedMain();
		PlacesScreen places = openPlaces();
		ListView nearby = places.findViewById(MiscUtils.getID("places_list_nearby"));
		// with the main screen closed the grid's own location is used
		AppSettings.main = null;

		// The eat category keeps 2 of the nearby places, each row's second line showing its
		// category.
		places.findViewById(MiscUtils.getID("tag_eat")).performClick();
		waitFor(() -> nearby.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Mercado de San Miguel", "Mercado Central"), names(nearby, "row_place_h1"));
		assertEquals("Food", names(nearby, "row_place_h2").get(0));

		places.<EditText>findViewById(MiscUtils.getID("search_txt")).setText("central");
		places.findViewById(MiscUtils.getID("search_do")).performClick();
		// The search text narrows the list further, to 1 place, and the discovered list's
		// no-results sign now shows.
		waitFor(() -> nearby.getAdapter().getCount() == 1);
		assertEquals("Mercado Central", names(nearby, "row_place_h1").get(0));
		assertEquals(View.VISIBLE, places.findViewById(MiscUtils.getID("places_list_discovered_nosign")).getVisibility());
	}

	@Test
	public void theCityOfPopularPlacesIsChosenInTurfsScreen() throws Exception {
		startLocatedMain();
		PlacesScreen places = openPlaces();
		places.findViewById(MiscUtils.getID("pop_city_area")).performClick();
		// The cast selects the Activity overload of shadowOf, whose queue holds the TurfsScreen
		// request.
		Intent request = shadowOf((Activity) places).getNextStartedActivityForResult().intent;
		TurfsScreen turfs = Robolectric.buildActivity(TurfsScreen.class, request).setup().get();
		ListView cities = turfs.findViewById(MiscUtils.getID("list"));
		assertEquals(3, cities.getAdapter().getCount());
		// Picks the second of the 3 listed cities; the choice goes back through TurfsScreen's
		// result intent.
		cities.performItemClick(null, 1, 1);

		shadowOf((Activity) places).receiveResult(request, Activity.RESULT_OK, shadowOf(turfs).getResultIntent());
		ListView popular = places.findViewById(MiscUtils.getID("places_list_popular"));
		// Popular places reload for the chosen city, leaving 1 row, and the city label follows.
		waitFor(() -> popular.getAdapter().getCount() == 1);
		assertEquals("Mercado Central", names(popular, "row_place_h1").get(0));
		assertEquals("Valencia", places.<TextView>findViewById(MiscUtils.getID("pop_city")).getText().toString());
	}

	@Test
	public void aPlaceShowsItsDetailsMapFriendsTipsAndNetworkPage() throws Exception {
		startLocatedMain();
		PlacesScreen places = openPlaces();
		ListView nearby = places.findViewById(MiscUtils.getID("places_list_nearby"));
		// Clicking the first nearby row's view starts PlaceScreen for that place.
		nearby.getAdapter().getView(0, null, nearby).performClick();
		PlaceScreen screen = openPlace(shadowOf((Activity) places).getNextStartedActivity());
		PlaceTabDetail detail = detail(screen);
		ViewGroup tabs = screen.getTabHost().getTabWidget();

		// The wait holds until the friends and tips tabs, 1 and 2, and the static map on the
		// detail tab are all visible.
		waitFor(() -> tabs.getChildAt(1).getVisibility() == View.VISIBLE && tabs.getChildAt(2).getVisibility() == View.VISIBLE
				&& detail.findViewById(MiscUtils.getID("static_map")).getVisibility() == View.VISIBLE);
		assertEquals("Plaza del Angel 10", detail.<TextView>findViewById(MiscUtils.getID("place_addr")).getText().toString());

		screen.getTabHost().setCurrentTab(1);
		// After setCurrentTab, getCurrentActivity is that tab's activity, whose list is read.
		ListView faces = screen.getLocalActivityManager().getCurrentActivity().findViewById(MiscUtils.getID("list"));
		waitFor(() -> faces.getAdapter() != null && faces.getAdapter().getCount() == 3);
		assertEquals("Lucia Garcia", names(faces, "name").get(0));
		screen.getTabHost().setCurrentTab(2);
		ListView tips = screen.getLocalActivityManager().getCurrentActivity().findViewById(MiscUtils.getID("list"));
		waitFor(() -> tips.getAdapter() != null && tips.getAdapter().getCount() == 2);
		assertEquals("Live jazz on Fridays", names(tips, "name").get(0));

		detail.findViewById(MiscUtils.getID("place_sn_ico")).performClick();
		// The network icon opens InternalWeb, which must load the place's page on the media
		// server, id 1 here.
		InternalWeb web = Robolectric.buildActivity(InternalWeb.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals(server.mediaUrl() + "/pages/place/1",
				shadowOf(web.<WebView>findViewById(MiscUtils.getID("webview"))).getLastLoadedUrl());

		shadowOf(detail).clickMenuItem(MiscUtils.getID("menu_map"));
		assertEquals(MapScreen.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewPlaceScreenKeepsItsTabsWhenTheOldOneCloses() throws Exception {
		startLocatedMain();
		ActivityController<PlaceScreen> first = Robolectric.buildActivity(PlaceScreen.class,
				new Intent(app(), PlaceScreen.class).putExtra("place", place(2, "Mercado de San Miguel", "foursquare", 40.4154, -3.7089)))
				.setup();
		PlaceScreen second = openPlace(new Intent(app(), PlaceScreen.class).putExtra("place",
				place(1, "Cafe Central", "foursquare", 40.4159, -3.7032)));
		// Destroying the first screen after the second opened must leave AppSettings.placeScreen
		// on the second and must not stop its tabs from filling.
		first.pause().stop().destroy();
		assertSame(second, AppSettings.placeScreen);

		ViewGroup tabs = second.getTabHost().getTabWidget();
		waitFor(() -> tabs.getChildAt(1).getVisibility() == View.VISIBLE && tabs.getChildAt(2).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aCheckInCarriesItsMessageEvenWithoutALocation() throws Exception {
		Main main = startMain();
		link(main, "foursquare", "4sq-token-alex");
		// startMain without a location leaves the grid's loc null, yet the check-in below must
		// still go through.
		assertNull(AppSettings.myGrid.loc);
		PlaceScreen screen = openPlace(new Intent(app(), PlaceScreen.class).putExtra("place",
				place(1, "Cafe Central", "foursquare", 40.4159, -3.7032)));
		PlaceTabDetail detail = detail(screen);
		detail.findViewById(MiscUtils.getID("place_sn_check")).performClick();

		// TagScreen is built from the intent the check-in button started; the test waits for it to
		// finish after OK.
		TagScreen tag = Robolectric.buildActivity(TagScreen.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		tag.<EditText>findViewById(MiscUtils.getID("msg")).setText("Great coffee");
		tag.findViewById(MiscUtils.getID("bt_ok")).performClick();
		waitFor(() -> tag.isFinishing());
		settle();

		// The first check-in the server recorded for this grid carries place id 1 and the typed
		// message.
		World.Checkin checkin = server.world().grid(AppSettings.gridUrl).checkins.get(0);
		assertEquals(1, checkin.placeId);
		assertEquals("Great coffee", checkin.message);
		assertEquals("Checked in at Cafe Central", ShadowToast.getTextOfLatestToast());

		// a network the user has no entry for is asked to sign in to
		AppSettings.me.sns.remove("facebook");
		PlaceTabDetail theatre = detail(openPlace(new Intent(app(), PlaceScreen.class).putExtra("place",
				place(4, "Teatro Real", "facebook", 40.4184, -3.7109))));
		theatre.findViewById(MiscUtils.getID("place_sn_check")).performClick();
		// Idled so anything the click posted has run before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// With no entry for the place's network, the click asks through an AlertDialog and starts
		// no TagScreen.
		assertNull(shadowOf(theatre).getNextStartedActivity());
	}

	@Test
	public void aCheckInTagsTheFriendsChosenInTagScreen() throws Exception {
		Main main = startLocatedMain();
		link(main, "facebook", "fb-token-alex");
		PlaceScreen screen = openPlace(new Intent(app(), PlaceScreen.class).putExtra("place",
				place(4, "Teatro Real", "facebook", 40.4184, -3.7109)));
		detail(screen).findViewById(MiscUtils.getID("place_sn_check")).performClick();

		TagScreen tag = Robolectric.buildActivity(TagScreen.class, shadowOf(detail(screen)).getNextStartedActivity()).setup().get();
		ViewGroup offered = tag.findViewById(MiscUtils.getID("list_out"));
		waitFor(() -> offered.getChildCount() == 5);

		// The loop keeps the last row whose name matches; with none, the variable stays null and
		// the click below throws.
		View pablo = null;
		for (int i = 0; i < offered.getChildCount(); i++) {
			if (((TextView) offered.getChildAt(i).findViewById(MiscUtils.getID("row_name"))).getText().toString().equals("Pablo Ruiz")) {
				pablo = offered.getChildAt(i);
			}
		}
		// Its recover button moves the friend into list_in, the friends to be tagged.
		pablo.findViewById(MiscUtils.getID("bt_recover")).performClick();
		assertEquals(1, tag.<ViewGroup>findViewById(MiscUtils.getID("list_in")).getChildCount());
		tag.<EditText>findViewById(MiscUtils.getID("msg")).setText("Opera night");
		tag.findViewById(MiscUtils.getID("bt_ok")).performClick();
		waitFor(() -> tag.isFinishing());

		World.Checkin checkin = server.world().grid(AppSettings.gridUrl).checkins.get(0);
		assertEquals(4, checkin.placeId);
		// faces holds the tagged friend's id, 2, and nothing else.
		assertEquals(Arrays.asList(2), checkin.faces);
		assertEquals("Opera night", checkin.message);
	}

	@Test
	public void theCheckinsScreenListsPlacesNearAndRecentAndLeadsToACheckIn() throws Exception {
		Main main = startLocatedMain();
		link(main, "foursquare", "4sq-token-alex");
		main.findViewById(MiscUtils.getID("scroll_now"));
		PlaceScreen screen = openPlace(new Intent(app(), PlaceScreen.class).putExtra("place",
				place(2, "Mercado de San Miguel", "foursquare", 40.4154, -3.7089)));
		detail(screen).findViewById(MiscUtils.getID("place_sn_check")).performClick();
		TagScreen tag = Robolectric.buildActivity(TagScreen.class, shadowOf(detail(screen)).getNextStartedActivity()).setup().get();
		// OK with an empty message still checks in, which is what puts the place in the recent
		// list below.
		tag.findViewById(MiscUtils.getID("bt_ok")).performClick();
		waitFor(() -> tag.isFinishing());

		Checkins checkins = Robolectric.buildActivity(Checkins.class, new Intent(app(), Checkins.class)).setup().get();
		ListView nearby = checkins.findViewById(MiscUtils.getID("list_nearby"));
		ListView recent = checkins.findViewById(MiscUtils.getID("list_recent"));
		// Nearby lists the same 9 places as the places screen; recent holds only the place just
		// checked into.
		waitFor(() -> nearby.getAdapter().getCount() == 9 && recent.getAdapter().getCount() == 1);
		assertEquals("Cafe Central", names(nearby, "row_place_h1").get(0));
		assertEquals("Mercado de San Miguel", names(recent, "row_place_h1").get(0));

		// Clicking the first nearby row opens PlaceScreen with that place, id 1.
		nearby.performItemClick(null, 0, 0);
		Intent open = shadowOf(checkins).getNextStartedActivity();
		assertEquals(PlaceScreen.class.getName(), open.getComponent().getClassName());
		assertEquals(1, ((Place) open.getSerializableExtra("place")).id);
	}
}
