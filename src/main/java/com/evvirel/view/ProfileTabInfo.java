/*
 * Sets up the profile info screen: it shows the version string from AppSettings and wires four
 * buttons to another screen, a feedback email and two web pages. The options menu switches to the
 * app's other screens and finishes this one for faces, map and find-me. onDestroy removes the
 * button listeners before the activity goes away.
 */
package com.evvirel.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvirel.BellsScreen;
import com.evvirel.Main;
import com.evvirel.MapScreen;
import com.evvirel.PlacesScreen;
import com.evvirel.TellFriends;
import com.evvirel.core.AppSettings;
import com.evvirel.utils.MiscUtils;

public class ProfileTabInfo extends Activity {

	private Button btTell,btFeed,bt4sq,btTerms;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MiscUtils.getIDLayout("profile_tab_info"));
		((TextView)findViewById(MiscUtils.getID("friend_version"))).setText(AppSettings.appVersion+" - "+AppSettings.buildVersion+" - "+AppSettings.buildMinor);
		((TextView)findViewById(MiscUtils.getID("friend_version"))).setTypeface(AppSettings.textsFont);
		btTell=(Button) findViewById(MiscUtils.getID("bt_tell"));
		btTell.setTypeface(AppSettings.titlesFont);		
		btFeed=(Button) findViewById(MiscUtils.getID("bt_feedback"));
		btFeed.setTypeface(AppSettings.titlesFont);
		bt4sq=(Button) findViewById(MiscUtils.getID("bt_4sq"));
		bt4sq.setTypeface(AppSettings.titlesFont);
		btTerms=(Button) findViewById(MiscUtils.getID("bt_terms"));
		btTerms.setTypeface(AppSettings.titlesFont);		
		
		btTell.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY,ProfileTabInfo.this, TellFriends.class));
			}
			
		});
		
		btFeed.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Builds a send intent addressed to AppSettings.emailInfo. The subject is a string
				// resource formatted with the app and build versions joined by a dash, so versions
				// 2.1 and 40 give 2.1-40.
				Intent emailIntent = new Intent(Intent.ACTION_SEND); 
				emailIntent.setType("plain/text");
				String strFormat = getResources().getString(MiscUtils.getIDString("about_feed_subject"));
				String strMsg = String.format(strFormat,AppSettings.appVersion + "-" + AppSettings.buildVersion);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { AppSettings.emailInfo });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strMsg);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(MiscUtils.getIDString("about_feed_body")));
				emailIntent.putExtra("exit_on_sent", true);
				// If no app can handle the intent, the exception is swallowed and the tap does
				// nothing.
				try{
					startActivity(emailIntent);
				}catch(ActivityNotFoundException e){
				}
			}
			
		});
		bt4sq.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Opens a fixed settings web page; as with the other buttons, a missing browser is
				// ignored.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://foursquare.com/settings"));
				try{
					startActivity(browserIntent);
				}catch(ActivityNotFoundException e){
				}
				
			}			
		});
		btTerms.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// The page address comes from a string resource rather than from code.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(MiscUtils.getIDString("help_tc_link"))));
				try{
					startActivity(browserIntent);
				}catch(ActivityNotFoundException e){
				}
				
			}			
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		int menuid = getResources().getIdentifier("profile_menu", "menu",	getPackageName());
		mi.inflate(menuid, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The bundle is filled and attached only for find-me, which passes the findme flag to
		// MapScreen. Faces, map and find-me finish this screen after starting the next, while
		// places and bells open on top of it.
		Bundle b = new Bundle();
		if (item.getItemId() == MiscUtils.getID("menu_faces")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, Main.class));
			finish();
		} else if (item.getItemId() == MiscUtils.getID("menu_map")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, MapScreen.class));
			finish();
		} else if (item.getItemId() == MiscUtils.getID("menu_findme")) {
			b.putBoolean("findme", true);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, MapScreen.class);
			intent.putExtras(b);
			startActivity(intent);
			finish();
		} else if (item.getItemId() == MiscUtils.getID("menu_places")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, PlacesScreen.class));
		}else if (item.getItemId() == MiscUtils.getID("menu_bells")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, BellsScreen.class));
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// Listeners are cleared before super.onDestroy, so the anonymous listener classes, which
		// hold a reference to this activity, are no longer attached to the buttons.
		btTell.setOnClickListener(null);
		btFeed.setOnClickListener(null);
		bt4sq.setOnClickListener(null);
		btTerms.setOnClickListener(null);
		super.onDestroy();
	}
}
