/*
 * Shows a list of rows that it requests for one place from AppSettings.gridUrl, each with a text,
 * a formatted time and a small photo, and opens a friend screen when a row is tapped. onCreate
 * sends the request with the place id from the intent extras and starts a spinning loading view.
 * GridEvent parses the reply into five parallel arrays indexed by row and sets a new adapter.
 * Photos the photo manager cannot return at once get a placeholder and a queued request, and
 * PhotoEvent swaps in that row's icon when it arrives.
 */
package com.evvirel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.BellsScreen;
import com.evvirel.FriendScreen;
import com.evvirel.Main;
import com.evvirel.MapScreen;
import com.evvirel.ProfileScreen;
import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.PhotoListener;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Face;
import com.evvirel.model.Location;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PlaceTabTips extends Activity implements GridListener, PhotoListener {

	/**
	 * Parallel arrays: index i in each belongs to the same row, and GridEvent fills them together.
	 */
	private int[] IDS = new int[0];
	private String[] CN = new String[0];
	private Drawable[] ICO = new Drawable[0];
	private long[] TS = new long[0];
	private String[] PATHS = new String[0];
	private GridManager gm;
	private ListView list;
	private PhotoManager pm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MiscUtils.getIDLayout("place_tab_tips"));
		list = (ListView) findViewById(MiscUtils.getID("list"));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Closes any friend screen still held in AppSettings before opening another.
				if (AppSettings.friendScreen!=null) AppSettings.friendScreen.finish();
				Face f = new Face();
				// Uses the face already in AppSettings.myGrid.faces when the id is known;
				// otherwise builds a minimal one from this row's arrays, with a placeholder
				// location of empty and -1 values.
				if (AppSettings.myGrid.faces.containsKey(IDS[i])) f = AppSettings.myGrid.faces.get(IDS[i]);
				else {
					f.id = IDS[i];
					f.cn = CN[i];
					f.photopath = PATHS[i];
					f.loc = new Location("", -1, -1, 0.0, 0.0, -1, -1L, -1L, null, null);
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, PlaceTabTips.this, FriendScreen.class);
				intent.putExtra("face", f);
				startActivity(intent);
			}
		});
		gm = new GridManager(5);
		gm.registerListener(this);
		pm = new PhotoManager(AppSettings.db);
		// The reply comes back through GridEvent, which registerListener above wired to this
		// activity.
		gm.getPlaceTips(AppSettings.gridUrl,getIntent().getExtras().getInt("id"));
		// Turns the loading view a full circle about its centre each second, repeating until
		// GridEvent clears the animation.
		RotateAnimation loadingAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		loadingAnim.setDuration(1000);
		loadingAnim.setRepeatCount(Animation.INFINITE);
		findViewById(MiscUtils.getID("view_loading")).setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("view_loading")).startAnimation(loadingAnim);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both managers, then drops the references and the click listener.
		gm.stop();
		gm = null;
		pm.stop();
		pm = null;
		list.setOnItemClickListener(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		int menuid = getResources().getIdentifier("place_menu", "menu", getPackageName());
		mi.inflate(menuid, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Faces finishes this screen before opening Main; map, profile and bells open on top of
		// it, and location hands off to AppSettings.placeTabDetail.
		if (item.getItemId() == MiscUtils.getID("menu_faces")) {
			finish();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, Main.class));
		} else if (item.getItemId() == MiscUtils.getID("menu_map")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, MapScreen.class);
			startActivity(intent);
		} else if (item.getItemId() == MiscUtils.getID("menu_me")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, ProfileScreen.class);
			startActivity(intent);
		} else if (item.getItemId() == MiscUtils.getID("menu_location")) {
			AppSettings.placeTabDetail.openPlaceInMap();
		}else if (item.getItemId()==MiscUtils.getID("menu_bells")){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, BellsScreen.class));			
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void GridEvent(GridManager.QueueEntry entry) {
		// Error and timeout replies are checked before the method, so they raise an alert whatever
		// the request type.
		if (entry.response.equals("ERROR")) Alerts.doServerError(this);
		else if (entry.response.equals("TIMEOUT")) Alerts.doAlertResource(this, "ERROR0X0002", true);
		else switch (entry.method) {
			case GridManager.OPTION_GET_PLACE_TIPS:
				try {
					// Expects a JSON array whose first object holds a "faces" array; any other
					// shape, or a row missing text, faceid or ts, throws JSONException and shows
					// an alert.
					JSONArray jsonGrid = new JSONArray(new JSONTokener(entry.response)).getJSONObject(0).getJSONArray("faces");
					// An empty faces array leaves the old arrays unchanged and the loading view
					// visible.
					if (jsonGrid.length() > 0) {
						// All five arrays are replaced with the same length, which keeps row i
						// aligned across them for the adapter and for PhotoEvent.
						IDS = new int[jsonGrid.length()];
						CN = new String[jsonGrid.length()];
						TS = new long[jsonGrid.length()];
						PATHS = new String[jsonGrid.length()];
						ICO = new Drawable[jsonGrid.length()];
						for (int i = 0; i < jsonGrid.length(); i++) {
							JSONObject jf = jsonGrid.getJSONObject(i);
							CN[i] = jf.getString("text");
							IDS[i] = jf.getInt("faceid");
							TS[i] = jf.getLong("ts");
							// A JSON null photopath is kept as Java null and passed along with the
							// photo request.
							if (!jf.isNull("photopath")) PATHS[i] = jf.getString("photopath");
							else PATHS[i] = null;
							// Uses the 100x100 photo if the photo manager returns one now;
							// otherwise it shows the placeholder and queues a request that reports
							// back to PhotoEvent.
							Bitmap bm = pm.getPhoto(IDS[i], PhotoManager.SIZE_100x100);
							if (bm != null) {
								ICO[i] = new BitmapDrawable(bm);
							} else {
								ICO[i] = getResources().getDrawable(MiscUtils.getIDDrawable("nofacefriend"));
								pm.postRequestPhoto(IDS[i], PhotoManager.SIZE_100x100, PATHS[i], this);
							}
						}
						// The view changes go through runOnUiThread so they run on the UI thread,
						// whichever thread delivers the event.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								list.setAdapter(new MyAdapter(getApplicationContext()));
								findViewById(MiscUtils.getID("view_loading")).setVisibility(View.GONE);
								findViewById(MiscUtils.getID("view_loading")).clearAnimation();
								list.setVisibility(View.VISIBLE);
							}
						});
					}
				} catch (JSONException e) {
					Alerts.doAlertResource(this, "ERROR0X0081", true);
				}
				break;
		}
	}

	@Override
	public void PhotoEvent(PhotoManager.QueuePhotoEntry entry) {
		// Only "OK" replies are used. The loop stops at the first row whose id matches, so if an
		// id appears in two rows, only the first gets the photo. A fresh adapter then redraws the
		// list.
		if (entry.response.equals("OK")) {
			for (int i = 0; i <IDS.length ; i++) {
				if (entry.id==IDS[i]) {
					ICO[i]=new BitmapDrawable(entry.photo);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							list.setAdapter(new MyAdapter(getApplicationContext()));
						}
					});
					return;					
				}
			}
		}
	}

	/**
	 * Treats ts as seconds since the epoch, so ts 90 becomes 90000 ms, and formats it in local
	 * time as day-month-year with a 12-hour clock.
	 */
	private static String getTSDate(long ts) {
		Date d = new Date(ts * 1000L);
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return DateFormat.format("dd-MM-yyyy, hh:mm", cal).toString();
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count follows IDS.length, so the list stays empty until GridEvent fills the
			// arrays.
			return IDS.length;
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position only; row data is read directly from the outer
			// arrays.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then reused. The holder keeps the looked-up views, and
			// fonts are set only here because a reused view keeps them.
			if (convertView == null) {
				convertView = mInflater.inflate(MiscUtils.getIDLayout("place_tab_tips_row"), null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(MiscUtils.getID("name"));
				holder.name.setTypeface(AppSettings.textsFont);
				holder.ts = (TextView) convertView.findViewById(MiscUtils.getID("ts"));
				holder.ts.setTypeface(AppSettings.textsFont);
				holder.icon = (ImageView) convertView.findViewById(MiscUtils.getID("icon"));
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.name.setText(CN[position]);
			holder.ts.setText(getTSDate(TS[position]));
			holder.icon.setImageDrawable(ICO[position]);
			return convertView;
		}

		class ViewHolder {
			TextView name, ts;
			public ImageView icon;
		}
	}
}
