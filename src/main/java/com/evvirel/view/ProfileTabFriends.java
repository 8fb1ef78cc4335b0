/*
 * Shows the user's linked Facebook, Foursquare and Instagram accounts as rows, and runs sign-in
 * and sign-out for each one. setSNGui builds the rows from AppSettings.me.sns and sets the
 * m*Logged flags. The row click handler reads those flags to choose between starting a login (a
 * Facebook SDK session, or the Foursquare/Instagram receiver activities) and a confirmation
 * dialog. A confirmed sign-out goes through GridManager, and the server's answer comes back in
 * GridEvent, which updates the "settings" preferences and rebuilds the rows. Finished logins come
 * in through SessionStatusCallback and makeMeRequest for Facebook, and through didLogInFoursquare
 * or didLogInInstagram for the other two; each path stores the account, records it in preferences
 * and closes the screen.
 */
package com.evvirel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.evvirel.BellsScreen;
import com.evvirel.Checkins;
import com.evvirel.FoursquareReceiver;
import com.evvirel.InstagramReceiver;
import com.evvirel.Main;
import com.evvirel.MapScreen;
import com.evvirel.PlacesScreen;
import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.model.SocialNetwork;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements GridListener so the GridManager created in onCreate can deliver server responses to
 * GridEvent.
 */
public class ProfileTabFriends extends Activity implements GridListener
{
	private Button nuke, btCheck;
	/**
	 * Created in onCreate, then stopped and set to null in onDestroy; the logout methods check it
	 * for null so they do nothing once the screen is destroyed.
	 */
	private GridManager gm;
	
	/**
	 * Receives every lifecycle callback of this activity (create, resume, pause, save, result,
	 * destroy) so the Facebook SDK can keep its session state current.
	 */
	private UiLifecycleHelper uiHelper;
	
    /**
     * Recomputed by setSNGui from whether each network's snid is non-null; the click handlers and
     * the check-in button read them to choose between login and sign-out.
     */
    public boolean mFacebookLogged;
    public boolean mFoursquareLogged;
    public boolean mInstagramLogged;
    
    /**
     * Set to true once a login result has been handed over, so a row whose snid is still null
     * shows the "logging in" text; nothing in this class sets them back to false.
     */
    private boolean isFacebookLogging = false;
    private boolean isFoursquareLogging = false;
    private boolean isInstagramLogging = false;
    
    /**
     * Facebook permissions are gained in stages: the session opens with basicInfo, then
     * SessionStatusCallback asks for permissionsRead and then for permissionsWrite.
     */
    private final ArrayList<String> basicInfo = new ArrayList<String>(Arrays.asList("public_profile"));
    private final ArrayList<String> permissionsRead = new ArrayList<String>(Arrays.asList("user_events","user_location","user_status","read_stream","email"));
    private final ArrayList<String> permissionsWrite = new ArrayList<String>(Arrays.asList("publish_actions"));
	
    /**
     * Shared by uiHelper and by every Facebook session open call, so all session state changes end
     * up in SessionStatusCallback.call.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    
	/**
	 * Both are set by the row click handler just before alertSignout. confirmLogout picks the
	 * logout method in the dialog, and keyLogout names the preference GridEvent removes after the
	 * server confirms.
	 */
	private String confirmLogout;
	private String keyLogout;
	
	private LinearLayout listSN;
	
	/**
	 * These values match sn.api, the row tags set in setSNGui, and the "sn" intent extra read in
	 * onCreate.
	 */
	public static final String SN_FACEBOOK = "facebook";
	public static final String SN_FOURSQUARE = "foursquare";
	public static final String SN_INSTAGRAM = "instagram";
	
	/**
	 * The "sn" extra lets another screen open this one and start a login for a given network at
	 * once; no login starts if that network is already linked.
	 */
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        // Published as a static reference so other code can reach this screen; onDestroy clears
        // it.
        AppSettings.tabFriends = this;
        
        gm = new GridManager(5);
		gm.registerListener(this);
  
        setContentView(MiscUtils.getIDLayout("profile_tab_friends"));
        
        listSN = (LinearLayout)findViewById(MiscUtils.getID("list_sn"));
        nuke = (Button)findViewById(MiscUtils.getID("bt_nuke"));
        btCheck = (Button)findViewById(MiscUtils.getID("bt_check"));
        
        // Fonts come from AppSettings and must already be loaded there before this screen is
        // created.
        btCheck.setTypeface(AppSettings.titlesFont);
        ((TextView)findViewById(MiscUtils.getID("label"))).setTypeface(AppSettings.textsFont);
        
    	Settings.setPlatformCompatibilityEnabled(true);
        
    	btCheck.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View view)
			{				
				// Check-ins need a linked Facebook or Foursquare account; an Instagram link alone
				// only shows the "not logged" toast.
				if(!mFacebookLogged && !mFoursquareLogged)
				{
					runOnUiThread(new Runnable()
					{
						
						public void run()
						{
							Toast.makeText(getApplicationContext(), getResources().getString(MiscUtils.getIDString("profile_checkin_not_logged")), Toast.LENGTH_SHORT).show();
						}
					});
				}
				else
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, ProfileTabFriends.this, Checkins.class));
				}
			}
		});
        
        // Must run before the "sn" extra is checked: onCreate is on the UI thread, so
        // runOnUiThread runs the rebuild at once and the m*Logged flags below are already current.
        setSNGui();
        
        nuke.setOnClickListener(new View.OnClickListener()
		{
			
			public void onClick(View view)
			{
				AppSettings.main.nukeGrid();
				finish();
			}
		});
        
        // The button is hidden, so its grid-clearing listener can only run if something makes it
        // visible again.
        nuke.setVisibility(View.GONE);
        
        // Created before the active session is read, so the SDK's session is set up and reports
        // its state changes to statusCallback.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);
        
        Settings.clearLoggingBehaviors();
    	
        Session session = Session.getActiveSession();
        
    	if(getIntent().hasExtra("sn"))
    	{
    		Bundle b = getIntent().getExtras();
    		String sn = b.getString("sn");
    		
    		if(sn.equals(SN_FACEBOOK))
    		{
    			if(!mFacebookLogged)
    			{
    				// A session that is neither opened nor closed has not been used yet, so it is
    				// opened here with only public_profile. Any other session goes through
    				// openActiveSession, which can show the login UI. doLoginFB repeats this
    				// branch.
    				if (!(session.isOpened() || session.isClosed()))
    		        {
    		        	Session.OpenRequest request = new Session.OpenRequest(this).setCallback(statusCallback).setPermissions(basicInfo); 
    		                 
    		        	session.openForPublish(request);
    		        }
    		        else
    		        {
    		           Session.openActiveSession(this, true, statusCallback);
    		        }
    			}
    		}
    		else if(sn.equals(SN_FOURSQUARE))
    		{
    			if(!mFoursquareLogged)
    			{
    				doOauthFoursquare();
    			}
    		}
    		else if(sn.equals(SN_INSTAGRAM))
    		{
    			if(!mInstagramLogged)
    			{
    				doOauthInstagram();
    			}
    		}
    	}
    }

    
	/**
	 * "ERROR" and "TIMEOUT" are plain response strings that show alerts. Any other response is
	 * parsed by request type, and only the sign-out request is handled.
	 */
	public void GridEvent(GridManager.QueueEntry entry)
	{
		if(entry.response.equals("ERROR"))
		{
			Alerts.doServerError(this);
		}
		else if(entry.response.equals("TIMEOUT"))
		{
			Alerts.doAlertResource(this, "ERROR0X0002", true);
			return;
		}
		else
		{
			switch(entry.method)
			{
				case GridManager.OPTION_SIGNOUT_SN:
				{
					try
					{
						// The reply is a JSON array whose first object reports success when "err"
						// is null, or carries "msg" on failure.
						JSONArray responseArray = new JSONArray(new JSONTokener(entry.response));
						JSONObject jsonObject = responseArray.getJSONObject(0);
						if(jsonObject.isNull("err"))
						{								
							// A different grid URL in the reply means the local identity is reset:
							// the new URL and UUID are stored, the SMS number and all three stored
							// snid keys are cleared, and the cached user is logged out.
							if(!jsonObject.getString("gridurl").equals(AppSettings.gridUrl))
							{
								AppSettings.gridUrl = jsonObject.getString("gridurl");
								AppSettings.main.setGridUUID();
								
								SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
							
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("sms_number", "");
								editor.remove("sms_number_ok");
								editor.remove("foursquaresnid");
								editor.remove("facebooksnid");
								editor.remove("instagramsnid");
								editor.commit();
								
								AppSettings.main.clearMeLogout();
								
								if(AppSettings.tabOptions!=null)
								{
									runOnUiThread(new Runnable()
									{
										
										public void run()
										{
											AppSettings.tabOptions.refreshPhoneNum();
										}
									});
									
								}
							}
							
							// Runs on every successful sign-out and removes the key that the click
							// handler stored in keyLogout, for example "foursquaresnid".
							SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
						
							SharedPreferences.Editor editor = settings.edit();
							editor.remove(keyLogout);
							editor.commit();					
							
							AppSettings.main.signOutUpdateMe(entry.response);
							
							// The screen refresh is posted to the UI thread. setSNGui rebuilds the
							// rows from the user data that signOutUpdateMe has just updated, so
							// the signed-out network shows its sign-in row again.
							runOnUiThread(new Runnable()
							{
								
								public void run()
								{
									if(AppSettings.tabFriends!=null)
										setSNGui();
									
									if(AppSettings.tabOptions!=null)
										AppSettings.tabOptions.setNearby(true);
									
									AppSettings.main.updateBells();
									AppSettings.main.updateCells(false);
									AppSettings.main.updateGrid();
								}
							});							
						}
						else
						{
							Alerts.doAlert(ProfileTabFriends.this, getResources().getString(MiscUtils.getIDString("server_error"))+"\n"+jsonObject.getString("msg"));
						}
					}
					catch (JSONException e)
					{
						// A reply that cannot be parsed is only logged, so no alert reaches the
						// user.
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Drops the listeners and the static reference, then stops the grid manager so no more
	 * responses reach GridEvent.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		
	    nuke.setOnClickListener(null); 
	    btCheck.setOnClickListener(null);
		
		AppSettings.tabFriends = null;
		   
	    gm.stop();
		gm = null;
	    
		uiHelper.onDestroy();
	}

	
	/**
	 * Shows a Yes/No dialog that cannot be dismissed by tapping outside; Yes runs the logout
	 * method matching confirmLogout. Nothing is shown while the activity is finishing.
	 */
	private void alertSignout(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
               .setCancelable(false)
               .setPositiveButton(getResources().getString(MiscUtils.getIDString("button_yes")), new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                        if(confirmLogout.equals("facebook"))
                        	logoutFacebook();
                        
                        if(confirmLogout.equals("foursquare"))
                       	 	logoutFoursquare();

                        if(confirmLogout.equals("instagram"))
                       	 	logoutInstagram();
                   }
               })
               .setNegativeButton(getResources().getString(MiscUtils.getIDString("button_no")), new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                        dialog.cancel();
                   }
               });
        if(!isFinishing())
    		builder.create().show();
	}
	
	/**
	 * Closes the Facebook session and clears its cached token on the device first, then asks the
	 * server to unlink the stored Facebook entry through its mesnid.
	 */
	private void logoutFacebook()
	{
		Session session = Session.getActiveSession();
		
		if(!session.isClosed())
			session.closeAndClearTokenInformation();
		

		if(gm!=null)
			gm.signOutSN(AppSettings.gridUrl, AppSettings.me.sns.get(SN_FACEBOOK).mesnid);
		
		return;
	}
	
	/**
	 * Foursquare and Instagram keep no local SDK session here, so signing out is only the server
	 * request.
	 */
	private void logoutFoursquare()
	{
		if(gm!=null)
			gm.signOutSN(AppSettings.gridUrl, AppSettings.me.sns.get(SN_FOURSQUARE).mesnid);
		
		return;
	}

	private void logoutInstagram()
	{
		if(gm!=null)
			gm.signOutSN(AppSettings.gridUrl, AppSettings.me.sns.get(SN_INSTAGRAM).mesnid);
		
		return;
	}
	
	protected void onPause()
	{
		super.onPause();
		uiHelper.onPause();
	}
	
	public void onSaveInstanceState(Bundle bundle)
	{
	    super.onSaveInstanceState(bundle);
	    uiHelper.onSaveInstanceState(bundle);
	}

	/**
	 * Each time the screen comes back it writes 0 under "profiletab" in the shared "settings"
	 * preferences.
	 */
	protected void onResume() 
	{
		super.onResume();
	
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
	
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("profiletab", 0);
		editor.commit();
		
	    uiHelper.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The menu resource is looked up by name at runtime instead of through a generated R
		// constant.
		inflater.inflate(getResources().getIdentifier("profile_menu", "menu", getPackageName()), menu);
		return true;
	}
	
	/**
	 * Faces, map and find-me replace this screen (find-me passes findme=true to MapScreen), while
	 * places and bells open on top of it.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Bundle b = new Bundle();
		if (item.getItemId() == MiscUtils.getID("menu_faces"))
		{			
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, Main.class));
			finish();
		}
		else if (item.getItemId() == MiscUtils.getID("menu_map"))
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, MapScreen.class));
			finish();
		}
		else if (item.getItemId() == MiscUtils.getID("menu_findme"))
		{
			b.putBoolean("findme", true);
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, MapScreen.class);
			intent.putExtras(b);
			
			startActivity(intent);
			finish();
		}
		else if (item.getItemId() == MiscUtils.getID("menu_places"))
		{			
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, PlacesScreen.class));
		}
		else if (item.getItemId() == MiscUtils.getID("menu_bells"))
		{			
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, BellsScreen.class));
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Rebuilds the whole list on the UI thread. Keys are sorted alphabetically, so the row order
	 * is fixed: facebook, foursquare, instagram. Other API types get no row, and Instagram is
	 * skipped when AppSettings.hasInstagram is false.
	 */
	public void setSNGui()
	{
		runOnUiThread(new Runnable()
    	{
			
			public void run()
			{
				listSN.removeAllViews();
				
				Map<String, SocialNetwork> sns = AppSettings.me.sns;
				String[] keys = sns.keySet().toArray(new String[0]);
				
				Arrays.sort(keys);
				
				for(String key: keys)
		        {
					SocialNetwork sn = sns.get(key);
					
					// Only Facebook, Foursquare and (when enabled) Instagram get a row
					if(sn.api.equals("facebook") || sn.api.equals("foursquare") || sn.api.equals("instagram"))
					{
						if(AppSettings.hasInstagram == false && sn.api.equals("instagram")){
						
						} else {
							LinearLayout row = (LinearLayout)getLayoutInflater().inflate(MiscUtils.getIDLayout("profile_tab_friends_sn_row"), null);
		
							TextView h1 = (TextView)row.findViewById(MiscUtils.getID("row_sn_h1"));
							TextView h2 = (TextView)row.findViewById(MiscUtils.getID("row_sn_h2"));
							TextView h3 = (TextView)row.findViewById(MiscUtils.getID("row_sn_h3"));
							
							h1.setTypeface(AppSettings.textsFont);
							h2.setTypeface(AppSettings.textsFont);
							h3.setTypeface(AppSettings.textsFont);
							
							// A null snid means the network is not linked: the row shows the
							// sign-in text and the API name with its first letter capitalised, for
							// example "foursquare" becomes "Foursquare".
							if(sn.snid==null){
								h2.setText(getResources().getString(MiscUtils.getIDString("profile_tab_fiends_signin")));
								
								StringBuilder b = new StringBuilder(sn.api);
								b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
								h1.setText(b.toString());
								
								h3.setText("");
							}
							else
							{
								h1.setText(sn.userName);
								h3.setText(getResources().getString(MiscUtils.getIDString("profile_tab_fiends_signout")));	
								
								// An empty user name is restored from preferences, where each
								// linked account's name is stored under its snid; the commit below
								// stores it again.
								if(sn.userName==null || sn.userName.equals("")){
									SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
									sn.userName = prefs.getString(sn.snid, "");
								}
								
								StringBuilder b = new StringBuilder(50);
								
								// A count of 1 uses the singular text and a count above 1 the
								// plural, for example "3 " plus the plural text; 0 leaves the
								// second line empty.
								if(sn.friendsCount == 1)
									b.append(sn.friendsCount).append(" ").append(getResources().getString(MiscUtils.getIDString("profile_tab_friends_friends_located_one")));
								else if(sn.friendsCount > 1)
									b.append(sn.friendsCount).append(" ").append(getResources().getString(MiscUtils.getIDString("profile_tab_friends_friends_located_more")));
								
								h2.setText(b.toString());
		
								SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("hasSN", 1);
								editor.putString(sn.snid, sn.userName);
								editor.commit();
							}
							
							// Each network branch sets its logged flag and, when linked, switches
							// the matching option on in the options tab and resets the map
							// screen's options.
							if(sn.api.equals(SN_INSTAGRAM))
							{
								if(sn.snid!=null)
								{
									mInstagramLogged = true;
									
									if(AppSettings.tabOptions!=null)
										AppSettings.tabOptions.setInstagram(true);
									
									if(AppSettings.mapScreen!=null)
										AppSettings.mapScreen.clearMapNewOptions();
								}
								else
								{
									mInstagramLogged = false;
									
									if(isInstagramLogging)
										h2.setText(getResources().getString(MiscUtils.getIDString("sn_logging_in")));
								}
								
								ImageView img = (ImageView)row.findViewById(MiscUtils.getID("row_sn_ico"));
								img.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("instagram")));
							}
							else if(sn.api.equals(SN_FOURSQUARE))
							{
								if(sn.snid!=null)
								{
									mFoursquareLogged = true;
									
									if(AppSettings.tabOptions!=null)
										AppSettings.tabOptions.setFoursquare(true);
									
									if(AppSettings.mapScreen!=null)
										AppSettings.mapScreen.clearMapNewOptions();
								}
								else
								{
									mFoursquareLogged = false;
									
									if(isFoursquareLogging)
										h2.setText(getResources().getString(MiscUtils.getIDString("sn_logging_in")));
								}
								
								ImageView img = (ImageView)row.findViewById(MiscUtils.getID("row_sn_ico"));
								img.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("foursquare")));
							}
							else if(sn.api.equals(SN_FACEBOOK))
							{
								if(sn.snid!=null)
								{
									mFacebookLogged = true;
									
									if(AppSettings.tabOptions!=null)
										AppSettings.tabOptions.setFacebook(true);
									
									if(AppSettings.mapScreen!=null)
										AppSettings.mapScreen.clearMapNewOptions();
								}							
								else
								{
									mFacebookLogged = false;
									
									if(isFacebookLogging)
										h2.setText(getResources().getString(MiscUtils.getIDString("sn_logging_in")));
								}
								
								ImageView img = (ImageView)row.findViewById(MiscUtils.getID("row_sn_ico"));
								img.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("facebook")));
							}
									
							// The tag holds the API name, which the click handler compares against
							// the SN_ constants.
							row.setTag(sn.api);

							row.setOnClickListener(clickListener);
		
							listSN.addView(row);
		
						}
					}
		        }
			}
		});
	}
	
	/**
	 * An unlinked row starts that network's login, and a linked row asks to confirm sign-out. The
	 * sign-out text is built by formatting "signout_confirm" with the network name and a leading
	 * space.
	 */
	View.OnClickListener clickListener = new View.OnClickListener()
	{
		
		public void onClick(View v)
		{
			if(((View)v).getTag().equals(SN_FACEBOOK))
			{
				if(!mFacebookLogged)
				{				
			    	doLoginFB();
		    	}			    		    	
			    else
		    	{	
					confirmLogout = SN_FACEBOOK;
					keyLogout = "facebooksnid";
					
					String strFormat = getResources().getString(MiscUtils.getIDString("signout_confirm"));
			        String strMsg = String.format(strFormat, " Facebook");
			        
					alertSignout(strMsg);
		    	}
			}
			else if(((View)v).getTag().equals(SN_FOURSQUARE))
			{
				if(!mFoursquareLogged)
		    	{	
					// Before the Foursquare OAuth activity starts, all WebView cookies are removed
					// so a web sign-in cannot reuse an earlier session; the sync manager instance
					// is created first, as older Android versions require before CookieManager is
					// used.
					CookieSyncManager.createInstance(getApplicationContext());
					
					CookieManager cookieManager = CookieManager.getInstance();
			            
					cookieManager.removeAllCookie();
					
					doOauthFoursquare();			
		    	}			    		    	
			    else
		    	{	
					confirmLogout = SN_FOURSQUARE;
					keyLogout = "foursquaresnid";
					
					String strFormat = getResources().getString(MiscUtils.getIDString("signout_confirm"));
				    String strMsg = String.format(strFormat, " Foursquare");
				    
					alertSignout(strMsg);
		    	}
			}
			else if(((View)v).getTag().equals(SN_INSTAGRAM))
			{
				if(!mInstagramLogged)
		    	{	
					CookieSyncManager.createInstance(getApplicationContext());
					
					CookieManager cookieManager = CookieManager.getInstance();
			            
					cookieManager.removeAllCookie();
					
					doOauthInstagram();			
		    	}			    		    	
			    else
		    	{	
					confirmLogout = SN_INSTAGRAM;
					keyLogout = "instagramsnid";
					
					String strFormat = getResources().getString(MiscUtils.getIDString("signout_confirm"));
				    String strMsg = String.format(strFormat, " Instagram");
				    
					alertSignout(strMsg);
		    	}
			}
		}
	};
	
	/**
	 * Uses the same open-or-reopen choice as onCreate; the result comes back through
	 * statusCallback.
	 */
	public void doLoginFB()
	{
		Session session = Session.getActiveSession();
	    
	    if (!(session.isOpened() || session.isClosed()))
        {
        	Session.OpenRequest request = new Session.OpenRequest(this).setCallback(statusCallback).setPermissions(basicInfo); 
                 
        	session.openForPublish(request);
        }
        else
        {
           Session.openActiveSession(this, true, statusCallback);
        }
	}
	
	/**
	 * Posts the launch to the UI thread, so it can be called from any thread.
	 */
	public void doOauthInstagram()
	{
		runOnUiThread(new Runnable()
		{
			
			public void run()
			{
				startActivity(new Intent(ProfileTabFriends.this, InstagramReceiver.class));
			}
		});
	}
	
	public void doOauthFoursquare()
	{
		runOnUiThread(new Runnable()
		{
			
			public void run()
			{
				startActivity(new Intent(ProfileTabFriends.this, FoursquareReceiver.class));
			}
		});
	}
	
	/**
	 * Fills the stored Instagram entry, or a new one, with id, token and name. It checks whether
	 * "hasSN" was still 0, meaning no network had been linked before, and passes that to updateSN.
	 * It then refreshes the rows, saves the name under the id and closes the screen.
	 */
	public void didLogInInstagram(String id, String name, String token)
	{
		SocialNetwork sn = AppSettings.me.sns.get(SN_INSTAGRAM);
	    
	    if(sn==null)
	    	sn = new SocialNetwork();
	    
	    sn.api = SN_INSTAGRAM;
	    sn.snid = id;
	    sn.auth_token = token;
	    sn.userName = name;
	    sn.isSelected = 1;
	    
	    SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
	    
	    boolean first = false;
	    if(prefs.getInt("hasSN", 0) == 0)
	    	first = true;
	    
	    AppSettings.main.updateSN(sn, first);
	    
	    isInstagramLogging = true;
	    
	    setSNGui();
	    
	    SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("hasSN", 1);
		editor.putString(id, name);
		editor.commit();
		
		finish();
	}
	
	/**
	 * Follows the same steps as didLogInInstagram for Foursquare, in the same order.
	 */
	public void didLogInFoursquare(String id, String name, String token)
	{		
	    SocialNetwork sn = AppSettings.me.sns.get(SN_FOURSQUARE);
	    
	    if(sn==null)
	    	sn = new SocialNetwork();
	    
	    sn.api = SN_FOURSQUARE;
	    sn.snid = id;
	    sn.auth_token = token;
	    sn.userName = name;
	    sn.isSelected = 1;
	    
	    SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
	    
	    boolean first = false;
	    if(prefs.getInt("hasSN", 0) == 0)
	    	first = true;
	    
	    AppSettings.main.updateSN(sn, first);
	    
	    isFoursquareLogging = true;
	    
	    setSNGui();
	    
	    SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("hasSN", 1);
		editor.putString(id, name);
		editor.commit();
		
		finish();
	}
	
	/**
	 * Once the session is open, missing read permissions are requested first and missing publish
	 * permissions second. The method returns after each request so the next state change calls it
	 * again. Example: a session opened with public_profile alone lacks user_events, so read
	 * permissions are asked for. The next call lacks publish_actions, and the third call reaches
	 * makeMeRequest.
	 */
	private class SessionStatusCallback implements Session.StatusCallback
	{	    
	    @Override
	    public void call(final Session session, final SessionState state, final Exception exception)
	    {
	        if (state != null && state.isOpened())
	        {
	            if (session != null)
	            {
	                List<String> currentpermissions = session.getPermissions();
	                if (!currentpermissions.containsAll(permissionsRead))
	                {
		                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(ProfileTabFriends.this, permissionsRead).setDefaultAudience(SessionDefaultAudience.FRIENDS);
		                session.requestNewReadPermissions(newPermissionsRequest);
	                    
	                    return;
	                }
	                
	                if (!currentpermissions.containsAll(permissionsWrite))
	                {
		                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(ProfileTabFriends.this, permissionsWrite).setDefaultAudience(SessionDefaultAudience.FRIENDS);
		                session.requestNewPublishPermissions(newPermissionsRequest);
	                    
	                    return;
	                }
	            }
	            
	            makeMeRequest(session);
	        }
	        else if(state!=null && state.name().contains("LOGIN_FAILED"))
	        {
	           	AlertDialog.Builder builder = new AlertDialog.Builder(ProfileTabFriends.this);
	            builder.setMessage(getResources().getString(MiscUtils.getIDString("FB_ERROR")))
	                   .setCancelable(false)
	                   .setPositiveButton(getResources().getString(MiscUtils.getIDString("button_ok")), new DialogInterface.OnClickListener() 
	                   {
	                       public void onClick(DialogInterface dialog, int id) 
	                       {
	                    	    dialog.cancel();
	                       }
	                   });
	            if(!isFinishing())
	        		builder.create().show();
	        }
	    }
	}
	
	/**
	 * Forwards activity results to the SDK, which needs them to finish the login and permission
	 * dialogs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches the Facebook user asynchronously. The result is ignored if another session has
	 * become active in the meantime. The rows are rebuilt and the name saved before updateSN, and
	 * the screen only finishes when AppSettings.main exists.
	 */
	private void makeMeRequest(final Session session)
	{
	    Request request = Request.newMeRequest(session, new Request.GraphUserCallback()
	    {
	    	public void onCompleted(GraphUser user, Response response)
	        {
	            if (session == Session.getActiveSession())
	            {
	                if (user != null)
	                {
	                    SocialNetwork sn = AppSettings.me.sns.get(SN_FACEBOOK);
	                    
	                    if(sn==null)
	                    	sn = new SocialNetwork();
	                    
	                    sn.api = SN_FACEBOOK;
	                    sn.snid = user.getId();
	                    sn.auth_token = session.getAccessToken();
	                    sn.userName = user.getName();
	                    sn.isSelected = 1;
	                    
	                    SharedPreferences prefs = ProfileTabFriends.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
	                    
	                    boolean first = false;
	                    if(prefs.getInt("hasSN", 0) == 0)
	                    	first = true;
	                    
	                    isFacebookLogging = true;
	                    
	                    setSNGui();
	                    
	                    SharedPreferences.Editor editor = prefs.edit();
	        			editor.putInt("hasSN", 1);
	        			editor.putString(user.getId(), user.getName());
	        			editor.commit();
	        			
	        			
	                    if(AppSettings.main!=null)
	                    {
	                    	AppSettings.main.updateSN(sn, first);
	                    
	            			finish();
	                    }
	                }
	            }
	            
	            // The error dialog depends only on the response error, whether or not a user was
	            // returned.
	            if (response.getError() != null)
	            {
	            	AlertDialog.Builder builder = new AlertDialog.Builder(ProfileTabFriends.this);
		            builder.setMessage(getResources().getString(MiscUtils.getIDString("FB_ERROR")))
		                   .setCancelable(false)
		                   .setPositiveButton(getResources().getString(MiscUtils.getIDString("button_ok")), new DialogInterface.OnClickListener() 
		                   {
		                       public void onClick(DialogInterface dialog, int id) 
		                       {
		                    	    dialog.cancel();
		                       }
		                   });
		            if(!isFinishing())
		        		builder.create().show();
	            }
	        }
	    });
	    request.executeAsync();
	}
}
