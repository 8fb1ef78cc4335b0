/*
 * Lets the user edit a prefilled wall message and post it through a GridManager request, reporting
 * the outcome when the reply arrives. The click handler builds a WallMessageOptions from the
 * edited text plus fixed string resources, opens a blocking progress dialog and sends the request.
 * GridManager calls back into GridEvent, which turns the literal replies "ERROR" and "TIMEOUT"
 * into alerts and otherwise reads the JSON array reply. The dialog held in pd is shared by the
 * click handler, GridEvent and onDestroy, and whichever runs later dismisses it.
 */
package com.evvirel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.model.WallMessageOptions;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PostWall extends Activity implements GridListener {
	private TextView message;
	private Button bt;
	private GridManager gm;
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, which is why it comes first
		// here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		gm = new GridManager(5);
		// Registering this activity is what routes request replies to GridEvent.
		gm.registerListener(this);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		setContentView(MiscUtils.getIDLayout("postwall"));
		((TextView) findViewById(MiscUtils.getID("title"))).setText(getResources().getString(MiscUtils.getIDString("mywall_title")));
		((TextView) findViewById(MiscUtils.getID("title"))).setTypeface(AppSettings.titlesFont);
		bt = (Button) findViewById(MiscUtils.getID("btOp1"));
		message = (TextView) findViewById(MiscUtils.getID("message_text"));
		bt.setText(getResources().getString(MiscUtils.getIDString("mywall_msg")));
		bt.setTypeface(AppSettings.titlesFont);
		message.setText(getResources().getString(MiscUtils.getIDString("mywall_tell_friends")));
		message.setTypeface(AppSettings.textsFont);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View src) {
				WallMessageOptions options = new WallMessageOptions();
				options.message = message.getText().toString();
				options.actionName = getResources().getString(MiscUtils.getIDString("post_wall_actionName"));
				options.actionLink = getResources().getString(MiscUtils.getIDString("post_wall_actionLink"));
				options.caption = getResources().getString(MiscUtils.getIDString("post_wall_caption"));
				options.name = getResources().getString(MiscUtils.getIDString("post_wall_name"));
				options.link = getResources().getString(MiscUtils.getIDString("post_wall_link"));
				options.picture = getResources().getString(MiscUtils.getIDString("post_wall_picture"));
				try {
					// Re-decodes the UTF-8 bytes as ISO-8859-1 so each byte becomes one char, then
					// escapes backslashes and double quotes; if either step throws, the message is sent
					// as it stands.
					options.message = new String(options.message.getBytes("UTF-8"), "ISO-8859-1");
					options.message = options.message.replace("\\", "\\\\").replace("\"", "\\\"");
				} catch (Exception ex) {
				};
				// Both false flags make the dialog indeterminate and not cancelable, so it stays
				// until code dismisses it. It is kept in pd so the reply handler and onDestroy can
				// close it.
				pd = ProgressDialog.show(PostWall.this, null, PostWall.this.getResources().getString(MiscUtils.getIDString("loading")), false, false);
				gm.postMyWallMessage(AppSettings.gridUrl, options);
			};
		});
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping the listener stops the anonymous handler, which holds this activity, from being
		// referenced through the button.
		bt.setOnClickListener(null);
		if (pd != null)
			pd.dismiss();
		pd = null;
	};

	public void GridEvent(GridManager.QueueEntry entry) {
		// The two literal strings are checked before any JSON parsing, so they never reach the
		// parser.
		if (entry.response.equals("ERROR")) {
			Alerts.doServerError(this);
		} else if (entry.response.equals("TIMEOUT")) {
			Alerts.doAlertResource(this, "ERROR0X0002", true);
		} else {
			switch (entry.method) {
			case GridManager.OPTION_GRID_POST_MY_WALL:
				try {
					// The reply is read as a JSON array whose first object carries "err". An empty
					// array or a reply that is not JSON throws JSONException, which shows alert
					// ERROR0X0060.
					JSONArray ar = new JSONArray(new JSONTokener(entry.response));
					JSONObject obj = ar.getJSONObject(0);
					if (!obj.isNull("err")) {
						Alerts.doAlertResource(this, "ERROR0X0059", true);
					} else {
						if(pd != null)
							pd.dismiss();
						// The toast uses the application context, so it can still show after
						// finish closes this activity.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), getResources().getString(MiscUtils.getIDString("mywall_msg_sucess")), Toast.LENGTH_LONG).show();
							}
						});
						finish();
					}
				} catch (JSONException ex) {
					Alerts.doAlertResource(this, "ERROR0X0060", true);
				}
			}
		}
		// This runs after every branch, so the dialog is also closed after a server error, a
		// timeout or a JSON failure.
		if(pd != null)
			pd.dismiss();
	};
}
