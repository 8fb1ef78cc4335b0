/*
 * Shows a searchable list of turfs near the user and, when one is picked, asks the grid server to
 * add a turf bell for it and returns the new bell to the caller. Typing a query or clearing it
 * calls doSearch, which sends a request through the GridManager; replies come back to GridEvent,
 * which parses them into the turfs list and then calls updateList. updateList copies that list
 * into the ID and NAME arrays that the adapter reads. Tapping a row calls doAddBell, and a
 * successful reply ends the activity with RESULT_OK and the bell's id and turf name.
 */
package com.evvirel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.model.Bell;
import com.evvirel.model.Location;
import com.evvirel.model.Turf;
import com.evvirel.model.TurfsInGridOptions;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TurfPicker extends Activity implements GridListener {
	
	// caches
	private int[] ID = new int[0];
	private String[] NAME = new String[0];
	/**
	 * Maximum number of turfs asked for per search; a full page of exactly TOP results gets one
	 * extra "more" row at index TOP.
	 */
	private final int TOP = 30;
	private ArrayList<Turf> turfs;
	
	// controls
	private ImageButton btSearch, btClear;
	private EditText searchTxt;
	private ListView list;
	private RotateAnimation loadingAnim;
	
	// managers
	private GridManager gm;
	
	// helpers
	private String currentQuery;
	private ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = (TextView)getWindow().findViewById(android.R.id.title);
		if (title != null) {
			final ViewParent parent = title.getParent();
			if (parent != null && parent instanceof View) {
				final View parentView = (View)parent;
				// Colours the native title bar's parent view and styles its text, only when the
				// window has a native title.
				parentView.setBackgroundColor(getResources().getColor(MiscUtils.getIDDrawable("titlebarcolor")));
				title.setTypeface(AppSettings.titlesFont);
				if (AppSettings.useTitleShadow)
					title.setShadowLayer(1, -1, -1, Color.parseColor("#000000"));
			}
		}
		// One full turn per second around the view's centre, repeated forever, used as the loading
		// spinner.
		loadingAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,	Animation.RELATIVE_TO_SELF, 0.5f);
		loadingAnim.setDuration(1000);
		loadingAnim.setRepeatCount(Animation.INFINITE);
		setTitle(getResources().getString(MiscUtils.getIDString("app_name")));
		setContentView(MiscUtils.getIDLayout("turf_picker"));
		
		btSearch = (ImageButton)findViewById(MiscUtils.getID("search_do"));
		btClear = (ImageButton)findViewById(MiscUtils.getID("search_clear"));
		searchTxt = (EditText)findViewById(MiscUtils.getID("search_txt"));
		searchTxt.setTypeface(AppSettings.textsFont);
		list = (ListView)findViewById(MiscUtils.getID("list"));
		
		TextView myTitle = (TextView)findViewById(MiscUtils.getID("myTitle"));
		myTitle.setTypeface(AppSettings.titlesFont);
		
		btSearch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				doSearch(searchTxt.getText().toString());
			}
		});
		btClear.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				searchTxt.setText("");
				doSearch("");
			}
		});
		// The listener must be registered before the first doSearch so that the reply reaches
		// GridEvent.
		gm = new GridManager(5);
		gm.registerListener(this);
		
		findViewById(MiscUtils.getID("loading")).setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("loading")).startAnimation(loadingAnim);
		// doSearch skips any query equal to currentQuery, so it is seeded with a value the empty
		// search box does not match, which forces the first request.
		currentQuery = "1";
		doSearch(searchTxt.getText().toString());
		
		list.setAdapter(new MyAdapter(this));
		list.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past TOP are the "more" row, which has no turf behind it.
				if (position < TOP) {
					doAddBell(turfs.get(position).turfId);
				}
			}
		});
		
		
	}
	
	/**
	 * Sends a new turf search only when q differs from the last query, hiding the list and showing
	 * the spinner until GridEvent delivers the result.
	 */
	private void doSearch(String q) {
		if (!q.equals(currentQuery)) {
			currentQuery = q;
			findViewById(MiscUtils.getID("list")).setVisibility(View.GONE);
			findViewById(MiscUtils.getID("loading")).setVisibility(View.VISIBLE);
			findViewById(MiscUtils.getID("loading")).startAnimation(loadingAnim);
			TurfsInGridOptions newOptions = new TurfsInGridOptions();
			// The search is centred on the live location when one is known and otherwise on the
			// stored grid location.
			if (AppSettings.main.currentLocation != null) {
				newOptions.lat = AppSettings.main.currentLocation.lat;
				newOptions.lon = AppSettings.main.currentLocation.lon;
			}
			else {
				newOptions.lat = AppSettings.myGrid.loc.lat;
				newOptions.lon = AppSettings.myGrid.loc.lon;
			}
			try {
				// The query is URL-encoded, so "big park" is sent as "big+park"; if the encoding
				// fails, an empty query is sent instead.
				newOptions.q = URLEncoder.encode(q, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				newOptions.q = "";
			}
			newOptions.top = TOP;
			newOptions.maxelapsed = 0;
			gm.doGetTurfsInGrid(AppSettings.gridUrl, newOptions);
			
		}
	}
	
	/**
	 * Rebuilds the adapter's arrays from turfs and swaps the spinner back for the list. With 30
	 * turfs, tot becomes 31 and NAME[30] stays null for the "more" row; with 12 turfs there are 12
	 * rows.
	 */
	private void updateList() {
		int tot = turfs.size();
		if (tot == TOP) ++tot;
		findViewById(MiscUtils.getID("list")).setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("loading")).setVisibility(View.GONE);
		findViewById(MiscUtils.getID("loading")).setAnimation(null);
		ID = new int[tot];
		NAME = new String[tot];
		int idx = 0;
		for (Turf pl : turfs) {
			ID[idx] = pl.turfId;
			NAME[idx] = pl.cn;
			++idx;
		}
		// Forces the visible rows to be rebound, since the adapter reads the arrays directly and
		// never signals a data change.
		list.invalidateViews();
	}
	
	private void doAddBell(int turfid) {
		// A dialog that cannot be cancelled blocks further taps until GridEvent dismisses it.
		pd = ProgressDialog.show(this, null, this.getResources().getString(MiscUtils.getIDString("loading")), false, false);
		Bell bell = new Bell();
		bell.turfid = turfid;
		bell.t = "turf";
		bell.enabled = 1;
		gm.addTurfBell(AppSettings.gridUrl, bell);
	}

	/**
	 * Handles every GridManager reply; the "ERROR" and "TIMEOUT" markers are checked before any
	 * JSON parsing.
	 */
	@Override
	public void GridEvent(final GridManager.QueueEntry qe) {
		if (qe.response.equals("ERROR")) {
			Alerts.doServerError(this);
		}
		else if (qe.response.equals("TIMEOUT")) {
			Alerts.doAlertResource(this, "ERROR0X0002", true);
		}
		else {
			switch (qe.method) {
				case GridManager.OPTION_GRID_BELLS_ADD_TURF:
					try {
						JSONArray jsonGrid = new JSONArray(new JSONTokener(qe.response));
						JSONObject json = jsonGrid.getJSONObject(0);
						// A null or absent "err" in the first array element means the bell was
						// added.
						if (json.isNull("err")) {
						    AppSettings.main.updateBells();
						    Bundle b = new Bundle();
						    Intent iReturn = new Intent();
						    b.putInt("bellid", json.getInt("bellid"));
						    b.putString("turfcn", json.getString("turfcn"));
							iReturn.putExtras(b);
							setResult(RESULT_OK, iReturn);
							finish();
						}
						else {
							Alerts.doServerError(this);
						}
					} catch (JSONException e) {
						Alerts.doAlertResource(this, "ERROR0X0067", true);
					}
					break;
				case GridManager.OPTION_GRID_TURFS_GET:
					try {
						// The new list replaces turfs only after every element has parsed, so a
						// JSON error keeps the previous results.
						ArrayList<Turf> list = new ArrayList<Turf>();
						JSONArray jsonGrid = new JSONArray(new JSONTokener(qe.response));
						for (int i=0; i<jsonGrid.length(); i++) {
							JSONObject jf = jsonGrid.getJSONObject(i);
							Turf pl = new Turf();
							pl.turfId = jf.getInt("turfid");
							pl.cn = jf.getString("cn");
							// "loc" is optional; turfs without it keep a null loc.
							if (!jf.isNull("loc")) {
								JSONObject loca = jf.getJSONObject("loc");
								pl.loc = new Location("", -1, -1, loca.getDouble("lat"), loca.getDouble("lon"), 0, 0, -1, loca.getString("c"), loca.getString("l"));
							}
							list.add(pl);
						}
						turfs = list;
						// updateList touches views, so it is posted to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateList();
							}
						});
					} catch (JSONException e) {
						Alerts.doAlertResource(this, "ERROR0X0066", true);
					}
					break;
			}
		}
		// pd is only created by doAddBell; this dismisses it after any reply, including failures.
		if (pd != null) pd.dismiss();
	}

	@Override
	protected void onDestroy() {
		// Stops the manager so no more replies reach this finished activity.
		gm.stop();
		gm = null;
		btSearch.setOnClickListener(null);
		btClear.setOnClickListener(null);
		if (pd != null) pd.dismiss();
		pd = null;
		super.onDestroy();
	}
	
	private class MyAdapter extends BaseAdapter {
		
		class ViewHolder {
			TextView name;
		}
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ID.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Only a LinearLayout row is reused; the "more" row at position TOP and any
			// non-reusable view are inflated fresh.
			if (position < TOP && convertView != null && (convertView instanceof LinearLayout)) {
				holder = (ViewHolder) convertView.getTag();
			}
			else if (position == TOP) {
				convertView = mInflater.inflate(MiscUtils.getIDLayout("turf_picker_row_more"), null);
			}
			else {
				convertView = mInflater.inflate(MiscUtils.getIDLayout("turf_picker_row"), null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(MiscUtils.getID("row_turf_h1"));
				holder.name.setTypeface(AppSettings.textsFont);
				convertView.setTag(holder);
			}
			// The "more" row has no holder, so it keeps its layout's own text.
			if (position < TOP && holder != null) {
				holder.name.setText(NAME[position]);
			}
			return convertView;
		}
	}
	
}
