/*
 * Builds a tabbed profile screen in which each tab hosts its own activity through an Intent.
 * onCreate styles the system title bar when one exists, sets the title and layout, and then adds
 * four tabs through setupTab, which uses createTabView to inflate each indicator. A static
 * instance field is set when the screen is constructed and cleared when it is destroyed. This
 * gives other code a handle on the live screen and its public tabHost. An "sn" extra on the
 * launching intent is passed on to the friends tab only.
 */
package com.evvirel;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.utils.MiscUtils;
import com.evvirel.view.ProfileTabFriends;
import com.evvirel.view.ProfileTabInfo;
import com.evvirel.view.ProfileTabOptions;
import com.evvirel.view.ProfileTabWipe;

public class ProfileScreen extends TabActivity{
	public TabHost tabHost;
	/**
	 * Holds the most recently constructed screen. Any instance being destroyed sets it back to
	 * null.
	 */
	public static ProfileScreen instance;
	
	public ProfileScreen(){
		instance = this;
	};
	
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The standard title view is only found when the window has a title bar. Each null check
		// skips the styling instead of failing.
		TextView tv = (TextView) getWindow().findViewById(android.R.id.title);
		if(tv != null){
			ViewParent vp = tv.getParent();
			if(vp != null){
				if(vp instanceof View){
					View v = (View) vp;
					if(v != null){
						v.setBackgroundColor(getResources().getColor(MiscUtils.getIDDrawable("titlebarcolor")));
						tv.setTypeface(AppSettings.titlesFont);
						if (AppSettings.useTitleShadow) {
							tv.setShadowLayer(1, -1, -1, Color.parseColor("#000000"));
						}
						
					}
				}
			}
		}
		setTitle(getResources().getString(MiscUtils.getIDString("app_name")) + ": " + getResources().getString(MiscUtils.getIDString("menu_me")));
		setContentView(MiscUtils.getIDLayout("profile"));
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		Intent friendsIntent = new Intent(this, ProfileTabFriends.class);
        // The extra is copied only when present, so the friends tab can tell a launch with "sn"
        // from one without.
        if(getIntent().hasExtra("sn")){
        	Bundle b = new Bundle();
        	b.putString("sn", getIntent().getExtras().getString("sn"));
        	friendsIntent.putExtras(b);
        }
		String s = getResources().getString(MiscUtils.getIDString("profile_tab_fiends_title"));
		setupTab(s, getResources().getDrawable(MiscUtils.getIDDrawable("ic_friends")), friendsIntent);
		s = getResources().getString(MiscUtils.getIDString("profile_tab_search_title"));
		setupTab(s, getResources().getDrawable(MiscUtils.getIDDrawable("ic_options")), new Intent(this, ProfileTabOptions.class));
		// Selecting tab 1 and then tab 0 makes the TabHost start both the friends and options
		// activities now, leaving friends in front. The wipe and info tabs are added afterwards,
		// so they are not started here.
		tabHost.setCurrentTab(0);
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);
		s = getResources().getString(MiscUtils.getIDString("profile_tab_wipe_title"));
		setupTab(s, getResources().getDrawable(MiscUtils.getIDDrawable("ic_wipe")), new Intent(this, ProfileTabWipe.class));
		s = getResources().getString(MiscUtils.getIDString("profile_tab_info_title"));
		setupTab(s, getResources().getDrawable(MiscUtils.getIDDrawable("ic_info")), new Intent(this, ProfileTabInfo.class));
	}
	/**
	 * The label text also serves as the tab tag, so two tabs with the same title string would
	 * share a tag.
	 */
	private void setupTab(String tag, Drawable icon, Intent it) {
		View tabview = createTabView(tabHost.getContext(), tag, icon,  MiscUtils.getIDLayout("tabs_bg"), MiscUtils.getID("tabsText"), MiscUtils.getID("tabsIcon"));
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(it);
		if (tabHost != null) {
			tabHost.addTab(spec);
		}
	};
	
	private static View createTabView(final Context context, final String text, Drawable icon, int lay, int txt, int ico) {
		// Inflating with a null parent returns a standalone view that the tab widget attaches
		// later.
		View view = LayoutInflater.from(context).inflate(lay, null);
		TextView tv = (TextView) view.findViewById(txt);
		tv.setTypeface(AppSettings.titlesFont);
		ImageView iv = (ImageView) view.findViewById(ico);
		iv.setImageDrawable(icon);
		tv.setText(text);
		return view;
	}
}
