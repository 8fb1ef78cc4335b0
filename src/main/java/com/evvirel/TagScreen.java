/*
 * Lets the user check in to the place passed in the "place" extra, and tag friends when that
 * place's sn is "facebook". A friend search goes through GridManager, and its answer arrives in
 * GridEvent, which fills facesListOut and rebuilds the listOut rows. Tapping a row moves the face
 * between facesListOut and facesListIn (shown in listOut and listIn), and taken records who is
 * tagged so later searches leave them out. The OK button sends a plain or a tagged check-in; on
 * success GridEvent shows a toast and closes the screen.
 */
package com.evvirel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.PhotoListener;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Face;
import com.evvirel.model.EvviRelGridOptions;
import com.evvirel.model.Location;
import com.evvirel.model.Place;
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

public class TagScreen extends Activity implements GridListener, PhotoListener {

	private LayoutInflater mInflater;
 
	private LinearLayout listIn;
	private LinearLayout listOut;
	private EditText msg;

	private Button btOk;
	private ImageButton btSearch;
	private ImageButton btClear;
	private EditText searchTxt;
	private RotateAnimation loadingAnim;
	
	private Place place;
	
	private GridManager gm;
	private PhotoManager pm;

	private ProgressDialog pd;	
	
	/**
	 * Maximum number of faces asked for in each search, sent as options.top.
	 */
	private final int TOP = 30;
	/**
	 * Faces chosen for tagging, mirrored by the rows in listIn; whether it is empty decides
	 * between a plain check-in and a tagged one.
	 */
	private ArrayList<Face> facesListIn = new ArrayList<Face>();
	/**
	 * Search results that are not tagged, mirrored by the rows in listOut and refilled on each
	 * search result.
	 */
	private ArrayList<Face> facesListOut = new ArrayList<Face>();
	/**
	 * Ids of the tagged faces, stored as id to id; get returns 0 for a missing key, so GridEvent
	 * treats a nonzero value as tagged.
	 */
	SparseIntArray taken = new SparseIntArray();

	/**
	 * Trimmed text of the last query sent; doSearch compares against it to skip repeated requests.
	 */
	private String currentQuery = "";
	/**
	 * Sent unchanged as options.onlyFriends with every search.
	 */
	private int onlyFriends = 1;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		
		// Gives the parent of the platform title view the app's title bar color and sets the title
		// font; skipped when the window has no such title view.
		TextView titleView = (TextView)getWindow().findViewById(android.R.id.title);
		if ( titleView != null ) {
		      ViewParent parent = titleView.getParent();
		      if ( parent != null && (parent instanceof View) ) {
		        View parentView = (View)parent;
		        parentView.setBackgroundColor(getResources().getColor(MiscUtils.getIDDrawable("titlebarcolor")));
		        titleView.setTypeface(AppSettings.titlesFont);
		        if(AppSettings.useTitleShadow)
		        	titleView.setShadowLayer(1.0f, -1.0f, -1.0f, Color.parseColor("#000000"));
		      }
		}
		
		
		mInflater = LayoutInflater.from(this);
		if(getIntent().getExtras()!=null)
			place = (Place) getIntent().getExtras().getSerializable("place");

		// Spins the loading view a full turn per second around its center, repeating until
		// updateList clears it.
		loadingAnim  = new RotateAnimation(0, 360,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		loadingAnim.setDuration(1000);
		loadingAnim.setRepeatCount(Animation.INFINITE);		
		
		String strFormat = getResources().getString(MiscUtils.getIDString("tag_title"));
		// place.cn fills the format slot of the tag_title string, so place must be present in the
		// extras.
		String strMsg = String.format(strFormat, place.cn);
		setTitle(getResources().getString(MiscUtils.getIDString("app_name")) + ": " + strMsg);
		
		setContentView(MiscUtils.getIDLayout("tag"));

		btSearch = (ImageButton) findViewById(MiscUtils.getID("search_do"));
		btClear = (ImageButton) findViewById(MiscUtils.getID("search_clear"));
		searchTxt = (EditText) findViewById(MiscUtils.getID("search_txt"));
		searchTxt.setTypeface(AppSettings.textsFont);
		listIn = (LinearLayout) findViewById(MiscUtils.getID("list_in"));
		listOut = (LinearLayout) findViewById(MiscUtils.getID("list_out"));
		btOk = (Button) findViewById(MiscUtils.getID("bt_ok"));
		btOk.setTypeface(AppSettings.titlesFont);
		msg = (EditText) findViewById(MiscUtils.getID("msg"));
		msg.setTypeface(AppSettings.textsFont);
		
		btOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Falls back to the grid's stored location when no current fix is known.
				Location loc = AppSettings.main.currentLocation;
				if(loc==null)
					loc = AppSettings.myGrid.loc;
				
				String m = msg.getText().toString();
				// Reinterpret the UTF-8 bytes as ISO-8859-1 and escape backslashes and double quotes
				try{
					m = new String(m.getBytes("UTF-8"), "ISO-8859-1");				
					m = m.replace("\\", "\\\\").replace("\"", "\\\"");
				}catch(Exception e){}
				// With no tagged friends, a plain place check-in is sent; otherwise the tagged
				// faces go along with it. Either answer arrives in GridEvent.
				if(facesListIn.size()==0)
					gm.doPlaceCheckin(AppSettings.gridUrl, place.id, loc, m);
				else
					gm.doCheckWithTag(AppSettings.gridUrl, place.id, loc, facesListIn, m);
				
				// The dialog is modal and cannot be cancelled, so the user waits until GridEvent
				// dismisses it.
				pd = ProgressDialog.show(TagScreen.this, null, getResources().getString(MiscUtils.getIDString("loading")), false, false);
			}
		});
		
		// Only "facebook" places support tagging; for any other place the search controls and both
		// lists are hidden, leaving just the message box and the OK button.
		if(place.sn.equals("facebook")==false){
			btSearch.setVisibility(View.GONE);
			btClear.setVisibility(View.GONE);
			searchTxt.setVisibility(View.GONE);
			listIn.setVisibility(View.GONE);
			listOut.setVisibility(View.GONE);
			msg.setHint(getResources().getString(MiscUtils.getIDString("tag_msg_hint_4sq")));
		}else{
			msg.setHint(getResources().getString(MiscUtils.getIDString("tag_msg_hint_fb")));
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
		
		
		gm = new GridManager(5);
		// Registering here is what routes the search and check-in answers to GridEvent.
		gm.registerListener(this);
		
		pm = new PhotoManager(AppSettings.db);
		
		if(place.sn.equals("facebook")){
			findViewById(MiscUtils.getID("loading")).setVisibility(View.VISIBLE);			
			findViewById(MiscUtils.getID("loading")).startAnimation(loadingAnim);
			// doSearch skips a query equal to currentQuery, so setting "1" forces the first search
			// for any search text other than "1".
			currentQuery="1";
			doSearch(searchTxt.getText().toString());
		}
	}
	
	/**
	 * Runs a friend search unless q equals the last query. currentQuery stores the trimmed text
	 * but is compared with the untrimmed q, so "ana " after "ana" is sent again. The list stays
	 * hidden behind the spinner until GridEvent calls updateList.
	 */
	private void doSearch(String q){
		if(!q.equals(currentQuery)){
			// Hides the soft keyboard that typing in the search box left open.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btSearch.getApplicationWindowToken(), 0);
			currentQuery = q.trim();
			findViewById(MiscUtils.getID("list_out")).setVisibility(View.GONE);
			findViewById(MiscUtils.getID("loading")).setVisibility(View.VISIBLE);
			findViewById(MiscUtils.getID("loading")).startAnimation(loadingAnim);
			EvviRelGridOptions options = new EvviRelGridOptions();
			// Location is sent only when a current fix is known; otherwise lat and lon keep their
			// option defaults.
			if(AppSettings.main.currentLocation!=null){
				options.lat = AppSettings.main.currentLocation.lat;
				options.lon = AppSettings.main.currentLocation.lon;
			}
			try{
				// URL-encodes the query, so "ana maria" is sent as "ana+maria"; an encoding
				// failure falls back to an empty query.
				options.q = URLEncoder.encode(currentQuery, "UTF-8");
			}catch(UnsupportedEncodingException e){options.q = "";}
			options.top = TOP;
			options.maxelapsed = 0L;
			options.sn = place.sn;
			options.onlyFriends = onlyFriends;
			gm.doGetEvviRelGrid(AppSettings.gridUrl, options);			
		}
	}
	
	@Override
	protected void onDestroy(){
		// Stops both managers so no more events arrive, and drops the listeners and the progress
		// dialog so they do not outlive the activity.
		gm.stop();
		gm = null;
		
		pm.stop();
		pm = null;
		
		btSearch.setOnClickListener(null);
		btClear.setOnClickListener(null);
		btOk.setOnClickListener(null);

		if(pd!=null)
			pd.dismiss();
		pd = null;
		
		super.onDestroy();
	}

	/**
	 * Untags a face. It moves the face from facesListIn to facesListOut, replaces its listIn row
	 * with an add row at the end of listOut, and clears it from taken so later searches show it
	 * again. The id must be in facesListIn, because f is used without a null check.
	 */
	private void removeFace(int id){
		Face f = null;
		for(Face fc : facesListIn){
			if(fc.id==id){
				f=fc;
				facesListOut.add(fc);
			}
		}
		
		facesListIn.remove(f);

		int max = listIn.getChildCount();
		
		// Rows are matched by the face id stored as the view tag, and only the first match is
		// removed.
		for(int i=0; i<max; i++){
			if((Integer)listIn.getChildAt(i).getTag() == id){
				listIn.removeViewAt(i);
				break;
			}
		}
		
		View aView = mInflater.inflate(MiscUtils.getIDLayout("tag_add_row"), null);
		((TextView) aView.findViewById(MiscUtils.getID("row_name"))).setText(f.cn);
		((TextView) aView.findViewById(MiscUtils.getID("row_name"))).setTypeface(AppSettings.textsFont);
		((TextView) aView.findViewById(MiscUtils.getID("row_status"))).setTypeface(AppSettings.textsFont);
		
		// Status is shown only when locupdts holds a real value, meaning neither -1 nor 0. A label
		// that already contains the friend_visibility_in text is shown as it is; any other label
		// gets the last_seen text in front.
		if(f.loc!=null && f.loc.locupdts!=-1L && f.loc.locupdts!=0L){
			if(MiscUtils.formatVisibilityLabel(f.loc.locupdts).contains(getResources().getString(MiscUtils.getIDString("friend_visibility_in"))))
				((TextView) aView.findViewById(MiscUtils.getID("row_status"))).setText(MiscUtils.formatVisibilityLabel(f.loc.locupdts));
			else
				((TextView) aView.findViewById(MiscUtils.getID("row_status"))).setText(getResources().getString(MiscUtils.getIDString("last_seen")) + " " + MiscUtils.formatVisibilityLabel(f.loc.locupdts));
			
		}
		
		Bitmap bm = pm.getPhoto(f.id, PhotoManager.SIZE_100x100);			
		// A photo not yet cached arrives later through PhotoEvent.
		if (bm == null)
			pm.postRequestPhoto(f, PhotoManager.SIZE_100x100, this);
		((ImageView) aView.findViewById(MiscUtils.getID("pic"))).setImageBitmap(bm);

		// Tagging the image view with the face id lets PhotoEvent find it when a requested photo
		// arrives.
		aView.findViewById(MiscUtils.getID("pic")).setTag(f.id);
		
		View.OnClickListener listener = new View.OnClickListener()
		{
			public void onClick(View v){
				addFace((Integer)v.getTag());
			}
		};

		// The button carries the face id so the listener knows which face to move back.
		aView.findViewById(MiscUtils.getID("bt_recover")).setTag(f.id);					
		
		aView.setTag(f.id);
		((Button) aView.findViewById(MiscUtils.getID("bt_recover"))).setTypeface(AppSettings.titlesFont);
		aView.findViewById(MiscUtils.getID("bt_recover")).setOnClickListener(listener);
		listOut.addView(aView);

		taken.delete(id);
	}
	
	/**
	 * Tags a face, mirroring removeFace. It moves the face from facesListOut to facesListIn, adds
	 * a remove row to listIn, and records it in taken so later search results leave it out.
	 */
	private void addFace(int id){
		Face f = null;
		for(Face fc : facesListOut){
			if(fc.id==id){
				f=fc;
				facesListIn.add(fc);
			}
		}
		
		facesListOut.remove(f);

		int max = listOut.getChildCount();
		
		for(int i=0; i<max; i++){
			if((Integer)listOut.getChildAt(i).getTag() == id){
				listOut.removeViewAt(i);
				break;
			}
		}
		
		View aView = mInflater.inflate(MiscUtils.getIDLayout("tag_remove_row"), null);
		((TextView) aView.findViewById(MiscUtils.getID("row_name"))).setText(f.cn);
		((TextView) aView.findViewById(MiscUtils.getID("row_name"))).setTypeface(AppSettings.textsFont);
		((TextView) aView.findViewById(MiscUtils.getID("row_status"))).setTypeface(AppSettings.textsFont);
		
		if(f.loc!=null && f.loc.locupdts!=-1L && f.loc.locupdts!=0L){
			if(MiscUtils.formatVisibilityLabel(f.loc.locupdts).contains(getResources().getString(MiscUtils.getIDString("friend_visibility_in"))))
				((TextView) aView.findViewById(MiscUtils.getID("row_status"))).setText(MiscUtils.formatVisibilityLabel(f.loc.locupdts));
			else
				((TextView) aView.findViewById(MiscUtils.getID("row_status"))).setText(getResources().getString(MiscUtils.getIDString("last_seen")) + " " + MiscUtils.formatVisibilityLabel(f.loc.locupdts));
			
		}
		
		Bitmap bm = pm.getPhoto(f.id, PhotoManager.SIZE_100x100);
		if (bm == null)
			pm.postRequestPhoto(f, PhotoManager.SIZE_100x100, this);
		((ImageView) aView.findViewById(MiscUtils.getID("pic"))).setImageBitmap(bm);
		
		aView.findViewById(MiscUtils.getID("pic")).setTag(f.id);
		
		View.OnClickListener listener = new View.OnClickListener()
		{
			public void onClick(View v){
				removeFace((Integer)v.getTag());
			}
		};

		aView.findViewById(MiscUtils.getID("bt_remove")).setTag(f.id);		
		aView.setTag(f.id);
		((Button) aView.findViewById(MiscUtils.getID("bt_remove"))).setTypeface(AppSettings.titlesFont);
		aView.findViewById(MiscUtils.getID("bt_remove")).setOnClickListener(listener);
		listIn.addView(aView);
		
		// Storing the id as the value makes the entry nonzero for any nonzero id, which is the
		// test GridEvent applies.
		taken.put(id, id);
	}	
	
	/**
	 * Rebuilds listOut from facesListOut after a search and replaces the loading spinner with the
	 * list. Every row shares one listener, which tags the face whose id the pressed button
	 * carries.
	 */
	private void updateList(){
		listOut.removeAllViews();
		findViewById(MiscUtils.getID("list_out")).setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("loading")).setVisibility(View.GONE);
		findViewById(MiscUtils.getID("loading")).setAnimation(null);
		
		View.OnClickListener listener = new View.OnClickListener()
		{
			public void onClick(View v){
				addFace((Integer)v.getTag());
			}
		};
		
		for(Face fc : facesListOut){
			View aView = mInflater.inflate(MiscUtils.getIDLayout("tag_add_row"), null);
			((TextView) aView.findViewById(MiscUtils.getID("row_name"))).setText(fc.cn);
			((TextView) aView.findViewById(MiscUtils.getID("row_name"))).setTypeface(AppSettings.textsFont);
			((TextView) aView.findViewById(MiscUtils.getID("row_status"))).setTypeface(AppSettings.textsFont);

			if(fc.loc!=null && fc.loc.locupdts!=-1L && fc.loc.locupdts!=0L){
				if(MiscUtils.formatVisibilityLabel(fc.loc.locupdts).contains(getResources().getString(MiscUtils.getIDString("friend_visibility_in"))))
					((TextView) aView.findViewById(MiscUtils.getID("row_status"))).setText(MiscUtils.formatVisibilityLabel(fc.loc.locupdts));
				else
					((TextView) aView.findViewById(MiscUtils.getID("row_status"))).setText(getResources().getString(MiscUtils.getIDString("last_seen")) + " " + MiscUtils.formatVisibilityLabel(fc.loc.locupdts));

			}

			final ImageView im = (ImageView) aView.findViewById(MiscUtils.getID("pic"));
			// Search rows load their photos by URL through ImageLoader, not from the PhotoManager
			// cache that addFace and removeFace use.
			ImageLoader.getInstance().displayImage(pm.getPhotoUrl(fc, PhotoManager.SIZE_100x100), im);
			
			aView.findViewById(MiscUtils.getID("pic")).setTag(fc.id);
						
			aView.findViewById(MiscUtils.getID("bt_recover")).setTag(fc.id);			
			
			aView.setTag(fc.id);
			
			((Button) aView.findViewById(MiscUtils.getID("bt_recover"))).setTypeface(AppSettings.titlesFont);
			aView.findViewById(MiscUtils.getID("bt_recover")).setOnClickListener(listener);
			listOut.addView(aView);			
			
		}
	}
	
	/**
	 * Handles GridManager answers for both kinds of check-in and for the friend search, and
	 * ignores them once the activity is finishing. "ERROR" and "TIMEOUT" responses raise alerts
	 * instead of being parsed.
	 */
	public void GridEvent(GridManager.QueueEntry entry){
		if(isFinishing())
			return;
				
		if(pd!=null)
			pd.dismiss();
		
		if(entry.response.equals("ERROR")){
			Alerts.doServerError(this);
		}else if(entry.response.equals("TIMEOUT")){
			Alerts.doAlertResource(this, "ERROR0X0002", true);
		}else{
			switch(entry.method){
				case GridManager.OPTION_PLACE_CHECKIN:
				case GridManager.OPTION_CHECK_TAG:
					try{
						// Only the first object of the reply array is read. A non-null "err" shows
						// msg followed by msg2, or the generic server error when both are missing,
						// and keeps the screen open.
						JSONArray jsonGrid = new JSONArray(new JSONTokener(entry.response));
						String resp = "";
						JSONObject json = jsonGrid.getJSONObject(0);
						if(!json.isNull("err")){
							if(!json.isNull("msg"))
								resp = json.getString("msg");
							if(!json.isNull("msg2"))
								resp += json.getString("msg2");
							
							if(!resp.equals("")){
								final String m = resp;						
								// Toasts go through runOnUiThread, so they run on the UI thread
								// whichever thread delivers the event.
								runOnUiThread(new Runnable(){
									public void run() {
										Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG).show();
									}
								});
							}else{
								runOnUiThread(new Runnable(){
									public void run() {
										Toast.makeText(getApplicationContext(), getResources().getString(MiscUtils.getIDString("server_error")), Toast.LENGTH_LONG).show();
									}
								});								
							}
						}else{
							// On success, the server's "response" text is shown if there is one,
							// otherwise the local check-in message, and then the screen closes.
							if(!json.isNull("response")){
								final String msg = json.getString("response");
								runOnUiThread(new Runnable(){
									public void run() {											
										Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
									}
								});
							}else{
								final String msg = getResources().getString(MiscUtils.getIDString("place_checkin_ok"));
								runOnUiThread(new Runnable(){
									public void run() {											
										Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
									}
								});
							}
							
							finish();
						}
					}catch(JSONException e){
						Alerts.doAlertResource(this, "ERROR0X0065", true);
					}
					break;
			case GridManager.OPTION_GRID_FACES_GET:
				try{
					// Each search replaces the earlier results. Faces whose id is in taken are
					// skipped, so a tagged friend is not listed twice.
					facesListOut.clear();
					JSONArray jsonGrid = new JSONArray(new JSONTokener(entry.response));
					for(int f=0; f<jsonGrid.length(); f++){
						Face face = new Face();
						JSONObject jf = jsonGrid.getJSONObject(f);
						face.id = jf.getInt("faceid");
						face.photopath = jf.getString("photopath");
						if(!jf.isNull("loc")){
							JSONObject l = jf.getJSONObject("loc");
							face.loc = new Location(l.getDouble("lat"), l.getDouble("lon"));
							if(!l.isNull("r"))
								face.loc.r = l.getInt("r");
							// locupdts is read only when present and not an empty string;
							// otherwise it keeps the Location default.
							if(!l.isNull("locupdts") && !l.getString("locupdts").equals(""))
								face.loc.locupdts = l.getInt("locupdts");
							if(!l.isNull("cn"))
								face.loc.cn = l.getString("cn");
						}
						face.cn = jf.getString("cn");
						face.sn = jf.getString("sn");
						if(taken.get(face.id)==0)
							facesListOut.add(face);
					}
					
					// The rows are rebuilt on the UI thread once parsing is done.
					runOnUiThread(new Runnable(){
						public void run() {
							updateList();
						}
					});
				}catch(JSONException e){
					e.printStackTrace();
					Alerts.doAlertResource(this, "ERROR0X0064", true);
				}
				break;
			}
		}
	}
	
	/**
	 * After a successful photo download, sets the bitmap on every image view in either list whose
	 * tag matches the face id, doing so on the UI thread.
	 */
	public void PhotoEvent(final PhotoManager.QueuePhotoEntry entry){
		if(entry.response.equals("OK")){
			for(int i=0; i<listIn.getChildCount(); i++){
				View v = listIn.getChildAt(i);
				final ImageView im = (ImageView) v.findViewById(MiscUtils.getID("pic"));
				if(im!=null && (Integer)im.getTag()==entry.id)
					runOnUiThread(new Runnable(){
						public void run() {
							im.setImageBitmap(entry.photo);
						}
					});
			}

			for(int i=0; i<listOut.getChildCount(); i++){
				View v = listOut.getChildAt(i);
				final ImageView im = (ImageView) v.findViewById(MiscUtils.getID("pic"));
				if(im!=null && (Integer)im.getTag()==entry.id)
					runOnUiThread(new Runnable(){
						public void run() {
							im.setImageBitmap(entry.photo);
						}
					});
			}
		}
	}
	
}
