/*
 * Lets the user choose whether a bell at a place fires for any friend or only for a picked set of
 * faces, then saves that choice through the grid server. onCreate builds a working Bell: a copy of
 * the matching entry in AppSettings.bellsPlaces, or a new one filled from the intent extras when
 * none matches. Faces are added through FacePicker results (GET_FACE) and removed through a
 * confirm dialog; each change rebuilds the rows in refreshPlacesFaces. Saving shows a progress
 * dialog and calls GridManager, whose GridEvent callback reads the JSON reply, refreshes the main
 * bells and closes the screen.
 */
package com.evvirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.PhotoListener;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Bell;
import com.evvirel.model.Face;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * 
 * Bells Place Screen
 *  
 */
public class BellsPlaceScreen extends Activity implements PhotoListener, GridListener {


	/**
	 * Container holding one inflated row per face in bell.faces; rebuilt from scratch on every
	 * refresh and scanned by PhotoEvent to find images by tag.
	 */
	private LinearLayout facesList;
	/**
	 * Bell object
	 */
	private Bell bell = null;
	
	/**
	 * Section with the face list and add button, shown only while the selected-faces radio button
	 * is checked.
	 */
	private LinearLayout layerFaces;
	private RadioButton chkAny;
	private RadioButton chkSel;
	
	private Button addFace;
	
	private Button save;
	
	private LayoutInflater mInflater; 
	
	/**
	 * Progress Dialog
	 */
	private ProgressDialog pd;
	
	/**
	 * Builds photo URLs for the face rows; stopped and cleared in onDestroy.
	 */
	private PhotoManager pm;
	/**
	 * Sends the save request; this activity is registered as its listener, so replies arrive in
	 * GridEvent.
	 */
	private GridManager gm;
	
	/**
	 * Request code for picking a face
	 */
	public static final int GET_FACE = 1;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	TextView mTitle = (TextView) getWindow().findViewById(android.R.id.title);
		if (mTitle != null) {
		    ViewParent mTitleContainer = mTitle.getParent();
		    if (mTitleContainer != null && (mTitleContainer instanceof View)) {
		        View mTitleView = (View) mTitleContainer;
		        mTitleView.setBackgroundColor(this.getResources().getColor(MiscUtils.getIDDrawable("titlebarcolor")));
				mTitle.setTypeface(AppSettings.titlesFont);
				if(AppSettings.useTitleShadow)mTitle.setShadowLayer(1.0f, -1, -1, Color.parseColor("#000000"));
		    }
		}
		setTitle(this.getResources().getString(MiscUtils.getIDString("app_name"))+": "+this.getResources().getString(MiscUtils.getIDString("menu_bells")));
		
    	// The launching intent must carry extras with "bellid"; "sn" and "placecn" are read
    	// further down only when no stored bell matches this id.
    	int bellid = this.getIntent().getExtras().getInt("bellid");
    	
		pm = new PhotoManager(AppSettings.db);
		mInflater = LayoutInflater.from(getApplicationContext());
		gm = new GridManager(5);
		gm.registerListener(this);
		
    	// Copying the faces into a new list means adding or removing faces here changes only this
    	// copy, not the list held in AppSettings.bellsPlaces.
    	for(Bell bell : AppSettings.bellsPlaces){
    		if(bell.bellId == bellid){
    			this.bell = new Bell();
    			this.bell.faces = new ArrayList<Face>();
    			for(int i=0; i<bell.faces.size(); i++){
    				this.bell.faces.add(bell.faces.get(i));
    			}
    			this.bell.placecn = bell.placecn;
    			this.bell.bellId = bell.bellId;
    			this.bell.enabled = bell.enabled;
    			this.bell.placeid = bell.placeid;
    			this.bell.placecn = bell.placecn;
    			this.bell.sn = bell.sn;
    			this.bell.t = bell.t;
    			break;
    		}
    	}
    	
    	setContentView(MiscUtils.getIDLayout("bells_places"));

    	addFace = (Button) findViewById(MiscUtils.getID("bt_addface"));
    	addFace.setTypeface(AppSettings.titlesFont);
        
        chkAny = (RadioButton) findViewById(MiscUtils.getID("chk_any"));
        chkAny.setTypeface(AppSettings.textsFont); 
        
        chkSel = (RadioButton) findViewById(MiscUtils.getID("chk_sel"));
        chkSel.setTypeface(AppSettings.textsFont); 
        
        layerFaces = (LinearLayout) findViewById(MiscUtils.getID("layerfaces"));
        
        facesList = (LinearLayout) findViewById(MiscUtils.getID("faces_list"));

    	save = (Button) findViewById(MiscUtils.getID("bt_save"));
    	save.setTypeface(AppSettings.titlesFont);
    	
    	/* creating new place */ 
    	if(bell == null){
    		bell = new Bell();
    		bell.bellId = bellid;
    		bell.sn = this.getIntent().getExtras().getString("sn");
    		bell.placecn = this.getIntent().getExtras().getString("placecn");
    		bell.faces = new ArrayList<Face>();
    	}
    	
		((TextView)findViewById(MiscUtils.getID("place_cn"))).setText(bell.placecn);
    	
    	addFace.setOnClickListener(new View.OnClickListener() { 
		    public void onClick(View view) {  
		    	// Caps the selection at eight faces; with eight already listed the picker is not
		    	// opened and an alert is shown instead.
		    	if(bell.faces.size() < 8){
		    		Bundle b = new Bundle();
			    	b.putString("sn", bell.sn);
			    	b.putInt("onlyFriends", 1);
			    	b.putBoolean("clear", false);
			    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, BellsPlaceScreen.this, FacePicker.class);
			    	intent.putExtras(b);
			    	startActivityForResult(intent,GET_FACE);
		    	}else{
		    		Alerts.doAlertResource(BellsPlaceScreen.this, "bells_faces_max");
		    	}
			}
		});
    	
    	save.setOnClickListener(new View.OnClickListener() { 
		    public void onClick(View view) { 
		    	doSavePlace();
			}
		});
		
    	// Each radio listener acts only when its button becomes checked, so turning one button off
    	// does not hide or show the face section twice.
    	chkAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					layerFaces.setVisibility(LinearLayout.GONE);
				}
			}
		});
    	
    	chkSel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					layerFaces.setVisibility(LinearLayout.VISIBLE);
				}
			}
		});
    	
    	String strMsg;
    	// The initial mode follows the stored bell: any listed face means selected-faces mode, an
    	// empty list means any-friend mode, whose help text is formatted with the network and
    	// place name.
    	if(bell.faces != null && bell.faces.size() != 0){
    		((TextView)findViewById(MiscUtils.getID("help_text"))).setText(this.getResources().getString(MiscUtils.getIDString("bells_place_selected_info")));
    		chkSel.setChecked(true);
    		chkAny.setChecked(false);
			layerFaces.setVisibility(LinearLayout.VISIBLE);
    	}else{
    		String strFormat = this.getResources().getString(MiscUtils.getIDString("bells_place_anyfriend_info"));
			strMsg = String.format(strFormat,bell.sn, bell.placecn);
    		((TextView)findViewById(MiscUtils.getID("help_text"))).setText(strMsg);
    		chkAny.setChecked(true);
    		chkSel.setChecked(false);
			layerFaces.setVisibility(LinearLayout.GONE);
    	}
    	
    	if(bell.faces != null) refreshPlacesFaces(); // display faces
    	
    }
    
    private void doSavePlace(){
	    // The dialog is not cancelable; it is dismissed by GridEvent once the reply arrives, or
	    // right here on the early return below.
	    pd = ProgressDialog.show(this,  
			    null, 
			    this.getResources().getString(MiscUtils.getIDString("loading")), 
			    false, 
			    false);  
    	// Any-friend mode is saved as an empty face list, so faces picked earlier are dropped from
    	// the bell before sending.
    	if(chkAny.isChecked()){
    		bell.faces = new ArrayList<Face>();
			gm.updateBellFaces(AppSettings.gridUrl, bell);
    	}else{
    		// Selected-faces mode needs at least one face; with none, nothing is sent and an alert
    		// is shown.
    		if(bell.faces == null || bell.faces.size() == 0){
    			if(pd != null)pd.dismiss();
    			Alerts.doAlertResource(this,"bells_places_faces_not_available");
    			return;
    		}else{
				gm.updateBellFaces(AppSettings.gridUrl, bell);
    		}
    	}		
    }
    
    /**
     * Delete Face Alert
     * @param faceid
     */
    private void alertDelete(final int faceid) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(this.getResources().getString(MiscUtils.getIDString("bells_face_delete_confirm")))
		       .setCancelable(false)
		       .setPositiveButton(this.getResources().getString(MiscUtils.getIDString("button_yes")), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   doDeleteFace(faceid);
		           }
		       })
		       .setNegativeButton(this.getResources().getString(MiscUtils.getIDString("button_no")), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
    	// Showing a dialog on an activity that is already finishing can fail because its window is
    	// going away, so the dialog is built but only shown while the activity is live.
    	if(!BellsPlaceScreen.this.isFinishing()){
    		AlertDialog alertDialog = builder.create();
    		alertDialog.show();
    	}
    }
    
    /**
     * Do detele selected face
     * @param id
     */
    private void doDeleteFace(int id){
    	// Walks the list and stops at the face whose id matches, then removes that object and
    	// rebuilds the rows.
    	Face face = null;
		for(int i=0; i<this.bell.faces.size(); i++){
			face = this.bell.faces.get(i);
			if(face.id == id){
				break;
			}
		}
		this.bell.faces.remove(face);
		this.refreshPlacesFaces();
    }
    
    /**
     * Display Faces
     */
    private void refreshPlacesFaces(){
    	
    	// One listener serves every delete button; the face id it acts on comes from the tag set
    	// on each button.
    	View.OnClickListener cl = new View.OnClickListener() {
			public void onClick(View v) { 
    			alertDelete((Integer)v.getTag());
			}
	    };
    	
    	// Old rows are cleared first so the list always mirrors bell.faces exactly, with no
    	// duplicates after an add or delete.
    	facesList.removeAllViews();
    	for(final Face fc: this.bell.faces){
	    	View aView = mInflater.inflate(MiscUtils.getIDLayout("bells_places_face_row"), null);
	    	((TextView)aView.findViewById(MiscUtils.getID("row_place_h1"))).setText(fc.cn);
	    	((TextView)aView.findViewById(MiscUtils.getID("row_place_h1"))).setTypeface(AppSettings.textsFont);
	    	if(fc.loc != null){
		    	// A locupdts of -1 or 0 is treated as no known update, leaving the second line as
		    	// the layout default.
		    	if(fc.loc.locupdts != -1 && fc.loc.locupdts != 0) {
		    		// When the formatted label already contains the "friend_visibility_in" text it
		    		// is shown as is; otherwise it gets the "last_seen" prefix.
		    		if(MiscUtils.formatVisibilityLabel(fc.loc.locupdts).contains(
		        			this.getResources().getString(MiscUtils.getIDString("friend_visibility_in")))){
		        		((TextView)aView.findViewById(MiscUtils.getID("row_place_h2"))).setText(MiscUtils.formatVisibilityLabel(fc.loc.locupdts));
		        	}else{
		        		((TextView)aView.findViewById(MiscUtils.getID("row_place_h2"))).setText(this.getResources().getString(MiscUtils.getIDString("last_seen"))+" "+ MiscUtils.formatVisibilityLabel(fc.loc.locupdts));
		        	}
		    		((TextView)aView.findViewById(MiscUtils.getID("row_place_h2"))).setTypeface(AppSettings.textsFont);
		    	} 
	    	}
	    	ImageView iv = (ImageView)aView.findViewById(MiscUtils.getID("pic"));
			ImageLoader.getInstance().displayImage(pm.getPhotoUrl(fc, PhotoManager.SIZE_100x100),iv);
			
			// The face id on the picture view lets PhotoEvent find the row whose image a finished
			// download belongs to.
			aView.findViewById(MiscUtils.getID("pic")).setTag(fc.id);
			
			// Only these three network names set an icon; any other value keeps the layout's
			// default image.
			if(fc.sn.equals("facebook")){
				((ImageView)aView.findViewById(MiscUtils.getID("row_sn_ico"))).setImageDrawable(this.getResources().getDrawable(MiscUtils.getIDDrawable("facebook")));
	    	}else if(fc.sn.equals("foursquare")){
	    		((ImageView)aView.findViewById(MiscUtils.getID("row_sn_ico"))).setImageDrawable(this.getResources().getDrawable(MiscUtils.getIDDrawable("foursquare")));
	    	}else if(fc.sn.equals("twitter")){
	    		((ImageView)aView.findViewById(MiscUtils.getID("row_sn_ico"))).setImageDrawable(this.getResources().getDrawable(MiscUtils.getIDDrawable("twitter")));
	    	}
			
			aView.findViewById(MiscUtils.getID("bt_delete")).setTag(fc.id);
			((Button)aView.findViewById(MiscUtils.getID("bt_delete"))).setTypeface(AppSettings.titlesFont);
			aView.findViewById(MiscUtils.getID("bt_delete")).setOnClickListener(cl);

	        facesList.addView(aView);
    	}
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(this.getResources().getIdentifier("bells_menu","menu",this.getPackageName()), menu);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {

        // The faces item finishes this screen before opening Main; the other items open their
        // screens on top of it.
        if(item.getItemId() == MiscUtils.getID("menu_faces")) {
			finish();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, Main.class);
			startActivity(intent);
			
        } else if(item.getItemId() == MiscUtils.getID("menu_map")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, MapScreen.class);
			startActivity(intent);
			
        } else if(item.getItemId() == MiscUtils.getID("menu_places")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, PlacesScreen.class);
			startActivity(intent);
			
        } else if(item.getItemId() == MiscUtils.getID("menu_me")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, ProfileScreen.class);
			startActivity(intent);
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback
     */
    public void GridEvent(GridManager.QueueEntry entry) {
    	// "ERROR" and "TIMEOUT" are checked before any parsing, since these replies are not JSON.
    	if(entry.response.equals("ERROR")){
    		Alerts.doServerError(this);
    	}else if(entry.response.equals("TIMEOUT")){
    		Alerts.doAlertResource(this, "ERROR0X0002",true);
    	}else{
    		switch(entry.method){
	    		case GridManager.OPTION_GRID_BELLS_UPDATE_FACES:
	    	    	try {
	    	    		JSONTokener jsonParser = new JSONTokener(entry.response);
	    	    		JSONArray arr = new JSONArray(jsonParser);
	    			    // Success means the first object in the reply has no "err" value;
	    			    // org.json's isNull is true both for a missing key and for JSON null.
	    			    if(arr.getJSONObject(0).isNull("err")){
		    		    	// Refreshes the bells held by the main screen, then closes this one.
		    		    	AppSettings.main.updateBells();
		    		    	if(pd != null)pd.dismiss();
		    		    	this.finish();
	    			    }else{
	    			    	Alerts.doAlertResource(this, "ERROR0X0042",true);
	    			    }
	    			} catch (JSONException e) {
	    				Alerts.doAlertResource(this, "ERROR0X0043",true);
	    			}
	    		break;
    		}
    	}
		// Dismissed here in every outcome, including errors and parse failures, so the save dialog
		// never stays on screen.
		if(pd != null)pd.dismiss();
    }
    
    /**
     * On Activity Result
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bundle extras;
        // Cancelled picks are ignored; only an OK result carries a face to add.
        if(resultCode == RESULT_OK) {
            extras = intent.getExtras();
            switch(requestCode) {
                case GET_FACE:
		        	Face face = null;
		        	if(intent.hasExtra("face")){
	    				face = (Face) extras.getSerializable("face");
		        	}
		        	// Guards against a null list before appending the picked face.
		        	if(this.bell.faces == null) this.bell.faces = new ArrayList<Face>();
		        	
		        	this.bell.faces.add(face);
	
					// The rows are rebuilt through runOnUiThread so the new face appears in the
					// list.
					this.runOnUiThread(new Runnable() {
				        public void run() {
				        	refreshPlacesFaces();
				        }
				    });
				break;
            }
        }
    }
    
    protected void onDestroy() {
    	// Dismissing the dialog here keeps it from outliving its window when the screen closes
    	// while a save is pending.
    	if(pd != null)pd.dismiss();
    	pd = null;
    	
    	// Listeners are cleared so the views stop holding references to the anonymous handlers
    	// that point back at this activity.
    	addFace.setOnClickListener(null);
        chkAny.setOnCheckedChangeListener(null);       
        chkSel.setOnCheckedChangeListener(null);        
        save.setOnClickListener(null);
        
		// Both managers created in onCreate are stopped and their references dropped before the
		// activity is torn down.
		pm.stop();
		pm = null;
		gm.stop();
		gm = null;
		
    	super.onDestroy();
    }
    
	public void PhotoEvent(final PhotoManager.QueuePhotoEntry entry){
		// Only successful downloads update a row; any other response leaves the image as it was.
		if(entry.response.equals("OK")){
			for(int i=0; i<facesList.getChildCount(); i++){
				View v = facesList.getChildAt(i);
				ImageView im = (ImageView) v.findViewById(MiscUtils.getID("pic"));
				// Matches the download to a row by comparing the face id stored as the picture's
				// tag with the entry id.
				if(im != null && (Integer) im.getTag() == entry.id){
					final ImageView im2 = im;
					// The bitmap is posted through runOnUiThread so it is set on the UI thread,
					// whichever thread delivers the event.
					this.runOnUiThread(new Runnable() { 
						public void run() { 
							im2.setImageBitmap(entry.photo); 
						}
				    });
				}
			}
		}
	}
    
}
