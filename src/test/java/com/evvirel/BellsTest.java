/*
 * Robolectric tests for the bells screens and the pickers they open. Each test starts Main at a
 * located position and may place bells on the test server through send. It then drives
 * BellsScreen, PlacePicker, TurfPicker, FacePicker or BellsPlaceScreen, and checks both the rows
 * the screen lists and the bells kept on the server's grid record. A picker is opened for a
 * result, so a test calls started, works in the picker, and then calls answer to hand the picker's
 * result back. grid is also used by FriendsTest to read what the app sent.
 */
package com.evvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridManager;
import com.evvirel.model.Place;
import com.evvirel.utils.MiscUtils;
import com.evvirel.view.PlaceTabDetail;

import gridserver.World;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class BellsTest extends AppTest {

	/**
	 * Looks up the test server's grid record by AppSettings.gridUrl, so it must be called after
	 * Main has set that URL; assertions read bells, follow, followAll and tel from it.
	 */
	static World.Grid grid() {
		return server.world().grid(AppSettings.gridUrl);
	}

	/**
	 * setup runs the activity through create, start and resume, so its views exist and its first
	 * requests are issued before the test goes on.
	 */
	static BellsScreen openBells() {
		return Robolectric.buildActivity(BellsScreen.class, new Intent(app(), BellsScreen.class)).setup().get();
	}

	/**
	 * Reads the bell_name text of each child of the ViewGroup with the given id, in child order;
	 * an empty group gives an empty list. For example, bells_turfs holding one Paris row gives
	 * ["Paris"]. Every child must hold a TextView called bell_name or the cast fails.
	 */
	static List<String> rows(Activity screen, String list) {
		List<String> names = new ArrayList<String>();
		ViewGroup rows = screen.findViewById(MiscUtils.getID(list));
		for (int i = 0; i < rows.getChildCount(); i++) {
			names.add(((TextView) rows.getChildAt(i).findViewById(MiscUtils.getID("bell_name"))).getText().toString());
		}
		return names;
	}

	/** Runs the activity that the screen started for a result and hands its result back. */
	static <T extends Activity> T started(Activity screen, Class<T> type) {
		// peek leaves the request queued so answer can take it later; the assertion fails if the
		// screen's latest for-result start was for another class.
		ShadowActivity.IntentForResult request = shadowOf(screen).peekNextStartedActivityForResult();
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		// The picker is built from the screen's own intent, so any extras the screen put in reach
		// it.
		return Robolectric.buildActivity(type, request.intent).setup().get();
	}

	/**
	 * getNext removes the request that started peeked, then delivers the picker's result code and
	 * intent to the screen as its activity result. Call it only after the picker has set its
	 * result, which the tests ensure by waiting for it to finish.
	 */
	static void answer(Activity screen, Activity picker) {
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/**
	 * Waits until the list is shown and has rows, then builds each row from the adapter and clicks
	 * the first whose field text equals name, passing i as both position and id. For example, with
	 * rows Bar Sur and Cafe Central, picking Cafe Central clicks position 1. No match throws an
	 * AssertionError.
	 */
	static void pick(ListView list, String name, String field) throws Exception {
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(MiscUtils.getID(field))).getText().toString().equals(name)) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void myBellsShowTheirFriendsPlacesAndCities() throws Exception {
		startLocatedMain();
		ArrayList<com.evvirel.model.Face> faces = new ArrayList<com.evvirel.model.Face>();
		faces.add(AppSettings.myGrid.faces.get(2));
		// Face 2 of the grid is expected to be listed as Pablo Ruiz, and turf 3 below as Paris.
		send(gm -> gm.addNearbyBell(AppSettings.gridUrl, faces));
		com.evvirel.model.Bell turf = new com.evvirel.model.Bell();
		turf.turfid = 3;
		send(gm -> gm.addTurfBell(AppSettings.gridUrl, turf));

		BellsScreen bells = openBells();
		waitFor(() -> rows(bells, "bells_nearby").size() == 1 && rows(bells, "bells_turfs").size() == 1);
		assertEquals("Pablo Ruiz", rows(bells, "bells_nearby").get(0));
		assertEquals("Paris", rows(bells, "bells_turfs").get(0));
		// Opening the screen registers it in AppSettings.bellsScreen.
		assertEquals(bells, AppSettings.bellsScreen);
	}

	@Test
	public void aPlaceBellIsAddedByPickingAPlaceAndItsFriendsAreChosen() throws Exception {
		Main main = startLocatedMain();
		// Linking foursquare gives the place picker a network to search.
		PlacesTest.link(main, "foursquare", "4sq-token-alex");
		BellsScreen bells = openBells();
		bells.findViewById(MiscUtils.getID("bt_add_place")).performClick();
		PlacePicker picker = started(bells, PlacePicker.class);
		ListView found = picker.findViewById(MiscUtils.getID("list"));
		waitFor(() -> found.getVisibility() == View.VISIBLE && found.getAdapter().getCount() > 0);
		settle();
		// a search whose reply fails shows the list again, and the same text can be searched again
		picker.<EditText>findViewById(MiscUtils.getID("search_txt")).setText("cafe");
		picker.findViewById(MiscUtils.getID("search_do")).performClick();
		// A queue entry built by hand and fed straight to GridEvent plays the part of a failed
		// places reply without any network traffic.
		GridManager.QueueEntry failed = new GridManager(1).new QueueEntry(GridManager.METHOD_GET, GridManager.OPTION_GRID_PLACES_GET, "", null, null, false);
		failed.response = "TIMEOUT";
		picker.GridEvent(failed);
		settle();
		assertEquals(View.VISIBLE, found.getVisibility());
		// Searching the same text again must start a new request, which shows the loading view.
		picker.findViewById(MiscUtils.getID("search_do")).performClick();
		assertEquals(View.VISIBLE, picker.findViewById(MiscUtils.getID("loading")).getVisibility());
		pick(found, "Cafe Central", "row_place_h1");
		waitFor(() -> picker.isFinishing());
		answer(bells, picker);

		// One bell exists on the server for place 1 only after answer has handed the pick back.
		assertEquals(1, grid().bells.size());
		assertEquals(1, grid().bells.get(0).placeId);
		waitFor(() -> rows(bells, "bells_places").contains("Cafe Central"));

		// After the place bell is added, BellsScreen starts BellsPlaceScreen with a plain start,
		// and the test builds it from that intent.
		BellsPlaceScreen place = Robolectric.buildActivity(BellsPlaceScreen.class, shadowOf(bells).getNextStartedActivity()).setup().get();
		assertEquals("Cafe Central", place.<TextView>findViewById(MiscUtils.getID("place_cn")).getText().toString());
		place.findViewById(MiscUtils.getID("chk_sel")).performClick();
		place.findViewById(MiscUtils.getID("bt_addface")).performClick();
		FacePicker friends = started(place, FacePicker.class);
		pick(friends.findViewById(MiscUtils.getID("list")), "Carmen Diaz", "row_place_h1");
		answer(place, friends);
		place.findViewById(MiscUtils.getID("bt_save")).performClick();
		waitFor(() -> place.isFinishing());
		// Face 3, the friend picked as Carmen Diaz, is stored as the bell's first face once
		// bt_save is clicked.
		assertEquals(3, (int) grid().bells.get(0).faces.get(0));
	}

	@Test
	public void aCityBellIsAddedByPickingACity() throws Exception {
		startLocatedMain();
		BellsScreen bells = openBells();
		bells.findViewById(MiscUtils.getID("bt_add_turf")).performClick();
		TurfPicker picker = started(bells, TurfPicker.class);
		pick(picker.findViewById(MiscUtils.getID("list")), "Valencia", "row_turf_h1");
		// No answer call here: the server record and the list are expected to update from the
		// picker's own work before the result is handed back.
		waitFor(() -> picker.isFinishing());

		assertEquals(2, grid().bells.get(0).turfId);
		waitFor(() -> rows(bells, "bells_turfs").contains("Valencia"));
	}

	@Test
	public void theNearbyBellsFriendsArePickedAndCleared() throws Exception {
		Main main = startLocatedMain();
		PlacesTest.link(main, "facebook", "fb-token-alex");
		BellsScreen bells = openBells();
		bells.findViewById(MiscUtils.getID("bt_add_face")).performClick();
		FacePicker picker = started(bells, FacePicker.class);
		pick(picker.findViewById(MiscUtils.getID("list")), "Pablo Ruiz", "row_place_h1");
		answer(bells, picker);
		waitFor(() -> rows(bells, "bells_nearby").contains("Pablo Ruiz"));
		// Pablo Ruiz is face 2 on the server.
		assertEquals(2, (int) grid().bells.get(0).faces.get(0));

		bells.findViewById(MiscUtils.getID("bt_add_face")).performClick();
		FacePicker again = started(bells, FacePicker.class);
		ListView list = again.findViewById(MiscUtils.getID("list"));
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
		// A friend already on the nearby bell is left out of the picker's list.
		assertFalse(PlacesTest.names(list, "row_place_h1").contains("Pablo Ruiz"));
		// Drops the pending request so that the next started call peeks the one opened by the row
		// click.
		shadowOf(bells).getNextStartedActivityForResult();

		((ViewGroup) bells.findViewById(MiscUtils.getID("bells_nearby"))).getChildAt(0).performClick();
		FacePicker clear = started(bells, FacePicker.class);
		// bt_clear empties the bell's friends rather than picking one.
		clear.findViewById(MiscUtils.getID("bt_clear")).performClick();
		answer(bells, clear);
		waitFor(() -> rows(bells, "bells_nearby").isEmpty());
		assertTrue(grid().bells.get(0).faces.isEmpty());
	}

	@Test
	public void aBellIsTurnedOffAndOnAndDeleted() throws Exception {
		startLocatedMain();
		com.evvirel.model.Bell turf = new com.evvirel.model.Bell();
		turf.turfid = 2;
		send(gm -> gm.addTurfBell(AppSettings.gridUrl, turf));
		BellsScreen bells = openBells();
		waitFor(() -> rows(bells, "bells_turfs").size() == 1);
		View row = ((ViewGroup) bells.findViewById(MiscUtils.getID("bells_turfs"))).getChildAt(0);

		row.findViewById(MiscUtils.getID("bell_enabled")).performClick();
		// The toggle first reaches the server, then the local AppSettings.bellsTurfs copy, which
		// the next line waits for.
		waitFor(() -> grid().bells.get(0).enabled == 0);
		waitFor(() -> AppSettings.bellsTurfs.size() == 1 && AppSettings.bellsTurfs.get(0).enabled == 0);
		((ViewGroup) bells.findViewById(MiscUtils.getID("bells_turfs"))).getChildAt(0).findViewById(MiscUtils.getID("bell_enabled")).performClick();
		waitFor(() -> grid().bells.get(0).enabled == 1);

		((ViewGroup) bells.findViewById(MiscUtils.getID("bells_turfs"))).getChildAt(0).findViewById(MiscUtils.getID("bt_delete_bell")).performClick();
		waitFor(() -> grid().bells.isEmpty() && rows(bells, "bells_turfs").isEmpty());
	}

	@Test
	public void aPlaceBellThatCannotBeAddedLetsTheScreenGo() throws Exception {
		Main main = startLocatedMain();
		PlacesTest.link(main, "foursquare", "4sq-token-alex");
		activatePhone(main);
		// Binding port 0 takes a free port, and closing it leaves a port nothing listens on, so
		// every grid request from here fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		AppSettings.gridEndPoint = "https://localhost:" + closed.getLocalPort();

		Place cafe = PlacesTest.place(1, "Cafe Central", "foursquare", 40.4159, -3.7032);
		PlaceTabDetail detail = PlacesTest.detail(Robolectric.buildActivity(PlaceScreen.class, new Intent(app(), PlaceScreen.class).putExtra("place", cafe)).setup().get());
		detail.findViewById(MiscUtils.getID("bt_bell")).performClick();
		// The latest dialog is the loading dialog shown by the bell button; the test needs it to
		// close after the failed request.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		waitFor(() -> !loading.isShowing());
	}

	@Test
	public void thePlaceScreensBellButtonMakesABellForThePlaceAndOpensIt() throws Exception {
		Main main = startLocatedMain();
		PlacesTest.link(main, "foursquare", "4sq-token-alex");
		activatePhone(main);

		Place cafe = PlacesTest.place(1, "Cafe Central", "foursquare", 40.4159, -3.7032);
		PlaceScreen screen = Robolectric.buildActivity(PlaceScreen.class, new Intent(app(), PlaceScreen.class).putExtra("place", cafe)).setup().get();
		PlaceTabDetail detail = PlacesTest.detail(screen);
		detail.findViewById(MiscUtils.getID("bt_bell")).performClick();
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);

		Intent opened = shadowOf(detail).getNextStartedActivity();
		assertEquals(BellsScreen.class.getName(), opened.getComponent().getClassName());
		// The bellid extra carries the id the server gave the new bell.
		assertEquals(grid().bells.get(0).id, opened.getIntExtra("bellid", 0));
		// the bell is edited from then on, not added again
		settle();
		assertEquals(detail.getString(MiscUtils.getIDString("places_bell_edit")), detail.<Button>findViewById(MiscUtils.getID("bt_bell")).getText().toString());
		detail.findViewById(MiscUtils.getID("bt_bell")).performClick();
		assertEquals(BellsScreen.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// The second click opens BellsScreen again and does not add a second bell.
		assertEquals(1, grid().bells.size());
		BellsScreen bells = Robolectric.buildActivity(BellsScreen.class, opened).setup().get();
		// Opened with a bellid, BellsScreen starts BellsPlaceScreen at once for that place.
		BellsPlaceScreen place = Robolectric.buildActivity(BellsPlaceScreen.class, shadowOf(bells).getNextStartedActivity()).setup().get();
		assertEquals("Cafe Central", place.<TextView>findViewById(MiscUtils.getID("place_cn")).getText().toString());
	}
}
