package com.evvirel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evvirel.core.AppSettings;
import com.evvirel.core.HttpConnection;
import com.evvirel.core.managers.GridManager;
import com.evvirel.model.Bell;

import gridserver.GridServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app against the grid server's replacement, started once on a free port. Each test is
 * a fresh start of the app: the process-wide settings that a new process would not have are
 * cleared, and the start-up class's settings point at the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** Puerta del Sol, Madrid: where the seeded friends are placed around. */
	static final double LAT = 40.4169, LON = -3.7035;

	static GridServer server;

	@Before
	public void startApp() throws Exception {
		// Kept static and started once, on a port the system picks, for every test that follows.
		if (server == null) {
			server = GridServer.start(0);
		}
		// what an earlier test left running ends on the old state before this start
		settle();
		AppSettings.gridEndPoint = server.url();
		AppSettings.staticMapUrl = server.mediaUrl() + "/staticmap?";
		AppSettings.urlFoursquareApp = server.mediaUrl() + "/oauth/foursquare";
		AppSettings.urlInstagramApp = server.mediaUrl() + "/oauth/instagram";
		// A null gridUrl makes startMain wait for a new grid. The others are reset as a new
		// process would start without them.
		AppSettings.gridUrl = null;
		AppSettings.db = null;
		AppSettings.dbicons = null;
		AppSettings.nearbyBell = new Bell();
		AppSettings.bellsPlaces = new ArrayList<Bell>();
		AppSettings.bellsTurfs = new ArrayList<Bell>();
	}

	/** Starts Main and waits for its new grid and first cells, and for the replies that follow them. */
	static Main startMain() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// A non-empty face list is the sign that the first cells have arrived.
		waitFor(() -> AppSettings.gridUrl != null && AppSettings.myGrid.faces.size() > 0);
		settle();
		return main;
	}

	/** Starts Main and gives it a fix at LAT, LON; waits for the cells measured from there and what follows them. */
	static Main startLocatedMain() throws Exception {
		Main main = startMain();
		locate(LAT, LON);
		// Row 0 at index 1 is taken as the sign the cells were measured from the fix. With fewer
		// than two faces get(1) throws, and waitFor passes that exception on.
		waitFor(() -> AppSettings.myGrid.faces.get(1) != null && AppSettings.myGrid.faces.get(1).row == 0);
		settle();
		return main;
	}

	/** Sends one request through the app's own GridManager, as a screen does, and waits for its reply. */
	static void send(Consumer<GridManager> request) throws Exception {
		// A manager of its own, so only this request's reply is counted.
		GridManager gm = new GridManager(1);
		List<GridManager.QueueEntry> replies = new ArrayList<GridManager.QueueEntry>();
		gm.registerListener(entry -> replies.add(entry));
		request.accept(gm);
		// Any reply counts, "ERROR" and "TIMEOUT" included; callers check the resulting state, not
		// the reply.
		waitFor(() -> replies.size() == 1);
	}

	/** Gives the grid a phone number, as SmsNumberPin does, and has Main read it back. */
	static void activatePhone(Main main) throws Exception {
		send(gm -> gm.setSMS(AppSettings.gridUrl, "+34600000099", null));
		// The first call, with no pin, starts the check. The second passes the pin the test server
		// holds for this grid, as a user would type it.
		send(gm -> gm.setSMS(AppSettings.gridUrl, "+34600000099", server.world().grid(AppSettings.gridUrl).pin));
		main.updateGrid();
		waitFor(() -> "+34600000099".equals(AppSettings.me.smsNumber));
		settle();
	}

	/**
	 * Runs the main thread's queue until no request of the app is running and nothing is left to
	 * run there; what it runs may send new requests, which are waited for in turn.
	 */
	static void settle() throws Exception {
		waitFor(() -> !requestRunning() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * Whether an HttpConnection job is on its worker thread, whose listener handles the reply there,
	 * or a plain worker thread has just been started or is ending. A thread that started while the
	 * stacks were read, such as the job that an ending one hands on to, counts too.
	 */
	static boolean requestRunning() {
		Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
		for (Map.Entry<Thread, StackTraceElement[]> thread : threads.entrySet()) {
			StackTraceElement[] stack = thread.getValue();
			// Worker threads carry the default name "Thread-N". A stack of at most one frame means
			// one that is just starting or ending.
			if (thread.getKey().getName().matches("Thread-\\d+") && stack.length <= 1) {
				return true;
			}
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(HttpConnection.class.getName()) && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		// Thread sets read at two moments: a thread seen only in the second read is work still
		// starting.
		return !threads.keySet().containsAll(Thread.getAllStackTraces().keySet());
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main thread's queue while waiting, up to 30 s for a slow machine, for the condition. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Runs what was posted to the main thread, such as runOnUiThread work from replies,
			// before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Short sleeps give the worker threads time between checks.
			Thread.sleep(20);
		}
	}

	/** Gives the device a GPS fix. */
	static void locate(double lat, double lon) {
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}
}
