/*
 * Offers two ways to invite friends, by email and by SMS. Each starts another app with text taken
 * from string resources and then closes this screen. The layout, views and strings are all looked
 * up by name through getIdentifier in the app package.
 */
package com.evvirel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.evvirel.core.AppSettings;

public class TellFriends extends Activity {
	private Button btEmail;
	private Button btSms;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getResources().getIdentifier("tellfriends", "layout", getPackageName()));
		
		btSms = (Button) findViewById(getResources().getIdentifier("tell_sms", "id", getPackageName()));
		btSms.setTypeface(AppSettings.titlesFont);
		btEmail = (Button) findViewById(getResources().getIdentifier("tell_email", "id", getPackageName()));
		btEmail.setTypeface(AppSettings.titlesFont);
		
		btEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends the about_tell_subject and about_tell_body strings through a send intent,
				// then finishes this activity right after handing off.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(getResources().getIdentifier("about_tell_subject", "string", getPackageName())));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(getResources().getIdentifier("about_tell_body", "string", getPackageName())));
				emailIntent.putExtra("exit_on_sent", true);
				startActivity(emailIntent);
				finish();
			}
		});		
		
		btSms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the messaging app with the about_tell_body_sms text put under both the
				// "sms_body" and "body" extras.
				Intent returnIt = new Intent(Intent.ACTION_VIEW);
				returnIt.setType("vnd.android-dir/mms-sms");
				returnIt.putExtra("sms_body", getResources().getString(getResources().getIdentifier("about_tell_body_sms", "string", getPackageName())));
				returnIt.putExtra("body", getResources().getString(getResources().getIdentifier("about_tell_body_sms", "string", getPackageName())));
				returnIt.putExtra("exit_on_sent", true);
				startActivity(returnIt);
				finish();
			}
		});
	}
}
