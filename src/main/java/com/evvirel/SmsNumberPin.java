/*
 * Runs a two-step phone verification screen: the user sends a phone number through the
 * GridManager, then sends the PIN received by SMS together with that number. Both replies arrive
 * in GridEvent, which uses curStep to tell a number confirmation (store the number, then show the
 * PIN panel once the alert is acknowledged) from a PIN confirmation (store the returned "sms"
 * value, mark ready, refresh other tabs). A non-empty saved "sms_number" preference skips straight
 * to the PIN step. Once verified and the success alert is acknowledged, the activity finishes with
 * RESULT_OK and echoes the caller's "source" extra.
 */
package com.evvirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SmsNumberPin extends Activity implements GridListener {
	private GridManager gm;
	public static final int SMS_REG = 0x00101010;
	private ProgressDialog pd;
	private EditText number;
	private Button btChange;
	private Button btSendNum;
	private Button btSendPin;
	private EditText pin;
	/**
	 * 1 while the number panel is shown, 2 while the PIN panel is shown; GridEvent and
	 * doAlertPress branch on it, so it must always match the visible panel, which goNum and goPin
	 * guarantee.
	 */
	private int curStep;
	private String source;
	/**
	 * Set only when a PIN reply carries an "sms" field; doAlertPress finishes the activity only
	 * when this is true.
	 */
	private boolean isReady = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

		// The caller is expected to pass "source"; it is compared with "AskLocation" below and
		// returned unchanged in the result intent.
		source = getIntent().getStringExtra("source");
		String name = getIntent().getStringExtra("name");
		gm = new GridManager(5);
		gm.registerListener(this);
		setContentView(MiscUtils.getIDLayout("sms_pin"));

		btSendNum = (Button) findViewById(MiscUtils.getID("bt_send_num"));
		btSendNum.setTypeface(AppSettings.titlesFont);
		btSendPin = (Button) findViewById(MiscUtils.getID("bt_send_pin"));
		btSendPin.setTypeface(AppSettings.titlesFont);

		number = (EditText) findViewById(MiscUtils.getID("phone"));
		number.setTypeface(AppSettings.textsFont);
		pin = (EditText) findViewById(MiscUtils.getID("pin"));
		pin.setTypeface(AppSettings.textsFont);
		btChange = (Button) findViewById(MiscUtils.getID("bt_change_num"));
		btChange.setTypeface(AppSettings.titlesFont);

		TextView smsInfo = (TextView) findViewById(MiscUtils
				.getID("sms_pin_info"));
		smsInfo.setTypeface(AppSettings.textsFont);
		TextView tv = (TextView) findViewById(MiscUtils
				.getID("sms_pin_phone_info"));
		tv.setTypeface(AppSettings.textsFont);
		StringBuilder sb = new StringBuilder(100);

		// Without a non-empty server-provided example, the bundled example text is used; either
		// way the hint reads prefix, example, phone info, separated by single spaces.
		if (AppSettings.me == null || AppSettings.me.smsExample == null
				|| AppSettings.me.smsExample.equals("")) {
			sb.append(getResources().getString(
					MiscUtils.getIDString("sms_example_prefix")))
					.append(" ")
					.append(getResources().getString(
							MiscUtils.getIDString("sms_example")))
					.append(" ")
					.append(getResources().getString(
							MiscUtils.getIDString("sms_pin_phone_info")));
			tv.setText(sb.toString());
		} else {
			sb.append(getResources().getString(
					MiscUtils.getIDString("sms_example_prefix")))
					.append(" ").append(AppSettings.me.smsExample)
					.append(" ")
					.append(getResources().getString(MiscUtils.getIDString("sms_pin_phone_info")));
			tv.setText(sb.toString());
		}
		// For "AskLocation" the name extra is formatted into sms_loc_info; otherwise a non-empty
		// server prompt wins over the bundled sms_pin_info text.
		if (source.equals("AskLocation")) {
			String strFormat = getResources().getString(
					MiscUtils.getIDString("sms_loc_info"));
			String strMsg = String.format(strFormat, name);
			smsInfo.setText(strMsg);
		} else {
			if (AppSettings.me == null || AppSettings.me.smsPrompt == null
					|| AppSettings.me.smsPrompt.equals(""))
				smsInfo.setText(getResources().getString(
						MiscUtils.getIDString("sms_pin_info")));
			else {
				smsInfo.setText(AppSettings.me.smsPrompt);
			}
		}

		btChange.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				goNum();

			}
		});

		btSendNum.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An empty number is ignored without any message.
				if (!number.getText().toString().equals("")) {
					String reg = getResources().getString(
							MiscUtils.getIDString("sms_reg_exp"));
					// A server-supplied pattern replaces the bundled one, and the whole input must
					// match it, because String.matches is anchored.
					if (AppSettings.me.smsRegEx != null)
						reg = AppSettings.me.smsRegEx;

					if (!number.getText().toString().matches(reg)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SmsNumberPin.this);
						builder.setMessage(
								getResources().getString(
										MiscUtils
												.getIDString("sms_pin_invalid_number")))
								.setCancelable(false)
								.setPositiveButton(
										getResources().getString(
												MiscUtils
														.getIDString("button_ok")),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						if (!isFinishing())
							builder.create().show();
					} else {
						// Not cancelable, so it blocks input until GridEvent dismisses it.
						pd = ProgressDialog
								.show(SmsNumberPin.this,
										null,
										getResources()
												.getString(
														MiscUtils
																.getIDString("loading")),
										false, false);
						// No PIN is passed for the number step; the reply is handled in GridEvent
						// under curStep 1.
						gm.setSMS(AppSettings.gridUrl, number.getText()
								.toString(), null);
					}
				}

			}
		});

		btSendPin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!pin.getText().toString().equals("")) {
					pd = ProgressDialog
							.show(SmsNumberPin.this,
									null,
									getResources().getString(
											MiscUtils.getIDString("loading")),
									false, false);
					// Sends the number field with the PIN; that field holds either the typed
					// number or the one restored from preferences.
					gm.setSMS(AppSettings.gridUrl, number.getText().toString(),
							pin.getText().toString());
				}

			}
		});

		// A number saved by an earlier successful step one lets the user resume at PIN entry.
		if (!prefs.contains("sms_number")
				|| prefs.getString("sms_number", "").equals("")) {
			goNum();
		} else {
			number.setText(prefs.getString("sms_number", ""));
			goPin();
		}
	}

	private void goNum() {
		findViewById(MiscUtils.getID("panel_number")).setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("panel_pin")).setVisibility(View.GONE);
		curStep = 1;
	}

	private void goPin() {
		findViewById(MiscUtils.getID("panel_number")).setVisibility(View.GONE);
		findViewById(MiscUtils.getID("panel_pin")).setVisibility(View.VISIBLE);
		curStep = 2;
	}

	@Override
	protected void onDestroy() {
		// Stops the manager before clearing it so no further GridEvent calls arrive for this
		// destroyed activity.
		gm.stop();
		gm = null;
		btChange.setOnClickListener(null);
		btSendNum.setOnClickListener(null);
		btSendPin.setOnClickListener(null);
		super.onDestroy();
	}

	/**
	 * ERROR and TIMEOUT replies are checked before the method, so they alert regardless of step;
	 * replies for other methods are not parsed and only dismiss the progress dialog.
	 */
	public void GridEvent(GridManager.QueueEntry entry) {
		if (entry.response.equals("ERROR")) {
			Alerts.doServerError(this);
		} else if (entry.response.equals("TIMEOUT")) {
			Alerts.doAlertResource(this, "ERROR0X0002", true);
		} else
			switch (entry.method) {
			case GridManager.OPTION_GRID_ADD_SMS:
				try {
					// The reply is a JSON array whose first object holds "err" and, after an
					// accepted PIN, "sms"; unparseable text or an empty array raises JSONException
					// and shows ERROR0X0063.
					JSONObject json = new JSONArray(new JSONTokener(
							entry.response)).getJSONObject(0);
					if (json.isNull("err")) {
						// Step one succeeded: the typed number is saved so a reopened screen
						// starts at the PIN panel, and the alert's OK button moves to that panel
						// through doAlertPress.
						if (curStep == 1) {
							SharedPreferences prefs = getSharedPreferences(
									"settings", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = prefs.edit();
							edit.putString("sms_number", number.getText()
									.toString());
							edit.commit();
							doAlert(
									getResources().getString(
											MiscUtils
													.getIDString("sms_pin_wait")),
									true);
						} else {
							// A reply without "sms" means the PIN was not accepted; the alert uses
							// usePress false, so the user stays on the PIN panel to retry.
							if (!json.isNull("sms")) {
								AppSettings.me.smsNumber = json
										.getString("sms");
								SharedPreferences prefs = getSharedPreferences(
										"settings", Context.MODE_PRIVATE);
								SharedPreferences.Editor edit = prefs.edit();
								// The number returned by the server overwrites the typed one, and
								// sms_number_ok records that verification finished.
								edit.putString("sms_number",
										AppSettings.me.smsNumber);
								edit.putBoolean("sms_number_ok", true);
								edit.commit();
								// Other tabs are refreshed on the UI thread, and only if they
								// currently exist.
								runOnUiThread(new Runnable() {
									public void run() {
										if (AppSettings.tabFriends != null)
											AppSettings.tabFriends.setSNGui();
										if (AppSettings.tabOptions != null)
											AppSettings.tabOptions
													.refreshPhoneNum();
									}

								});

								isReady = true;
								doAlert(
										getResources()
												.getString(
														MiscUtils
																.getIDString("sms_pin_sucess")),
										true);
							} else
								doAlert(
										getResources()
												.getString(
														MiscUtils
																.getIDString("sms_pin_incorrect")),
										false);
						}
					} else
						Alerts.doServerError(this);

				} catch (JSONException e) {
					Alerts.doAlertResource(this, "ERROR0X0063", true);
				}
				break;
			}

		// Reached on every path, including errors and unhandled methods, so the progress dialog
		// never stays stuck; pd is cleared even when finishing.
		if ((pd != null) && (!this.isFinishing()))
			pd.dismiss();
		pd = null;

	}

	/**
	 * Runs only from the OK button of an alert shown with usePress true: at step 1 it shows the
	 * PIN panel, at step 2 it returns the result only after isReady was set.
	 */
	private void doAlertPress() {
		if (curStep == 1) {
			goPin();
		} else {
			if (isReady) {
				Bundle bundle = new Bundle();
				Intent mIntent = new Intent();
				bundle.putString("source", source);
				mIntent.putExtras(bundle);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		}

	}

	/**
	 * Posts the dialog to the UI thread so GridEvent can call it, and skips showing it while the
	 * activity is finishing.
	 */
	private void doAlert(final String msg, final boolean usePress) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SmsNumberPin.this);
				builder.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton(
								getResources().getString(
										MiscUtils.getIDString("button_ok")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										if (usePress)
											doAlertPress();
									}
								});
				if (!isFinishing())
					builder.create().show();
			}
		});
	}
}
