/*
 * Shows the user's bells in three lists, which updateBellsUI rebuilds from the shared AppSettings
 * lists nearbyBell, bellsPlaces and bellsTurfs. Adding a friend or a place goes through a picker
 * started for a result. The picked data, and each row's switch and delete button, become
 * GridManager requests whose replies all arrive at GridEvent. A reply without "err" leads to a
 * call to AppSettings.main.updateBells, so the bells on screen change only after the server
 * accepts a change. While this screen is alive it is reachable as AppSettings.bellsScreen, and
 * onDestroy clears that reference.
 */
package com.evvirel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Bell;
import com.evvirel.model.Face;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * The user's bells: the friends whose coming near rings the nearby bell, the place bells and the
 * city bells. New bells come from PlacePicker and TurfPicker, the nearby bell's friends from
 * FacePicker, and who rings a place bell is set in BellsPlaceScreen. Started with "bellid" (and
 * "sn", "placecn"), it opens that place bell at once.
 */
public class BellsScreen extends Activity implements GridListener {
	private static final int GET_FACE = 1;
	private static final int GET_PLACE = 2;
	private static final int GET_TURF = 3;
	/**
	 * Only the add button checks this limit. Tapping an existing friend's row replaces that
	 * friend, so that path skips the check.
	 */
	private static final int MAX_NEARBY_FACES = 8;

	private GridManager gm;
	private PhotoManager pm;
	private LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// findViewById may return null here. In that case the styling is skipped and only the
		// title text below is set.
		TextView title = (TextView) getWindow().findViewById(android.R.id.title);
		if (title != null && title.getParent() instanceof View) {
			((View) title.getParent()).setBackgroundColor(getResources().getColor(MiscUtils.getIDDrawable("titlebarcolor")));
			title.setTypeface(AppSettings.titlesFont);
			if (AppSettings.useTitleShadow)
				title.setShadowLayer(1, -1, -1, Color.parseColor("#000000"));
		}
		setTitle(getResources().getString(MiscUtils.getIDString("app_name")) + ": " + getResources().getString(MiscUtils.getIDString("menu_bells")));
		setContentView(MiscUtils.getIDLayout("bells"));
		AppSettings.bellsScreen = this;
		mInflater = LayoutInflater.from(this);
		gm = new GridManager(5);
		// Makes this screen's GridEvent the receiver of every reply to gm's requests, including
		// the ones sent from the rows' switches and delete buttons.
		gm.registerListener(this);
		pm = new PhotoManager(AppSettings.db);

		findViewById(MiscUtils.getID("bt_add_face")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With 8 friends already in the nearby bell, the alert shows instead of the
				// picker. With 7, the picker opens with faceid 0, so no existing friend is
				// replaced.
				if (AppSettings.nearbyBell.faces.size() < MAX_NEARBY_FACES)
					pickFace(0);
				else
					Alerts.doAlertResource(BellsScreen.this, "bells_faces_max");
			}
		});
		findViewById(MiscUtils.getID("bt_add_place")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, BellsScreen.this, PlacePicker.class), GET_PLACE);
			}
		});
		findViewById(MiscUtils.getID("bt_add_turf")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, BellsScreen.this, TurfPicker.class), GET_TURF);
			}
		});

		// Draws the bells already held in AppSettings at once, before Main.updateBells is called
		// below.
		updateBellsUI();
		// A start with "bellid" goes straight to BellsPlaceScreen with the same extras, and this
		// screen stays underneath it.
		if (getIntent().hasExtra("bellid"))
			openPlaceBell(getIntent().getExtras());
		AppSettings.main.updateBells();
	}

	@Override
	protected void onDestroy() {
		// Cleared first, so the shared reference stops pointing at a screen that is being
		// destroyed. Both managers are stopped before they are dropped.
		AppSettings.bellsScreen = null;
		gm.stop();
		gm = null;
		pm.stop();
		pm = null;
		super.onDestroy();
	}

	/**
	 * Redraws the three kinds of bell from AppSettings, on the UI thread, as the bells list (40)
	 * refills them from any thread.
	 */
	public void updateBellsUI() {
		runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout nearby = (LinearLayout) findViewById(MiscUtils.getID("bells_nearby"));
				// Each list is emptied before it is refilled, so repeated calls never duplicate
				// rows.
				nearby.removeAllViews();
				for (final Face face : AppSettings.nearbyBell.faces) {
					// A friend's info is its location name when both loc and loc.cn are set, and
					// blank otherwise. Passing null as the bell hides the switch and the delete
					// button.
					View row = bellRow(face.cn, face.loc != null && face.loc.cn != null ? face.loc.cn : "", null);
					ImageLoader.getInstance().displayImage(pm.getPhotoUrl(face, PhotoManager.SIZE_100x100), (ImageView) row.findViewById(MiscUtils.getID("bell_pic")));
					row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							pickFace(face.id);
						}
					});
					nearby.addView(row);
				}

				LinearLayout places = (LinearLayout) findViewById(MiscUtils.getID("bells_places"));
				places.removeAllViews();
				for (final Bell bell : AppSettings.bellsPlaces) {
					// Info is the "any friend" text when the bell has no friends, and their count
					// otherwise. For example, 3 friends show "3".
					String info = bell.faces.size() == 0 ? getResources().getString(MiscUtils.getIDString("bells_any_friend"))
							: String.valueOf(bell.faces.size());
					View row = bellRow(bell.placecn, info, bell);
					((ImageView) row.findViewById(MiscUtils.getID("bell_pic"))).setImageResource(MiscUtils.getIDDrawable(bell.sn));
					row.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Carries the same extras as a start with "bellid", so both paths open
							// BellsPlaceScreen the same way.
							Bundle b = new Bundle();
							b.putInt("bellid", bell.bellId);
							b.putString("sn", bell.sn);
							b.putString("placecn", bell.placecn);
							openPlaceBell(b);
						}
					});
					places.addView(row);
				}

				LinearLayout turfs = (LinearLayout) findViewById(MiscUtils.getID("bells_turfs"));
				turfs.removeAllViews();
				for (Bell bell : AppSettings.bellsTurfs) {
					View row = bellRow(bell.turfcn, "", bell);
					((ImageView) row.findViewById(MiscUtils.getID("bell_pic"))).setImageResource(MiscUtils.getIDDrawable("ic_places"));
					turfs.addView(row);
				}
			}
		});
	}

	/**
	 * A row of bells_row; a place or city bell also gets its on/off switch (47) and its delete
	 * button (45).
	 */
	private View bellRow(String name, String info, final Bell bell) {
		// Inflated without a parent; the caller adds the row to its own list.
		View row = mInflater.inflate(MiscUtils.getIDLayout("bells_row"), null);
		((TextView) row.findViewById(MiscUtils.getID("bell_name"))).setText(name);
		((TextView) row.findViewById(MiscUtils.getID("bell_info"))).setText(info);
		CheckBox enabled = (CheckBox) row.findViewById(MiscUtils.getID("bell_enabled"));
		View delete = row.findViewById(MiscUtils.getID("bt_delete_bell"));
		// Nearby-bell friends pass null. Their rows keep the switch and the delete button hidden
		// and get no listeners.
		if (bell == null) {
			enabled.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			return row;
		}
		// enabled is kept as an int: 1 for on, 0 for off.
		enabled.setChecked(bell.enabled == 1);
		enabled.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The Bell object held in AppSettings is changed at once, before the server
				// answers, and the whole bell is sent with the new value.
				bell.enabled = ((CheckBox) v).isChecked() ? 1 : 0;
				gm.updateBell(AppSettings.gridUrl, bell);
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the id is sent. The row stays on screen until a successful reply leads to
				// Main.updateBells.
				gm.deleteBell(AppSettings.gridUrl, bell.bellId);
			}
		});
		return row;
	}

	/**
	 * FacePicker in clear mode: it leaves out the nearby bell's friends, and for a friend already
	 * there (faceid) it can also clear that friend.
	 */
	private void pickFace(int faceid) {
		Bundle b = new Bundle();
		// A faceid of 0 asks for a new friend. A friend's own id means the pick will replace that
		// friend.
		b.putInt("faceid", faceid);
		b.putInt("onlyFriends", 1);
		b.putBoolean("clear", true);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, FacePicker.class);
		intent.putExtras(b);
		startActivityForResult(intent, GET_FACE);
	}

	private void openPlaceBell(Bundle extras) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, BellsPlaceScreen.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Checked first: a cancelled picker may return no intent, and the getExtras call would
		// then fail.
		if (resultCode != RESULT_OK)
			return;
		Bundle extras = intent.getExtras();
		if (requestCode == GET_FACE) {
			// The picked friend takes the place of the one it was opened for (faceid), if any;
			// op 0 clears that one.
			ArrayList<Face> faces = new ArrayList<Face>();
			// Every friend is kept except the one whose id equals the returned faceid;
			// Bundle.getInt gives 0 when faceid is absent. Example: with friends 4 and 7 and the
			// picker opened for 7, op 1 with friend 9 gives [4, 9], and op 0 gives [4].
			for (Face face : AppSettings.nearbyBell.faces) {
				if (face.id != extras.getInt("faceid"))
					faces.add(face);
			}
			if (extras.getInt("op") == 1)
				faces.add((Face) extras.getSerializable("face"));
			// The whole new list is sent. AppSettings.nearbyBell itself is not changed here.
			gm.addNearbyBell(AppSettings.gridUrl, faces);
		} else if (requestCode == GET_PLACE) {
			// The picked place's extras are passed on unchanged to open BellsPlaceScreen.
			openPlaceBell(extras);
		}
	}

	@Override
	public void GridEvent(GridManager.QueueEntry entry) {
		// "ERROR" and "TIMEOUT" are markers that arrive instead of a server reply. Anything else
		// is parsed as a JSON array whose first object reports a failure through a non-null "err".
		if (entry.response.equals("ERROR")) {
			Alerts.doServerError(this);
		} else if (entry.response.equals("TIMEOUT")) {
			Alerts.doAlertResource(this, "ERROR0X0002", true);
		} else {
			try {
				// Success is handled the same way for every kind of request, with no branch per
				// method.
				if (new JSONArray(new JSONTokener(entry.response)).getJSONObject(0).isNull("err"))
					AppSettings.main.updateBells();
				else
					Alerts.doServerError(this);
			} catch (JSONException e) {
				// Raised when the reply is not a JSON array or has no object at index 0.
				Alerts.doAlertResource(this, "ERROR0X0042", true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(getResources().getIdentifier("bells_menu", "menu", getPackageName()), menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Choosing the friends grid finishes this screen and starts Main. The other items open
		// their screen on top of this one.
		if (item.getItemId() == MiscUtils.getID("menu_faces")) {
			finish();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, Main.class));
		} else if (item.getItemId() == MiscUtils.getID("menu_map")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, MapScreen.class));
		} else if (item.getItemId() == MiscUtils.getID("menu_places")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, PlacesScreen.class));
		} else if (item.getItemId() == MiscUtils.getID("menu_me")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, ProfileScreen.class));
		}
		return super.onOptionsItemSelected(item);
	}
}
