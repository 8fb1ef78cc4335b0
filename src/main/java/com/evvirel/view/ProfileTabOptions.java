/*
 * An Android screen for editing search options: an only-friends filter, which gender to find,
 * which linked social networks (facebook, foursquare, instagram, twitter) are selected, and an SMS
 * phone-number button. setNearby copies the shared static state in AppSettings.myGrid and
 * AppSettings.me.sns into the widgets. Each widget listener writes the change back, calls
 * AppSettings.main to update and save its cache, then clears the map screen's options. The
 * activity publishes itself in AppSettings.tabOptions while alive, so other screens can call its
 * setters and refreshPhoneNum. The ignoreState flag lets code change social-network boxes without
 * running their listeners.
 */
package com.evvirel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evvirel.BellsScreen;
import com.evvirel.Main;
import com.evvirel.MapScreen;
import com.evvirel.PlacesScreen;
import com.evvirel.ProfileScreen;
import com.evvirel.SMSActivation;
import com.evvirel.SmsNumberPin;
import com.evvirel.core.AppSettings;
import com.evvirel.model.SocialNetwork;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

public class ProfileTabOptions extends Activity {
	private CheckBox onlyFriends;
	private RadioButton findMale;
	private RadioButton findFemale;
	private RadioButton both;
	private RadioGroup gender;
	private Button btSMS;
	private CheckBox facebookIsSelected;
	private CheckBox foursquareIsSelected;
	private CheckBox instagramIsSelected;
	private CheckBox twitterIsSelected;
	
	/**
	 * When true, the four social-network listeners return at once, so a checkbox changed by code
	 * triggers no save, alert or login; the onlyFriends and gender listeners do not read it.
	 */
	private boolean ignoreState = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registers this instance for other screens until onDestroy sets it back to null.
		AppSettings.tabOptions = this;
		
		// The layout and every view id are looked up by name through MiscUtils instead of
		// generated R constants.
		setContentView(MiscUtils.getIDLayout("profile_tab_options"));
		
		onlyFriends = (CheckBox) findViewById(MiscUtils.getID("only_friends"));
		
		findMale = (RadioButton) findViewById(MiscUtils.getID("find_male"));
		findFemale = (RadioButton) findViewById(MiscUtils.getID("find_female"));
		both = (RadioButton) findViewById(MiscUtils.getID("find_both"));
		
		gender = (RadioGroup) findViewById(MiscUtils.getID("gender"));
		btSMS = (Button) findViewById(MiscUtils.getID("bt_sms"));
		
		((TextView)findViewById(MiscUtils.getID("label1"))).setTypeface( AppSettings.textsFont );
		((TextView)findViewById(MiscUtils.getID("label2"))).setTypeface( AppSettings.titlesFont );
		((TextView)findViewById(MiscUtils.getID("label3"))).setTypeface( AppSettings.titlesFont );
		((TextView)findViewById(MiscUtils.getID("label4"))).setTypeface( AppSettings.titlesFont );
		((TextView)findViewById(MiscUtils.getID("labelfb"))).setTypeface( AppSettings.textsFont );
		((TextView)findViewById(MiscUtils.getID("label4sq"))).setTypeface( AppSettings.textsFont );
		((TextView)findViewById(MiscUtils.getID("labeltw"))).setTypeface( AppSettings.textsFont );
		((TextView)findViewById(MiscUtils.getID("labelinst"))).setTypeface( AppSettings.textsFont );
		
		btSMS.setTypeface( AppSettings.titlesFont );
		onlyFriends.setTypeface( AppSettings.textsFont );
		findFemale.setTypeface( AppSettings.textsFont );
		findMale.setTypeface( AppSettings.textsFont );
		both.setTypeface( AppSettings.textsFont );
		
		// With GCM notifications on, the SMS button and its label are hidden, so its click handler
		// cannot be reached.
		if(AppSettings.useGCMNotifications){
			findViewById(MiscUtils.getID("label1")).setVisibility(View.GONE);
			btSMS.setVisibility(View.GONE);
		}
		btSMS.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SMS registration needs at least one facebook, foursquare or instagram entry with
				// a non-null snid, meaning a linked account; twitter does not count, and with none
				// linked the user is offered the friends tab instead.
				if((AppSettings.me.sns.containsKey("facebook") && AppSettings.me.sns.get("facebook").snid != null) || 
					(AppSettings.me.sns.containsKey("foursquare") && AppSettings.me.sns.get("foursquare").snid != null) ||
					(AppSettings.me.sns.containsKey("instagram") && AppSettings.me.sns.get("instagram").snid != null)){
					
					// useNewActivation picks which activation screen opens; both get an empty
					// "source" extra and a request code taken from their own SMS_REG constant.
					if(AppSettings.useNewActivation){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, ProfileTabOptions.this , SMSActivation.class);
						intent.putExtra("source", "");
						startActivityForResult(intent, SMSActivation.SMS_REG);
					}else{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, ProfileTabOptions.this , SmsNumberPin.class);
						intent.putExtra("source", "");
						startActivityForResult(intent, SmsNumberPin.SMS_REG);
					}
				}else{
					alertToSignIn();
				}
			}
		});
		
		facebookIsSelected = (CheckBox)findViewById(MiscUtils.getID("facebook_isselected"));
		foursquareIsSelected = (CheckBox)findViewById(MiscUtils.getID("foursquare_isselected"));
		twitterIsSelected = (CheckBox)findViewById(MiscUtils.getID("twitter_isselected"));
		instagramIsSelected = (CheckBox)findViewById(MiscUtils.getID("instagram_isselected"));
		
		// Runs before any listener below is attached, so the initial sync of boxes and radios
		// saves nothing and opens no login.
		setNearby(false);
		
		facebookIsSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!ignoreState) {
					// Keeps at least one of facebook, foursquare or instagram checked; unchecking
					// the last one re-checks it and shows an alert. Re-checking runs this listener
					// again with isChecked true, which then takes the save path.
					if (isChecked || foursquareIsSelected.isChecked() || instagramIsSelected.isChecked()) {
						// With no friends tab registered, the change is saved directly; if the tab
						// exists but facebook is not logged in, the box is reset and the user is
						// sent to tab 0 to log in.
						if(AppSettings.tabFriends == null || (AppSettings.tabFriends != null && AppSettings.tabFriends.mFacebookLogged)) {
							updateFacebookCheck();
						}else {
							ProfileScreen.instance.tabHost.setCurrentTab(0);
							facebookIsSelected.setChecked(false);
							AppSettings.tabFriends.doLoginFB();
						}
					}else {
						facebookIsSelected.setChecked(true);
						Alerts.doAlertResource(ProfileTabOptions.this, "profile_tab_profile_no_sn");
					}
				}
			}
		});

		twitterIsSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!ignoreState) {
					// Unlike the other three, twitter counts every network, itself included, when
					// deciding whether at least one stays selected.
					if (isChecked || foursquareIsSelected.isChecked() || facebookIsSelected.isChecked() || instagramIsSelected.isChecked()) {
						updateTwitterCheck();
					}else {
						twitterIsSelected.setChecked(true);
						Alerts.doAlertResource(ProfileTabOptions.this, "profile_tab_profile_no_sn");
					}
				}
			}
		});
		
		foursquareIsSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!ignoreState) {
					if (isChecked || facebookIsSelected.isChecked() || instagramIsSelected.isChecked()) {					
						if(AppSettings.tabFriends == null || (AppSettings.tabFriends != null && AppSettings.tabFriends.mFoursquareLogged)) {
							updateFoursquareCheck();
						}else {
							ProfileScreen.instance.tabHost.setCurrentTab(0);
							foursquareIsSelected.setChecked(false);
							
							// createInstance must run before CookieManager is used on older
							// Android versions; removing every cookie means a WebView opened after
							// this starts with no stored session.
							CookieSyncManager.createInstance(getApplicationContext());
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
							
							AppSettings.tabFriends.doOauthFoursquare();
						}
					}else {
						foursquareIsSelected.setChecked(true);
						Alerts.doAlertResource(ProfileTabOptions.this, "profile_tab_profile_no_sn");
					}
				}
			}
		});
		
		instagramIsSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!ignoreState) {
					if (isChecked || foursquareIsSelected.isChecked() || facebookIsSelected.isChecked()) {					
						if(AppSettings.tabFriends == null || (AppSettings.tabFriends != null && AppSettings.tabFriends.mInstagramLogged)) {
							updateInstagramCheck();
						}else {
							ProfileScreen.instance.tabHost.setCurrentTab(0);
							instagramIsSelected.setChecked(false);
							
							CookieSyncManager.createInstance(getApplicationContext());
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
							
							AppSettings.tabFriends.doOauthInstagram();
						}
					}else {
						instagramIsSelected.setChecked(true);
						Alerts.doAlertResource(ProfileTabOptions.this, "profile_tab_profile_no_sn");
					}
				}
			}
		});
		
		onlyFriends.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				
				// Checking the filter while the friends tab reports no facebook, foursquare or
				// instagram login sends the user to tab 0 and unchecks the box. That re-enters
				// this listener with false, which stores 0.
				if(isChecked == true && AppSettings.tabFriends != null 
				        && !AppSettings.tabFriends.mFacebookLogged && !AppSettings.tabFriends.mFoursquareLogged && !AppSettings.tabFriends.mInstagramLogged)
				{
					ProfileScreen.instance.tabHost.setCurrentTab(0);
					onlyFriends.setChecked(false);
				}
				else
				{
					// onlyfriends is stored as an int flag, 1 for on and 0 for off.
					if(isChecked == true)AppSettings.myGrid.onlyfriends = 1;
					else AppSettings.myGrid.onlyfriends = 0;
					
					// Only-friends and twitter are kept exclusive: checking this clears twitter,
					// and checking twitter clears this in updateTwitterCheck.
					if(isChecked) twitterIsSelected.setChecked(false);
					
					AppSettings.main.updateGridInfo();
					AppSettings.main.saveGridCache();
					if( AppSettings.mapScreen != null )AppSettings.mapScreen.clearMapNewOptions();
				}
			}
        });
		
		gender.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// findMale gives 1/0 and findFemale gives 0/1; both, or no selection, gives 1/1.
				if(findMale.isChecked()){
					AppSettings.myGrid.findMale = 1;
					AppSettings.myGrid.findFemale = 0;
				}else if(findFemale.isChecked()){
					AppSettings.myGrid.findMale = 0;
					AppSettings.myGrid.findFemale = 1;
				}else{
					AppSettings.myGrid.findMale = 1;
					AppSettings.myGrid.findFemale = 1;
				}
					
				AppSettings.main.updateGridInfo();
				AppSettings.main.saveGridCache();
				if( AppSettings.mapScreen != null )AppSettings.mapScreen.clearMapNewOptions();
			}
        });
		
		refreshPhoneNum();
	}
	
	/**
	 * Builds a new SocialNetwork with the same field values, so the object handed to updateSN is
	 * distinct from the one kept in AppSettings.me.sns.
	 */
	public static SocialNetwork getCopySN(SocialNetwork abstractSN){
		SocialNetwork sn = new SocialNetwork();
			sn.api = abstractSN.api;
			sn.snid = abstractSN.snid;
			sn.auth_token = abstractSN.auth_token;
			sn.auth_token_secret = abstractSN.auth_token_secret;
			sn.friendsCount = abstractSN.friendsCount;
			sn.isSelected = abstractSN.isSelected;
			sn.mesnid = abstractSN.mesnid;
            sn.photopath = abstractSN.photopath;
			sn.userName = abstractSN.userName;
		
		return sn;
	}
	
	/**
	 * Shows the stored msisdn on the button, or the default SMS label when myGrid, the msisdn or
	 * its text is missing or empty.
	 */
	public void refreshPhoneNum(){
		if(AppSettings.myGrid != null && AppSettings.myGrid.msisdn != null && !AppSettings.myGrid.msisdn.equals("")){
			btSMS.setText(AppSettings.myGrid.msisdn);
		}else{
			btSMS.setText(getResources().getString( MiscUtils.getIDString("profile_tab_fiends_sms") ) );
		}
	}
	
	/**
	 * Yes switches to tab 0; No only closes the dialog, and the dialog cannot be dismissed by back
	 * or an outside tap.
	 */
	private void alertToSignIn(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
   		builder.setMessage( 
		   		getResources().getString( MiscUtils.getIDString("bells_not_login")))
				.setCancelable(false)
				.setPositiveButton(getResources().getString( MiscUtils.getIDString("button_yes")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ProfileScreen.instance.tabHost.setCurrentTab(0);// change to FRIENDS tab
					}
				})
				.setNegativeButton(getResources().getString( MiscUtils.getIDString("button_no")), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

   		// Skips showing the dialog while the activity is finishing, since its window may already
   		// be going away.
   		if(!this.isFinishing()){
   			builder.create().show();
   		}
    }

	/**
	 * For callers outside this screen: sets the box with ignoreState raised, so its listener does
	 * not save, alert or start a login.
	 */
	public void setFacebook(boolean stat) {
		ignoreState = true;
		facebookIsSelected.setChecked(stat);
		ignoreState = false;
	}
	
	public void setFoursquare(boolean stat) {
		ignoreState = true;
		foursquareIsSelected.setChecked(stat);
		ignoreState = false;
	}

	public void setInstagram(boolean stat) {
		ignoreState = true;
		instagramIsSelected.setChecked(stat);
		ignoreState = false;
	}
	
	/**
	 * Acts only when a facebook entry with a non-null snid exists. It writes the box state into
	 * that entry as 1 or 0, sends a copy to updateSN, saves the profile cache and clears the map
	 * options.
	 */
	public void updateFacebookCheck() {
		
		if( (AppSettings.me.sns.containsKey("facebook") && AppSettings.me.sns.get("facebook").snid != null) ){
			SocialNetwork sn = AppSettings.me.sns.get("facebook");
			
			if( facebookIsSelected.isChecked() ) {
				sn.isSelected = 1;
			}
			else {
				sn.isSelected = 0;
			}
			
			AppSettings.main.updateSN( getCopySN(sn) , false);
			AppSettings.main.saveMeCache();
			
			if( AppSettings.mapScreen != null ){
				AppSettings.mapScreen.clearMapNewOptions();
			}
		}
	}
	
	/**
	 * Same flow as updateFacebookCheck, for the foursquare entry.
	 */
	public void updateFoursquareCheck(){
		if( (AppSettings.me.sns.containsKey("foursquare") && AppSettings.me.sns.get("foursquare").snid!=null) ){
			SocialNetwork sn = AppSettings.me.sns.get("foursquare");
			
			if( foursquareIsSelected.isChecked() ) {
				sn.isSelected = 1;
			}
			else {
				sn.isSelected = 0;
			}
			
			AppSettings.main.updateSN( getCopySN(sn) , false);
			AppSettings.main.saveMeCache();
			
			if( AppSettings.mapScreen != null ){
				AppSettings.mapScreen.clearMapNewOptions();
			}
		}
	}
	
	/**
	 * Same flow as updateFacebookCheck, for the instagram entry.
	 */
	public void updateInstagramCheck(){
		if( (AppSettings.me.sns.containsKey("instagram") && AppSettings.me.sns.get("instagram").snid!=null) ){
			SocialNetwork sn = AppSettings.me.sns.get("instagram");
			
			if( instagramIsSelected.isChecked() ) {
				sn.isSelected = 1;
			}
			else {
				sn.isSelected = 0;
			}
			
			AppSettings.main.updateSN( getCopySN(sn) , false);
			AppSettings.main.saveMeCache();
			
			if( AppSettings.mapScreen != null ){
				AppSettings.mapScreen.clearMapNewOptions();
			}
		}
	}
	
	/**
	 * Unlike the others, needs no snid. With no twitter entry it creates one marked selected
	 * whatever the box shows, stores it in AppSettings.me.sns and saves a copy.
	 */
	public void updateTwitterCheck(){
		if(!AppSettings.me.sns.containsKey("twitter")){
			SocialNetwork sn = new SocialNetwork();
			sn.api = "twitter";
			sn.isSelected = 1;
			
			AppSettings.me.sns.put("twitter", sn);
			
			AppSettings.main.updateSN( getCopySN(sn) , false);
			AppSettings.main.saveMeCache();
			
			if( AppSettings.mapScreen != null ){
				AppSettings.mapScreen.clearMapNewOptions();
			}
		}else{
			SocialNetwork sn = AppSettings.me.sns.get("twitter");
			if( twitterIsSelected.isChecked() ) {
				sn.isSelected = 1;
				// ignoreState only silences the network listeners; unchecking onlyFriends still
				// runs its own listener, which stores onlyfriends 0 and saves the grid.
				ignoreState = true;
				onlyFriends.setChecked(false);
				ignoreState = false;
			}
			else {
				sn.isSelected = 0;
			}
			AppSettings.main.updateSN( getCopySN(sn) , false);
			AppSettings.main.saveMeCache();
			
			if( AppSettings.mapScreen != null ){
				AppSettings.mapScreen.clearMapNewOptions();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Records in the private "settings" preferences that the profile tab was shown; commit
		// writes synchronously before onResume returns.
		SharedPreferences prefs = this.getSharedPreferences("settings", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt( "profiletab", 1);
		edit.commit();
	}
	
	@Override
	protected void onDestroy() {
		// Listeners are detached before teardown so nothing saves state while the views are being
		// released.
		btSMS.setOnClickListener(null);
		
		facebookIsSelected.setOnCheckedChangeListener(null);
		foursquareIsSelected.setOnCheckedChangeListener(null);
		twitterIsSelected.setOnCheckedChangeListener(null);
		instagramIsSelected.setOnCheckedChangeListener(null);
		
		// Lets the map reload with any options changed on this screen.
		if( AppSettings.mapScreen != null ){
			AppSettings.mapScreen.refreshMap();
		}
		
		gender.setOnCheckedChangeListener(null);
		
		onlyFriends.setOnCheckedChangeListener(null);
		
		AppSettings.tabOptions = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu resource is also resolved by name, through getIdentifier in this package.
		getMenuInflater().inflate(getResources().getIdentifier("profile_menu", "menu", getPackageName()), menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			Intent i;
	    	Bundle b = new Bundle();
	        
	        // Faces, map and find-me replace this screen and finish it; places and bells open on
	        // top of it and leave it running.
	        if (item.getItemId() ==  MiscUtils.getID("menu_faces")) {
	        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, Main.class));
	        	finish();
	        } else if (item.getItemId() == MiscUtils.getID("menu_map")) {
	        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, MapScreen.class));
	        	finish();
	        } else if (item.getItemId() == MiscUtils.getID("menu_findme")) {
	        	// find-me opens the map with a "findme" boolean extra set to true.
	        	b.putBoolean("findme",true);
	        	i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this , MapScreen.class);
	        	i.putExtras(b);
	        	startActivity(i);
	        	finish();
	        } else if (item.getItemId() ==  MiscUtils.getID("menu_places")) {
	        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, PlacesScreen.class));
	        } else if (item.getItemId() ==  MiscUtils.getID("menu_bells")) {
	        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, BellsScreen.class));
	        }
		
		// The base result is returned whichever item was chosen.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies stored options into the widgets. The ignore argument sets ignoreState for the
	 * duration, and the flag is always false on return.
	 */
	public void setNearby(boolean ignore) {
		ignoreState = ignore;
		// The box is only ever checked here, never cleared, so a stored 0 leaves its current
		// state.
		if ( AppSettings.myGrid.onlyfriends == 1 ) {
			onlyFriends.setChecked(true);
        }
		// An optOnlyfriends value of 1 hides the whole only-friends panel.
		if(AppSettings.myGrid.optOnlyfriends==1){
			this.findViewById(MiscUtils.getID("panel_onlyfriends")).setVisibility(View.GONE);
		}else{
			this.findViewById(MiscUtils.getID("panel_onlyfriends")).setVisibility(View.VISIBLE);
		}
		
		// If neither flag is 1, no radio button is changed.
		if(AppSettings.myGrid.findMale==1 && AppSettings.myGrid.findFemale==1 ){
			both.setChecked(true);
		}else if( AppSettings.myGrid.findFemale == 1){
			findFemale.setChecked(true);
		}else if( AppSettings.myGrid.findMale == 1){
			findMale.setChecked(true);
		}
        
		// A missing entry or an isSelected other than 1 clears the box, so each of these three
		// boxes always ends up set.
		if( AppSettings.me != null && AppSettings.me.sns != null && AppSettings.me.sns.get("facebook") != null && AppSettings.me.sns.get("facebook").isSelected == 1  ){
			facebookIsSelected.setChecked(true);
		}else{
			facebookIsSelected.setChecked(false);
		}
		
		if( AppSettings.me != null && AppSettings.me.sns != null && AppSettings.me.sns.get("foursquare") != null && AppSettings.me.sns.get("foursquare").isSelected == 1  ){
			foursquareIsSelected.setChecked(true);
		}else{
			foursquareIsSelected.setChecked(false);
		}
		
		if( AppSettings.me != null && AppSettings.me.sns != null && AppSettings.me.sns.get("instagram") != null && AppSettings.me.sns.get("instagram").isSelected == 1  ){
			instagramIsSelected.setChecked(true);
		}else{
			instagramIsSelected.setChecked(false);
		}
		
		// With no twitter entry the twitter box is left as it is.
		if( AppSettings.me != null && AppSettings.me.sns != null && AppSettings.me.sns.containsKey("twitter")){
			if(AppSettings.me.sns.get("twitter").isSelected == 1){
				twitterIsSelected.setChecked(true);
			}else{
				twitterIsSelected.setChecked(false);
			}
		}
		
		// Panels for networks absent from the map are hidden; facebook and foursquare panels
		// always stay shown.
		if( !AppSettings.me.sns.containsKey("instagram") ){
			this.findViewById(MiscUtils.getID("panel_instagram")).setVisibility(View.GONE);
		}
		
		if( !AppSettings.me.sns.containsKey("twitter") ){
			this.findViewById(MiscUtils.getID("panel_twitter")).setVisibility(View.GONE);
		}
		
        ignoreState = false;
	}
}
