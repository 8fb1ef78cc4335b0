/*
 * Asks the user whether they own a place, naming it from the "name" extra and titling the screen
 * with the "msg" extra. Yes returns RESULT_OK with an int "do" of 1 to the caller; No just closes,
 * leaving the default canceled result. A "don't ask" checkbox is read only when the activity is
 * destroyed. If it is checked, "dontask" = 1 is stored in the private "settings" preferences.
 */
package com.evvirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.utils.MiscUtils;

public class AskOwner extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String name = getIntent().getStringExtra("name");
		String msg = getIntent().getStringExtra("msg");

		setContentView(MiscUtils.getIDLayout("askowner"));
		
		Button btYes = (Button)findViewById(MiscUtils.getID("btyes"));
		btYes.setTypeface(AppSettings.titlesFont);
		
		Button btNo = (Button)findViewById(MiscUtils.getID("btno"));
		btNo.setTypeface(AppSettings.titlesFont);
		
		String question = getResources().getString(MiscUtils.getIDString("place_tab_askown_question"));
		question = String.format(question, name);
		
		((TextView)findViewById(MiscUtils.getID("question"))).setText(question);
		((TextView)findViewById(MiscUtils.getID("question"))).setTypeface(AppSettings.textsFont);
		((TextView)findViewById(MiscUtils.getID("title"))).setText(msg);
		((TextView)findViewById(MiscUtils.getID("title"))).setTypeface(AppSettings.titlesFont);
		
		TextView site = (TextView)findViewById(MiscUtils.getID("link"));
		site.setTypeface(AppSettings.textsFont);
		// Html.fromHtml turns the text into a link span, and LinkMovementMethod makes that span
		// respond to taps.
		site.setText(Html.fromHtml("<a href=\"http://site.example/demo/dono/\">"+getResources().getString(MiscUtils.getIDString("place_tab_own_more"))+"</a>"));
		site.setMovementMethod(LinkMovementMethod.getInstance());
		
		btNo.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				finish();
			}});
		
		btYes.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				Bundle bundle = new Bundle();
				Intent mIntent = new Intent();				 
				bundle.putInt("do", 1);
				mIntent.putExtras(bundle);
				setResult(Activity.RESULT_OK, mIntent);
				finish();
			}});		
	
	}
	
	@Override
	protected void onDestroy() 
	{
		
		// Read on destroy rather than in a click handler, so the choice is saved however the
		// screen closes, by either button or Back.
		CheckBox ck = (CheckBox)findViewById(MiscUtils.getID("chk"));
		if(ck.isChecked())turnoff();
		
		super.onDestroy();
		
	}
	
	private void turnoff(){

		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		
		edit.putInt("dontask", 1);
		// commit() writes synchronously, so the flag is stored before teardown goes on; its
		// boolean result is not checked.
		edit.commit();
		
	}
}
