/*
 * Looks up a friend on the grid server at start. Then, by op, it dials or texts that friend's
 * number and finishes, or waits on its two buttons for a contact to be picked or created. A picked
 * number is stored on the server, and the screen finishes only once the server answers. Every
 * other way out finishes at once with refresh false.
 */
package com.evvirel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Calls, texts or adds the number of a friend: extra "face" is its id, "op" 1 calls, 2 sends an
 * SMS, 3 takes a number from the contacts (stored on the grid server, 16) or adds a new contact.
 * The friend's name and number come from the grid server (8). The result carries "refresh" and
 * the number in "tel".
 */
public class ContactScreen extends Activity implements GridListener {
	private static final int PICK_CONTACT = 1;
	private static final int CREATE_CONTACT = 2;

	private GridManager gm;
	private int faceId;
	private int op;
	private String name = "";
	private String tel = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MiscUtils.getIDLayout("contact"));
		// The extra must be an Integer; a missing one fails when it is unboxed.
		faceId = (Integer) getIntent().getSerializableExtra("face");
		op = getIntent().getIntExtra("op", 0);
		findViewById(MiscUtils.getID("bt_pick")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(AppSettings.contactsFactory.getPickIntent(), PICK_CONTACT);
			}
		});
		findViewById(MiscUtils.getID("bt_create")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// name stays empty until the getFace reply has come in, so a contact created
				// before then starts without a name.
				startActivityForResult(AppSettings.contactsFactory.getCreateIntent(name), CREATE_CONTACT);
			}
		});
		gm = new GridManager(1);
		gm.registerListener(this);
		gm.getFace(AppSettings.gridUrl, faceId);
	}

	@Override
	protected void onDestroy() {
		gm.stop();
		gm = null;
		super.onDestroy();
	}

	/**
	 * Always returns RESULT_OK. "tel" holds the number read from the server, the one just picked,
	 * or an empty string.
	 */
	private void done(boolean refresh) {
		Intent result = new Intent();
		result.putExtra("refresh", refresh);
		result.putExtra("tel", tel);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == PICK_CONTACT && resultCode == RESULT_OK) {
			Cursor c = getContentResolver().query(intent.getData(), null, null, null, null);
			String number = null;
			// The number is read only when the query returned a cursor that has a first row.
			if (c != null && c.moveToFirst())
				number = AppSettings.contactsFactory.getNumber(c);
			if (number != null) {
				tel = number;
				// Finishing waits for this request's reply, which GridEvent turns into done(true).
				gm.updateFaceTelephone(AppSettings.gridUrl, faceId, tel);
				return;
			}
		}
		// A new contact is matched by name the next time the friend is opened.
		done(false);
	}

	@Override
	public void GridEvent(GridManager.QueueEntry entry) {
		if (entry.response.equals("ERROR")) {
			Alerts.doServerError(this);
		} else if (entry.response.equals("TIMEOUT")) {
			Alerts.doAlertResource(this, "ERROR0X0002", true);
		} else if (entry.method == GridManager.OPTION_FACE_UPDATE_TEL) {
			done(true);
		} else {
			try {
				JSONObject jf = new JSONArray(new JSONTokener(entry.response)).getJSONObject(0);
				name = jf.getString("cn");
				// tel stays empty when the server has no number, and op 1 or 2 then opens the
				// dialer or SMS screen with no number.
				if (!jf.isNull("tel"))
					tel = jf.getString("tel");
			} catch (JSONException e) {
				Alerts.doAlertResource(this, "ERROR0X0070", true);
				return;
			}
			// The activities are started on the UI thread. Op 3 does nothing here and leaves the
			// choice to the buttons.
			runOnUiThread(new Runnable() {
				public void run() {
					if (op == 1) {
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
						done(false);
					} else if (op == 2) {
						startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tel)));
						done(false);
					}
				}
			});
		}
	}
}
