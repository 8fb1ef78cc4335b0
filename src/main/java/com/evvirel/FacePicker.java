/*
 * Lets the user pick a person ("face") from a server-side grid search and hands the choice back to
 * the calling activity as its result. onCreate reads the extras (onlyFriends, faceid, sn, clear),
 * wires the search buttons and starts a first search. doSearch sends each new query through
 * GridManager. Its callback GridEvent parses the JSON into Face objects, drops faces already in
 * AppSettings.nearbyBell when clearing is enabled, and posts updateList to the UI thread.
 * updateList copies the faces into parallel arrays that MyAdapter reads by position. A row tap
 * calls getFace and the clear button calls clearFace; each sets RESULT_OK with op 1 or 0 and
 * finishes.
 */
package com.evvirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.PhotoListener;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Face;
import com.evvirel.model.EvviRelGridOptions;
import com.evvirel.model.Location;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacePicker extends Activity implements GridListener, PhotoListener {
	private ImageButton btSearch, btClear;
	private EditText searchTxt;
	private ListView list;
	private RotateAnimation loadingAnim;
	
	private GridManager gm;
	private PhotoManager pm;
	
	private String sn;
	private int onlyFriends, originalID;
	private boolean useClear;
	
	private Button btClearFace;
	/**
	 * Largest number of faces asked for per search, and the starting value of moreRow before
	 * skipped faces are subtracted.
	 */
	private final int TOP = 30;
	// Index of the "more" row: TOP less the faces already taken by the nearby bell
	private int moreRow;

	/**
	 * Parallel per-row arrays, all rebuilt together by updateList; getCount returns ID.length, so
	 * their length sets the row count, including any extra "more" slot.
	 */
	private int[] ID = new int[0];
	/**
	 * Bitmaps copied in PhotoEvent; this activity recycles them in onDestroy.
	 */
	private Bitmap[] PIC = new Bitmap[0];
	private String[] NAME = new String[0];
	private String[] STATUS = new String[0];
	private String[] SN = new String[0];
	private String[] PATH = new String[0];
	
	
	/**
	 * Last query sent; doSearch sends a request only when the text it is given differs from this
	 * value.
	 */
	private String currentQuery = "";
	
	private ArrayList<Face> faces;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Recolours the window's own title bar when there is one; the title view is null when the
		// theme has no title.
		TextView titleTV = (TextView) getWindow().findViewById(android.R.id.title);
		if (titleTV != null) {
			ViewParent titlebar = titleTV.getParent();
			if (titlebar != null && titlebar instanceof View) {
				View titleView = (View) titlebar;
				titleView.setBackgroundColor(getResources().getColor(MiscUtils.getIDDrawable("titlebarcolor")));
				titleTV.setTypeface(AppSettings.titlesFont);
				if (AppSettings.useTitleShadow){
					titleTV.setShadowLayer(1, -1, -1, Color.parseColor("#000000"));
				}
			}
		}
		
		// Without extras, sn stays null and both ids are 0.
		if (getIntent().getExtras() != null){
			onlyFriends = getIntent().getExtras().getInt("onlyFriends");
			originalID = getIntent().getExtras().getInt("faceid");
			sn = getIntent().getExtras().getString("sn");
		} else {
			originalID = 0;
			onlyFriends = 0;
		}
		
		// The "clear" extra both shows the clear button and turns on filtering of nearby-bell
		// faces in GridEvent.
		useClear = getIntent().getExtras() != null && getIntent().getExtras().getBoolean("clear");
		
		
		
		loadingAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		loadingAnim.setDuration(1000);
		loadingAnim.setRepeatCount(RotateAnimation.INFINITE);
		
		setTitle(getResources().getString(MiscUtils.getIDString("app_name")));
		setContentView(MiscUtils.getIDLayout("face_picker"));
		
		btSearch = (ImageButton) findViewById(MiscUtils.getID("search_do"));
		btClear = (ImageButton) findViewById(MiscUtils.getID("search_clear"));
		searchTxt = (EditText) findViewById(MiscUtils.getID("search_txt"));
		searchTxt.setTypeface(AppSettings.textsFont);
		list = (ListView) findViewById(MiscUtils.getID("list"));
		btClearFace = (Button) findViewById(MiscUtils.getID("bt_clear"));
		btClearFace.setTypeface(AppSettings.titlesFont);
		((TextView)findViewById(MiscUtils.getID("myTitle"))).setTypeface(AppSettings.titlesFont);
		
		if (useClear){
			btClearFace.setVisibility(View.VISIBLE);
		} else {
			btClearFace.setVisibility(View.GONE);
		}
		
		btSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch(searchTxt.getText().toString());
			}
		});
		
		btClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchTxt.setText("");
				doSearch("");
			}
		});
		
		btClearFace.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearFace(originalID);
			}
		});
		
		gm = new GridManager(5);
		gm.registerListener(this);
		
		pm = new PhotoManager(AppSettings.db);
		
		findViewById(MiscUtils.getID("loading")).setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("loading")).startAnimation(loadingAnim);
		// Seeds a value unlike the box's normal text, so this first doSearch sees a change and
		// sends the request.
		currentQuery = "1";
		doSearch(searchTxt.getText().toString());
		
		// Until the first response arrives the arrays have length 0, so the list shows no rows.
		list.setAdapter(new MyAdapter(getApplicationContext()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> p, View row, int pos, long id) {
				// Positions at or past moreRow are the "more" row and are ignored; lower positions
				// index faces directly, because the arrays are filled in the same order.
				if (pos < moreRow){
					getFace(faces.get(pos).id);
				}
			}
		});
	}

	
	
	/**
	 * The raw text is compared with the trimmed stored query. For example, with currentQuery "a",
	 * the input "a " differs, so it is trimmed back to "a" and sent again.
	 */
	private void doSearch(String q){
		if (!q.equals(currentQuery)){
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btSearch.getApplicationWindowToken(), 0);
			
			//remove leading and trailing whitespace
			currentQuery = q.trim();
			
			findViewById(MiscUtils.getID("list")).setVisibility(View.GONE);
			findViewById(MiscUtils.getID("loading")).setVisibility(View.VISIBLE);
			findViewById(MiscUtils.getID("loading")).startAnimation(loadingAnim);
			
			EvviRelGridOptions options = new EvviRelGridOptions();
			// Position is sent only when a current location is known; otherwise the options keep
			// their defaults.
			if (AppSettings.main.currentLocation != null){
				options.lat = AppSettings.main.currentLocation.lat;
				options.lon = AppSettings.main.currentLocation.lon;
			}
			try {
				// For example, "ana maria" is sent as "ana+maria"; if encoding fails the query
				// becomes empty.
				options.q = URLEncoder.encode(currentQuery, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				options.q = "";
			}
			options.top = TOP;
			options.maxelapsed = 0;
			options.sn = sn;
			options.onlyFriends = onlyFriends;
			
			// The reply comes back asynchronously through GridEvent.
			gm.doGetEvviRelGrid(AppSettings.gridUrl, options);
		} 
	}
	
	/**
	 * Returns op 0 with the faceid the picker was opened for, then closes.
	 */
	private void clearFace(int id){
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent();
		bundle.putInt("faceid", originalID);
		bundle.putInt("op", 0);
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}
	
	/**
	 * Returns op 1 and the matching Face. If no face matches, only faceid and op are sent. The
	 * loop does not stop early, so with duplicate ids the last match is the one kept.
	 */
	private void getFace(int id){
		Bundle bundle = new Bundle();
		Intent mIntent = new Intent();
		bundle.putInt("faceid", originalID);
		bundle.putInt("op", 1);
		for (Face fc: faces){
			if (fc.id == id){
				bundle.putSerializable("face", fc);
			}
		}
		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}



	@Override
	protected void onDestroy() {
		// The managers are stopped first, so no callback runs against the arrays that are released
		// below.
		gm.stop();
		gm = null;
		pm.stop();
		pm = null;
		
		btSearch.setOnClickListener(null);
		btClear.setOnClickListener(null);
		btClearFace.setOnClickListener(null);
		
		// Recycles every bitmap that PhotoEvent stored; with no results yet, PIC has length 0 and
		// nothing is done.
		for (int i = 0; i < PIC.length; i++) {
			if (PIC[i] != null) {
				PIC[i].recycle();
			}
			PIC[i] = null;
		}


		super.onDestroy();
	}
	
	
	/**
	 * Runs on the UI thread, posted from GridEvent.
	 */
	private void updateList(){
		int tot = faces.size();
		
		// With no results the alert is shown, and the arrays are still reset so the list empties.
		if (tot == 0){
			Alerts.doAlertResource(this, "noresults");
		} 
		
		// tot equals moreRow only when the server returned a full TOP. For example, 30 are
		// returned and 2 skipped: faces holds 28, moreRow is 28, and tot becomes 29 so that a
		// "more" row fits.
		if (tot == moreRow){
			tot++;
		}
		
		// The extra slot at index moreRow stays 0 or null, because the loop below fills only
		// faces.size() entries.
		ID = new int[tot];
		PIC = new Bitmap[tot];
		NAME = new String[tot];
		STATUS = new String[tot];
		SN = new String[tot];
		PATH = new String[tot];
	
		findViewById(MiscUtils.getID("list")).setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("loading")).setVisibility(View.GONE);
		findViewById(MiscUtils.getID("loading")).setAnimation(null);
		
		int idx = 0;
		for (Face pl : faces) {
			ID[idx] = pl.id;
			NAME[idx] = pl.cn;
			// No status is shown when there is no location or locupdts is -1 or 0.
			if (pl.loc == null || pl.loc.locupdts == -1 || pl.loc.locupdts == 0){
				STATUS[idx] = "";
			} else {
				// A label that already contains the "visibility in" text is shown as it is; any
				// other label gets the "last seen" prefix.
				if (MiscUtils.formatVisibilityLabel(pl.loc.locupdts).contains(getResources().getString(MiscUtils.getIDString("friend_visibility_in")))){
					STATUS[idx] = MiscUtils.formatVisibilityLabel(pl.loc.locupdts); 
				} else {
					STATUS[idx] = getResources().getString(MiscUtils.getIDString("last_seen"))+" "+ MiscUtils.formatVisibilityLabel(pl.loc.locupdts);
				}
			}
			SN[idx] = pl.sn;
			PATH[idx] = pl.photopath;
			
			idx++;
		}
		
		// Redraws the rows; the adapter reads the new arrays through their length and index.
		list.invalidateViews();
	}
	
	
	/**
	 * GridManager calls this, and the UI work is posted through runOnUiThread. "ERROR" and
	 * "TIMEOUT" are sentinel responses, and any other response is treated as JSON.
	 */
	public void GridEvent(GridManager.QueueEntry entry) {
		if (!isFinishing()){
			if (entry.response.equals("ERROR")){
				Alerts.doServerError(FacePicker.this);
			} else if (entry.response.equals("TIMEOUT")){
				Alerts.doAlertResource(FacePicker.this, "ERROR0X0002", true);
			} else {
				switch (entry.method){
					case GridManager.OPTION_GRID_FACES_GET:
						// Maps face id to network name for faces the nearby bell already holds; it
						// stays empty unless useClear is set.
						final SparseArray <String> taken = new SparseArray <String>();
						// Reset on every response, so the skips from one search do not carry over
						// to the next.
						moreRow = TOP;
						
						if (useClear){
							for (int j = 0; j < AppSettings.nearbyBell.faces.size(); j++){
								taken.put(AppSettings.nearbyBell.faces.get(j).id, AppSettings.nearbyBell.faces.get(j).sn);
							}
						}
						
						try {
							ArrayList<Face> list = new ArrayList<Face>();
							JSONArray jsonGrid = new JSONArray(new JSONTokener(entry.response));
							for (int f = 0; f < jsonGrid.length(); f++){
								Face face = new Face();
								JSONObject jf = jsonGrid.getJSONObject(f);
								face.id = jf.getInt("faceid");
								face.photopath = jf.getString("photopath");
								
								if (!jf.isNull("loc")){
									JSONObject l = jf.getJSONObject("loc");
									face.loc = new Location(l.getDouble("lat"), l.getDouble("lon"));
									if (!l.isNull("r")){
										face.loc.r = l.getInt("r");
									}
									// locupdts is read only when it is present and not an empty
									// string; otherwise it keeps its default.
									if (!l.isNull("locupdts") && !l.getString("locupdts").equals("")){
										face.loc.locupdts = l.getInt("locupdts");
									}
									if (!l.isNull("cn")){
										face.loc.cn = l.getString("cn");
									}
								}
								face.cn = jf.getString("cn");
								face.sn = jf.getString("sn");
								
								// A face is skipped only when both its id and its sn match a taken
								// entry. Each skip lowers moreRow by one, keeping it equal to the
								// number of kept faces when the server returned a full TOP.
								if (taken.get(face.id) != null && 
									taken.get(face.id).equals(face.sn)){		
									moreRow--;
								} else {
									list.add(face);
								}
							}
							
							faces = list;
							
							runOnUiThread(new Runnable() {
								public void run() {
									updateList();
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
							Alerts.doAlertResource(FacePicker.this, "ERROR0X0050", true);
						}
					break;
				}
			}
		}
	}

	public void PhotoEvent(PhotoManager.QueuePhotoEntry entry) {
		// Looks the face up by id; when none matches, i ends at faces.size() and the event is
		// dropped.
		if (entry.response.equals("OK")) {
			int i = 0;
			for (Face pl : faces) { // lo busco por id
				if (entry.id == pl.id) {
					break;
				}
				++i;
			}
			if (i >= faces.size()) {
				return; // si no existe
			}
			// Keeps a mutable ARGB_8888 copy and recycles the delivered bitmap, so PIC holds the
			// only copy still in use.
			PIC[i] = entry.photo.copy(Bitmap.Config.ARGB_8888, true);
			entry.photo.recycle();
			entry.photo = null;
			System.gc();

			// si esta en lo visible actualizo la lista
			if (i >= list.getFirstVisiblePosition() && i <= list.getLastVisiblePosition()) {
				runOnUiThread(new Runnable() {
					public void run() {
						list.invalidateViews();
					}
				});
			}

		}
	}


	/**
	 * Builds rows from the parallel arrays; position moreRow gets the "more" layout, which has no
	 * ViewHolder.
	 */
	private class MyAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    
	    class ViewHolder {
	    	TextView name, date;
	    	ImageView pic, snpic;
	    }
	    
	    public MyAdapter(Context c) {
	        mInflater = LayoutInflater.from(c);
	    }
	
	    public int getCount() {
	        return ID.length;
	    }
	
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	
	    public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// For face rows, a LinearLayout convertView is reused together with its ViewHolder
			// tag; any other case inflates a new view.
			if (position < moreRow && convertView != null && convertView instanceof LinearLayout) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				// The "more" row leaves holder null, so the binding block below is skipped.
				if (position == moreRow) {
					convertView = mInflater.inflate(MiscUtils.getIDLayout("face_picker_row_more"), null);
				} else {
					convertView = mInflater.inflate(MiscUtils.getIDLayout("face_picker_row"), null);
					holder = new ViewHolder();
					holder.name = (TextView) convertView.findViewById(MiscUtils.getID("row_place_h1"));
					holder.name.setTypeface(AppSettings.textsFont);
					holder.pic = (ImageView) convertView.findViewById(MiscUtils.getID("pic"));
					holder.date = (TextView) convertView.findViewById(MiscUtils.getID("row_place_h2"));
					holder.date.setTypeface(AppSettings.textsFont);
					holder.snpic = (ImageView) convertView.findViewById(MiscUtils.getID("row_sn_ico"));

					convertView.setTag(holder);
				}
			}

			if (position < moreRow && holder != null) {
				holder.name.setText(NAME[position]);
				holder.date.setText(STATUS[position]);


				// The 100x100 photo is loaded by ImageLoader from the URL built out of the row's
				// id and path.
				ImageLoader.getInstance().displayImage(pm.getRequestPhotoUrl(ID[position], PhotoManager.SIZE_100x100, PATH[position]), holder.pic);
				
				
				// Picks the network icon from the sn string; any other value clears the icon.
				if (SN[position].equals("facebook")){
					holder.snpic.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("facebook")));
				} else if (SN[position].equals("foursquare")){
					holder.snpic.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("foursquare")));
				} else if (SN[position].equals("instagram")){
					holder.snpic.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("instagram")));
				} else if (SN[position].equals("twitter")){
					holder.snpic.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("twitter")));
				} else {
					holder.snpic.setImageDrawable(null);
				}
			}
			
			return convertView;
	    }
	}
}
