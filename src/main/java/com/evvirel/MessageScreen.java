/*
 * Presents message options for a Face found in AppSettings.myGrid.faces, using the intent's "face"
 * extra as the map key; if no face is found, the screen finishes without a layout. The screen
 * titles itself by the face's network name, disables the template spinner and text field, and
 * starts an endless rotating loading indicator. The first button returns RESULT_OK to the caller
 * with "openpriv" set to true, and the second opens the face's snurl externally. onDestroy
 * detaches the click listeners and dismisses any progress dialog.
 */
package com.evvirel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.Utils;
import com.evvirel.model.Face;
import com.evvirel.model.GeoLocation;
import com.evvirel.utils.MiscUtils;

public class MessageScreen extends Activity  {

	public static final int SEND_MSG = 999;
	private Spinner messageSpin;
	private TextView messageText;
	private ProgressDialog pd;
	private Face face;
	private ImageView loadingMessage;
	private RotateAnimation animMessage;
	private Button bt1;
	private Button bt2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Set layout to system width and height
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.height = LayoutParams.FILL_PARENT;
		wmlp.width = LayoutParams.FILL_PARENT;
		getWindow().setAttributes(wmlp);

		// The serialized extra itself is the lookup key, so the map must be keyed by the same kind
		// of value the caller put in.
		face = AppSettings.myGrid.faces.get(getIntent().getExtras().getSerializable("face"));
		if (face == null) {
			finish();
		}
		else {
			setContentView(MiscUtils.getIDLayout("message"));

			// Only these three network names set a title; any other value leaves the text from the
			// layout.
			if (face.sn.equals("facebook")) {
				((TextView) findViewById(MiscUtils.getID("title"))).setText("Facebook");
			}
			else if (face.sn.equals("foursquare")) {
				((TextView) findViewById(MiscUtils.getID("title"))).setText("Foursquare");
			}
			else if (face.sn.equals("twitter")) {
				((TextView) findViewById(MiscUtils.getID("title"))).setText("Twitter");
			}

			((TextView) findViewById(MiscUtils.getID("title"))).setTypeface(AppSettings.textsFont);

			messageSpin = (Spinner) findViewById(MiscUtils.getID("message_template"));
			
			messageText = (TextView) findViewById(MiscUtils.getID("message_text"));
			messageText.setTypeface(AppSettings.textsFont);
			
			loadingMessage = (ImageView) findViewById(MiscUtils.getID("message_loading"));
			
			bt1 = (Button) findViewById(MiscUtils.getID("btOp1"));
			bt1.setTypeface(AppSettings.titlesFont);
			bt2 = (Button) findViewById(MiscUtils.getID("btOp2"));
			bt2.setTypeface(AppSettings.titlesFont);

			// The current device location is preferred; the grid's stored location is used when
			// none is known.
			GeoLocation geo = new GeoLocation();
			if (AppSettings.main.currentLocation != null) {
				geo.latitude = AppSettings.main.currentLocation.lat;
				geo.longitude = AppSettings.main.currentLocation.lon;
			}
			else {
				geo.latitude = AppSettings.myGrid.loc.lat;
				geo.longitude = AppSettings.myGrid.loc.lon;
			}

			// The inputs stay disabled while the loading indicator spins.
			messageSpin.setClickable(false);
			messageText.setEnabled(false);
			
			loadingMessage.setVisibility(View.VISIBLE);
			// The rotation pivots on the image centre (0.5 of its own width and height) and turns
			// 360 degrees every 1000 ms.
			animMessage = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			animMessage.setDuration(1000);
			animMessage.setRepeatCount(Animation.INFINITE);
			loadingMessage.startAnimation(animMessage);

			// Button 1 - Open priv
			bt1.setOnClickListener(new OnClickListener() 
			{
				public void onClick(View v) 
				{
					Bundle bundle = new Bundle(); 
					Intent mIntent = new Intent(); 
					// The caller reads the boolean "openpriv" from the result intent to decide
					// what to open.
					bundle.putBoolean("openpriv",true); 
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent);
					finish();
				}
			});

			// Button 2 - Open web
			bt2.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// snurl is the face's network page, opened outside this screen through Utils.
					Utils.OpenExternalUrl(face.snurl, MessageScreen.this);
				}
			});
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		// Buttons are not set up when the screen finished early
		if (bt1 != null) {
			bt1.setOnClickListener(null);
		}
		if (bt2 != null) {
			bt2.setOnClickListener(null);
		}
		
		// The dialog is dismissed only if one was created, then the reference is dropped.
		if (pd != null) {
			pd.dismiss();
		}
		
		pd = null;
	}
}
