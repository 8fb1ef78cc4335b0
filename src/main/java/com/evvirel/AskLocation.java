/*
 * Asks whether to follow a friend's location, using a Face passed whole in the "face" extra.
 * Either button sends a follow value through a GridManager: Yes sends 1, No sends 0. The button
 * copies that value into AppSettings.friendTabDetail when the tab exists and closes the screen
 * without waiting for the reply. GridEvent only raises alerts for the "ERROR" and "TIMEOUT"
 * replies; other responses are not read.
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

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.model.Face;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;

public class AskLocation extends Activity implements GridListener{

	private Face face;
	private TextView useAlert;
	private ProgressDialog pd;
	private GridManager gm;
	private Button btNo;
	private Button btYes;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		gm = new GridManager(5);		
		gm.registerListener(this);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);		
		
		Bundle b = getIntent().getExtras();
		face = (Face)b.getSerializable("face");
				
		setContentView(MiscUtils.getIDLayout("asklocation"));
		
		btYes = (Button)findViewById(MiscUtils.getID("btOp1"));
		btYes.setTypeface(AppSettings.titlesFont);
		
		btNo = (Button)findViewById(MiscUtils.getID("btOp2"));
		btNo.setTypeface(AppSettings.titlesFont);
		
		// A plain TextView despite its id: it only shows the warning text, formatted with the
		// friend's first name.
		useAlert = (TextView)findViewById(MiscUtils.getID("chk"));
		useAlert.setTypeface(AppSettings.textsFont);
		
		// parts[0] is the first space-separated word of the name, e.g. "First Last" gives "First".
		String[] parts = face.cn.split(" ");
		
		String q;
		
		q = getResources().getString(MiscUtils.getIDString("friend_ask_location_warning"));
		q = String.format(q, parts[0]);
		useAlert.setText(q);
		
		q = getResources().getString(MiscUtils.getIDString("friend_ask_location_fb"));
		q = String.format(q, parts[0]);
		
		TextView friend = (TextView)findViewById(MiscUtils.getID("title"));
		friend.setText(q);

		btNo.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				// finish() follows straight away, so this call and the local tab update are the
				// whole effect of the choice.
				gm.updateFaceFollow(AppSettings.gridUrl, face.id, 0);
				if(AppSettings.friendTabDetail != null)
					AppSettings.friendTabDetail.updateFollow(0);

				finish();
			}
		});		

		btYes.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				gm.updateFaceFollow(AppSettings.gridUrl, face.id, 1);	
				
				if(AppSettings.friendTabDetail != null)
					AppSettings.friendTabDetail.updateFollow(1);

				finish();
			}
		});
		
				
	}
	@Override
	protected void onDestroy() 
	{
		
		super.onDestroy();
		// Both handlers are cleared when the window goes away.
		btYes.setOnClickListener(null);
		btNo.setOnClickListener(null);
		
	
		if(pd!=null) pd.dismiss();
		pd = null;
	}

	public void GridEvent(GridManager.QueueEntry q)
	{
		// Only the two failure markers raise an alert; a normal reply needs no handling here.
		if(!q.response.equals("ERROR")){
			if(q.response.equals("TIMEOUT")){
				Alerts.doAlertResource(this, "ERROR0X0002", true);
			}
		}
		else{
			Alerts.doServerError(this);
		}
		if(pd != null)
			pd.dismiss();
	}
}
