/*
 * Tests for Main, the grid screen of friends' faces. They cover the encrypted settings written on
 * first start and the row and column each face gets after a location fix. They also cover location
 * updates and refresh, swiping a face away, loading the three kinds of bell, restarting from the
 * encrypted caches, the columns scrolling together, and showing the user's own photo. Most tests
 * run Main against the test server and read results from AppSettings.myGrid and from the server's
 * grid record.
 */
package com.evvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Bell;
import com.evvirel.model.Face;
import com.evvirel.utils.Crypt;
import com.evvirel.utils.MiscUtils;
import com.evvirel.view.ImageViewGesture;
import com.evvirel.view.MyScroll;

import gridserver.World;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainTest extends AppTest {

	/**
	 * Gives null for an id not on the grid, which the tests use to check that a face was wiped or
	 * left out.
	 */
	static Face face(int id) {
		return AppSettings.myGrid.faces.get(id);
	}

	@Test
	public void firstStartCreatesTheGridAndPlacesFacesByDistanceAndAge() throws Exception {
		Main main = startMain();
		assertFalse(main.isFinishing());

		SharedPreferences prefs = app().getSharedPreferences("settings", 0);
		assertTrue(prefs.getBoolean("iscrypt", false));
		assertNotEquals(AppSettings.gridUrl, prefs.getString("gridUrl", null));
		// The stored gridUrl differs from the plain one and decrypts with AppSettings.GCMKey back
		// to it.
		assertEquals(AppSettings.gridUrl, Crypt.decrypt(AppSettings.GCMKey, prefs.getString("gridUrl", null)));
		assertEquals(4, AppSettings.me.sns.size());

		locate(LAT, LON);
		waitFor(() -> face(1) != null && face(1).row == 0);
		settle();
		World.Grid grid = server.world().grid(AppSettings.gridUrl);
		assertTrue(grid.located);
		assertEquals(LAT, grid.lat, 1e-6);

		// Each triple is {face id, row, column}; for example {7, 0, 1} puts face 7 in row 0,
		// column 1 after the fix.
		int[][] expected = { { 1, 0, 0 }, { 7, 0, 1 }, { 2, 1, 1 }, { 3, 1, 2 }, { 4, 2, 0 }, { 5, 3, 1 }, { 6, 4, 2 }, { 8, 4, 0 } };
		for (int[] e : expected) {
			assertEquals("row of " + e[0], e[1], face(e[0]).row);
			assertEquals("column of " + e[0], e[2], face(e[0]).col);
		}
	}

	@Test
	public void locationFixesAndRefreshUpdateTheCells() throws Exception {
		Main main = startMain();
		locate(LAT, LON);
		waitFor(() -> face(1) != null && face(1).row == 0);

		World.Grid grid = server.world().grid(AppSettings.gridUrl);
		grid.locupdts = 0;
		// The client's locupdts is moved back by 400 before a second fix at the same spot, and the
		// server's counter is then expected to rise.
		main.currentLocation.locupdts -= 400;
		locate(LAT, LON);
		waitFor(() -> grid.locupdts > 0);

		// With findMale off, the refresh drops face 2 and keeps face 1.
		grid.findMale = 0;
		shadowOf(main).clickMenuItem(MiscUtils.getID("menu_refresh"));
		waitFor(() -> face(2) == null && face(1) != null);
		settle();

		// cells that fail to parse leave the next refresh working
		GridManager.QueueEntry broken = new GridManager(1).new QueueEntry(GridManager.METHOD_GET, GridManager.OPTION_CELLS_GET, "", null, null, false);
		broken.response = "[[{\"faces\": []}]]";
		main.GridEvent(broken);
		settle();
		grid.findMale = 1;
		shadowOf(main).clickMenuItem(MiscUtils.getID("menu_refresh"));
		waitFor(() -> face(2) != null);
	}

	@Test
	public void theRadarTurnsOnlyUntilTheFirstSignInsFacesAreShown() throws Exception {
		Main main = startLocatedMain();
		PlacesTest.link(main, "facebook", "fb-token-alex");
		waitFor(() -> main.findViewById(MiscUtils.getID("panel_anim")).getVisibility() == View.GONE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Once the faces show and panel_anim is hidden, 200 ms later no radar step (message 1) is
		// still queued.
		assertFalse(main.animHandler.hasMessages(1));
	}

	@Test
	public void swipingAFaceRightWipesIt() throws Exception {
		Main main = startMain();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		ImageViewGesture view = AppSettings.myGrid.facesImages.get(7).iv;
		long t = SystemClock.uptimeMillis();
		// Down at x 5, a move to 40 and up at 80 on the same y make a rightward swipe on face 7's
		// view.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 40, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 80, 40, 0));
		// the swipe's animations run out in two seconds of the main thread's clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitFor(() -> server.world().grid(AppSettings.gridUrl).wiped.contains(7));
		assertNull(face(7));
		settle();

		// Keeps the old map so that the wait below can tell when the refresh has replaced it,
		// after which face 7 must still be missing.
		HashMap<Integer, Face> before = AppSettings.myGrid.faces;
		shadowOf(main).clickMenuItem(MiscUtils.getID("menu_refresh"));
		waitFor(() -> AppSettings.myGrid.faces != before && face(1) != null);
		assertNull(face(7));
	}

	@Test
	public void theBellsListFillsTheThreeKindsOfBell() throws Exception {
		Main main = startMain();
		ArrayList<Face> faces = new ArrayList<Face>();
		faces.add(face(1));
		faces.add(face(2));
		send(gm -> gm.addNearbyBell(AppSettings.gridUrl, faces));
		Bell place = new Bell();
		place.placeid = 1;
		place.sn = "foursquare";
		send(gm -> gm.addPlaceBell(AppSettings.gridUrl, place));
		Bell turf = new Bell();
		turf.turfid = 2;
		send(gm -> gm.addTurfBell(AppSettings.gridUrl, turf));

		main.updateBells();
		waitFor(() -> AppSettings.nearbyBell.faces.size() == 2);
		// Faces keep their order on the nearby bell, so index 1 is face 2, Pablo Ruiz.
		assertEquals("Pablo Ruiz", AppSettings.nearbyBell.faces.get(1).cn);
		assertEquals("Cafe Central", AppSettings.bellsPlaces.get(0).placecn);
		assertEquals("Valencia", AppSettings.bellsTurfs.get(0).turfcn);
	}

	@Test
	public void aRestartShowsTheSameGridFromItsEncryptedCaches() throws Exception {
		ActivityController<Main> first = Robolectric.buildActivity(Main.class).setup();
		waitFor(() -> AppSettings.gridUrl != null && AppSettings.myGrid.faces.size() > 0);
		settle();
		String gridUrl = AppSettings.gridUrl;
		// msisdn is cleared before both caches are saved, so the restarted grid must show the null
		// that was cached.
		AppSettings.myGrid.msisdn = null;
		first.get().saveMeCache();
		first.get().saveGridCache();
		first.pause().stop().destroy();

		// Clearing these settings makes the next start rebuild them from the caches alone.
		AppSettings.gridUrl = null;
		AppSettings.me = null;
		AppSettings.myGrid = null;
		AppSettings.db = null;
		// offline at first: no reply lays the screen out again
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		AppSettings.gridEndPoint = "https://localhost:" + closed.getLocalPort();
		ActivityController<Main> offline = Robolectric.buildActivity(Main.class).setup();

		ViewGroup now = (ViewGroup) ((ViewGroup) offline.get().findViewById(MiscUtils.getID("scroll_now"))).getChildAt(0);
		// With the server down, a width above zero shows the column was laid out from the caches.
		assertTrue(now.getChildAt(0).getWidth() > 0);
		assertEquals(gridUrl, AppSettings.gridUrl);
		assertEquals(4, AppSettings.me.sns.size());
		assertNull(AppSettings.me.sns.get("facebook").snid);
		assertNull(AppSettings.myGrid.msisdn);
		offline.pause().stop().destroy();

		// Back online, a third start keeps the cached grid URL rather than creating a new grid.
		AppSettings.gridEndPoint = server.url();
		Robolectric.buildActivity(Main.class).setup();
		waitFor(() -> face(1) != null);
		assertEquals(gridUrl, AppSettings.gridUrl);
	}

	@Test
	public void theFourColumnsScrollTogether() throws Exception {
		Main main = startMain();
		locate(LAT, LON);
		waitFor(() -> face(6) != null && face(6).row == 4);
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		MyScroll someday = (MyScroll) main.findViewById(MiscUtils.getID("scroll_someday"));
		long t = SystemClock.uptimeMillis();
		// Ten moves of 20 px each drag the someday column from y 300 up to y 100 before release.
		someday.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 300, 0));
		for (int i = 1; i <= 10; i++) {
			someday.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 40, 300 - i * 20, 0));
		}
		someday.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 40, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

		int y = someday.getScrollY();
		assertTrue(y > 0);
		// The other three columns must match the someday column's scroll offset exactly.
		for (String column : new String[] { "scroll_now", "scroll_today", "scroll_bars" }) {
			assertEquals(column, y, main.findViewById(MiscUtils.getID(column)).getScrollY());
		}
	}

	@Test
	public void aFetchedOwnPhotoIsShownAtOnce() throws Exception {
		Main main = startMain();
		PhotoManager pm = new PhotoManager(AppSettings.db);
		// A photo entry for id 11 at 100x100 with Main as its target is built by hand with an OK
		// response and a red bitmap.
		PhotoManager.QueuePhotoEntry entry = pm.new QueuePhotoEntry("", 11, PhotoManager.SIZE_100x100, main, null, true);
		entry.response = PhotoManager.OK;
		entry.photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		entry.photo.eraseColor(Color.RED);
		pm.stop();

		// The event is delivered straight to Main, and idling the main looper runs any UI work it
		// posts.
		main.PhotoEvent(entry);
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup now = (ViewGroup) ((ViewGroup) main.findViewById(MiscUtils.getID("scroll_now"))).getChildAt(0);
		for (int i = 0; i < now.getChildCount(); i++) {
			// ImageViewGesture children are face views; every other child of the now column must
			// show the red photo at its centre pixel.
			if (!(now.getChildAt(i) instanceof ImageViewGesture)) {
				Bitmap shown = ((BitmapDrawable) ((ImageView) now.getChildAt(i)).getDrawable()).getBitmap();
				assertEquals(Color.RED, shown.getPixel(50, 50));
			}
		}
	}
}
