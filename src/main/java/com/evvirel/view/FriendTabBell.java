/*
 * Shows whether one friend, passed in the intent extra "face", is in the user's nearby-bell list,
 * and lets the user add or remove that friend by tapping the bell icon or its label. A tap first
 * checks phone registration and may open an activation screen instead. Otherwise toggleBell edits
 * the shared AppSettings.nearbyBell.faces list, sends the whole list through the GridManager and
 * starts a spinner. GridEvent handles the reply: on success it refreshes the bells through
 * AppSettings.main and redraws with setScreen. It hides the spinner for every reply. The options
 * menu opens other screens or this friend's photo and map position.
 */
package com.evvirel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.BellsScreen;
import com.evvirel.FriendPhoto;
import com.evvirel.Main;
import com.evvirel.MapScreen;
import com.evvirel.ProfileScreen;
import com.evvirel.SMSActivation;
import com.evvirel.SmsNumberPin;
import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.GridManager.QueueEntry;
import com.evvirel.model.Face;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FriendTabBell extends Activity implements GridListener{
	
	private GridManager gm;
	private ImageView iconBell;
	private TextView textBell;
	private Face fc;
	/**
	 * True when the friend is in the shared bell list; setScreen recomputes it and toggleBell
	 * reads it to pick add or remove.
	 */
	private boolean isBell;
	
	@Override 
	public void onCreate(Bundle savedInstanceState){
		// Content and views are set up and listeners attached before super.onCreate runs.
		// setScreen is called last because it needs fc and both views.
		setContentView(MiscUtils.getIDLayout("friend_tab_bell"));
		
		gm = new GridManager(5);
		gm.registerListener(this);
		
		this.iconBell = (ImageView)findViewById(MiscUtils.getID("icon_bell"));
		this.textBell = (TextView)findViewById(MiscUtils.getID("text_bell"));
		this.textBell.setTypeface(AppSettings.textsFont);
		
		this.fc = (Face)getIntent().getSerializableExtra("face");

		OnClickListener list = new OnClickListener(){
			
			public void onClick(View view) {
				// Two registration flows exist. When GCM notifications are off, a phone number is
				// needed: msisdn in the new flow, smsNumber in the old one. If it is null or
				// empty, the matching activation screen is opened for a result and toggleBell is
				// not called on that tap.
				if(AppSettings.useNewActivation){
					
					if(!AppSettings.useGCMNotifications && (AppSettings.myGrid.msisdn==null || AppSettings.myGrid.msisdn.equals(""))){
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabBell.this, SMSActivation.class);
						i.putExtra("source","");
						startActivityForResult(i, SMSActivation.SMS_REG);
					}else{
						toggleBell();
					}
					
				}else{
					if(!AppSettings.useGCMNotifications && (AppSettings.me.smsNumber==null || AppSettings.me.smsNumber.equals(""))){
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabBell.this, SmsNumberPin.class);
						i.putExtra("source","");
						startActivityForResult(i, SmsNumberPin.SMS_REG);
					}else{
						toggleBell();
					}
				}
			}
		};
		iconBell.setOnClickListener(list);
		textBell.setOnClickListener(list);
		
		super.onCreate(savedInstanceState);
		
		setScreen();
	}
	
	@Override
	protected void onDestroy() {
		// The manager is stopped and the view listeners are dropped so that nothing started by
		// this screen is kept after it closes.
		gm.stop();
		gm = null;
		iconBell.setOnClickListener(null);
		textBell.setOnClickListener(null);
		super.onDestroy();
	}

	
	
	/**
	 * The shared list is changed locally first, and then the full list is sent with addNearbyBell
	 * for both adding and removing.
	 */
	private void toggleBell(){
		
		if(isBell){
			Face f = null;
			for(Face bf : AppSettings.nearbyBell.faces){
				// Matches by id rather than by object, so the Face actually held in the list is
				// the one removed.
				if(bf.id == fc.id){
					f = bf;
					break;
				}
			}
			
			// isBell came from a scan of this same list, so a match is expected. If none is found,
			// f stays null and remove(null) leaves a list without null entries unchanged.
			AppSettings.nearbyBell.faces.remove(f);	
			gm.addNearbyBell(AppSettings.gridUrl,AppSettings.nearbyBell.faces);
			
		}else{
			// Caps the list at 8 through this path. With 7 entries the friend is added and the
			// list reaches 8; at 8 a dialog offers to open BellsScreen, and the list is left
			// unchanged.
			if(AppSettings.nearbyBell.faces.size()<8){
				AppSettings.nearbyBell.faces.add(fc);
				gm.addNearbyBell(AppSettings.gridUrl,AppSettings.nearbyBell.faces);
			}else{

				AlertDialog.Builder builder = new AlertDialog.Builder(FriendTabBell.this);
				builder.setMessage(getResources().getString(MiscUtils.getIDString("friend_bell_full")))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(MiscUtils.getIDString("button_yes")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FriendTabBell.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabBell.this, BellsScreen.class));
					}
				})
				.setNegativeButton(getResources().getString(MiscUtils.getIDString("button_no")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				// The dialog is shown only while the activity is not finishing, because it is
				// built on this activity's window.
				if(!this.isFinishing()){
					AlertDialog alert = builder.create();
					alert.show();
				}
				// No request is sent, so no spinner is started.
				return;
			}
		}
		
		// The spinner turns once per second, without end, around its own centre, until GridEvent
		// hides it.
		RotateAnimation loadingAnim = new RotateAnimation(0f,360f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		loadingAnim.setDuration(1000);
		loadingAnim.setRepeatCount(Animation.INFINITE);
		findViewById(MiscUtils.getID("view_loading")).setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("view_loading")).startAnimation(loadingAnim);
		
	}
	private void setScreen(){
		
		// GridEvent also calls this method and wraps its own view work in runOnUiThread, so this
		// code may be reached off the UI thread.
		runOnUiThread(new Runnable() {
			
			public void run() {

				// The flag is rebuilt from the shared list each time, so the values GridEvent
				// assigns just before calling here are replaced by this scan.
				isBell = false;
				for(Face bf : AppSettings.nearbyBell.faces){
					if(bf.id == fc.id){
						isBell = true;
						break;
					}
				}
				
				
				if(isBell){
					iconBell.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("icon_bell_on")));
					String strFormat = getResources().getString(MiscUtils.getIDString("friend_bell_on"));
					String strMsg = String.format(strFormat, fc.cn);
					textBell.setText(strMsg);
					// The parent friend screen's tab is switched to match, using the screen held
					// in AppSettings.friendScreen.
					AppSettings.friendScreen.setTabOn();
				}else{
					iconBell.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("icon_bell_off")));
					String strFormat =getResources().getString(MiscUtils.getIDString("friend_bell_off"));
					String strMsg = String.format(strFormat, fc.cn);
					textBell.setText(strMsg);
					AppSettings.friendScreen.setTabOff();
				}
				
			}
		});
	}
	
	
	
	@Override
	public void GridEvent(QueueEntry entry) {
		// "ERROR" and "TIMEOUT" are sentinel replies. Any other reply is parsed as a JSON array
		// whose first object counts as success when "err" is missing or null. For example, [{}]
		// succeeds and [{"err":"x"}] changes nothing.
		if(entry.response.equals("ERROR")){
			Alerts.doServerError(this);
		}else if(entry.response.equals("TIMEOUT")){
			Alerts.doAlertResource(this, "ERROR0X0002", true);
		}else{
			switch(entry.method){
				case GridManager.OPTION_GRID_BELLS_ADD_NEARBY:{
					try {
						JSONObject jresp = new JSONArray(new JSONTokener( entry.response)).getJSONObject(0);

						if(jresp.isNull("err")){
							AppSettings.main.updateBells();
							isBell = true;
							setScreen();
						}
					} catch (JSONException e) {
						Alerts.doAlertResource(this, "ERROR0X0069", true);
					}
				}break;
				case GridManager.OPTION_GRID_BELLS_DELETE:{
					try {
						JSONObject jresp = new JSONArray(new JSONTokener( entry.response)).getJSONObject(0);
						
						if(jresp.isNull("err")){
							AppSettings.main.updateBells();
							isBell = false;
							setScreen();
							
						}
						
					} catch (JSONException e) {
						Alerts.doAlertResource(this, "ERROR0X0068", true);
					}
				}break;
			}
				
		}
		// Runs after every reply, including errors and methods not handled above, so the spinner
		// started by toggleBell always stops.
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(MiscUtils.getID("view_loading")).setVisibility(View.GONE);
				findViewById(MiscUtils.getID("view_loading")).setAnimation(null);
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(getResources().getIdentifier("friend_menu", "menu", getPackageName()), menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// For "faces" this screen is finished before Main opens. The other items leave it on the
		// back stack.
		if( item.getItemId()==MiscUtils.getID("menu_faces")){
			finish();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabBell.this, Main.class));
		}else if(item.getItemId()==MiscUtils.getID("menu_map")){
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabBell.this, MapScreen.class);
			startActivity(i);
		}else if(item.getItemId()==MiscUtils.getID("menu_me")){
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabBell.this, ProfileScreen.class);
			startActivity(i);
		}else if(item.getItemId() == MiscUtils.getID("menu_location")){
			openFaceInMap();
		}else if(item.getItemId() == MiscUtils.getID("menu_photo")){
			openFullScreen();
		}else if(item.getItemId() == MiscUtils.getID("menu_bells")){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabBell.this, BellsScreen.class));
		}
		return super.onOptionsItemSelected(item);
	}
	public void openFullScreen(){
		Bundle b = new Bundle();
		b.putSerializable("face", fc);

		Intent it = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabBell.this, FriendPhoto.class);
		it.putExtras(b);
		startActivity(it);
		
	}
	public void openFaceInMap(){
		Bundle b = new Bundle();
		// Only the friend's id is put under "face", not the Face object. A map screen already held
		// in AppSettings is also moved to the friend directly before the intent starts.
		b.putSerializable("face", fc.id);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabBell.this, MapScreen.class);
		i.putExtras(b);
		if(AppSettings.mapScreen!=null)
			AppSettings.mapScreen.goFaceFromExt(fc);
		
		startActivity(i);
	}
}
