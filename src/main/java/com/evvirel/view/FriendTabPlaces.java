/*
 * Lists the places linked to one friend, whose id comes from the intent extra "id". onCreate sets
 * up the list and the network icons, requests the places through a GridManager and starts a
 * spinner. GridEvent parses the JSON array reply into parallel arrays indexed by row. It then sets
 * a new adapter on the UI thread and hides the spinner. The adapter and the row click listener
 * read those arrays by position. Tapping a row rebuilds a Place from them and opens PlaceScreen.
 * Two menu items are handed to the activity stored in AppSettings.friendTabDetail.
 */
package com.evvirel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.BellsScreen;
import com.evvirel.Main;
import com.evvirel.MapScreen;
import com.evvirel.PlaceScreen;
import com.evvirel.ProfileScreen;
import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.GridManager.QueueEntry;
import com.evvirel.model.Location;
import com.evvirel.model.Place;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FriendTabPlaces extends Activity implements GridListener{

	private ListView list;
	/**
	 * Parallel arrays: index i in each one describes row i. They start empty, so the list has no
	 * rows until a reply arrives.
	 */
	private int [] IDS = {};
	private String [] CN = {};
	private String [] SN = {};
	private String [] ICO = {};
	private double [] LAT = {};
	private double [] LON = {};

	private long [] LASTSEEN = {};
	/**
	 * The network icons are loaded once in onCreate and shared by every row.
	 */
	private Drawable fb;
	private Drawable f4s;
	private Drawable tw;
	private GridManager gm;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MiscUtils.getIDLayout("friend_tab_places"));
		list = (ListView)findViewById(MiscUtils.getID("list"));
		
		list.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
				// Any PlaceScreen already held in AppSettings is finished before a new one opens.
				if(AppSettings.placeScreen!=null){
					AppSettings.placeScreen.finish();
				}
				Bundle b = new Bundle();
				Place p = new Place();
				p.cn = CN[i];
				p.id = IDS[i];
				p.sn = SN[i];
				p.icon = ICO[i];
				// Only latitude and longitude come from the reply; the other Location fields are
				// given fixed values.
				p.loc = new Location("", -1, -1, LAT[i], LON[i], -1, -1, -1,null,null);
				b.putSerializable("place",p);
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabPlaces.this, PlaceScreen.class);
				it.putExtras(b);
				startActivity(it);
			}
			
		});
		
		gm = new GridManager(5);
		gm.registerListener(this);
		fb = getResources().getDrawable(MiscUtils.getIDDrawable("facebook"));
		f4s = getResources().getDrawable(MiscUtils.getIDDrawable("foursquare"));
		tw = getResources().getDrawable(MiscUtils.getIDDrawable("twitter"));
		
		// Bundle.getInt returns 0 when the "id" key is absent.
		gm.getFacePlaces(AppSettings.gridUrl,this.getIntent().getExtras().getInt("id"));
		
		RotateAnimation loadingAnim = new RotateAnimation(0f,360f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		loadingAnim.setDuration(1000);
		loadingAnim.setRepeatCount(Animation.INFINITE);
		findViewById(MiscUtils.getID("view_loading")).setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("view_loading")).startAnimation(loadingAnim);
	}
	
	
	@Override
	protected void onDestroy() {
		// Unlike the bell tab, super.onDestroy runs here before the manager is stopped.
		super.onDestroy();
		gm.stop();
		gm = null;
		list.setOnItemClickListener(null);
	}


	public void GridEvent(QueueEntry entry) {
		if(entry.response.equals("ERROR")){
			Alerts.doServerError(this);
		}else if(entry.response.equals("TIMEOUT")){
			Alerts.doAlertResource(this, "ERROR0X0002", true);
		}else{
	
		switch(entry.method){
			case GridManager.OPTION_GET_FRIEND_PLACES:{
				try {
					// Each element must hold "placeid", "cn", "sn" and a "loc" object with "lat",
					// "lon" and "locupdts". "iconurl" is optional. A missing required key throws
					// JSONException and raises the alert below.
					JSONArray jGrid = new JSONArray(new JSONTokener( entry.response));
					
					// An empty reply shows an empty list.
					// New arrays are assigned to the fields before they are filled, so a
					// JSONException partway leaves some fields replaced and others not.
					IDS = new int[jGrid.length()];
					CN = new String[jGrid.length()];
					SN = new String[jGrid.length()];
					LAT = new double[jGrid.length()];
					LON = new double[jGrid.length()];
					LASTSEEN = new long[jGrid.length()];
					ICO = new String[jGrid.length()];
					
					for (int i = 0; i < jGrid.length(); i++) {
						JSONObject jf = jGrid.getJSONObject(i);
						JSONObject l = jf.getJSONObject("loc");
						LASTSEEN[i] = l.getLong("locupdts");
						// When "iconurl" is missing or null, ICO[i] stays null, and the Place
						// built on click gets a null icon.
						if (!jf.isNull("iconurl")) {
							ICO[i] = jf.getString("iconurl");
						}
						LAT[i] = l.getDouble("lat");
						LON[i] = l.getDouble("lon");
						CN[i] = jf.getString("cn");
						IDS[i] = jf.getInt("placeid");
						SN[i] = jf.getString("sn");
								
					}
						
					// A new adapter is created for each reply instead of notifying the old one. It
					// reads the fields whenever rows are drawn.
					runOnUiThread(new Runnable(){
					
						public void run() {
							
							list.setAdapter(new MyAdapter(getApplicationContext()));
							findViewById(MiscUtils.getID("view_loading")).setVisibility(View.GONE);
							findViewById(MiscUtils.getID("view_loading")).clearAnimation();
							list.setVisibility(View.VISIBLE);
						}
					});
						
					
				} catch (JSONException e) {
					Alerts.doAlertResource(this, "ERROR0X0073", true);
				}
			}break;
		}
		}
		
	}

	private class MyAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		
		public MyAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			// Row count is taken from IDS alone, which relies on every array having been created
			// with the same length.
			return IDS.length;
		}

		public Object getItem(int position) {
			// Rows are identified only by position; callers index the arrays with it.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// Rows are recycled through the view holder, so the fonts and view lookups are done
			// only when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(MiscUtils.getIDLayout("friend_tab_places_row"), null);
				holder = new ViewHolder();
		
				holder.name = (TextView) convertView.findViewById(MiscUtils.getID("name"));
				holder.name.setTypeface(AppSettings.textsFont);
				holder.icon = (ImageView) convertView.findViewById(MiscUtils.getID("icon"));
				
				holder.lastSeen = (TextView) convertView.findViewById(MiscUtils.getID("seen"));
				holder.lastSeen.setTypeface(AppSettings.textsFont);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(CN[position]);
			holder.lastSeen.setText(MiscUtils.formatVisibilityLabel(LASTSEEN[position]));
			
			// "facebook" and "foursquare" get their own icons; any other network name, including
			// an unknown one, gets the Twitter icon.
			if(SN[position].equals("facebook")){
				holder.icon.setImageDrawable(fb);
			}else if(SN[position].equals("foursquare")){
				holder.icon.setImageDrawable(f4s);
			}else{
				holder.icon.setImageDrawable(tw);
			}
			
			return convertView;
		}
		
		class ViewHolder {
			TextView name;
			TextView lastSeen;
			ImageView icon;
		}
	
		
		
	}

	
	//################ menu ################
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getResources().getIdentifier("friend_menu", "menu", getPackageName()), menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if( item.getItemId()==MiscUtils.getID("menu_faces")){
			finish();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabPlaces.this, Main.class));
		}else if(item.getItemId()==MiscUtils.getID("menu_map")){
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabPlaces.this, MapScreen.class);
			startActivity(i);
		}else if(item.getItemId()==MiscUtils.getID("menu_me")){
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabPlaces.this, ProfileScreen.class);
			startActivity(i);
		}else if(item.getItemId() == MiscUtils.getID("menu_location")){
			// The friend's map position and photo are opened through the activity stored in
			// AppSettings.friendTabDetail, since this screen holds only place data.
			AppSettings.friendTabDetail.openFaceInMap();
			
		}else if(item.getItemId() == MiscUtils.getID("menu_photo")){
			AppSettings.friendTabDetail.openFullScreen();
		}else if(item.getItemId() == MiscUtils.getID("menu_bells")){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabPlaces.this, BellsScreen.class));
		}
		
		return super.onOptionsItemSelected(item);
	}
	//################ fin menu ################
	
	
}
