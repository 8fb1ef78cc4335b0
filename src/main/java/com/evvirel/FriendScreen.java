/*
 * Shows a tabbed screen for the Face passed in the intent's "face" extra, or finishes at once if
 * there is none. A detail tab is always added first (index 0), and a bell tab (index 1) is added
 * only when the face's id is a key of AppSettings.myGrid.faces. The activity registers itself in
 * AppSettings.friendScreen so other code can later call setTabName, setTabOn, setTabOff and
 * showPlacesTab on it. The places tab is added on demand, at most once per instance.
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
import com.evvirel.model.Face;
import com.evvirel.utils.MiscUtils;
import com.evvirel.view.FriendTabBell;
import com.evvirel.view.FriendTabDetail;
import com.evvirel.view.FriendTabPlaces;

import java.util.Iterator;

public class FriendScreen extends TabActivity {
	private TabHost tabHost;
    private int friendID;
    private boolean isPlacesTab = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The platform title TextView may not be found, in which case the title bar styling is
		// skipped.
		TextView text = (TextView)getWindow().findViewById(android.R.id.title);
		if(text != null){
			ViewParent parent = text.getParent();
			if(parent != null && parent instanceof View){
				View tv = (View) parent;
				// The colour is set on the title's parent view so the whole bar is coloured, not
				// just the text.
				tv.setBackgroundColor(getResources().getColor(MiscUtils.getIDDrawable("titlebarcolor")));
				text.setTypeface(AppSettings.titlesFont);
				if(AppSettings.useTitleShadow){
					text.setShadowLayer(1, -1, -1, Color.parseColor("#000000"));
				}
			}
		}
		
        // Registration happens before the extra is checked, so even an instance that finishes
        // early is registered until onDestroy clears it.
        AppSettings.friendScreen = this;
        
        Face friend = (Face)getIntent().getSerializableExtra("face");
        
        if (friend == null) {
        	finish();
        }
        else {
            // The id is kept for the bell lookup below and for the places tab.
            friendID = friend.id;
            setTitle(getResources().getString(MiscUtils.getIDString("app_name"))+": "+friend.cn);
            
            tabHost = getTabHost();
            tabHost.setBackgroundColor(getResources().getColor(MiscUtils.getIDDrawable("backgroundColor")));
            
            // The name serves as both tab tag and label, so a null name becomes an empty string;
            // the window title above uses friend.cn unchanged.
            String name = friend.cn;
            if (name == null) {
            	name = "";
            }
            
            Intent detail = new Intent(this, FriendTabDetail.class);
            detail.putExtra("face", friend);
            setupTab(name, getResources().getDrawable(MiscUtils.getIDDrawable("ic_perfil")), detail);

            // In order to see if the bell is on or off
            if (AppSettings.myGrid != null && AppSettings.myGrid.faces.containsKey(friendID)) {
            	// isBell becomes true when any face in nearbyBell.faces has the same id; the loop
            	// stops at the first match.
            	boolean isBell = false;
	            if (AppSettings.nearbyBell != null && AppSettings.nearbyBell.faces != null) {
	            	for (Iterator<Face> iterator = AppSettings.nearbyBell.faces.iterator(); iterator.hasNext();) {
						Face b = iterator.next();
						if (b.id == friendID) {
							isBell = true;
							break;
						} 
	            	}
	            }
	            
	            Intent bellIntent = new Intent(this, FriendTabBell.class);
	            bellIntent.putExtra("face", friend);

	            // Both branches add the same tab with the same intent and title; only the icon
	            // shows whether the bell is on.
	            if (isBell) {
                    setupTab(getResources().getString(MiscUtils.getIDString("friend_tab_bells_title")), getResources().getDrawable(MiscUtils.getIDDrawable("ic_alerta_on")), bellIntent);
	            }
	            else {
                    setupTab(getResources().getString(MiscUtils.getIDString("friend_tab_bells_title")), getResources().getDrawable(MiscUtils.getIDDrawable("ic_alerta_off")), bellIntent);
	            }
            }
           
        }
    }
    
    /**
     * Tabs are appended in call order, so the detail tab ends up at index 0 and the bell tab, when
     * added, at index 1; the label text is also the tab tag.
     */
    private void setupTab(final String tag, final Drawable icon, Intent it) {
		View tabview = createTabView(tabHost.getContext(), tag, icon, MiscUtils.getIDLayout("tabs_bg"), MiscUtils.getID("tabsText"), MiscUtils.getID("tabsIcon"));
    	 TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(it);
    	 tabHost.addTab(spec);
	}
    
    /**
     * The layout is inflated without a parent, and the text and icon views are looked up by the
     * ids passed in, which come from MiscUtils name lookups.
     */
    private static View createTabView(final Context context, final String text, final Drawable icon, final int lay, final int txt, final int ico) {
        View view = LayoutInflater.from(context).inflate(lay, null);
        TextView tv = (TextView) view.findViewById(txt);
        tv.setTypeface(AppSettings.titlesFont);
        ImageView iv = (ImageView) view.findViewById(ico);
        iv.setImageDrawable(icon);
        tv.setText(text);
        return view;
    }
    
    public void setTabName(String name) {
    	setTitle(getResources().getString(MiscUtils.getIDString("app_name"))+": "+name);
    	// Only the label and window title change; the tag given to tab 0 when it was created stays
    	// as it was.
    	View v = tabHost.getTabWidget().getChildTabViewAt(0);
    	TextView tv = (TextView)v.findViewById(MiscUtils.getID("tabsText"));
    	tv.setText(name);
    }
    
    public void setTabOn() {
    	// Index 1 is the bell tab whenever it was added in onCreate.
    	ImageView iv = (ImageView)tabHost.getTabWidget().getChildAt(1).findViewById(MiscUtils.getID("tabsIcon"));
    	iv.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("ic_alerta_on")));
    }
    
    public void setTabOff() {
    	ImageView iv = (ImageView)tabHost.getTabWidget().getChildAt(1).findViewById(MiscUtils.getID("tabsIcon"));
    	iv.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("ic_alerta_off")));
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // The check keeps an older instance being destroyed from clearing a newer FriendScreen
        // that has already registered itself.
        if (AppSettings.friendScreen == this) AppSettings.friendScreen = null;
    }


	/**
	 * Show places tab
	 */
	public void showPlacesTab() {
        // This local shadows the field; both refer to the same host returned by getTabHost().
        TabHost tabHost = getTabHost();
		// The flag keeps repeated calls from appending a second places tab.
		if (!isPlacesTab) {
			isPlacesTab = true;
	        Bundle b = new Bundle();
	        // The places tab gets only the friend's id under "id", not the whole Face.
	        b.putInt("id", friendID);
	        
	        Intent detail = new Intent(this, FriendTabPlaces.class);
	        detail.putExtras(b);
	        String label =getResources().getString(MiscUtils.getIDString("friend_tab_places_title"));
            setupTab(label,getResources().getDrawable(MiscUtils.getIDDrawable("ic_places")), detail);
			
			// Refresh tabhost by switching tabs back and forth
	        int c = tabHost.getCurrentTab();
	        // For example, with tab 0 current, this moves to tab 1 and back to 0.
	        tabHost.setCurrentTab(1);
	        tabHost.setCurrentTab(c);
		}
	}
}
