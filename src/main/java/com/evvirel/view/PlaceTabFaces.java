package com.evvirel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity to get the faces for a place.
 */
public class PlaceTabFaces extends Activity implements GridListener, PhotoListener {
	/**
	 * The six arrays are parallel and indexed by list position; they start empty so the adapter
	 * count is zero before a result arrives.
	 */
	private int[] IDS=new int[0]; 					// Array with the IDS of the friends in the place list
	private String[] CN=new String[0]; 				// Array with the Common Names of the friends in the place list
	private Drawable[] ICO=new Drawable[0]; 		// Array with the Avatar photos of the friends in the place list
	private double[] LAT=new double[0]; 			// Array with the lat location in the map of the friends in the place list
	private double[] LON=new double[0]; 			// Array with the lon location in the map of the friends in the place list
	private String[] PATHS=new String[0]; 			// Array with the url photopath for each friend in the place list
	private ListView list; 							// List to show the result of the search
	private GridManager gm; 						// GridManager to ask faces for the place
	private PhotoManager pm; 						// PhotoManager to ask for an avatar if user doesn't have it
	
	/**
	 * SETUP XML LAYOUT
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(MiscUtils.getIDLayout("place_tab_faces"));
		list=(ListView)findViewById(MiscUtils.getID("list"));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
				// Some small precautions
				if(AppSettings.friendScreen!=null){AppSettings.friendScreen.finish();}
				Face newFace=new Face();
				// Check first if friend is in the grid (to show the grid options)
				if(AppSettings.myGrid.faces.containsKey(IDS[position])){
					newFace=AppSettings.myGrid.faces.get(IDS[position]);
					// Else show the information got from the searchers
				} else {
					newFace.id=IDS[position];newFace.cn=CN[position];newFace.photopath=PATHS[position];
					newFace.loc=new Location("",-1,-1,LAT[position],LON[position],-1,-1L,-1L,null,null);
				}
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.EMPTY,PlaceTabFaces.this,FriendScreen.class);
				intent.putExtra("face",newFace);
				PlaceTabFaces.this.startActivity(intent);	
			}
		});
		pm=new PhotoManager(AppSettings.db);
		// Ask for the faces of the place
		gm=new GridManager(5);gm.registerListener(this);
		// The place id must be in the starting intent extras, or getExtras() or getInt fails
		// before the list is filled.
		gm.getPlaceFaces(AppSettings.gridUrl,PlaceTabFaces.this.getIntent().getExtras().getInt("id"));
		// Animate the loading image while results are shown
		RotateAnimation animation=new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		animation.setDuration(1000);
		// A repeat count of -1 spins the loading image until the first non-empty result hides it.
		animation.setRepeatCount(Animation.INFINITE);
		findViewById(MiscUtils.getID("view_loading")).setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("view_loading")).startAnimation(animation);
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop the managers
		gm.stop();gm=null;
		pm.stop();pm=null;
		list.setOnItemClickListener(null);
	}
	
	/**
	 * PHOTO EVENT TRIGGERED WHEN NEW FACE PHOTO IS RECEIVED FROM THE PHOTO SERVER
	 */	
	@Override
	public void PhotoEvent(PhotoManager.QueuePhotoEntry q) {
		// Only the first entry with a matching id gets the photo; the adapter is rebuilt on the UI
		// thread because this callback may come from the photo manager thread.
		if(q.response.equals("OK")){
			for(int i=0;i<IDS.length;i++){
				if(q.id==IDS[i]){
					ICO[i]=new BitmapDrawable(q.photo);
					runOnUiThread(new Runnable(){
						public void run(){PlaceTabFaces.this.list.setAdapter(new MyAdapter(getApplicationContext()));}
					});
					break;
				}
			}
		}
	}
	
	/**
	 * SHOW APP'S PRINCIPAL MENU IN THE TOP ACTION BAR
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {getMenuInflater().inflate(this.getResources().getIdentifier("place_menu","menu",getPackageName()),menu);return true;}
	
	/**
	 * START MANAGING APP'S MENU OPTIONS IN APP'S TOP ACTION BAR
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Start a new Main Activity
		if(item.getItemId()==MiscUtils.getID("menu_faces")){
			this.finish();startActivity(new Intent(Intent.ACTION_VIEW,Uri.EMPTY,this,Main.class));
			// Start a new Map Activity
		} else if(item.getItemId()==MiscUtils.getID("menu_map")){
			Intent intent=new Intent(Intent.ACTION_VIEW,Uri.EMPTY,this,MapScreen.class);
			this.startActivity(intent);
			// Start a new My Profile Activity
		} else if(item.getItemId()==MiscUtils.getID("menu_me")){
			Intent intent=new Intent(Intent.ACTION_VIEW,Uri.EMPTY,this,ProfileScreen.class);
			this.startActivity(intent);
			// If user wants to go back to location in map, activate PlaceTabDetail
		} else if(item.getItemId()==MiscUtils.getID("menu_location")){
			AppSettings.placeTabDetail.openPlaceInMap();
			// Start a new Bells Activity
		} else if(item.getItemId()==MiscUtils.getID("menu_bells")){
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.EMPTY,PlaceTabFaces.this,BellsScreen.class));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * GRID EVENT TRIGGERED WHEN A RESULT FOR THE PLACE SEARCH IS RECEIVED FROM THE SERVER
	 */	
	@Override
	public void GridEvent(GridManager.QueueEntry q) {
		// A null pm means onDestroy already ran, so late server results are dropped.
		if(pm!=null){
			if(q.response.equals("ERROR")){
				Alerts.doServerError(this);
			} else if(q.response.equals("TIMEOUT")){
				Alerts.doAlertResource(this,"ERROR0X0002",true);
			} else {
				switch(q.method){
					// Method 13 is the place faces request; other methods are ignored.
					case GridManager.OPTION_GET_PLACE_FRIENDS:
						try {
							JSONArray jsonFaces=new JSONArray(new JSONTokener(q.response));
							// An empty result keeps the old arrays and leaves the loading image
							// spinning with the list hidden.
							if(jsonFaces.length()>0){
								// Initialize and populate the arrays
								IDS=new int[jsonFaces.length()];CN=new String[jsonFaces.length()];ICO=new Drawable[jsonFaces.length()];
								LAT=new double[jsonFaces.length()];LON=new double[jsonFaces.length()];PATHS=new String[jsonFaces.length()];
								for(int i=0;i<jsonFaces.length();i++){
									JSONObject jsonObj=jsonFaces.getJSONObject(i);
									CN[i]=jsonObj.getString("cn");IDS[i]=jsonObj.getInt("faceid");
									JSONObject jsonLoc=jsonObj.getJSONObject("loc");
									LAT[i]=jsonLoc.getDouble("lat");LON[i]=jsonLoc.getDouble("lon");
									PATHS[i]=jsonObj.getString("photopath");
									// A cached photo is used at once; otherwise a placeholder is
									// shown and a request is queued, handled later in PhotoEvent.
									Bitmap photo=pm.getPhoto(IDS[i],PhotoManager.SIZE_100x100);
									if(photo!=null){
										ICO[i]=new BitmapDrawable(photo);
									} else {
										ICO[i]=PlaceTabFaces.this.getResources().getDrawable(MiscUtils.getIDDrawable("nofacefriend"));
										pm.postRequestPhoto(IDS[i],PhotoManager.SIZE_100x100,PATHS[i],PlaceTabFaces.this);
									}
								}
								runOnUiThread(new Runnable(){
									public void run(){
										PlaceTabFaces.this.list.setAdapter(new MyAdapter(getApplicationContext()));
										PlaceTabFaces.this.findViewById(MiscUtils.getID("view_loading")).setVisibility(View.GONE);
										PlaceTabFaces.this.findViewById(MiscUtils.getID("view_loading")).clearAnimation();
										PlaceTabFaces.this.list.setVisibility(View.VISIBLE);
									}
								});
							}
						} catch(JSONException e){Alerts.doAlertResource(this,"ERROR0X0080",true);}
						break;
				}
			}
		}
	}
	
	/**
	 * FRIENDS LIST ADAPTER
	 */
	private class MyAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    
	    public MyAdapter(Context context) {mInflater=LayoutInflater.from(context);}
	    public int getCount() {return IDS.length;}
	    /**
	     * The position itself is the item; data is read from the parallel arrays.
	     */
	    public Object getItem(int position){return position;}
	    public long getItemId(int position){return position;}

	    public View getView(int position,View convertView,ViewGroup parent){
	        ViewHolder holder;
	        // Rows are inflated once and reused through the holder, with the font set only at
	        // inflation.
	        if(convertView==null){
	            convertView=mInflater.inflate(MiscUtils.getIDLayout("place_tab_faces_row"),null);
	            holder=new ViewHolder();
	            holder.name=(TextView)convertView.findViewById(MiscUtils.getID("name"));
	            holder.name.setTypeface(AppSettings.textsFont);
	            holder.icon=(ImageView)convertView.findViewById(MiscUtils.getID("icon"));
	            convertView.setTag(holder);
	        } else {
	            holder=(ViewHolder)convertView.getTag();
	        }
	        holder.name.setText(CN[position]);
	        holder.icon.setImageDrawable(ICO[position]);
	        return convertView;
	    }

	    class ViewHolder {ImageView icon;TextView name;}
	}	
}
