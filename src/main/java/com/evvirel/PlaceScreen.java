/*
 * Shows one place, received as the Serializable extra "place", in a tab host with detail, faces
 * and tips tabs. The detail tab gets the whole Place, while the other two get only its id. The
 * faces and tips tabs start hidden and are revealed by showFacesTab and showTipsTab. Other code
 * reaches these through AppSettings.placeScreen, which onCreate sets and onDestroy clears.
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
import com.evvirel.model.Place;
import com.evvirel.utils.MiscUtils;
import com.evvirel.view.PlaceTabDetail;
import com.evvirel.view.PlaceTabFaces;
import com.evvirel.view.PlaceTabTips;

public class PlaceScreen extends TabActivity {

	private TabHost tabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TextView lbl;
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
		
		// Registered so that other code can reveal the hidden tabs on this instance.
		AppSettings.placeScreen = this;
		
		Bundle b = getIntent().getExtras();
		Place place = (Place) b.getSerializable("place");
		
		setTitle(getResources().getString(MiscUtils.getIDString("app_name")) + ": " + place.cn);
		
		tabHost = getTabHost();
		tabHost.setBackgroundColor(getResources().getColor(MiscUtils.getIDDrawable("backgroundColor")));
		Intent intent;
		String label = "";

		Bundle b1 = new Bundle();
		b1.putSerializable("place", place);
		
		intent = new Intent(this, PlaceTabDetail.class);
		intent.putExtras(b1);
		
		setupTab(place.cn, getResources().getDrawable(MiscUtils.getIDDrawable("ic_place")), intent);

		b1 = new Bundle();
		b1.putInt("id", place.id);
		
		intent = new Intent(this, PlaceTabFaces.class);
		intent.putExtras(b1);
		
		label = getResources().getString(MiscUtils.getIDString("place_tab_faces_title"));
		setupTab(label, getResources().getDrawable(MiscUtils.getIDDrawable("ic_friends")), intent);

		b1 = new Bundle();
		b1.putInt("id", place.id);
		
		intent = new Intent(this, PlaceTabTips.class);
		intent.putExtras(b1);

		label = getResources().getString(MiscUtils.getIDString("place_tab_tips_title"));
		setupTab(label, getResources().getDrawable(MiscUtils.getIDDrawable("ic_tips")), intent);
		// Indexes 1 and 2 follow the order in which the tabs were added: faces, then tips.
		tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
	}
	
	public void showFacesTab(){
		tabHost.getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);
	}
	
	public void showTipsTab(){
		tabHost.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
	}

	/**
	 * The tag doubles as the visible label, so the first tab is labelled with the place name.
	 */
	private void setupTab(final String tag, final Drawable icon, final Intent it) {
		View tabview = createTabView(tabHost.getContext(), tag, icon, MiscUtils.getIDLayout("tabs_bg"), MiscUtils.getID("tabsText"), MiscUtils.getID("tabsIcon"));
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(it);
		if (tabHost != null) {
			tabHost.addTab(spec);
		}
	}

	private static View createTabView(final Context context, final String text, final Drawable icon,int lay,int txt,int ico) {
		View view = LayoutInflater.from(context).inflate(lay, null);
		TextView tv = (TextView) view.findViewById(txt);
		tv.setTypeface(AppSettings.titlesFont);
		ImageView iv = (ImageView) view.findViewById(ico);
		iv.setImageDrawable(icon);
		tv.setText(text);
		return view;
	}
	
	@Override
	protected void onDestroy() {
		// Cleared only while it still points at this instance, so a newer PlaceScreen registered
		// in the meantime is kept.
		if (AppSettings.placeScreen == this) AppSettings.placeScreen = null;
		super.onDestroy();
	}
	
}
