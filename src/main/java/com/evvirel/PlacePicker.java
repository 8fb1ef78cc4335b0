/*
 * Lets the user search for nearby places and pick one to attach a place bell to, then hands the
 * new bell back to the caller. A search sends a request through the GridManager using the current
 * or grid location. GridEvent parses the reply, and on the UI thread updateList copies the places
 * into parallel arrays that the adapter reads by row index. Icons come from the IconsManager cache
 * or, when missing, are requested and arrive in IconEvent, which stores a copy for the matching
 * row. Tapping a row checks that the user has linked the place's network, then adds the bell and
 * finishes with RESULT_OK, or offers to open the profile screen.
 */
package com.evvirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.IconListener;
import com.evvirel.core.managers.IconsManager;
import com.evvirel.model.Bell;
import com.evvirel.model.Location;
import com.evvirel.model.Place;
import com.evvirel.model.PlacesInGridOptions;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PlacePicker extends Activity implements GridListener, IconListener {

    private ProgressDialog pd;
    private IconsManager iconsManager;

    private String currentQuery;

    /**
     * Parallel arrays indexed by list row and rebuilt together by updateList. They start empty, so
     * the adapter shows no rows until the first reply arrives.
     */
    private int[] ID = {};
    private Bitmap[] PIC = {};
    private String[] NAME = {};
    private String[] STATUS = {};
    private String[] SN = {};
    private String[] PATH = {};
    
    /**
     * Maps a place id to its network name and is rebuilt for every result. doAddBell reads it to
     * decide which linked account to require.
     */
    private SparseArray<String> placesNet;
 
    /**
     * Number of places asked for per search. A full page of this size gets one extra "more" row at
     * index TOP.
     */
    private final int TOP = 30;
    private GridManager gm;
    
    private ArrayList<Place> places;
    
    private RotateAnimation loadingAnim;
    
    private ListView list;
    
    private EditText searchTxt;
    
    private ImageButton btSearch;

	private ImageButton btClear;

	/**
     * Called when first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView lbl;

        // The title bar is styled only when the window has the standard title view and that view
        // sits inside a View parent.
        if ((lbl = (TextView) getWindow().findViewById(android.R.id.title)) != null){
    		ViewParent vp;
    		
    		if ((vp = lbl.getParent()) != null && vp instanceof View){
    			View v = (View) vp;
				v.setBackgroundColor(getResources().getColor(MiscUtils.getIDDrawable("titlebarcolor")));	
				lbl.setTypeface(AppSettings.titlesFont);

				if(AppSettings.useTitleShadow){
					lbl.setShadowLayer(1, -1, -1, Color.parseColor("#000000"));
				}
    		}
    	}
        
        /**
         * Loading animation
         */
        loadingAnim = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF,0.5f , RotateAnimation.RELATIVE_TO_SELF, 0.5f); 
        // Spins the loading view about its own centre, one turn per second, until the animation is
        // cleared.
        loadingAnim.setDuration(1000); 
    	loadingAnim.setRepeatCount(RotateAnimation.INFINITE);
    	
        
        setTitle(getResources().getString(MiscUtils.getIDString("app_name")));
        
        setContentView(MiscUtils.getIDLayout("place_picker"));
        	
        
        this.btSearch = (ImageButton) findViewById(MiscUtils.getID("search_do"));
        this.btClear  = (ImageButton) findViewById(MiscUtils.getID("search_clear"));
        
        searchTxt = (EditText)findViewById(MiscUtils.getID("search_txt"));
        searchTxt.setTypeface(AppSettings.textsFont);

        list = (ListView)findViewById(MiscUtils.getID("list"));
        ((TextView)this.findViewById(MiscUtils.getID("myTitle"))).setTypeface(AppSettings.titlesFont);
        
        btSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	doSearch(searchTxt.getText().toString());
            }
        });
        
        // Clearing runs a search with an empty query. doSearch skips it when the current query is
        // already empty.
        btClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	searchTxt.setText("");
            	doSearch("");
            }
        });
        
        
        gm = new GridManager(5);
        // Replies from both managers come back to this activity through GridEvent and IconEvent.
        gm.registerListener(this);
		iconsManager = new IconsManager(AppSettings.dbicons);
        
		findViewById(MiscUtils.getID("loading")).setVisibility(View.VISIBLE);
    	findViewById(MiscUtils.getID("loading")).startAnimation(loadingAnim);
        // Seeded with a value that differs from the empty search box, so the first doSearch call
        // below is not skipped as a repeat.
        currentQuery = "1";

		doSearch(searchTxt.getText().toString());
    	// Attaching the adapter after the search has started is harmless, because rows come from
    	// the arrays, which stay empty until a reply arrives.
    	list.setAdapter(new MyAdapter(getApplicationContext()));
        
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long rowId) {
				// Only place rows start a bell. The extra "more" row at index TOP ignores clicks.
				if(position < TOP){
					doAddBell(places.get(position).id);
				}
				
			}
		});
        
    }
    
    @Override
	protected void onDestroy() {
    	// Stops both managers so they stop posting events, and dismisses any progress dialog
    	// before the bitmaps are released.
    	gm.stop();
    	gm = null;
    	
    	btSearch.setOnClickListener(null);
    	btClear.setOnClickListener(null);
    	
    	iconsManager.stop();
    	iconsManager = null;
    	
    	if(pd != null){
    		pd.dismiss();
    	}
    	pd = null;

    	/**
         * Clear all bitmaps
         */
        for(int i=0; i < PIC.length; i++){
        	// Each stored icon is a private copy made in IconEvent, so it is recycled here. Empty
        	// slots, such as the "more" row, are skipped.
        	if(PIC[i] != null){
        		PIC[i].recycle();
        	}
        	PIC[i] = null;
        }
        
		super.onDestroy();
	}


	/**
	 * Skipped when q equals the current query. q is compared before trimming while the stored
	 * query is trimmed, so " cafe" after "cafe" still runs a new search.
	 */
	private void doSearch(String q) {
		if(!q.equals(this.currentQuery)){

			// Hides the soft keyboard before the list is replaced by the loading view.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btSearch.getApplicationWindowToken(), 0);

			this.currentQuery = q.trim();
			findViewById(MiscUtils.getID("list")).setVisibility(View.GONE);
			findViewById(MiscUtils.getID("loading")).setVisibility(View.VISIBLE);
			findViewById(MiscUtils.getID("loading")).startAnimation(loadingAnim);

			PlacesInGridOptions opt = new PlacesInGridOptions();

			// Prefers the device location held by main and falls back to the grid's stored
			// location.
			if(AppSettings.main.currentLocation != null){
				opt.lat = AppSettings.main.currentLocation.lat;
				opt.lon = AppSettings.main.currentLocation.lon;
			}else{
				opt.lat = AppSettings.myGrid.loc.lat;
				opt.lon = AppSettings.myGrid.loc.lon;
			}
			
			try {
				// The query is URL-encoded as UTF-8. If encoding throws, an empty query is sent
				// instead.
				opt.q = URLEncoder.encode(this.currentQuery, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				opt.q = "";
			}
			
			opt.top = this.TOP;
			opt.maxelapsed = 0;
			
			gm.doGetPlacesInGrid(AppSettings.gridUrl, opt);
		}
	}
	
	/** After a failed search the list shows again, and the same text can be searched again. */
	private void showSearchFailed() {
		runOnUiThread(new Runnable() {
			public void run() {
				currentQuery = null;
				findViewById(MiscUtils.getID("list")).setVisibility(View.VISIBLE);
				findViewById(MiscUtils.getID("loading")).setVisibility(View.GONE);
				findViewById(MiscUtils.getID("loading")).setAnimation(null);
			}
		});
	}

	/**
	 * The bell is added only when the user's account on the place's network has an snid. Places on
	 * "foursquare" need a foursquare account, and every other network needs a facebook account.
	 */
	private void doAddBell(final int placeid) {
		boolean valid = false;

		if(placesNet.get(placeid).equals("foursquare")){
			if(AppSettings.me.sns.get("foursquare") != null && AppSettings.me.sns.get("foursquare").snid != null){
				valid = true;
			}
		}else{
			if(AppSettings.me.sns.get("facebook") != null && AppSettings.me.sns.get("facebook").snid != null){
				valid = true;
			}
		}

		if(valid){
			// Modal, non-cancelable progress dialog. GridEvent dismisses it when the add-bell
			// reply arrives.
			pd = ProgressDialog.show(this, null, getResources().getString(MiscUtils.getIDString("loading")), false, false);

			Bell bell = new Bell();
			bell.placeid = placeid;
			bell.t = "place";
			bell.enabled = 1;
			bell.sn = placesNet.get(placeid);

			gm.addPlaceBell(AppSettings.gridUrl, bell);
		}else{
			
			// The format string takes the network name twice. "facebook" gives the facebook text,
			// and any other network gives the foursquare text.
			String strFormat = getResources().getString(MiscUtils.getIDString("bells_not_login_sn"));
			String strMsg;
			if(placesNet.get(placeid).equals("facebook")){
				strMsg = String.format(strFormat, "facebook", "facebook");
			}else{
				strMsg = String.format(strFormat, "foursquare", "foursquare");
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(strMsg)
			.setCancelable(false)
			.setPositiveButton(getResources().getString(MiscUtils.getIDString("button_yes")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Opens ProfileScreen with an "sn" extra naming the network the user should
					// link.
					Bundle b = new Bundle();
					if(placesNet.get(placeid)
							.equals("facebook")){
						b.putString("sn", "facebook");
					}else{
						b.putString("sn", "foursquare");	
					}
					
					Intent itProfile = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, PlacePicker.this, ProfileScreen.class);
					itProfile.putExtras(b);
					
					
					PlacePicker.this.startActivity(itProfile);
				}
			})
			.setNegativeButton(getResources().getString(MiscUtils.getIDString("button_no")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			// The dialog is skipped once the activity is finishing.
			if(!isFinishing()){
				builder.create().show();
			}
		}
	}
	
	
	/**
	 * Example: 12 places give arrays of length 12 and no extra row. 30 places (TOP) give arrays of
	 * length 31, whose last slot stays null and is drawn as the "more" row.
	 */
	private void updateList() {
		int tot =  places.size();
		
		if(tot == 0){
			// With zero results the alert is shown, and the method still continues, leaving the
			// list with zero rows.
			Alerts.doAlertResource(this, "noresults");
		}
		
		if(tot == TOP){
			tot++;
		}
		
		placesNet = new SparseArray<String>();
		
		findViewById(MiscUtils.getID("list")).setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("loading")).setVisibility(View.GONE);
		findViewById(MiscUtils.getID("loading")).setAnimation(null);
		
		
		// Arrays are replaced rather than cleared, so getCount picks up the new length from ID.
		this.ID = new int[tot];
		this.PIC = new Bitmap[tot];
		this.NAME = new String[tot];
		this.STATUS = new String[tot];
		this.SN = new String[tot];
		this.PATH = new String[tot];
		
		
		int idx = 0;
		for (Place pl : places) {
			this.ID[idx] = pl.id;
			this.PATH[idx] = pl.icon;
			this.SN[idx] = pl.sn;
			this.NAME[idx] = pl.cn;
			this.STATUS[idx] = MiscUtils.getFormatedDistance(pl.distance);
			// If two places share an id, the later one's network wins in this map.
			this.placesNet.put(pl.id, pl.sn);

			idx ++;
		}
		// Redraws the rows on screen from the new arrays.
		list.invalidateViews();	
	}


	/**
	 * Finds the row whose icon path matches the request and stores a private copy of the bitmap,
	 * on the UI thread that swaps in new places and their arrays.
	 */
	public void IconEvent(final IconsManager.QueueIconEntry entry) {
		// Failed icon replies are dropped. PIC stays null, so the row asks for the icon again the
		// next time it is drawn.
		if(entry.response.equals("ERROR") || entry.response.equals("TIMEOUT")){
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
		
		// i stops at the first place whose icon path equals the request. With no match it ends at
		// places.size() and nothing is stored.
		int i =0;
		for (Place pl : places) {
			if(entry.request.equals(pl.icon)){
				break;
			}
			i++;
		}


		if(i < places.size()){
			// Keeps a mutable ARGB_8888 copy and recycles the original, so only the copy remains.
			// onDestroy recycles it.
			PIC[i] = entry.photo.copy(Bitmap.Config.ARGB_8888,true);
			entry.photo.recycle();
			entry.photo = null;
			System.gc();

			// Only a visible row needs a redraw. Off-screen rows pick up PIC when they are next
			// drawn.
			if( i >= list.getFirstVisiblePosition() && i <= list.getLastVisiblePosition()){
				//If the photo is visible now, then update the list
				runOnUiThread(new Runnable() {
				     public void run() { list.invalidateViews(); }
				});
			}
		}
			}
		});
	}
	

	/**
	 * Routes a reply by entry.method. On ERROR or TIMEOUT it alerts and, for a place search,
	 * restores the list. Any reply ends by dismissing the progress dialog if one is showing.
	 */
	public void GridEvent(GridManager.QueueEntry entry) {
		if (entry.response.equals("ERROR")) {
			Alerts.doServerError(this);
			if(entry.method == GridManager.OPTION_GRID_PLACES_GET)showSearchFailed();
		} else if(entry.response.equals("TIMEOUT")){
			Alerts.doAlertResource(this, "ERROR0X0002", true);
			if(entry.method == GridManager.OPTION_GRID_PLACES_GET)showSearchFailed();
		} else {
			JSONArray jsonGrid = null;
			switch(entry.method){
				case GridManager.OPTION_GRID_PLACES_GET:
					
					try {
						// This local list shadows the ListView field within this case. It is
						// filled completely before being handed over, so the UI never sees a
						// half-built list.
						final ArrayList<Place> list = new ArrayList<Place>();
			
						jsonGrid = new JSONArray(new JSONTokener(entry.response));
						for(int i=0; i< jsonGrid.length(); i++){
							JSONObject jf = jsonGrid.getJSONObject(i);
							
							Place pl = new Place();
							
							// category, iconurl and loc (with its distance) are read only when
							// present and not null. cn, placeid and sn are required, and a missing
							// one throws JSONException and raises the alert below.
							if(!jf.isNull("category")){
								pl.subcn = jf.getString("category");
							}
							
							pl.cn = jf.getString("cn");
							
							if(!jf.isNull("iconurl")){
								pl.icon = jf.getString("iconurl");
							}
							if(!jf.isNull("loc")){
								JSONObject loca = jf.getJSONObject("loc");
								// The Location takes lat, lon, c and l from the reply. The
								// remaining constructor arguments are fixed.
								pl.loc = new Location("", -1, -1, loca.getDouble("lat"), loca.getDouble("lon"), 0, 0, -1, loca.getString("c"), loca.getString("l"));
								if(!loca.isNull("distance")){
									pl.distance = loca.getInt("distance");
								}
							}
							pl.id = jf.getInt("placeid");
							pl.sn = jf.getString("sn");

							list.add(pl);
						}
						
						// Swapped in on the UI thread together with the arrays that IconEvent fills.
						runOnUiThread(new Runnable() {
							public void run() { places = list; updateList(); }
						});
					} catch (JSONException e) {
						e.printStackTrace();
						Alerts.doAlertResource(this, "ERROR0X0052", true);
					}
				
					
					break;
					
				case GridManager.OPTION_GRID_BELLS_ADD_PLACE:
					try {
						jsonGrid = new JSONArray(new JSONTokener(entry.response));
						// Only the first object is checked. When it has no "err" field, the bell
						// counts as added.
						JSONObject json = jsonGrid.getJSONObject(0);
						
						if(json.isNull("err")){
							
							// Refreshes the bells, returns bellid, sn and placecn to the caller
							// with RESULT_OK, and closes the picker.
							AppSettings.main.updateBells();
							
							Bundle bundle = new Bundle();
			            	
			            	Intent mIntent = new Intent();
			            	
			            	bundle.putInt("bellid", json.getInt("bellid"));
			            	bundle.putString("sn", json.getString("sn"));
			            	bundle.putString("placecn", json.getString("placecn"));
			            	
			            	mIntent.putExtras(bundle);
			            	
		        	       	setResult(RESULT_OK, mIntent);
		        	    	finish();
							
						}else{
							Alerts.doAlertResource(this, "ERROR0X0053", true);
						}
						
					} catch (JSONException e) {
						Alerts.doAlertResource(this, "ERROR0X0054", true);
					}
					
					break;
			}
		}
		
		// Runs for every reply. For searches pd is usually null, because only doAddBell creates
		// it.
		if(pd != null){
			pd.dismiss();
		}
	}
	

    /**
     * The row count follows ID.length, and both item and id are just the row position.
     */
    private class MyAdapter extends BaseAdapter {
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

            // A recycled LinearLayout supplies its stored holder only for place rows. Position TOP
            // always inflates the "more" row without a holder, and every other case inflates a
            // fresh place row.
            if(position < TOP && convertView != null && convertView instanceof LinearLayout){
            	holder = (ViewHolder) convertView.getTag();
            }else if(position == TOP){
            	convertView = mInflater.inflate(MiscUtils.getIDLayout("place_picker_row_more"),null);
            }else{
	            convertView = mInflater.inflate(MiscUtils.getIDLayout("place_picker_row"),null);
                holder = new ViewHolder();
                
                holder.name = (TextView) convertView.findViewById(MiscUtils.getID("row_place_h1"));
                holder.name.setTypeface(AppSettings.textsFont);
                holder.pic = (ImageView) convertView.findViewById(MiscUtils.getID("pic"));
                holder.date = (TextView) convertView.findViewById(MiscUtils.getID("row_place_h2"));
                holder.date.setTypeface(AppSettings.textsFont);
                holder.snpic = (ImageView) convertView.findViewById(MiscUtils.getID("row_sn_ico"));

                convertView.setTag(holder);
            }

            // The "more" row has no holder, so only place rows are bound to data.
            if(position < TOP && holder != null){
            	holder.name.setText(NAME[position]);
                holder.date.setText(STATUS[position]);

                // Icon order is the stored copy in PIC, then the IconsManager cache, otherwise an
                // asynchronous request that IconEvent answers. While the request is pending, the
                // image view keeps whatever it showed before.
                if(PIC[position] == null){
                	Bitmap ic = iconsManager.getIcon(PATH[position]);
                	
                	if(ic == null){
                		iconsManager.postRequestIcon(PATH[position], PlacePicker.this);
                	}else{
                    	holder.pic.setImageBitmap(ic);
                	}
                }else{
                	holder.pic.setImageBitmap(PIC[position]);
                }
                // Badges exist only for facebook, foursquare and twitter. Any other value leaves
                // snpic unchanged, which on a reused row is the previous badge.
                if(SN[position].equals("facebook")){
                	holder.snpic.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("facebook")));
                }else if(SN[position].equals("foursquare")){
                	holder.snpic.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("foursquare")));
                }else if(SN[position].equals("twitter")){
                	holder.snpic.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("twitter")));
                }
            }
            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView date;
            ImageView pic;
            ImageView snpic;
        }
    }

    
    
}
