/*
 * Runs the app once under Robolectric as a single JUnit test, against a grid server started on the
 * host. The server's URL is written to AppSettings before the launcher activity is built, so
 * anything the activity reads while it is being set up already points at that server.
 */
package com.evvirel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.evvirel.core.AppSettings;

import gridserver.GridServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (mvn -q -Pstart test): does the host's part only. It starts the grid
 * server's replacement and points the app's setting at it, launches the manifest's launcher
 * activity in Robolectric, gives the device a GPS fix, lets it settle, prints what the screen shows
 * and writes a picture of it to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		GridServer server = GridServer.start(0);
		AppSettings.gridEndPoint = server.url();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start, postCreate and resume, and makes it
		// visible, so its decor view is attached and laid out before the fix arrives.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.4169);
		fix.setLongitude(-3.7035);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		// Robolectric hands this fix to the listeners registered with the LocationManager for the
		// GPS provider.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		// Sixty rounds of 100 ms come to about six seconds. The sleep gives other threads that
		// much real time, and idleFor moves the main looper's clock on by the same amount, running
		// whatever tasks come due.
		for (int i = 0; i < 60; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		// getShownDialogs also keeps dialogs that were later dismissed, so only those still
		// showing are reported.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}

		View decor = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this needs setup to have laid out the
		// decor view.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		File file = new File("target/start/screen.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file.getAbsolutePath());
		server.stop();
	}

	/**
	 * Walks the tree depth-first and prints each TextView with non-empty text, subclasses such as
	 * buttons included. A view that is not VISIBLE is skipped along with all its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
