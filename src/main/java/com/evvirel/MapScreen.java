/*
 * Shows a map with the user's own marker, an optional selected face or place, and markers for the
 * faces and places that lie in the visible region. Each camera move calls refreshMap, which asks
 * GridManager for the items in the visible bounds. GridEvent parses the JSON reply into MapItems
 * and hands them through onGetMapItems to addItems, which adds markers on the UI thread and
 * records them in three maps. Photos and icons missing from the local caches are requested from
 * PhotoManager and IconsManager, and PhotoEvent and IconEvent replace the placeholder icons once
 * the bitmaps arrive. Location fixes from LocationClient move the user's marker and, while
 * findMeRequested is set, centre the camera on it. The managers are created in onCreate and nulled
 * in onDestroy, so several callbacks check them for null first.
 */
package com.evvirel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.IconListener;
import com.evvirel.core.managers.IconsManager;
import com.evvirel.core.managers.PhotoListener;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Face;
import com.evvirel.model.Location;
import com.evvirel.model.MapItem;
import com.evvirel.model.Place;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Registers itself as the listener for the grid, photo and icon managers and for the location
 * client, so all of their results arrive through methods of this class.
 */
public class MapScreen extends FragmentActivity implements IconListener,PhotoListener,GridListener,GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener{
	/**
	 * Request code for SearchScreen, and the only one that onActivityResult handles.
	 */
	private static final int SEARCH_LOCATION = 1;
	/**
	 * Placeholder bitmaps, scaled to 100x100, that are shown until the real face photo or place
	 * icon has loaded.
	 */
	private Bitmap nofaceBitmap;
	private Bitmap noplaceBitmap;
	/**
	 * Icon for the user's marker, scaled in onCreate to 40 density-independent pixels.
	 */
	private Bitmap mePhoto;
	/**
	 * Display density; faces are drawn at 40*scale pixels and places at 20*scale, so a density of
	 * 2.0 gives 80 and 40 pixels.
	 */
	private float scale;
	/**
	 * Markers for the selected face and place; addItems skips those items so they are not drawn
	 * twice.
	 */
	private Marker faceMarker;
	private Marker placeMarker;
	/**
	 * The selected face or place; setMainIcon checks face first, so face wins if both are set.
	 */
	private Face face;
	private Place place;
	private GoogleMap map;
	private IconsManager iconsManager;
	private PhotoManager pm;
	private GridManager gm;
	private Menu menu;
	private ImageView loading;
	private Marker meMarker;
	private LocationClient mLocationClient;
	/**
	 * Set when centring on the user has to wait for a location fix; onLocationChanged clears it on
	 * the next fix and setMainIcon clears it so a late fix does not pull the camera away.
	 */
	private boolean findMeRequested;
	/**
	 * The maps are kept in step: markers maps a marker to its item for info-window clicks, and
	 * markersID (faces) and placeMarkersID (places) map an item id to its marker so each item is
	 * added once.
	 */
	private HashMap<Marker,MapItem> markers = new HashMap<Marker,MapItem>();
	private HashMap<Integer,Marker> markersID = new HashMap<Integer,Marker>();
	private HashMap<Integer,Marker> placeMarkersID = new HashMap<Integer,Marker>();
	/**
	 * Passed as the second argument to AppSettings.main.updateLocation for the next fix, then
	 * reset to false.
	 */
	private boolean forceLocation = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is restyled only when the window has a default title view whose parent is
		// a View.
		TextView titleView = (TextView)getWindow().findViewById(android.R.id.title);
	    if(titleView != null) {
	        ViewParent parent = titleView.getParent();
	        if(parent != null && parent instanceof View) {
	            View parentView = (View)parent;
	            parentView.setBackgroundColor(getResources().getColor(MiscUtils.getIDDrawable("titlebarcolor")));
	            titleView.setTypeface(AppSettings.titlesFont);
	            if(AppSettings.useTitleShadow)titleView.setShadowLayer(1, -1, -1, Color.parseColor("#000000"));
	        }
	    }
		// AppSettings.mapScreen points at this instance from here until onDestroy.
		AppSettings.mapScreen = this;
		pm = new PhotoManager(AppSettings.db);
		gm = new GridManager(5);
		gm.registerListener(this);
		iconsManager = new IconsManager(AppSettings.dbicons);
		scale = getResources().getDisplayMetrics().density;
		setContentView(MiscUtils.getIDLayout("map"));
		loading = (ImageView)findViewById(MiscUtils.getID("map_loading"));
		// getMap can return null; every later use of map checks for that, and onResume tries again
		// through setUpMapIfNeeded.
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(MiscUtils.getID("map"))).getMap();
		if(map != null){
			map.setMyLocationEnabled(true);
			map.setOnInfoWindowClickListener(infoListener);
			// Each camera move, whether from the user or from animateCamera, requests the items
			// for the new visible region.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					refreshMap();
				}
			});
		}
		nofaceBitmap = BitmapFactory.decodeResource(getResources(), MiscUtils.getIDDrawable("nofacefriend"));
		nofaceBitmap = Bitmap.createScaledBitmap(nofaceBitmap, 100, 100, true);
		noplaceBitmap = BitmapFactory.decodeResource(getResources(), MiscUtils.getIDDrawable("noplace"));
		noplaceBitmap = Bitmap.createScaledBitmap(noplaceBitmap, 100, 100, true);
		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		mePhoto = null;
		// The user's own photo is looked up only when a "mesnid" key is stored; if the lookup
		// returns null, the next line falls back to a bundled drawable.
		if(prefs.contains("mesnid"))mePhoto = pm.getMePhoto(prefs.getInt("mesnid", 0),prefs.getString("mesnidpath", null),PhotoManager.SIZE_100x100);
		if(mePhoto == null)mePhoto = BitmapFactory.decodeResource(getResources(), MiscUtils.getIDDrawable("noface100x100"));
		mePhoto = Bitmap.createScaledBitmap(mePhoto, (int)(40*scale), (int)(40*scale), true);
		String meStr = getResources().getString(MiscUtils.getIDString("menu_me"));
		// Uses the last known location from the main screen; before the first fix the Me marker
		// is added by the location handling instead.
		if(map != null && AppSettings.main.currentLocation != null)meMarker = map.addMarker(new MarkerOptions()
        .position(new LatLng(AppSettings.main.currentLocation.lat, AppSettings.main.currentLocation.lon))
        .title(meStr)
        .icon(BitmapDescriptorFactory.fromBitmap(mePhoto)));
		face = null;
		place = null;
		// The face extra serves as a key into AppSettings.myGrid.faces, so the marker uses the
		// grid's Face object; the place extra is used as deserialized.
		if(getIntent().hasExtra("face"))face = AppSettings.myGrid.faces.get(getIntent().getExtras().getSerializable("face"));
		if(getIntent().hasExtra("place"))place = (Place)getIntent().getExtras().getSerializable("place");
		if(face != null && map != null){
			Bitmap bm = pm.getPhoto(face.id,PhotoManager.SIZE_100x100);
			if(bm == null){
				// The placeholder is shown until PhotoEvent delivers the photo and swaps the
				// marker's icon.
				pm.postRequestPhoto(face,PhotoManager.SIZE_100x100, this);
				bm = nofaceBitmap;
			}
			bm = Bitmap.createScaledBitmap(bm, (int)(40*scale), (int)(40*scale), false);
			faceMarker = map.addMarker(new MarkerOptions()
	        .position(new LatLng(face.loc.lat, face.loc.lon))
	        .title(face.cn)
	        .icon(BitmapDescriptorFactory.fromBitmap(bm)));
			LatLng coor = new LatLng(face.loc.lat,face.loc.lon);
			// Zoom 17 is used for every jump to a single face, place, location or the user.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(coor, 17));
			refreshMap();
		}else if(place != null && map != null){
			Bitmap ic = iconsManager.getIcon(place.icon);
			if(ic == null){
				iconsManager.postRequestIcon(place.icon,this);
				ic = noplaceBitmap;
			}
			ic = Bitmap.createScaledBitmap(ic, (int)(20*scale), (int)(20*scale), false);
			LatLng coor = new LatLng(place.loc.lat,place.loc.lon);
			placeMarker = map.addMarker(new MarkerOptions()
	        .position(coor)
	        .title(place.cn)
	        .icon(BitmapDescriptorFactory.fromBitmap(ic)));
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(coor, 17));
			refreshMap();
		}else{
			// With no selection the camera goes to the user: findMe centres at once if meMarker
			// exists, and otherwise the flag stays set for the first fix; onMapUpdated also
			// schedules a second refresh 2 seconds later.
			findMeRequested = true;
			findMe();
			onMapUpdated();
			refreshMap();
		}
		// A "search" extra opens SearchScreen right away; its result comes back through
		// onActivityResult.
		if(getIntent().hasExtra("search"))onSearchRequested();
	}
	
	/**
	 * Repeats the selection logic of onCreate for a face or place chosen later: adds its marker,
	 * zooms to it and refreshes.
	 */
	private void setMainIcon(){
		if(face != null && map != null){
			LatLng coor = new LatLng(face.loc.lat,face.loc.lon);
			Bitmap bm = pm.getPhoto(face.id,PhotoManager.SIZE_100x100);
			if(bm == null){
				pm.postRequestPhoto(face,PhotoManager.SIZE_100x100, this);
				bm = nofaceBitmap;
			}
			bm = Bitmap.createScaledBitmap(bm, (int)(scale*40), (int)(scale*40), false);
			faceMarker = map.addMarker(new MarkerOptions()
	        .position(coor)
	        .title(face.cn)
	        .icon(BitmapDescriptorFactory.fromBitmap(bm)));
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(coor, 17));
			refreshMap();
		}else if(place != null && map != null){
			Bitmap ic = iconsManager.getIcon(place.icon);
			if(ic == null){
				ic = noplaceBitmap;
				iconsManager.postRequestIcon(place.icon,this);
			}
			ic = Bitmap.createScaledBitmap(ic, (int)(scale*20), (int)(scale*20), false);
			LatLng coor = new LatLng(place.loc.lat,place.loc.lon);
			placeMarker = map.addMarker(new MarkerOptions()
	        .position(coor)
	        .title(place.cn)
	        .icon(BitmapDescriptorFactory.fromBitmap(ic)));
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(coor, 17));
			refreshMap();
		}
		findMeRequested = false;
	}
	
	/**
	 * Selects a place and drops any selected face, so setMainIcon takes the place branch.
	 */
	public void goPlaceFromExt(Place pl){
		place = pl;
		face = null;
		setMainIcon();
	}
	
	/**
	 * Selects a face and drops any selected place, so setMainIcon takes the face branch.
	 */
	public void goFaceFromExt(Face fc){
		face = fc;
		place = null;
		setMainIcon();
	}
	
	/**
	 * Drops the selection and every marker, including the user marker, which is re-added on the
	 * next location fix.
	 */
	public void clearMapNewOptions(){
		face = null;
		place = null;
		if(map != null)map.clear();
		meMarker = null;
		markers = new HashMap<Marker,MapItem>();
		markersID = new HashMap<Integer,Marker>();
		placeMarkersID = new HashMap<Integer,Marker>();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only RESULT_OK is handled, so a cancelled search leaves the map as it was.
		if (resultCode == RESULT_OK) {
			Bundle extras = intent.getExtras();
			switch (requestCode) {
			case SEARCH_LOCATION:
				// The search result either selects a face or place, or only moves the camera to a
				// plain location.
				if (intent.hasExtra("face") || intent.hasExtra("place")) {
					if (intent.hasExtra("face"))
						face = (Face) extras.getSerializable("face");
					else
						face = null;
					if (intent.hasExtra("place"))
						place = (Place) extras.getSerializable("place");
					else
						place = null;
					setMainIcon();
				} else {
					// When neither face nor place is present, a "location" extra is read and only
					// the camera moves; no marker is added.
					Location loc = (Location) intent.getExtras().getSerializable("location");
					LatLng coor = new LatLng(loc.lat, loc.lon);
					if(map != null)map.animateCamera(CameraUpdateFactory.newLatLngZoom(coor, 17));
				}
				break;
			}
		}
	}
	
	@Override
	  protected void onDestroy() {
	    super.onDestroy();
	    // Each manager is stopped and then nulled; refreshMap, GridEvent and addItems check for
	    // null so that late callbacks do nothing.
	    pm.stop();
	    pm = null;
	    gm.stop();
	    gm = null;
	    AppSettings.mapScreen = null;
	    iconsManager.stop();
	    iconsManager = null;
	  }
	 

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,this, SearchScreen.class);
		startActivityForResult(intent, SEARCH_LOCATION);
		// Opens SearchScreen for a result, then returns the value of the superclass call.
		return super.onSearchRequested();
	}
	
	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	private void showLoading(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Rotates the spinner about its centre once per second, repeating until
				// hideLoading clears the animation.
				RotateAnimation loadingAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				loadingAnim.setDuration(1000);
				loadingAnim.setRepeatCount(Animation.INFINITE);
				loading.setVisibility(View.VISIBLE);
				loading.startAnimation(loadingAnim);
			}
		});
	}
	
	private void hideLoading(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				loading.setAnimation(null);
				loading.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Together with onMapUpdated this debounces refreshes: each call cancels the pending task and
	 * posts it again 2000 ms later, so a burst of calls gives one refresh 2 seconds after the last
	 * one.
	 */
	private Runnable moveHandleTask = new Runnable(){
		public void run(){
			refreshMap();
		}
	};
	/**
	 * The Handler binds to the looper of the thread that creates the activity, so the delayed
	 * refresh runs on that thread.
	 */
	private Handler moveHandle = new Handler();
	public void onMapUpdated(){
		moveHandle.removeCallbacks(moveHandleTask);  
		moveHandle.postDelayed(moveHandleTask, 2000);
	}
	
	/**
	 * Does nothing once gm is null after onDestroy; otherwise it shows the spinner and sends the
	 * visible bounds and the map view's measured pixel size to GridManager.
	 */
	public void refreshMap(){
		if(gm != null){
		showLoading();
		if(map != null){
			LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
			int width = getSupportFragmentManager().findFragmentById(MiscUtils.getID("map")).getView().getMeasuredWidth();
			int height = getSupportFragmentManager().findFragmentById(MiscUtils.getID("map")).getView().getMeasuredHeight();
			gm.getMapItems(AppSettings.gridUrl, bounds.southwest, bounds.northeast,width, height);
		}}
	}
	
	@Override
	public void GridEvent(GridManager.QueueEntry entry) {
		if(gm != null){
		if(entry.response.equals("ERROR")){Alerts.doServerError(this);hideLoading();}
		else if(entry.response.equals("TIMEOUT")){Alerts.doAlertResource(this,"ERROR0X0002",true);hideLoading();}
		else{
			switch(entry.method){
			  case GridManager.OPTION_GET_MAP_ITEMS:
				  ArrayList<MapItem> items = new ArrayList<MapItem>();
					try {
						JSONObject json = new JSONObject(new JSONTokener(entry.response));
					// A non-null "err" skips parsing, so an empty list still reaches
					// onGetMapItems, which hides the spinner.
					if(json.isNull("err")){
					
					JSONArray jsonArr = json.getJSONArray("faces");
					for(int i = 0;i < jsonArr.length();++i){
						JSONObject jsonObj = jsonArr.getJSONObject(i);
						MapItem mi = new MapItem();
						mi.id = jsonObj.getInt("faceid");
						mi.photopath = "";
						// A face's photopath defaults to the empty string, and its icon is set
						// only when "iconurl" is non-null.
						if(!jsonObj.isNull("photopath"))mi.photopath = jsonObj.getString("photopath");
						mi.isFace = true;
						mi.cn = jsonObj.getString("cn");
						if(!jsonObj.isNull("iconurl"))mi.icon = jsonObj.getString("iconurl");
						JSONObject jsonC = jsonObj.getJSONObject("loc");
						mi.lat = jsonC.getDouble("lat");
						mi.lon = jsonC.getDouble("lon");
						items.add(mi);
					}
					jsonArr = json.getJSONArray("places");
					for(int i = 0;i < jsonArr.length();++i){
						JSONObject jsonObj = jsonArr.getJSONObject(i);
						MapItem mi = new MapItem();
						// Places need "placeid", "sn", "cn" and "loc"; a missing key throws
						// JSONException, and any items parsed so far are discarded.
						mi.id = jsonObj.getInt("placeid");
						mi.sn = jsonObj.getString("sn");
						mi.isFace = false;
						mi.cn = jsonObj.getString("cn");
						if(!jsonObj.isNull("iconurl"))mi.icon = jsonObj.getString("iconurl");
						JSONObject jsonC = jsonObj.getJSONObject("loc");
						mi.lat = jsonC.getDouble("lat");
						mi.lon = jsonC.getDouble("lon");
						items.add(mi);
					}

					}
					onGetMapItems(items);
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure shows an alert and hides the spinner, and no markers are
						// added.
						Alerts.doAlertResource(this,"ERROR0X0051",true);
						hideLoading();
					}
				  break;
			}
		}
		}
	}
	
	/**
	 * Public and set outside this class; onGetMapItems clears it after one use.
	 */
	public boolean forceClear =  false;
	
	public void onGetMapItems(ArrayList<MapItem> items){
		// Set from outside this class. The next batch replaces the items' markers instead of
		// merging with them; the user's marker and the main face or place marker stay.
		if(forceClear){
        // The old map is kept for the UI-thread removal loop while new maps take the next
        // additions, so the two do not touch the same map.
        final HashMap<Marker,MapItem> old = markers;
        markers = new HashMap<Marker,MapItem>();
        markersID = new HashMap<Integer,Marker>();
        placeMarkersID = new HashMap<Integer,Marker>();
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				for(Marker m : old.keySet())m.remove();
			}});
			forceClear = false;
		}
		addItems(items);
		
		hideLoading();
	}
	
	/**
	 * Adds a marker for each item whose id has no marker yet. A face matching the main face, or
	 * a place matching the main place, is skipped because faceMarker or placeMarker already shows
	 * it. Bitmaps are looked up and scaled on the calling thread, but addMarker and the map puts
	 * run later on the UI thread, which checks the id once more for a batch that came between.
	 */
	public void addItems(ArrayList<MapItem> newItems){
		// The map and manager checks stop work once the activity is destroyed; the check inside
		// the loop returns if a manager is nulled mid-batch.
		if(pm != null && map != null){
			for(final MapItem item:newItems){
				if(pm == null || iconsManager == null)return;
				// Faces and places are looked up in separate maps because their ids are separate,
				// so face 7 and place 7 can each have a marker.
				if(!(item.isFace ? markersID : placeMarkersID).containsKey(item.id)){
					if(item.isFace){
						boolean isMainFace = false;
						if(face != null && item.id == face.id)isMainFace = true;
						if(!isMainFace){
						Bitmap bm = pm.getPhoto(item.id,PhotoManager.SIZE_100x100);
						if(bm == null){
							// The request passes the item's photopath; PhotoEvent later finds the
							// marker through markersID by face id.
							pm.postRequestPhoto(item.id,PhotoManager.SIZE_100x100,item.photopath, this);
							bm = nofaceBitmap;
						}
						bm = Bitmap.createScaledBitmap(bm, (int)(40*scale), (int)(40*scale), false);
						final Bitmap b = bm;
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Checked again on the UI thread because an earlier runnable, for
								// example from an overlapping batch, may have added this id in the
								// meantime.
								if(markersID.containsKey(item.id))return;
								Marker m = map.addMarker(new MarkerOptions()
								.position(new LatLng(item.lat, item.lon))
								.title(item.cn)
								.icon(BitmapDescriptorFactory.fromBitmap(b)));
								markersID.put(item.id, m);
								markers.put(m, item);
							}}); 
						}
					}else if(place == null || item.id != place.id){
						Bitmap ic = iconsManager.getIcon(item.icon);
						if(ic == null){
							ic = noplaceBitmap;
							iconsManager.postRequestIcon(item.icon,this);
						}
						ic = Bitmap.createScaledBitmap(ic, (int)(20*scale), (int)(20*scale), false);
						final Bitmap b = ic;
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// The same recheck as for faces, against the place map.
								if(placeMarkersID.containsKey(item.id))return;
								Marker m = map.addMarker(new MarkerOptions()
						        .position(new LatLng(item.lat, item.lon))
						        .title(item.cn)
						        .icon(BitmapDescriptorFactory.fromBitmap(b)));
								placeMarkersID.put(item.id, m);
								markers.put(m, item);
							}});  
					}
				}
			}
			// Asks the VM to collect garbage after each batch of scaled bitmaps.
			System.gc();
		}
	}
	
	 /**
	  * High-accuracy updates at a 5000 ms interval, with other apps' fixes accepted as often as
	  * every 16 ms.
	  */
	 private static final LocationRequest REQUEST = LocationRequest.create()
		        .setInterval(5000)         // 5 seconds
		        .setFastestInterval(16)    // 16ms = 60fps
		        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	
	@Override
	protected void onPause() {
	  super.onPause();
	  // Stops location updates while paused; onResume connects again and onConnected subscribes
	  // anew.
	  if(mLocationClient != null)mLocationClient.disconnect();
	  if(map != null)map.setMyLocationEnabled(false);
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  setUpMapIfNeeded();
	  setUpLocationClientIfNeeded();
	  // setUpLocationClientIfNeeded has just run, so mLocationClient is non-null here.
	  mLocationClient.connect();
	  if(map != null)map.setMyLocationEnabled(true);
	}

	/**
	 * Repeats the map setup of onCreate for the case where getMap returned null there.
	 */
	private void setUpMapIfNeeded() {
	    if (map == null) {
	      map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(MiscUtils.getID("map"))).getMap();
	      if (map != null) {
	        map.setMyLocationEnabled(true);
	        map.setOnInfoWindowClickListener(infoListener);
	        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					refreshMap();
				}
			});
	      }
	    }
	  }

	 private void setUpLocationClientIfNeeded() {
		    if (mLocationClient == null) {
		      mLocationClient = new LocationClient(
		          getApplicationContext(),
		          this,  // ConnectionCallbacks
		          this); // OnConnectionFailedListener
		    }
		  }
	 
	@Override
	public void onLocationChanged(android.location.Location location) {
		// Forwards each fix to the main screen when it exists, passing forceLocation.
		if(AppSettings.main != null){
			if(forceLocation)AppSettings.main.updateLocation(location,true);
			else AppSettings.main.updateLocation(location,false);
		}
		forceLocation = false;
		// A pending find-me request is consumed by the first fix that arrives, so the camera
		// centres only once.
		if(findMeRequested){
			findMeRequested = false;
			if(map != null){
				LatLng coor = new LatLng(location.getLatitude(), location.getLongitude());
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(coor, 17));
			}
		}
		
		// The user's marker is moved if present, or created if not, for example after
		// clearMapNewOptions cleared the map.
		if(meMarker != null)meMarker.setPosition(new LatLng(location.getLatitude(),location.getLongitude()));
		else{
			if(map != null){
				String meStr = getResources().getString(MiscUtils.getIDString("menu_me"));
				meMarker = map.addMarker(new MarkerOptions()
		        .position(new LatLng(location.getLatitude(),location.getLongitude()))
		        .title(meStr)
		        .icon(BitmapDescriptorFactory.fromBitmap(mePhoto)));
			}
		}
	}

	/**
	 * Markers are matched by hashCode in this order: user, selected face, selected place, then a
	 * lookup in markers for grid items; a click on any other marker starts nothing.
	 */
	private GoogleMap.OnInfoWindowClickListener infoListener = new GoogleMap.OnInfoWindowClickListener() {

	    @Override
	    public void onInfoWindowClick(Marker marker) {
	    Bundle b = new Bundle();
	    Intent intent = null;
	      if (meMarker != null && meMarker.hashCode() == marker.hashCode()) {
	        intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,MapScreen.this, ProfileScreen.class);
	      } else if (faceMarker != null && faceMarker.hashCode() == marker.hashCode()) {
	        // An open FriendScreen is finished before a new one starts for this face.
	        if (AppSettings.friendScreen != null) AppSettings.friendScreen.finish();
	        intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,MapScreen.this, FriendScreen.class);
	        intent.putExtra("face", face);
	      } else if (placeMarker != null && placeMarker.hashCode() == marker.hashCode()) {
	        // An open PlaceScreen is finished before a new one starts.
	        if (AppSettings.placeScreen != null) AppSettings.placeScreen.finish();
	        b.putSerializable("place", place);
	        intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,MapScreen.this, PlaceScreen.class);
	      intent.putExtras(b);
	      } else {
	        MapItem mi = markers.get(marker);
	        if(mi != null){
	        if (mi.isFace) {
	          if (AppSettings.friendScreen != null) AppSettings.friendScreen.finish();
	          Face f = new Face();
	          f.cn = mi.cn;
	          f.id = mi.id;
	          // Only lat and lon carry item data here; the other Location arguments are fixed -1,
	          // empty or null values.
	          f.loc = new Location("", -1, -1, mi.lat, mi.lon, -1, -1L, -1L, null, null);
	          intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,MapScreen.this, FriendScreen.class);
	          intent.putExtra("face", f);
	        } else {
	          if (AppSettings.placeScreen != null) AppSettings.placeScreen.finish();
	          Place p = new Place();
	          p.icon = mi.icon;
	          p.cn = mi.cn;
	          p.id = mi.id;
	          p.sn = mi.sn;
	          // The Place is built from the MapItem fields, with the same fixed Location values
	          // apart from lat and lon.
	          p.loc = new Location("", -1, -1, mi.lat, mi.lon, -1, -1L, -1L, null, null);
	          b.putSerializable("place", p);
	          intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,MapScreen.this, PlaceScreen.class);
	          intent.putExtras(b);
	        }
	      }
	      }
	      if (intent != null) startActivity(intent);
	    }
	  };
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// Subscribes this activity to updates with REQUEST as soon as the client connects.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}
	
	@Override
	protected void onStop() {
	  super.onStop();
	}

	@Override
	public void IconEvent(final IconsManager.QueueIconEntry entry) {
		// Updates the main place marker when the icon URL matches the selected place. Otherwise it
		// updates every marker sharing that icon, on the UI thread that adds them.
		if(!entry.response.equals("ERROR") && !entry.response.equals("TIMEOUT") && entry.request != null){
			final Bitmap photo = entry.photo;
			// Scaled to the place marker size of 20*scale pixels before it is put on any marker.
			final Bitmap bm = Bitmap.createScaledBitmap(photo, (int)(scale*20), (int)(scale*20), false);
			if(place != null && place.icon != null && place.icon.equals(entry.request)){
				if(placeMarker != null)runOnUiThread(new Runnable(){
					@Override
					public void run() {
						placeMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
					}});
			}
				else if(markers != null)runOnUiThread(new Runnable(){
					@Override
					public void run() {
				Iterator<Map.Entry<Marker,MapItem>> it = markers.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<Marker,MapItem> pairs = it.next();
			        MapItem ii = pairs.getValue();
			        // Every grid marker with the same icon URL gets the new bitmap, since many
			        // places can share one icon.
			        if(ii != null && ii.icon != null && entry.request != null && ii.icon.equals(entry.request)){
			        	final Marker m = pairs.getKey();
								m.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
			        }
			    }
			}});
		}
		// Drops the entry's reference to the full-size bitmap once the scaled copy exists.
		entry.photo = null;
	}

	@Override
	public void PhotoEvent(PhotoManager.QueuePhotoEntry entry) {
		if(!entry.response.equals("ERROR") && !entry.response.equals("TIMEOUT")){
			final Bitmap photo = entry.photo;
			final Bitmap bm = Bitmap.createScaledBitmap(photo, (int)(scale*40), (int)(scale*40), false);
			// The selected face's marker takes priority; any other photo is matched by face id in
			// markersID only, so place markers are never changed here.
			if(face != null && entry.id == face.id){
				if(faceMarker != null)runOnUiThread(new Runnable(){
					@Override
					public void run() {
						faceMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
					}});
			}else{
			final Marker m = markersID.get(entry.id);
			if(m != null)runOnUiThread(new Runnable(){
				@Override
				public void run() {
					m.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
				}});
			}
			}
		// Drops the entry's reference to the full-size photo after scaling.
		entry.photo = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  	// The menu is kept so that onOptionsItemSelected can switch the visibility of the map-type
	  	// items.
	  	this.menu = menu;
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(getResources().getIdentifier("map_menu", "menu", getPackageName()), menu);
	    // Only the item that switches to the other map type is shown; with no map both items stay
	    // visible.
	    if(map != null && map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)menu.findItem(MiscUtils.getID("map_menu_sattelite")).setVisible(false);
	    else if(map != null)menu.findItem(MiscUtils.getID("map_menu_map")).setVisible(false);
	    return true;
	  }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == MiscUtils.getID("map_menu_faces")) {
	      // Returns to Main and finishes this screen.
	      startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY,MapScreen.this, Main.class));
	      finish();
	    } else if (item.getItemId() == MiscUtils.getID("map_menu_me")) {
	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, MapScreen.this, ProfileScreen.class);
	    	startActivity(intent);
	    } else if (item.getItemId() == MiscUtils.getID("map_menu_sattelite")) {
	      if(map != null)map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
	      menu.findItem(MiscUtils.getID("map_menu_sattelite")).setVisible(false);
	      menu.findItem(MiscUtils.getID("map_menu_map")).setVisible(true);
	    } else if (item.getItemId() == MiscUtils.getID("map_menu_map")) {
	      menu.findItem(MiscUtils.getID("map_menu_sattelite")).setVisible(true);
	      menu.findItem(MiscUtils.getID("map_menu_map")).setVisible(false);
	      if(map != null)map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	    } else if (item.getItemId() == MiscUtils.getID("map_menu_findme")) {
	      // Centres on the user now, or after the next fix if the user's marker does not exist
	      // yet.
	      findMe();
	    } else if (item.getItemId() == MiscUtils.getID("map_menu_search")) {
	      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,MapScreen.this, SearchScreen.class);
	      startActivityForResult(intent, SEARCH_LOCATION);
	    } else if (item.getItemId() == MiscUtils.getID("menu_places")) {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY,MapScreen.this, PlacesScreen.class));
	    } else if (item.getItemId() == MiscUtils.getID("menu_bells")) {
	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY,MapScreen.this, BellsScreen.class));
	    }
	    return super.onOptionsItemSelected(item);
	  }
	  
	  /**
	   * Centres on the user's marker when one exists; otherwise it sets findMeRequested so that
	   * onLocationChanged centres on the next fix.
	   */
	  private void findMe(){
		  if(meMarker != null && map != null){
			LatLng coor = new LatLng(meMarker.getPosition().latitude,meMarker.getPosition().longitude);
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(coor, 17));
		  }
		  else findMeRequested = true;
	  }
}
