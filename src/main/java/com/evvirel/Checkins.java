/*
 * Fills two lists, places near the user and recent check-ins, from two grid requests sent at
 * start-up. Each adapter holds a reference to its own ArrayList field. To refresh a list,
 * GridEvent parses the reply off the UI thread, then clears and refills that same list on the UI
 * thread and notifies its adapter. The reply's request method picks the list: the recent-checkins
 * method fills recent, and any other method fills nearby. Tapping a row in either list opens that
 * place through openPlace.
 */
package com.evvirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.model.Location;
import com.evvirel.model.Place;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Where to check in: the places near me and my recent check-ins. A chosen place opens in
 * PlaceScreen, whose detail tab does the check-in.
 */
public class Checkins extends Activity implements GridListener {
	private GridManager gm;
	private ListView nearby;
	private ListView recent;
	/**
	 * The adapters keep these exact instances, so the lists are cleared and refilled, never
	 * replaced.
	 */
	private ArrayList<Place> nearbyPlaces = new ArrayList<Place>();
	private ArrayList<Place> recentPlaces = new ArrayList<Place>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MiscUtils.getIDLayout("checkins"));
		nearby = (ListView) findViewById(MiscUtils.getID("list_nearby"));
		recent = (ListView) findViewById(MiscUtils.getID("list_recent"));
		nearby.setAdapter(new PlaceAdapter(this, nearbyPlaces));
		recent.setAdapter(new PlaceAdapter(this, recentPlaces));
		// One listener serves both lists, since each row's item is the Place itself.
		AdapterView.OnItemClickListener open = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPlace((Place) parent.getItemAtPosition(position));
			}
		};
		nearby.setOnItemClickListener(open);
		recent.setOnItemClickListener(open);

		// Uses the location measured by Main, or the grid's stored location when Main has none.
		Location location = AppSettings.main.currentLocation;
		if (location == null)
			location = AppSettings.myGrid.loc;
		gm = new GridManager(5);
		gm.registerListener(this);
		// Both requests run at once and their replies can arrive in either order. Each reply fills
		// only its own list.
		gm.getPlacesForCheckin(AppSettings.gridUrl, null, location);
		gm.getRecentCheckins(AppSettings.gridUrl);
	}

	@Override
	protected void onDestroy() {
		gm.stop();
		gm = null;
		super.onDestroy();
	}

	private void openPlace(Place place) {
		// A PlaceScreen already registered in AppSettings is finished first, so opening another
		// place does not leave two of them open.
		if (AppSettings.placeScreen != null)
			AppSettings.placeScreen.finish();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, PlaceScreen.class);
		intent.putExtra("place", place);
		startActivity(intent);
	}

	@Override
	public void GridEvent(GridManager.QueueEntry entry) {
		if (entry.response.equals("ERROR")) {
			Alerts.doServerError(this);
			return;
		}
		if (entry.response.equals("TIMEOUT")) {
			Alerts.doAlertResource(this, "ERROR0X0002", true);
			return;
		}
		try {
			// Parsed into a fresh list, so the list on screen is touched only on the UI thread.
			final ArrayList<Place> places = new ArrayList<Place>();
			JSONArray jsonArr = new JSONArray(new JSONTokener(entry.response));
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jf = jsonArr.getJSONObject(i);
				Place pl = new Place();
				// placeid, cn, sn and loc with lat and lon must be present, or a JSONException
				// ends the parse and an alert shows. iconurl, distance and locupdts are optional.
				pl.id = jf.getInt("placeid");
				pl.cn = jf.getString("cn");
				pl.sn = jf.getString("sn");
				if (!jf.isNull("iconurl"))
					pl.icon = jf.getString("iconurl");
				JSONObject loc = jf.getJSONObject("loc");
				pl.loc = new Location(loc.getDouble("lat"), loc.getDouble("lon"));
				if (!loc.isNull("distance"))
					pl.distance = loc.getInt("distance");
				if (!loc.isNull("locupdts"))
					pl.loc.locupdts = loc.getLong("locupdts");
				places.add(pl);
			}
			final boolean isRecent = entry.method == GridManager.OPTION_PLACE_CHECKIN_LIST_RECENT;
			runOnUiThread(new Runnable() {
				public void run() {
					ArrayList<Place> shown = isRecent ? recentPlaces : nearbyPlaces;
					// Changed on the UI thread, where the adapter reads it, and followed by
					// notifyDataSetChanged so the ListView never sees a changed count without
					// notice.
					shown.clear();
					shown.addAll(places);
					((BaseAdapter) (isRecent ? recent : nearby).getAdapter()).notifyDataSetChanged();
				}
			});
		} catch (JSONException e) {
			Alerts.doAlertResource(this, "ERROR0X0052", true);
		}
	}

	/**
	 * Rows of places_row: name, distance or the time of the check-in, and the network's icon.
	 */
	private class PlaceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Place> places;

		PlaceAdapter(Context context, ArrayList<Place> places) {
			mInflater = LayoutInflater.from(context);
			this.places = places;
		}

		public int getCount() {
			return places.size();
		}

		public Object getItem(int position) {
			return places.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, since a row has no stable id of its own.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every field below is set again so nothing from the
			// previous place remains.
			if (convertView == null)
				convertView = mInflater.inflate(MiscUtils.getIDLayout("places_row"), null);
			// The second line shows the check-in time label only when locupdts is positive. Places
			// without it show a blank line.
			Place pl = places.get(position);
			((TextView) convertView.findViewById(MiscUtils.getID("row_place_h1"))).setText(pl.cn);
			((TextView) convertView.findViewById(MiscUtils.getID("row_place_h2")))
					.setText(pl.loc.locupdts > 0 ? MiscUtils.formatVisibilityLabel(pl.loc.locupdts) : "");
			((TextView) convertView.findViewById(MiscUtils.getID("row_place_dist"))).setText(MiscUtils.getFormatedDistance(pl.distance));
			((ImageView) convertView.findViewById(MiscUtils.getID("row_sn_ico")))
					.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable(pl.sn)));
			return convertView;
		}
	}
}
