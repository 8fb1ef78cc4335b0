/*
 * Generates an activation code, shows it with the number to text it to, and on a button press
 * registers the code with the server and opens the SMS composer prefilled. The destination comes
 * from the user's own shortcode when set, otherwise from the app default. The GridManager reply
 * arrives in GridEvent, which handles only the activation-update method. onDestroy stops the
 * manager before releasing it.
 */
package com.evvirel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows a random activation code and the number to text it to, then opens the SMS composer;
 * returns RESULT_OK with the original "source" once method 63 reports no "err".
 */
public class SMSActivation extends Activity implements GridListener{
	private TextView message;
	/**
	 * Set once in onCreate and read by the send button's handler.
	 */
	public String smsc;
	public String code;
	private GridManager gm;
	private String source;
	public static final int SMS_REG = 1052688;
	private Button btSend;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gm = new GridManager(2);
		gm.registerListener(this);
		// Kept only to be returned unchanged in the result intent.
		source = getIntent().getStringExtra("source");
		setContentView(MiscUtils.getIDLayout("sms_activation"));
		btSend = (Button) findViewById(MiscUtils.getID("bt"));
		btSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View src) {
				// The server is told about the code before the composer opens, so its reply can
				// arrive while the composer is in front.
				gm.updateActivationCode(AppSettings.gridUrl, code);
				
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setType("vnd.android-dir/mms-sms");
				it.putExtra("address", smsc);
				it.putExtra("sms_body", code);
				// The code goes under both "sms_body" and "body" so composers reading either key
				// get it. "exit_on_sent" asks the composer to return here after sending.
				it.putExtra("body", code);
				it.putExtra("exit_on_sent", true);
				startActivity(it);
			}
		});
		message = (TextView) findViewById(MiscUtils.getID("message"));
		message.setTypeface(AppSettings.textsFont);
		// Code is "0" plus five random digits, for example "038217".
		StringBuilder sb = new StringBuilder(6);
		sb.append("0");
		Random mRandom = new SecureRandom();
		for (int i = 0; i < 5; i++) {
			sb.append(mRandom.nextInt(10));
		}
		code = sb.toString();
		// A shortcode on the user's record takes precedence over the app-wide default number.
		if (AppSettings.me.smshortcode != null) {
			smsc = AppSettings.me.smshortcode;
		} else {
			smsc = AppSettings.SMSC;
		}
		String str = getResources().getString(MiscUtils.getIDString("activation_message"));
		// The format string receives the number first and the code second.
		String strMsg = String.format(str, smsc, code);
		message.setText(strMsg);
	}
	
	protected void onDestroy() {
		gm.stop();
		gm = null;
		btSend.setOnClickListener(null);
		super.onDestroy();
	}
	
	public void GridEvent(GridManager.QueueEntry entry) {
		if (entry.response.equals("ERROR")) {
			Alerts.doServerError(this);
		} else if (entry.response.equals("TIMEOUT")) {
			Alerts.doAlertResource(this, "ERROR0X0002", true);
		} else {
			switch (entry.method) {
			case GridManager.OPTION_GRID_UPDATE_ACTIVATION:
				try {
					JSONArray ar = new JSONArray(new JSONTokener(entry.response));
					JSONObject obj = ar.getJSONObject(0);
					// When "err" is present, no result is set and the screen stays open.
					if (obj.isNull("err")) {
						Bundle mBundle = new Bundle();
		    			Intent mIntent = new Intent();
		    			mBundle.putString("source", source);
		    			mIntent.putExtras(mBundle);
		    			setResult(RESULT_OK, mIntent);
						finish();
					}
				} catch (JSONException ex) {
					Alerts.doAlertResource(this, "ERROR0X0062", true);
				}
				break;
			}
		}
	}
}
