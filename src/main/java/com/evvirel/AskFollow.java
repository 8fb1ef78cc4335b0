/*
 * Shows a full-screen confirmation for following one friend or all friends, with a checkbox whose
 * meaning depends on the mode. The click handler sends the follow update through this activity's
 * own GridManager and shows a blocking progress dialog. For a single friend it also copies the
 * value into AppSettings.friendTabDetail. GridEvent, registered as the manager's listener, reads
 * the reply, closes the screen on success and may then open an SMS number step. The extras must
 * carry "type" and "face"; "face" is used as the key into AppSettings.myGrid.faces.
 */
package com.evvirel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.model.Face;
import com.evvirel.model.WallMessageOptions;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AskFollow extends Activity implements GridListener{

	private int op;
	private TextView message;
	/**
	 * Created only once a request is sent and null until then, so every dismiss is guarded.
	 */
	private ProgressDialog pd;
	private Button bt;
	private Face face;
	private GridManager gm;
	/**
	 * Its state picks the follow value sent (1 checked, 0 unchecked) and, after success, whether
	 * the SMS step may open.
	 */
	private CheckBox useAlert;
	
	public static final int ASK_FOLLOW_ALL = 1;
	public static final int ASK_FOLLOW_ONE = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		gm = new GridManager(2);		
		gm.registerListener(this);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		
		Bundle extras = getIntent().getExtras();
		op = extras.getInt("type");
		
		Bundle b = getIntent().getExtras();
		face = AppSettings.myGrid.faces.get(b.getSerializable("face"));
				
		setContentView(MiscUtils.getIDLayout("askfollow"));
		
		bt = (Button)findViewById(MiscUtils.getID("btOp1"));
		bt.setTypeface(AppSettings.titlesFont);
		message = (TextView)findViewById(MiscUtils.getID("message_text"));
		message.setTypeface(AppSettings.textsFont);
		
		useAlert = (CheckBox)findViewById(MiscUtils.getID("chk"));
		useAlert.setTypeface(AppSettings.textsFont);
		
		// Only the first word of the name goes into the texts, e.g. "First Last" gives "First"; a
		// name with no space is used whole.
		String[] parts = face.cn.split(" ");
		
		String q;
		// The texts test for ASK_FOLLOW_ALL while the click handler tests for ASK_FOLLOW_ONE, so
		// the two agree for the values 1 and 2.
		if(op == ASK_FOLLOW_ALL)
			q = getResources().getString(MiscUtils.getIDString("friend_follow_all_check"));
		else
			q = getResources().getString(MiscUtils.getIDString("friend_follow_one_check"));
		
		useAlert.setText(q);
		
		if(op == ASK_FOLLOW_ALL)
			q = getResources().getString(MiscUtils.getIDString("friend_follow_all"));
		else
			q = getResources().getString(MiscUtils.getIDString("friend_follow_one"));
		
		q = String.format(q, parts[0]);
		
		message.setText(q);

		bt.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				WallMessageOptions raOptions = new WallMessageOptions();
				// Unchecked with ASK_FOLLOW_ALL sends no request, so the screen closes at once.
				if(useAlert.isChecked() == true){
					// The friend detail tab is updated at once, before the server answers, and
					// only when that tab exists.
					if(op == ASK_FOLLOW_ONE){
						
						gm.updateFaceFollow(AppSettings.gridUrl, face.id, 1);
						raOptions.useAlert = 1;
						if(AppSettings.friendTabDetail != null){
							AppSettings.friendTabDetail.updateFollow(1);
						}
					}else{
						gm.updateAllFollow(AppSettings.gridUrl, 1);
					}
				}else{
					if(op == ASK_FOLLOW_ONE){
						
						raOptions.useAlert = 0;
						gm.updateFaceFollow(AppSettings.gridUrl, face.id, 0);
						if(AppSettings.friendTabDetail != null){
							AppSettings.friendTabDetail.updateFollow(0);
						}										
					}else{
						finish();
						return;
					}
				}
				
				// Not cancelable, so the user waits until GridEvent or onDestroy dismisses it.
				pd = ProgressDialog.show(AskFollow.this, null, getResources().getString(MiscUtils.getIDString("loading")), false, false);
			}});			
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		bt.setOnClickListener(null);
		// Dismissing here keeps the dialog from outliving the window.
		if(pd!=null) pd.dismiss();
		pd = null;
	}

	public void GridEvent(GridManager.QueueEntry q)
	{
		
		// The manager reports failures as the strings "ERROR" and "TIMEOUT" in place of a body.
		// Any other reply is parsed as a JSON array whose first object carries "err" only on
		// failure.
		if(!q.response.equals("ERROR")){
			if(!q.response.equals("TIMEOUT")){
				switch(q.method){
				case GridManager.OPTION_FACE_UPDATE_FOLLOW:
				case GridManager.OPTION_ALL_UPDATE_FOLLOW:
					
					JSONArray array;
					JSONObject object;
					try {
						array = new JSONArray(new JSONTokener(q.response));
						object = array.getJSONObject(0);
						if (object.isNull("err")) {
							if (pd != null)
								pd.dismiss();

							finish();
							
							// The SMS step needs three things: the alert was requested, GCM
							// notifications are off and no number is stored. useNewActivation
							// picks SMSActivation, which checks myGrid.msisdn, or SmsNumberPin,
							// which checks me.smsNumber.
							if (useAlert.isChecked() && !AppSettings.useGCMNotifications){
								if (AppSettings.useNewActivation){
									if (AppSettings.myGrid.msisdn == null || AppSettings.myGrid.msisdn.equals("")) {
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, SMSActivation.class);
										i.putExtra("source", "AskLocation");
										i.putExtra("name", face.cn);
										startActivityForResult(i, SMSActivation.SMS_REG);
									}
								}else{
									if (AppSettings.me.smsNumber == null || AppSettings.me.smsNumber.equals("")) {
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, SmsNumberPin.class);
										i.putExtra("source", "AskLocation");
										i.putExtra("name", face.cn);
										startActivityForResult(i, SmsNumberPin.SMS_REG);								
									}									
								}
							}
						} else {
							Alerts.doAlertResource(AskFollow.this, "ERROR0X0040", true);
						}
					} catch (JSONException e) {
						Alerts.doAlertResource(this, "ERROR0X0041", true);						
					}
					
					break;
					
				}
			}
			else{
				Alerts.doAlertResource(this, "ERROR0X0002", true);
			}
		}
		else{
			Alerts.doServerError(this);
		}

		// Runs for every outcome, including errors and other methods, so the dialog does not stay
		// open after a reply.
		if (pd != null)
			pd.dismiss();
			   		
	}
}
