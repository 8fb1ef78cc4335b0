/*
 * Robolectric tests for a friend's screen, FriendScreen, with its detail, bell and places tabs,
 * and for the screens it opens: photo, map, AskLocation, AskFollow, ContactScreen, MessageScreen
 * and InternalWeb. Each test starts Main, opens FriendScreen with a Face taken from
 * AppSettings.myGrid.faces by id, and reaches the tabs through the screen's LocalActivityManager.
 * Outcomes are checked on views and on the server's grid record read through BellsTest.grid.
 * Contacts is a content provider that one test registers so that picking a phone contact resolves
 * to a fixed number.
 */
package com.evvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.model.Face;
import com.evvirel.utils.MiscUtils;
import com.evvirel.view.FriendTabBell;
import com.evvirel.view.FriendTabDetail;
import com.evvirel.view.FriendTabPlaces;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FriendsTest extends AppTest {

	/**
	 * The Face object itself travels as the serializable extra "face"; an id not on the grid puts
	 * null there.
	 */
	static FriendScreen openFriend(int id) {
		return Robolectric.buildActivity(FriendScreen.class,
				new Intent(app(), FriendScreen.class).putExtra("face", AppSettings.myGrid.faces.get(id))).setup().get();
	}

	/**
	 * Uses the face's cn as the local activity id of the detail tab, or null while the tab widget
	 * has no tabs yet.
	 */
	static FriendTabDetail detail(FriendScreen screen) {
		return (FriendTabDetail) screen.getLocalActivityManager().getActivity(screen.getTabHost().getTabWidget().getChildCount() > 0
				? ((Face) screen.getIntent().getSerializableExtra("face")).cn : null);
	}

	/**
	 * The view with that id must be a TextView, or the cast fails.
	 */
	static String text(Activity activity, String id) {
		return ((TextView) activity.findViewById(MiscUtils.getID(id))).getText().toString();
	}

	@Test
	public void aFriendShowsDetailPlacesAndBellTabs() throws Exception {
		startLocatedMain();
		FriendScreen screen = openFriend(1);
		FriendTabDetail detail = detail(screen);
		ViewGroup tabs = screen.getTabHost().getTabWidget();
		// Three tabs, a shown static map and a non-empty update line together mean the detail
		// reply has been applied.
		waitFor(() -> tabs.getChildCount() == 3 && detail.findViewById(MiscUtils.getID("static_map")).getVisibility() == View.VISIBLE
				&& text(detail, "friend_update").length() > 0);

		assertEquals("Lucia Garcia", text(detail, "friend_name"));
		assertEquals("@ Cafe Central", text(detail, "friend_location"));
		assertEquals("Coffee time", text(detail, "friend_status"));
		assertEquals(View.VISIBLE, detail.findViewById(MiscUtils.getID("bt_call")).getVisibility());

		// Tab 2 holds the places list, which is expected to have two rows with Cafe Central first.
		screen.getTabHost().setCurrentTab(2);
		FriendTabPlaces places = (FriendTabPlaces) screen.getLocalActivityManager().getCurrentActivity();
		ListView list = places.findViewById(MiscUtils.getID("list"));
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Cafe Central", PlacesTest.names(list, "name").get(0));

		// menu_photo starts FriendPhoto carrying the same Face, id 1.
		shadowOf(detail).clickMenuItem(MiscUtils.getID("menu_photo"));
		FriendPhoto photo = Robolectric.buildActivity(FriendPhoto.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals(1, ((Face) photo.getIntent().getSerializableExtra("face")).id);
		// the loaded photo is drawn over the loading mark, which the loader's path leaves on
		View full = photo.findViewById(MiscUtils.getID("friend_full"));
		ViewGroup frame = (ViewGroup) full.getParent();
		// A ViewGroup draws its children in index order by default, so the higher index of
		// friend_full puts it above view_loading.
		assertTrue(frame.indexOfChild(full) > frame.indexOfChild(photo.findViewById(MiscUtils.getID("view_loading"))));
	}

	@Test
	public void aFriendOpenedWithoutALocationGetsItsMapFromTheReplyAndNoPlacesAreListedEmpty() throws Exception {
		startLocatedMain();
		// With loc cleared, the static map can only come from the server's reply.
		AppSettings.myGrid.faces.get(2).loc = null;
		FriendTabDetail detail = detail(openFriend(2));
		waitFor(() -> detail.findViewById(MiscUtils.getID("static_map")).getVisibility() == View.VISIBLE);

		// The places tab is built alone for friend 4, who has no places; once loading ends, the
		// list must be shown and empty rather than hidden.
		FriendTabPlaces places = Robolectric.buildActivity(FriendTabPlaces.class, new Intent(app(), FriendTabPlaces.class).putExtra("id", 4)).setup().get();
		waitFor(() -> places.findViewById(MiscUtils.getID("view_loading")).getVisibility() == View.GONE);
		ListView list = places.findViewById(MiscUtils.getID("list"));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aNewFriendScreenKeepsItsPlacesTabWhenTheOldOneCloses() throws Exception {
		startLocatedMain();
		ActivityController<FriendScreen> first = Robolectric.buildActivity(FriendScreen.class,
				new Intent(app(), FriendScreen.class).putExtra("face", AppSettings.myGrid.faces.get(2)));
		first.setup();
		FriendScreen second = openFriend(1);
		// The older screen is destroyed after the newer one is created, so the registration in
		// AppSettings.friendScreen must survive the old screen's teardown.
		first.pause().stop().destroy();
		assertSame(second, AppSettings.friendScreen);
		waitFor(() -> second.getTabHost().getTabWidget().getChildCount() == 3);
	}

	@Test
	public void theFriendIsShownOnTheMapFromTheDetailAndTheBellTab() throws Exception {
		startLocatedMain();
		FriendScreen screen = openFriend(5);
		// menu_location on the detail tab opens MapScreen with a marker titled Elena Navarro.
		shadowOf(detail(screen)).clickMenuItem(MiscUtils.getID("menu_location"));
		GoogleMap map = MapScreenTest.mapOf(Robolectric.buildActivity(MapScreen.class, shadowOf(detail(screen)).getNextStartedActivity()).setup().get());
		assertTrue(MapScreenTest.titles(map).contains("Elena Navarro"));

		screen.getTabHost().setCurrentTab(1);
		FriendTabBell bell = (FriendTabBell) screen.getLocalActivityManager().getCurrentActivity();
		shadowOf(bell).clickMenuItem(MiscUtils.getID("menu_location"));
		map = MapScreenTest.mapOf(Robolectric.buildActivity(MapScreen.class, shadowOf(bell).getNextStartedActivity()).setup().get());
		assertTrue(MapScreenTest.titles(map).contains("Elena Navarro"));
		// Opened from the bell tab, the map also centres its camera on the friend's latitude, to
		// within 1e-6.
		assertEquals(39.4736, map.getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	public void aFacebookFriendIsFollowedThroughAskLocationAndUnfollowed() throws Exception {
		Main main = startLocatedMain();
		PlacesTest.link(main, "facebook", "fb-token-alex");
		// Face 10 exists on the grid only after the facebook link has brought in its friends.
		waitFor(() -> AppSettings.myGrid.faces.get(10) != null);
		FriendScreen screen = openFriend(10);
		FriendTabDetail detail = detail(screen);
		View follow = detail.findViewById(MiscUtils.getID("sms_follow"));
		waitFor(() -> follow.getVisibility() == View.VISIBLE);

		follow.performClick();
		AskLocation ask = Robolectric.buildActivity(AskLocation.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		ask.findViewById(MiscUtils.getID("btOp1")).performClick();
		// Integer.valueOf(1).equals is used so that a missing follow entry reads as false instead
		// of failing on unboxing.
		waitFor(() -> Integer.valueOf(1).equals(BellsTest.grid().follow.get(10)));
		settle();
		assertEquals("You follow Hugo", text(detail, "sms_follow_label"));

		follow.performClick();
		// A second click unfollows without a prompt, setting the server entry to 0 and the label
		// back to an Ask text.
		waitFor(() -> Integer.valueOf(0).equals(BellsTest.grid().follow.get(10)) && text(detail, "sms_follow_label").startsWith("Ask"));
	}

	@Test
	public void allFriendsAreFollowedThroughAskFollow() throws Exception {
		startLocatedMain();
		FriendScreen screen = openFriend(1);
		FriendTabDetail detail = detail(screen);
		// Opening the friend starts AskFollow from the detail tab by itself; the test waits for
		// that start.
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent ask = shadowOf(detail).getNextStartedActivity();
		assertEquals(AskFollow.class.getName(), ask.getComponent().getClassName());
		AskFollow follow = Robolectric.buildActivity(AskFollow.class, ask).setup().get();
		assertTrue(text(follow, "message_text").contains("Lucia"));
		follow.findViewById(MiscUtils.getID("btOp1")).performClick();
		// With the box left checked, btOp1 turns on following for all friends on the server.
		waitFor(() -> BellsTest.grid().followAll == 1);

		// unchecked, nothing is sent and the screen closes at once
		follow = Robolectric.buildActivity(AskFollow.class, ask).setup().get();
		// A fresh AskFollow is built from the same intent, so its box starts checked and this
		// click unchecks it.
		follow.findViewById(MiscUtils.getID("chk")).performClick();
		follow.findViewById(MiscUtils.getID("btOp1")).performClick();
		assertTrue(follow.isFinishing());
	}

	/** The device's contacts: one phone number, answered for any contacts query. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each answer carries the columns _ID, NUMBER and DISPLAY_NAME of a phone row.
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone._ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME });
			// The single row for contact 7 is added only for an unfiltered query or a selection
			// containing "= 7"; any other selection gets an empty cursor.
			if (selection == null || selection.contains("= 7")) {
				cursor.addRow(new Object[] { 7, "+34699000777", "Pablo" });
			}
			return cursor;
		}

		/**
		 * Writes are ignored: insert gives no URI, and delete and update report zero rows.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aFriendIsCalledAndANumberFoundInTheContactsIsStored() throws Exception {
		startLocatedMain();
		FriendScreen lucia = openFriend(1);
		FriendTabDetail detail = detail(lucia);
		detail.findViewById(MiscUtils.getID("bt_call")).performClick();
		ContactScreen call = Robolectric.buildActivity(ContactScreen.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		// ContactScreen starts a dial for friend 1's stored number and finishes on its own.
		waitFor(() -> call.isFinishing());
		Intent dial = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+34600000001", dial.getDataString());

		// Registering under ContactsContract.AUTHORITY sends the app's contacts queries to
		// Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		FriendScreen pablo = openFriend(2);
		FriendTabDetail pabloDetail = detail(pablo);
		// bt_add appears for friend 2, who has no number on the grid.
		waitFor(() -> pabloDetail.findViewById(MiscUtils.getID("bt_add")).getVisibility() == View.VISIBLE);
		pabloDetail.findViewById(MiscUtils.getID("bt_add")).performClick();
		Intent request = shadowOf(pabloDetail).getNextStartedActivityForResult().intent;
		ContactScreen add = Robolectric.buildActivity(ContactScreen.class, request).setup().get();
		add.findViewById(MiscUtils.getID("bt_pick")).performClick();
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked URI ends in 7, matching the only row Contacts returns, so the stored number
		// is that row's NUMBER.
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
		waitFor(() -> add.isFinishing());
		assertEquals("+34699000777", BellsTest.grid().tel.get(2));

		// Handing ContactScreen's result back to the detail tab makes its call button appear.
		shadowOf(pabloDetail).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(View.VISIBLE, pabloDetail.findViewById(MiscUtils.getID("bt_call")).getVisibility());
	}

	@Test
	public void theMessageScreenOpensTheFriendsMessagePage() throws Exception {
		startLocatedMain();
		FriendScreen screen = openFriend(1);
		FriendTabDetail detail = detail(screen);
		waitFor(() -> detail.findViewById(MiscUtils.getID("bt_msg")).getVisibility() == View.VISIBLE);
		detail.findViewById(MiscUtils.getID("bt_msg")).performClick();
		Intent request = shadowOf(detail).getNextStartedActivityForResult().intent;
		MessageScreen message = Robolectric.buildActivity(MessageScreen.class, request).setup().get();
		// Friend 1's message goes through Facebook, which the title shows.
		assertEquals("Facebook", text(message, "title"));
		message.findViewById(MiscUtils.getID("btOp1")).performClick();
		shadowOf(detail).receiveResult(request, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());

		// the follow prompt opens after the page
		Intent page;
		// Skips started activities that are not InternalWeb; if none is queued,
		// getNextStartedActivity returns null and the loop fails with a NullPointerException.
		do {
			page = shadowOf(detail).getNextStartedActivity();
		} while (!page.getComponent().getClassName().equals(InternalWeb.class.getName()));
		InternalWeb web = Robolectric.buildActivity(InternalWeb.class, page).setup().get();
		// The page loaded is the media server's message page for friend 1.
		assertEquals(server.mediaUrl() + "/pages/message/1", shadowOf(web.<WebView>findViewById(MiscUtils.getID("webview"))).getLastLoadedUrl());
	}

	@Test
	public void theBellTabPutsTheFriendOnTheNearbyBellUpToEight() throws Exception {
		Main main = startLocatedMain();
		activatePhone(main);
		FriendScreen screen = openFriend(2);
		screen.getTabHost().setCurrentTab(1);
		FriendTabBell bell = (FriendTabBell) screen.getLocalActivityManager().getCurrentActivity();
		bell.findViewById(MiscUtils.getID("icon_bell")).performClick();
		// The first click puts friend 2 on the nearby bell and the tab then reports that the bell
		// rings.
		waitFor(() -> BellsTest.grid().bells.size() == 1 && text(bell, "text_bell").startsWith("The bell rings"));
		assertEquals(2, (int) BellsTest.grid().bells.get(0).faces.get(0));
		settle();
		bell.findViewById(MiscUtils.getID("icon_bell")).performClick();
		// A second click takes the friend off again, leaving the bell with no faces.
		waitFor(() -> BellsTest.grid().bells.get(0).faces.isEmpty());
		settle();

		ArrayList<Face> eight = new ArrayList<Face>();
		// Eight other ids, none of them 2, fill the nearby bell to its limit, so friend 2 cannot
		// be added.
		for (int id : new int[] { 1, 3, 4, 5, 6, 7, 8, 9 }) {
			Face face = new Face();
			face.id = id;
			eight.add(face);
		}
		send(gm -> gm.addNearbyBell(AppSettings.gridUrl, eight));
		main.updateBells();
		// updateBells reloads the bells, and the test waits for the local copy to hold all eight
		// faces.
		waitFor(() -> AppSettings.nearbyBell.faces.size() == 8);
		settle();
		bell.findViewById(MiscUtils.getID("icon_bell")).performClick();
		AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(bell.getString(MiscUtils.getIDString("friend_bell_full")), shadowOf(full).getMessage().toString());
		// no request is sent, so nothing is shown loading
		assertEquals(View.GONE, bell.findViewById(MiscUtils.getID("view_loading")).getVisibility());
		full.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work runs on the main looper, which must be idled before
		// BellsScreen's start is queued.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(BellsScreen.class.getName(), shadowOf(bell).getNextStartedActivity().getComponent().getClassName());
	}
}
