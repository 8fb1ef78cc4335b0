/*
 * Runs a text search over faces, places and map addresses and returns the row the user picks to
 * the calling activity. A tap on the search button sends the trimmed query to the grid server
 * through GridManager and, 500 ms later, starts a Geocoder lookup on a worker thread. When each
 * part is done it bumps the shared complete counter on the UI thread, rebuilds its rows of the
 * parallel per-group tables, and installs a fresh adapter that reads those tables. Group 0 holds
 * faces, 1 places and 2 geocoded locations, and that index is shared by the tables, the GROUPS
 * titles and the click handler. Missing face photos and place icons are requested from
 * PhotoManager and IconsManager, whose callbacks patch ICO and refresh the list; choosing a row
 * puts a Face, Place or Location in the result Intent and finishes.
 */
package com.evvirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.IconListener;
import com.evvirel.core.managers.IconsManager;
import com.evvirel.core.managers.PhotoListener;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.core.wr.WRManager;
import com.evvirel.model.Face;
import com.evvirel.model.MapAddress;
import com.evvirel.model.MapItem;
import com.evvirel.model.Place;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

//-----------------------------------------------------------------------------
/**
 * Search Screen
 */
//-----------------------------------------------------------------------------
public class SearchScreen extends Activity implements GridListener, PhotoListener,
IconListener {

	/**
	 * Group titles read from string resources; their count of three sets getGroupCount, so every
	 * table below must have that many rows.
	 */
	private String[] GROUPS;
	/**
	 * Parallel tables indexed [group][row]: within a group every row must have the same length as
	 * CN[group], because the adapter takes the child count from CN and reads the other tables at
	 * the same index.
	 */
	private int[][] IDS=new int[0][];
	private String[][] CN=new String[0][];
	private String[][] PATHS=new String[0][];
	private String[][] ICON=new String[0][];
	/**
	 * Row images; an entry stays null for a place whose icon was not cached until IconEvent fills
	 * it.
	 */
	private Drawable[][] ICO=new Drawable[0][];
	private double[][] LAT=new double[0][];
	private double[][] LON=new double[0][];
	/**
	 * Second text line of a row: for faces the formatted location time plus " @ " and the place
	 * name, empty for places and locations.
	 */
	private String[][] UPDATE=new String[0][];
	private String[][] SN=new String[0][];
	
	private ExpandableListView list;
	private ImageView btSearch;
	private ImageView btClear;
	private EditText searchText;
	private ImageView loading;
	private RotateAnimation loadingAnim;
	
	private GridManager gm;
	private PhotoManager pm;
	private IconsManager im;
	private WRManager wm;
	/**
	 * Screen density, used to turn the fixed padding and text sizes in getGenericView into pixels.
	 */
	private float scale;
	
	/**
	 * Raw results of the last search: addresses come from the geocoder thread, faces and places
	 * from GridEvent, and the fill methods copy them into the tables.
	 */
	private ArrayList<MapAddress> itemsAddress;
	private ArrayList<MapItem> itemsMapFaces;
	private ArrayList<MapItem> itemsMapPlaces;

	/**
	 * Number of search parts (grid reply, geocoder lookup) finished since the last doSearch; once
	 * it passes 1 both are in and the spinner is hidden.
	 */
	int complete=0;
	//----------------------------------------------------------------------------- 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    // Full turn about the view's own center every 1000 ms, repeated until a fill method clears
	    // it after both parts finish.
	    loadingAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 
                .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
	    loadingAnim.setDuration(1000);
	    loadingAnim.setRepeatCount(Animation.INFINITE);		    
		
		// Window features must be requested before setContentView, which is why the window is set
		// up ahead of the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//Set windows fullsize and no title
	    scale = getResources().getDisplayMetrics().density;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
	
		pm = new PhotoManager(AppSettings.db);
		gm = new GridManager(5);
		// Replies to searchMapItems come back through GridEvent, registered here.
		gm.registerListener(this);
		im = new IconsManager(AppSettings.dbicons);
		wm = new WRManager();
		GROUPS = new String[3];
		GROUPS[0] = getResources().getString(MiscUtils.getIDString("search_group_faces"));
		GROUPS[1] = getResources().getString(MiscUtils.getIDString("search_group_places"));
		GROUPS[2] = getResources().getString(MiscUtils.getIDString("search_group_locations"));
		
		// Three empty rows per table so the adapter shows all three headers with a count of 0
		// before any search.
		IDS=new int[3][0];
		CN=new String[3][0];
		ICON=new String[3][0];
		PATHS=new String[3][0];
		ICO=new Drawable[3][0];
		LAT=new double[3][0];
		LON=new double[3][0];
		UPDATE=new String[3][0];
		SN=new String[3][0];

		//Empty initial lists
		itemsMapFaces = new ArrayList<MapItem>();
		itemsMapPlaces= new ArrayList<MapItem>();
		itemsAddress= new ArrayList<MapAddress>();
		
		setContentView(MiscUtils.getIDLayout("search"));
		
		list=(ExpandableListView) findViewById(MiscUtils.getID("list"));

		list.setOnChildClickListener(new OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Bundle bundle = new Bundle();
				Intent mIntent = new Intent();//Data Intent
				Face f=new Face();
				Place p=new Place();
				
				// groupPosition picks which object is returned under "face", "place" or
				// "location"; each case sets RESULT_OK and finishes.
				switch(groupPosition){
				case 0:/*FACE*/
					// A face already in AppSettings.myGrid.faces is returned whole; otherwise one
					// is built from the row with only id, name and a Location holding the row's
					// latitude and longitude, the other Location arguments being empty, -1 or
					// null.
					if(AppSettings.myGrid.faces.containsKey(IDS[0][childPosition])){
						f=AppSettings.myGrid.faces.get(IDS[0][childPosition]);//grab from my settings
					}
					else{
						f.id=IDS[0][childPosition];
						f.cn=CN[0][childPosition];
						f.loc=new com.evvirel.model.Location("",-1,-1,LAT[0][childPosition],LON[0][childPosition],-1,-1,-1,null,null);
					}	
				bundle.putSerializable("face", f);
				mIntent.putExtras(bundle);
				setResult(RESULT_OK, mIntent);
				finish();
				break;
				case 1:/*PLACE*/
					// Place built from the row; icon can be null when the server sent no iconurl.
					p.cn=CN[1][childPosition];
					p.id=IDS[1][childPosition];
					p.icon=ICON[1][childPosition];
					p.sn=SN[1][childPosition];
					p.loc=new com.evvirel.model.Location("",-1,-1,LAT[1][childPosition],LON[1][childPosition],-1,-1,-1,null,null);
					bundle.putSerializable("place", p);
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent);
					finish();				
					break;
				case 2:/*LOCATION*/
					// Address rows return only a Location with the geocoded coordinates.
					com.evvirel.model.Location loc=new com.evvirel.model.Location("",-1,-1,LAT[2][childPosition],LON[2][childPosition],-1,-1,-1,null,null);
					bundle.putSerializable("location", loc);
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent);
					finish();
					break;
				default:break;
				}
				// Returning false leaves the click unconsumed; the activity is already finishing.
				return false;
			}});

		//Loading image
		loading=(ImageView)findViewById(MiscUtils.getID("search_loading"));

		btSearch = (ImageButton) findViewById(MiscUtils.getID("search_do"));
		btClear=(ImageButton) findViewById(MiscUtils.getID("search_clear"));

		searchText=(EditText) findViewById(MiscUtils.getID("search_textfield"));
		searchText.setTypeface(AppSettings.textsFont);
		searchText.setSingleLine();

		loading = (ImageView) findViewById(MiscUtils.getID("search_loading"));

		
		//Click
		btSearch.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				doSearch();
			}});
		//Click
		btClear.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				searchText.setText("");
			}});

		//Open soft keyboard
		new Handler().postDelayed(new Runnable() {                
		    // Shows the keyboard for the search field 200 ms after onCreate, forced with
		    // SHOW_FORCED.
		    public void run() {
		        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
		    }
		}, 200L);		
		
		IDS=new int[3][0];
		CN=new String[3][0];
		ICON=new String[3][0];
		PATHS=new String[3][0];
		ICO=new Drawable[3][0];
		LAT=new double[3][0];
		LON=new double[3][0];
		UPDATE=new String[3][0];
		SN=new String[3][0];

		list.setAdapter(new MyExpandableListAdapter(getApplicationContext()));
		
	}

	//----------------------------------------------------------------------------- 
	@Override
	protected void onDestroy(){
		// Stops the four managers created in onCreate and drops their references; the two button
		// listeners are cleared as well.
		super.onDestroy();
		loadingAnim=null;
		btClear.setOnClickListener(null);
		btSearch.setOnClickListener(null);
		gm.stop();
		gm=null;
		pm.stop();
		pm=null;
		im.stop();
		im=null;
		wm.stop();
		wm=null;
	}	
	//-----------------------------------------------------------------------------           	
	private void doSearch(){
		// An empty field does nothing; the check uses the untrimmed text, so a field holding only
		// spaces still searches and sends "" to the grid.
		if(!searchText.getText().toString().equals("")){
		loading.setVisibility(View.VISIBLE);
		loading.startAnimation(loadingAnim);		
			// For "  Rome " the grid gets "Rome", while the geocoder below gets the field's text
			// as it is when that task runs.
			String q=searchText.getText().toString().trim();//strip leading/trailing spaces
			gm.searchMapItems(AppSettings.gridUrl, q);
			// Both parts count on the UI thread, so no reply is counted before this reset.
			complete=0;
		      // The geocoder lookup starts 500 ms later on its own thread, because
		      // getFromLocationName blocks.
		      new Handler().postDelayed(new Runnable() {
		            public void run() {
		            // Text is read when the delayed task runs, 500 ms after the tap, so edits made
		            // in between reach the geocoder but not the grid query.
		            final String typed = searchText.getText().toString();
		            new Thread(new Runnable() {
		            public void run() {
						// Earlier addresses are dropped first, so a failed lookup leaves the group
						// empty.
						itemsAddress.clear();
						Geocoder geoCoder = new Geocoder(getApplicationContext());
						try {
							// The geocoder takes the text as typed, untrimmed.
							String q = typed;
							// At most 100 matches are asked for.
							List<Address> addresses = geoCoder.getFromLocationName(q,100);
						
							if (addresses.size() > 0) {

								for (Address addr : addresses) {
									MapAddress pl=new MapAddress();
									pl.lat=addr.getLatitude();
									pl.lon=addr.getLongitude();
									pl.addr="";
									// Each address line is followed by a newline: lines "Via Roma
									// 1" and "Milano" give "Via Roma 1\nMilano\n". With no lines
									// getMaxAddressLineIndex is -1 and addr stays empty.
									for(int i=0;i<=addr.getMaxAddressLineIndex();i++){
										pl.addr+=addr.getAddressLine(i);
										pl.addr+="\n";
									}
									itemsAddress.add(pl);
								}
							}

						} 
					    catch (IOException e) {
					    				// The return still runs the finally block, so a failed
					    				// lookup is counted as done with an empty address list.
					    				return;
					    			}		 
					finally{
						// Posted whether the lookup succeeded or failed, so this part is counted
						// and the spinner can stop.
						runOnUiThread(addressesDone);
					}
		            }
		            }).start();
		            }
		        }, 500);		
		}
	}
	//----------------------------------------------------------------------------- 	
	@Override
	public void GridEvent(GridManager.QueueEntry entry) {

		// Error and timeout replies count as done and leave the items shown before.
		if (entry.response.equals("ERROR")) {Alerts.doServerError(this);runOnUiThread(mapItemsDone);return;}
		if (entry.response.equals("TIMEOUT")) {Alerts.doAlertResource(this, "ERROR0X0002", true);runOnUiThread(mapItemsDone);return;}
		
		// Only search replies are parsed; other methods end here without counting a part.
		switch (entry.method){
		case GridManager.OPTION_SEARCH_MAP_ITEMS:
			// Fresh lists, so a reply with an "err" field, or a failed parse, leaves only what was
			// read before it.
			itemsMapFaces = new ArrayList<MapItem>();
			itemsMapPlaces= new ArrayList<MapItem>();
			try {
				JSONObject json = new JSONObject(new JSONTokener(entry.response));
				// A non-null "err" skips both arrays and both groups come out empty.
				if (json.isNull("err")) {
				JSONArray jsonArr = json.getJSONArray("faces");
				
				for (int i=0; i<jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					MapItem mi=new MapItem();
					mi.id=jsonObj.getInt("faceid");
					mi.photopath=jsonObj.getString("photopath");
					mi.cn=jsonObj.getString("cn");
					mi.icon=jsonObj.getString("iconurl");	
					JSONObject jsonC = jsonObj.getJSONObject("loc");
					mi.lat=jsonC.getDouble("lat");
					mi.lon=jsonC.getDouble("lon");
					// loc.cn becomes the place name shown after " @ "; absent, null or empty
					// leaves placecn unset.
					if(! jsonC.isNull("cn") && (! jsonC.getString("cn").equals("")))
						mi.placecn=jsonC.getString("cn");
					// A missing or empty locupdts is stored as 0, which fillMapItems treats as no
					// time to show.
					if(! jsonC.isNull("locupdts") && (! jsonC.getString("locupdts").equals("")))
						mi.update=jsonC.getLong("locupdts");
					else
						mi.update=0;
					itemsMapFaces.add(mi);
				}
				
				jsonArr = json.getJSONArray("places");
				
				for (int i=0; i<jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.getJSONObject(i);
					MapItem mi=new MapItem();
					mi.id=jsonObj.getInt("placeid");
					mi.sn=jsonObj.getString("sn");
					mi.cn=jsonObj.getString("cn");
					// iconurl may be null for places; then icon stays unset.
					if(!jsonObj.isNull("iconurl"))				
						mi.icon=jsonObj.getString("iconurl");
					JSONObject jsonC = jsonObj.getJSONObject("loc");
					mi.lat=jsonC.getDouble("lat");
					mi.lon=jsonC.getDouble("lon");
					itemsMapPlaces.add(mi);
				}	
				}

			} catch (JSONException e) {Alerts.doAlertResource(this, "ERROR0X0061", true);}
			finally{									
				// Posted even after a parse error, so the part is counted and whatever faces and
				// places were read before the error are shown.
				runOnUiThread(mapItemsDone);
			}
		}
	}

	// Each part of a search is counted and its tables rebuilt on the UI thread, so the list
	// never reads tables that are being rebuilt.
	private final Runnable addressesDone = new Runnable(){
		public void run(){
			// The increment comes before the fill, so the fill sees this part already counted.
			complete++;
			fillAddress();
		}};
	private final Runnable mapItemsDone = new Runnable(){
		public void run(){
			complete++;
			fillMapItems();
		}};
	
	//-----------------------------------------------------------------------------	
	private void fillAddress(){
		// Example: addresses finish first, complete is 1 and the spinner keeps turning; when the
		// grid reply follows, complete is 2 and fillMapItems hides it.
		if(complete>1){
			runOnUiThread(new Runnable(){
				public void run(){
					loading.setVisibility(View.GONE);
					loading.setAnimation(null);
				}});
		}
			
		// Group 2 rows are rebuilt at the new size; IDS, ICON and SN keep default values because
		// addresses have none.
		int sizeAddr=itemsAddress.size();		
		//Addresses
		IDS[2]=new int[sizeAddr];
		CN[2]=new String[sizeAddr];
		ICON[2]=new String[sizeAddr];
		ICO[2]=new Drawable[sizeAddr];
		LAT[2]=new double[sizeAddr];
		LON[2]=new double[sizeAddr];
		UPDATE[2]=new String[sizeAddr];
		SN[2]=new String[sizeAddr];
		
		for(int i=0;i<sizeAddr;i++){
		CN[2][i]=itemsAddress.get(i).addr;
		LAT[2][i]=itemsAddress.get(i).lat;
		LON[2][i]=itemsAddress.get(i).lon;
		// Every address row shows the same pin drawable.
		ICO[2][i]=getResources().getDrawable(MiscUtils.getIDDrawable("pin"));
		UPDATE[2][i]="";
		}
		
		runOnUiThread(new Runnable(){
			public void run(){
				// A new adapter makes the list re-read all tables, including the counts in the
				// headers.
				list.setAdapter(new MyExpandableListAdapter(getApplicationContext()));
			}});
	}
	//-----------------------------------------------------------------------------	
	private void fillMapItems(){
		if(complete>1){
				runOnUiThread(new Runnable(){
					public void run(){
						loading.setVisibility(View.GONE);
						loading.setAnimation(null);
					}});

		}
			
			// Face and place rows are rebuilt from the lists GridEvent filled; PATHS is kept only
			// for faces, where it feeds photo requests.
			int sizeFaces=itemsMapFaces.size();
			int sizePlaces=itemsMapPlaces.size();
			Bitmap bm;
			
		//Faces
		IDS[0]=new int[sizeFaces];
		PATHS[0]=new String[sizeFaces];
		CN[0]=new String[sizeFaces];
		ICON[0]=new String[sizeFaces];
		ICO[0]=new Drawable[sizeFaces];
		LAT[0]=new double[sizeFaces];
		LON[0]=new double[sizeFaces];
		UPDATE[0]=new String[sizeFaces];
		SN[0]=new String[sizeFaces];

		for(int i=0;i<sizeFaces;i++){
		CN[0][i]=itemsMapFaces.get(i).cn;				
		IDS[0][i]=itemsMapFaces.get(i).id;				
		LAT[0][i]=itemsMapFaces.get(i).lat;				
		LON[0][i]=itemsMapFaces.get(i).lon;				
		ICON[0][i]=itemsMapFaces.get(i).icon;				
		PATHS[0][i]=itemsMapFaces.get(i).photopath;			
		// A non-zero update is formatted by MiscUtils.formatVisibilityLabel; 0 gives an empty
		// label.
		if(itemsMapFaces.get(i).update!=0){
			UPDATE[0][i]=MiscUtils.formatVisibilityLabel(itemsMapFaces.get(i).update);
		}
		else{
			UPDATE[0][i]="";
		}

		// The place name is appended even to an empty label: update 0 with placecn "Cafe" gives "
		// @ Cafe".
		if(itemsMapFaces.get(i).placecn!=null && !itemsMapFaces.get(i).placecn.equals(""))
			UPDATE[0][i]+=" @ "+itemsMapFaces.get(i).placecn;			
		// Uses the cached 100x100 photo if present; otherwise a placeholder is shown and the photo
		// is requested by id and path, arriving later in PhotoEvent.
		bm=pm.getPhoto(IDS[0][i], PhotoManager.SIZE_100x100);
		if(bm!=null){
			ICO[0][i]= new BitmapDrawable(bm);
		}
		else{
			ICO[0][i]=getResources().getDrawable(MiscUtils.getIDDrawable("nofacefriend"));
			pm.postRequestPhoto(IDS[0][i], PhotoManager.SIZE_100x100, PATHS[0][i] ,this);
			}
		}		
		
		//Places
		IDS[1]=new int[sizePlaces];
		CN[1]=new String[sizePlaces];
		ICON[1]=new String[sizePlaces];
		ICO[1]=new Drawable[sizePlaces];
		LAT[1]=new double[sizePlaces];
		LON[1]=new double[sizePlaces];
		UPDATE[1]=new String[sizePlaces];
		SN[1]=new String[sizePlaces];
		
		for(int i=0;i<sizePlaces;i++){
		CN[1][i]=itemsMapPlaces.get(i).cn;				
		IDS[1][i]=itemsMapPlaces.get(i).id;				
		LAT[1][i]=itemsMapPlaces.get(i).lat;				
		LON[1][i]=itemsMapPlaces.get(i).lon;				
		ICON[1][i]=itemsMapPlaces.get(i).icon;				
		SN[1][i]=itemsMapPlaces.get(i).sn;				
		UPDATE[1][i]="";
		// A cached icon is used at once; otherwise ICO stays null and the icon is requested by
		// URL, arriving in IconEvent.
		bm=im.getIcon(itemsMapPlaces.get(i).icon);
		if(bm!=null)
			ICO[1][i]= new BitmapDrawable(bm);
			else
			im.postRequestIcon(itemsMapPlaces.get(i).icon, this);
		}	

		runOnUiThread(new Runnable(){
			public void run(){
				list.setAdapter(new MyExpandableListAdapter(getApplicationContext()));
			}});

	}
	//----------------------------------------------------------------------------    
	@Override
	public void IconEvent(IconsManager.QueueIconEntry entry) {
		// Only successful replies change rows; the list gets a new adapter once for each matching
		// place.
		if (entry.response.equals("OK")){
			// Every place whose icon URL matches is updated.
			for(int i=0;i<IDS[1].length;i++){
				if(ICON[1][i]!=null && ICON[1][i].equals(entry.request)){
					ICO[1][i]=new BitmapDrawable(entry.photo);
					runOnUiThread(new Runnable(){
						public void run(){
							list.setAdapter(new MyExpandableListAdapter(getApplicationContext()));
						}});	
				}
				}
		}
	}
	//----------------------------------------------------------------------------    
	@Override
	public void PhotoEvent(PhotoManager.QueuePhotoEntry entry) {
		// Only the first face row with this id gets the photo, because the loop returns after it.
		if (entry.response.equals("OK")){
			for(int i=0;i<IDS[0].length;i++){
				if(entry.id==IDS[0][i]){
					ICO[0][i]=new BitmapDrawable(entry.photo);
					runOnUiThread(new Runnable(){
						public void run(){
							list.setAdapter(new MyExpandableListAdapter(getApplicationContext()));
						}});				
					return;
				}
				}
		}
	}    
	//----------------------------------------------------------------------------
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
	    private LayoutInflater mInflater;

	    public MyExpandableListAdapter(Context context) {
	      mInflater = LayoutInflater.from(context);
	    }

	    public Object getChild(int groupPosition, int childPosition) {
	      return CN[groupPosition][childPosition];
	    }

	    public long getChildId(int groupPosition, int childPosition) {
	      // Ids are the row index, unique only within a group.
	      return (long) childPosition;
	    }

	    public int getChildrenCount(int groupPosition) {
	      // Child count comes from CN alone.
	      return CN[groupPosition].length;
	    }

	    /**
	     * Builds a plain 64-pixel-high text row padded by 36 dp, with text sized 18 or 16 times
	     * density depending on AppSettings.isLarge.
	     */
	    public TextView getGenericView() {
	      // Layout parameters for the ExpandableListView
	      AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
	          ViewGroup.LayoutParams.FILL_PARENT, 64);

	      TextView textView = new TextView(getApplicationContext());
	      textView.setTextColor(getResources().getColor(MiscUtils.getIDDrawable("textColor")));
	      textView.setLayoutParams(lp);
	      // Align the text to the bottom left
	      textView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
	      // Set the text starting position
	      textView.setPadding((int)(36 * scale), 0, 0, 0);
	      if(AppSettings.isLarge)
	    	  textView.setTextSize(18 * scale);
	      else
	    	  textView.setTextSize(16 * scale);

	      return textView;
	    }

	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
	        View convertView, ViewGroup parent) {
	      ViewHolder holder;

	      // Rows are inflated once and then recycled; the ViewHolder kept in the tag spares the
	      // view lookups on reuse.
	      if (convertView == null) {
	        //Getting view from the layout file
	        convertView = mInflater.inflate(MiscUtils.getIDLayout("search_row"), null);

	        holder = new ViewHolder();
	        holder.name = (TextView) convertView.findViewById(MiscUtils.getID("name"));
	        holder.name.setTypeface(AppSettings.textsFont);
	        holder.icon = (ImageView) convertView.findViewById(MiscUtils.getID("icon"));
	        holder.update = (TextView) convertView.findViewById(MiscUtils.getID("upd"));
	        holder.update.setTypeface(AppSettings.textsFont);
	        convertView.setTag(holder);
	      } else {
	        // Get the ViewHolder back to get fast access to the TextViews.
	        holder = (ViewHolder) convertView.getTag();
	      }

	      holder.name.setText(CN[groupPosition][childPosition]);
	      // A null ICO entry, such as a place whose icon has not arrived, shows no image.
	      holder.icon.setImageDrawable(ICO[groupPosition][childPosition]);
	      holder.update.setText(UPDATE[groupPosition][childPosition]);
	      return convertView;
	    }

	    public Object getGroup(int groupPosition) {
	      return GROUPS[groupPosition];
	    }

	    public int getGroupCount() {
	      return GROUPS.length;
	    }

	    public long getGroupId(int groupPosition) {
	      return groupPosition;
	    }

	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
	        ViewGroup parent) {
	      // Header shows title and count, so three faces give the faces title followed by " (3)";
	      // a new header view is inflated on each call.
	      TextView textView = (TextView) getLayoutInflater().inflate(MiscUtils.getIDLayout("search_header"), null);
	      StringBuilder sb=new StringBuilder(50);
	      sb.append(getGroup(groupPosition).toString()).append(" (");
	      sb.append(CN[groupPosition].length).append(")");
	      textView.setText(sb.toString());
	      return textView;
	    }

	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	      return true;
	    }

	    public boolean hasStableIds() {
	      return true;
	    }

	    class ViewHolder {
	      TextView name;
	      ImageView icon;
	      TextView update;
	    }
	  }
}
