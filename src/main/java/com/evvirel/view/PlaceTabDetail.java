/*
 * Shows the details of one place that arrives in the launching intent: its name, address, network
 * icons, a static map image with the place radius drawn on it, and buttons to set a bell or to
 * check in. onCreate reads the place and checks AppSettings.bellsPlaces to see whether the place
 * already has a bell. It then wires the click handlers and queues place, tips and faces requests
 * on a GridManager. Replies come back through GridEvent, which dispatches on the method constant.
 * The map is downloaded on a worker thread and posted back with runOnUiThread. The fields pl,
 * isBell and pd are shared between the click handlers and GridEvent.
 */
package com.evvirel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirel.BellsScreen;
import com.evvirel.Main;
import com.evvirel.MapScreen;
import com.evvirel.ProfileScreen;
import com.evvirel.SMSActivation;
import com.evvirel.SmsNumberPin;
import com.evvirel.TagScreen;
import com.evvirel.core.AppSettings;
import com.evvirel.core.Utils;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.model.Bell;
import com.evvirel.model.Face;
import com.evvirel.model.Location;
import com.evvirel.model.Place;
import com.evvirel.model.SocialNetwork;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements GridListener so that replies to the requests this screen queues on gm arrive in
 * GridEvent.
 */
public class PlaceTabDetail extends Activity implements GridListener {
	/**
	 * Request queue for this screen. It is built in onCreate with 5 and stopped and set to null in
	 * onDestroy.
	 */
	private GridManager gm;
	/**
	 * Place being shown. It is read from the intent extra "place" and then overwritten field by
	 * field by the OPTION_GET_PLACE reply.
	 */
	private Place pl;
	/**
	 * Built once in onCreate from pl.loc and used for the map zoom and ground resolution. It is
	 * not rebuilt when the place reply replaces pl.loc.
	 */
	private LatLng gp;
	private ImageView staticMap;
	private Button btBell;
	/**
	 * Progress dialog shown while a bell is being added. It stays null until toggleBell first
	 * shows it.
	 */
	private ProgressDialog pd;

	private ImageView sn;
	private ImageView btCheck;

	/**
	 * Check-in spinner turning about its own centre. Its duration and infinite repeat are set in
	 * onCreate, before doCheckin can start it.
	 */
	RotateAnimation checkAnim = new RotateAnimation(0, 360,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	/**
	 * The user's id on the place's own network, parsed at the end of onCreate. It stays 0 when the
	 * user has no such id.
	 */
	long myid = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this instance globally so other screens can reach it. onDestroy clears it
		// again.
		AppSettings.placeTabDetail = this;

		setContentView(MiscUtils.getIDLayout("place_tab_detail"));
		this.gm = new GridManager(5);
		this.gm.registerListener(this);
		// Precondition: the intent must carry extras with a serializable Place under "place".
		// getExtras() returns null when the intent has no extras, and this line would then throw.
		this.pl = (Place) getIntent().getExtras().getSerializable("place");

		// isBell becomes true when any stored place bell has this place's id. It decides the Add
		// or Edit label and which branch toggleBell takes.
		for (Bell b : AppSettings.bellsPlaces) {
			if (b.placeid == this.pl.id) {
				isBell = true;
				break;
			}

		}

		// pl.loc must be non-null here, or building the LatLng throws.
		this.gp = new LatLng(this.pl.loc.lat, this.pl.loc.lon);
		staticMap = (ImageView) findViewById(MiscUtils.getID("static_map"));
		sn = (ImageView) findViewById(MiscUtils.getID("place_sn_ico"));
		btCheck = (ImageView) findViewById(MiscUtils.getID("place_sn_check"));
		btBell = (Button) findViewById(MiscUtils.getID("bt_bell"));
		btBell.setTypeface(AppSettings.titlesFont);

		// The bell button is shown only for foursquare or facebook places. Even then, the user
		// must have an snid on facebook or on foursquare, which need not be the place's own
		// network.
		if (this.pl.sn != null
				&& (this.pl.sn.equals("foursquare") || this.pl.sn
						.equals("facebook")))

			if ((AppSettings.me.sns.containsKey("facebook") && AppSettings.me.sns
					.get("facebook").snid != null)
					|| (AppSettings.me.sns.containsKey("foursquare") && AppSettings.me.sns
							.get("foursquare").snid != null))
				btBell.setVisibility(View.VISIBLE);
			else
				btBell.setVisibility(View.GONE);
		else
			btBell.setVisibility(View.GONE);

		// Each branch requires an snid on the place's own network. Without one, a dialog offers to
		// open ProfileScreen with that network in "sn". With one, a phone number may first be
		// collected; otherwise toggleBell runs.
		btBell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (pl.sn.equals("foursquare")) {
					if (AppSettings.me.sns.containsKey("foursquare") && AppSettings.me.sns.get("foursquare").snid != null) {
						// Without push notifications the user needs a phone number before a bell
						// can be set. The activation screen is chosen by flag: the newer one
						// checks the grid msisdn, the older one the profile SMS number. Both
						// return under request code SMS_REG.
						if (AppSettings.useNewActivation) {
							if (!AppSettings.useGCMNotifications
									&& (AppSettings.myGrid.msisdn == null || AppSettings.myGrid.msisdn
											.equals(""))) {
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.EMPTY, PlaceTabDetail.this,
										SMSActivation.class);
								i.putExtra("source", "");
								PlaceTabDetail.this.startActivityForResult(i,
										SMSActivation.SMS_REG);

							} else {
								toggleBell();

							}
						} else {
							if (!AppSettings.useGCMNotifications
									&& (AppSettings.me.smsNumber == null || AppSettings.me.smsNumber
											.equals(""))) {
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.EMPTY, PlaceTabDetail.this,
										SmsNumberPin.class);
								i.putExtra("source", "");
								PlaceTabDetail.this.startActivityForResult(i,
										SmsNumberPin.SMS_REG);

							} else {
								toggleBell();

							}

						}
					} else {
						String strNotLogin = PlaceTabDetail.this.getResources()
								.getString(
										MiscUtils
												.getIDString("bells_not_login_sn"));
						// Both format arguments are the network name.
						strNotLogin = String.format(strNotLogin, "foursquare",
								"foursquare");
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PlaceTabDetail.this);
						builder.setMessage(strNotLogin)
								.setCancelable(false)
								.setPositiveButton(
										PlaceTabDetail.this
												.getResources()
												.getString(
														MiscUtils
																.getIDString("button_ok")),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												Bundle b = new Bundle();
												b.putString("sn", "foursquare");

												Intent i = new Intent(
														Intent.ACTION_VIEW,
														Uri.EMPTY,
														PlaceTabDetail.this,
														ProfileScreen.class);
												i.putExtras(b);

												PlaceTabDetail.this
														.startActivity(i);

											}
										})
								.setNegativeButton(
										PlaceTabDetail.this
												.getResources()
												.getString(
														MiscUtils
																.getIDString("button_no")),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						// A dialog is not shown while the activity is finishing, because its
						// window is going away.
						if (!isFinishing())
							builder.create().show();
					}
				} else if (pl.sn.equals("facebook")) {

					// Same flow as the foursquare branch, keyed on facebook.
					if (AppSettings.me.sns.containsKey("facebook") && AppSettings.me.sns.get("facebook").snid != null) {

						if (AppSettings.useNewActivation) {
							if (!AppSettings.useGCMNotifications
									&& (AppSettings.myGrid.msisdn == null || AppSettings.myGrid.msisdn
											.equals(""))) {
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.EMPTY, PlaceTabDetail.this,
										SMSActivation.class);
								i.putExtra("source", "");
								PlaceTabDetail.this.startActivityForResult(i,
										SMSActivation.SMS_REG);

							} else {
								toggleBell();

							}
						} else {
							if (!AppSettings.useGCMNotifications
									&& (AppSettings.me.smsNumber == null || AppSettings.me.smsNumber
											.equals(""))) {
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.EMPTY, PlaceTabDetail.this,
										SmsNumberPin.class);
								i.putExtra("source", "");
								PlaceTabDetail.this.startActivityForResult(i,
										SmsNumberPin.SMS_REG);

							} else {
								toggleBell();

							}

						}
					} else {

						String strNotLogin = PlaceTabDetail.this.getResources()
								.getString(
										MiscUtils
												.getIDString("bells_not_login_sn"));
						strNotLogin = String.format(strNotLogin, "facebook",
								"facebook");
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PlaceTabDetail.this);
						builder.setMessage(strNotLogin)
								.setCancelable(false)
								.setPositiveButton(
										PlaceTabDetail.this
												.getResources()
												.getString(
														MiscUtils
																.getIDString("button_ok")),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												Bundle b = new Bundle();
												b.putString("sn", "facebook");

												Intent i = new Intent(
														Intent.ACTION_VIEW,
														Uri.EMPTY,
														PlaceTabDetail.this,
														ProfileScreen.class);
												i.putExtras(b);

												PlaceTabDetail.this
														.startActivity(i);

											}
										})
								.setNegativeButton(
										PlaceTabDetail.this
												.getResources()
												.getString(
														MiscUtils
																.getIDString("button_no")),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});

						if (!isFinishing())
							builder.create().show();

					}
				}
			}

		});

		staticMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openPlaceInMap();

			}
		});

		sn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The icon is made visible by setPlaceInfo only when pl.snurl is non-null.
				Utils.OpenExternalUrl(pl.snurl, PlaceTabDetail.this);

			}
		});

		btCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doCheckin();

			}
		});

		// First fills the views from the place in the intent. The OPTION_GET_PLACE reply calls it
		// again with server data.
		setPlaceInfo();
		// All three requests run through gm, and GridEvent handles their replies by entry.method.
		this.gm.getPlace(AppSettings.gridUrl, this.pl.id,
				AppSettings.main.currentLocation);

		this.gm.getPlaceTips(AppSettings.gridUrl, this.pl.id);
		this.gm.getPlaceFaces(AppSettings.gridUrl, this.pl.id);

		// Rotates 0 to 360 degrees around the view centre (0.5, 0.5 relative) once per second and
		// repeats until getMap clears it.
		RotateAnimation loadingAnim = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		loadingAnim.setDuration(1000);
		loadingAnim.setRepeatCount(RotateAnimation.INFINITE);
		checkAnim.setDuration(1000);
		checkAnim.setRepeatCount(RotateAnimation.INFINITE);
		findViewById(MiscUtils.getID("view_loading"))
				.setVisibility(View.VISIBLE);
		findViewById(MiscUtils.getID("view_loading")).startAnimation(
				loadingAnim);

		// A latitude of exactly 0 skips the map request here.
		if (this.pl.loc.lat != 0)
			getMap();
		SocialNetwork ssn = null;

		// myid is set only when the user has an id on the place's own network.
		ssn = AppSettings.me.sns.get(this.pl.sn);
		if (ssn != null && ssn.snid != null)
			this.myid = Long.parseLong(ssn.snid);

	}

	/**
	 * Starts a worker thread that downloads a static map centred on the place, scales it, draws
	 * the radius circle and pin, and posts the result to staticMap on the UI thread. The
	 * visibility check only stops a fetch once a map is already showing. Calls made before the
	 * first map arrives each start their own download.
	 */
	public void getMap() {

		if (this.staticMap.getVisibility() != View.VISIBLE)
			new Thread(new Runnable() {

				@Override
				public void run() {

					// The width is the display width. The height is 300 pixels, or equal to the
					// width on large screens. For example, a 720 px display gives 720x300, or
					// 720x720 when isLarge is set.
					Display display = getWindowManager().getDefaultDisplay();
					int resX = display.getWidth();
					int resY = 300;

					if (AppSettings.isLarge)
						resY = resX;

					Bitmap img = null;
					// The zoom is one below Utils.getZoom's value. The same reduced zoom is passed
					// to GroundResolution below, so the circle is sized for the image actually
					// requested.
					int zoom = Utils.getZoom(gp, pl.loc.r);
					zoom--;
					StringBuilder urlString = new StringBuilder(100);

					// staticMapUrl must already end so that "center=" can follow it directly. For
					// lat 1.5, lon 2.5, zoom 14 and 720x300, the query part is
					// center=1.5,2.5&zoom=14&size=720x300&sensor=true.
					urlString.append(AppSettings.staticMapUrl);
					urlString.append("center=").append(pl.loc.lat).append(",")
							.append(pl.loc.lon);
					urlString.append("&zoom=").append(zoom);
					urlString.append("&size=").append(resX).append("x")
							.append(resY).append("&sensor=true");

					final HttpClient httpClient = new DefaultHttpClient();

					// Only the socket read timeout is set, at 25 seconds. The connect timeout
					// keeps the client default.
					HttpConnectionParams.setSoTimeout(httpClient.getParams(),
							25000);

					HttpResponse response = null;

					try {
						response = httpClient.execute(new HttpGet(urlString
								.toString()));

						// Network and decode failures are swallowed: img stays null, no image is
						// set, and the loading indicator is hidden.
						if (response != null)
							img = BitmapFactory.decodeStream(new BufferedHttpEntity(
									response.getEntity()).getContent());
					} catch (Exception e) {
					}
					// Shuts the client down on every path, including after a swallowed exception,
					// to release its connections.
					httpClient.getConnectionManager().shutdown();
					System.gc();
					// Hides the indicator when no map can be drawn.
					final Runnable hideLoading = new Runnable() {

						@Override
						public void run() {

							findViewById(MiscUtils.getID("view_loading")).setVisibility(View.GONE);
							findViewById(MiscUtils.getID("view_loading")).setAnimation(null);
						}
					};
					if (img != null) {
						try {

							// Forces exactly resX by resY, so the canvas centre used for the
							// circle and the pin matches the map centre requested in the URL.
							img = Bitmap.createScaledBitmap(img, resX, resY,
									true);

							BitmapFactory.decodeResource(
									getResources(),
									MiscUtils.getIDDrawable("pin"));

							// Drawing with Canvas needs a mutable bitmap, so a mutable ARGB_8888
							// copy is made.
							final Bitmap bitmap = img.copy(Bitmap.Config.ARGB_8888,
									true);

							Canvas myCanvas = new Canvas(bitmap);

							// The pixel radius is pl.loc.r divided by Utils.GroundResolution at
							// this latitude and zoom. For example, r = 200 with a resolution of 4
							// gives a 50 px circle.
							float rad = (float) (((double) pl.loc.r)
									/ Utils.GroundResolution(
											gp.latitude,
											zoom));
							Paint p = new Paint();
							// The first pass fills the circle in blue at alpha 30. The second
							// strokes a 2 px outline at alpha 60 with the same centre and radius.
							p.setColor(Color.argb(30, 0, 0, 255));
							p.setAntiAlias(true);
							myCanvas.drawCircle(img.getWidth() / 2,
									img.getHeight() / 2, rad, p);
							
							p.setColor(Color.argb(60, 0, 0, 255));
							p.setStyle(Paint.Style.STROKE);
							p.setStrokeWidth(2);
							
							myCanvas.drawCircle(img.getWidth() / 2,
									img.getHeight() / 2, rad, p);
							
							drawPin(myCanvas);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									staticMap.setImageBitmap(bitmap);

									findViewById(MiscUtils.getID("view_loading"))
											.setVisibility(View.GONE);
									findViewById(MiscUtils.getID("view_loading"))
											.setAnimation(null);
									staticMap.setVisibility(View.VISIBLE);
								}
							});

						} catch (OutOfMemoryError ex) {
							// If memory runs out while scaling or copying, staticMap stays hidden
							// and only the spinner is removed.
							runOnUiThread(hideLoading);

						} finally {

							System.gc();
						}
					} else {
						runOnUiThread(hideLoading);
					}

				}
			}).start();

	}

	/**
	 * Centres the pin on the canvas, with integer halves computed before conversion to float. For
	 * example, a 720x300 canvas and a 40x60 pin place the pin's top-left corner at (340, 120).
	 */
	private void drawPin(Canvas myCanvas) {
		Bitmap pin = BitmapFactory.decodeResource(
				getResources(), MiscUtils.getIDDrawable("pin"));
		
		float pinX=myCanvas.getWidth()/2-pin.getWidth()/2;
		float pinY=myCanvas.getHeight()/2-pin.getHeight()/2;
		
		myCanvas.drawBitmap(pin, pinX, pinY, new Paint());
	}

	/**
	 * When the place already has a bell, this opens BellsScreen to edit it, passing its bellid,
	 * network and place name. Otherwise it shows a non-cancelable progress dialog and queues an
	 * add for a new enabled place bell. The add reply then reloads the bells, and that reply opens
	 * BellsScreen.
	 */
	private void toggleBell() {
		if (isBell) {
			Bundle b = new Bundle();
			// If no stored bell matches by then, the bundle carries no "bellid" key.
			for (Bell bell : AppSettings.bellsPlaces) {
				if (bell.placeid == pl.id) {
					b.putInt("bellid", bell.bellId);
					break;
				}
			}
			b.putString("sn", pl.sn);
			b.putString("placecn", pl.cn);

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this,
					BellsScreen.class);
			i.putExtras(b);
			startActivity(i);
			return;
		}

		// This dialog is not cancelable. It is dismissed by the bells reply (method 40), by a
		// failed add, or in onDestroy.
		this.pd = ProgressDialog.show(this, null, getResources().getString(
				MiscUtils.getIDString("loading")), false, false);
		Bell bell = new Bell();
		bell.placeid = pl.id;
		bell.t = "place";
		bell.enabled = 1;
		bell.sn = pl.sn;
		this.gm.addPlaceBell(AppSettings.gridUrl, bell);
	}

	/**
	 * Set from the stored bells in onCreate, and set true when a bells reply contains a bell for
	 * this place. This class never sets it back to false.
	 */
	private boolean isBell = false;

	/**
	 * Releases the map bitmap, detaches the click handlers, stops gm, dismisses any bell dialog
	 * and unregisters this instance from AppSettings.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The cast expects the BitmapDrawable that setImageBitmap produces. Recycling frees the
		// map's pixel memory straight away.
		if (staticMap.getDrawable()!=null)
            ((BitmapDrawable) staticMap.getDrawable()).getBitmap().recycle();

		// Clearing the listeners drops the views' references to the anonymous handlers, each of
		// which holds this activity.
		staticMap.setOnClickListener(null);
		sn.setOnClickListener(null);
		btCheck.setOnClickListener(null);
		btBell.setOnClickListener(null);
		this.gm.stop();
		this.gm = null;

		if (this.pd != null)
			this.pd.dismiss();
		this.pd = null;
		AppSettings.placeTabDetail = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu resource is looked up by the name "place_menu" at runtime.
		inflater.inflate(
				getResources().getIdentifier("place_menu", "menu",
						getPackageName()), menu);
		return true;
	}

	/**
	 * Check-in needs a user snid on the place's own network, or the sign-in alert is shown. With
	 * tagging enabled, TagScreen receives the place. Otherwise the spinner starts and a check-in
	 * is queued, and its reply is handled under OPTION_PLACE_CHECKIN.
	 */
	public void doCheckin() {
		if ((pl.sn.equals("facebook") && AppSettings.me.sns.containsKey("facebook")
				&& AppSettings.me.sns.get("facebook").snid != null)
				|| (pl.sn.equals("foursquare") && AppSettings.me.sns.containsKey("foursquare") && AppSettings.me.sns
						.get("foursquare").snid != null)) {
			if (AppSettings.hasTagging) {
				Bundle b = new Bundle();
				b.putSerializable("place", pl);

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this,
						TagScreen.class);
				i.putExtras(b);
				startActivity(i);
			} else {

				findViewById(MiscUtils.getID("check_loading")).setVisibility(
						View.VISIBLE);
				findViewById(MiscUtils.getID("check_loading")).startAnimation(
						checkAnim);
				// Falls back to the grid's stored location when the device location is null.
				if (AppSettings.main.currentLocation != null)
					this.gm.doPlaceCheckin(AppSettings.gridUrl, pl.id,
							AppSettings.main.currentLocation, "");
				else
					gm.doPlaceCheckin(AppSettings.gridUrl, pl.id,
							AppSettings.myGrid.loc, "");

			}
		} else
			alertToSignIn();
	}

	/**
	 * Unlike the bell dialogs, this one opens ProfileScreen without an "sn" extra.
	 */
	private void alertToSignIn() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getResources().getString(
						MiscUtils.getIDString("place_not_login")))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(
								MiscUtils.getIDString("button_yes")),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.EMPTY, PlaceTabDetail.this,
										ProfileScreen.class);
								startActivity(i);

							}
						})
				.setNegativeButton(
						getResources().getString(
								MiscUtils.getIDString("button_no")),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		if (!isFinishing())
			builder.create().show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == MiscUtils.getID("menu_faces")) {
			// Closes this screen and returns to Main.
			finish();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this,
					Main.class));

		} else if (item.getItemId() == MiscUtils.getID("menu_map")) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this,
					MapScreen.class);
			startActivity(i);
		} else if (item.getItemId() == MiscUtils.getID("menu_me")) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this,
					ProfileScreen.class);
			startActivity(i);
		} else if (item.getItemId() == MiscUtils.getID("menu_location")) {
			openPlaceInMap();
		} else if (item.getItemId() == MiscUtils.getID("menu_bells")) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this,
					BellsScreen.class);
			startActivity(i);
		}

		// Every branch still calls the superclass and returns its result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * If a MapScreen instance is registered, it is told to go to the place directly. MapScreen is
	 * also started with the place as an extra.
	 */
	public void openPlaceInMap() {
		Bundle b = new Bundle();
		b.putSerializable("place", pl);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this,
				MapScreen.class);
		i.putExtras(b);
		if (AppSettings.mapScreen != null)
			AppSettings.mapScreen.goPlaceFromExt(pl);
		startActivity(i);
	}

	/**
	 * Posts its work with runOnUiThread because GridEvent calls it too. It refreshes the bell
	 * label, address, name and network icons, then requests the map.
	 */
	private void setPlaceInfo() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (isBell)
					btBell.setText(PlaceTabDetail.this.getResources().getString(
							MiscUtils.getIDString("places_bell_edit")));
				else
					btBell.setText(PlaceTabDetail.this.getResources().getString(
							MiscUtils.getIDString("places_bell_add")));
				// The address view is made visible first and hidden again only when addr is null
				// or empty.
				findViewById(MiscUtils.getID("place_addr"))
						.setVisibility(View.VISIBLE);
				if (pl.addr != null && !pl.addr.equals(""))
					((TextView) findViewById(MiscUtils.getID("place_addr")))
							.setText(pl.addr);
				else
					findViewById(MiscUtils.getID("place_addr")).setVisibility(
							View.GONE);
				((TextView) findViewById(MiscUtils.getID("place_addr")))
						.setTypeface(AppSettings.textsFont);

				((TextView) findViewById(MiscUtils.getID("place_name")))
						.setText(pl.cn);
				((TextView) findViewById(MiscUtils.getID("place_name")))
						.setTypeface(AppSettings.textsFont);

				ImageView im = (ImageView) findViewById(MiscUtils
						.getID("place_sn_ico"));
				if (pl.sn != null) {
					btCheck.setImageBitmap(AppSettings.getButton(pl.sn, "check"));
					// Twitter places get no check-in button.
					if (pl.sn.equals("twitter"))
						btCheck.setVisibility(View.GONE);

					im.setImageBitmap(AppSettings.getButton(pl.sn, "view"));
					if (pl.snurl != null)
						findViewById(MiscUtils.getID("place_sn_ico"))
								.setVisibility(View.VISIBLE);
				} else
					findViewById(MiscUtils.getID("place_sn_ico")).setVisibility(View.GONE);

				// Unlike the check in onCreate, this guard tests only for a non-null location, so
				// a latitude of 0 still requests a map.
				if (pl.loc != null)
					getMap();

			}
		});

	}

	/**
	 * Handles every reply from gm. Other than the sentinel responses, each reply is parsed per
	 * method, and a parse failure raises that method's own alert code. View changes are posted
	 * with runOnUiThread.
	 */
	@Override
	public void GridEvent(GridManager.QueueEntry entry) {
		// "ERROR" and "TIMEOUT" are sentinel response strings, and they are handled before any
		// method dispatch. Of the method-specific cleanup only the bell progress dialog is
		// dismissed for them; the check-in spinner stays as it is.
		if (entry.response.equals("ERROR") || entry.response.equals("TIMEOUT")) {
			if (entry.response.equals("ERROR"))
				Alerts.doServerError(this);
			else
				Alerts.doAlertResource(this, "ERROR0X0002", true);
			if (pd != null)
				pd.dismiss();
		} else {

			switch (entry.method) {
			case GridManager.OPTION_GRID_BELLS_ADD_PLACE: // place bell added: reload the bells list

				// A first element without "err" means the add succeeded. The progress dialog stays
				// up while the bell list reloads.
				try {
					JSONArray jsonarr = new JSONArray(new JSONTokener(
							entry.response));
					JSONObject json = jsonarr.getJSONObject(0);
					if (json.isNull("err"))
						gm.getBells(AppSettings.gridUrl);
					else {
						Alerts.doServerError(this);
						if (pd != null)
							pd.dismiss();
					}
				} catch (JSONException e) {
					Alerts.doAlertResource(this, "ERROR0X0075", true);
					if (pd != null)
						pd.dismiss();
				}

				break;

			case GridManager.OPTION_GRID_BELLS_GET:

				try {
					int newbell = 0;
					JSONArray jsonarr = new JSONArray(new JSONTokener(
							entry.response));
					// bellsPlaces is cleared only when the array is non-empty. An empty reply
					// keeps the old list and still opens BellsScreen with bellid 0.
					if (jsonarr.length() > 0) {
						JSONObject json = jsonarr.getJSONObject(0);
						AppSettings.bellsPlaces.clear();
						if (json.isNull("err"))// not empty and no error: parse it
						{
							// Each element becomes a Bell. "nearby" bells replace
							// AppSettings.nearbyBell, "place" bells are stored, and any other type
							// is dropped.
							for (int i = 0; i < jsonarr.length(); i++) {
								json = jsonarr.getJSONObject(i);
								Bell b = new Bell();
								b.bellId = json.getInt("bellid");
								if (!json.isNull("placecn"))
									b.placecn = json.getString("placecn");
								if (!json.isNull("placeid"))
									b.placeid = json.getInt("placeid");
								b.enabled = json.getInt("enabled");
								if (!json.isNull("sn"))
									b.sn = json.getString("sn");
								b.t = json.getString("t");
								if (!json.isNull("faces")) {
									b.faces = new ArrayList<Face>();
									JSONArray jsonfaces = json
											.getJSONArray("faces");
									for (int j = 0; j < jsonfaces.length(); j++) {

										Face f = new Face();
										JSONObject jf = jsonfaces
												.getJSONObject(j);
										// A face needs loc.lat, loc.lon, faceid, cn and sn. The
										// loc fields r, locupdts and cn are optional.
										JSONObject l = jf.getJSONObject("loc");
										f.loc = new Location(
												l.getDouble("lat"), l
														.getDouble("lon"));
										if (!l.isNull("r"))
											f.loc.r = l.getInt("r");
										if (!l.isNull("locupdts"))
											f.loc.locupdts = l.getInt("locupdts");
										if (!l.isNull("cn"))
											f.loc.cn = l.getString("cn");
										f.id = jf.getInt("faceid");
										f.cn = jf.getString("cn");
										f.sn = jf.getString("sn");
										b.faces.add(f);
									}
								}
								if (b.t.equals("nearby"))
									AppSettings.nearbyBell = b;
								else if (b.t.equals("place")) {
									if (b.placeid == pl.id)
										newbell = b.bellId;
									AppSettings.bellsPlaces.add(b);
								}
							}
						}
					}
					// The place's new bell is edited from now on, not added again.
					if (newbell != 0) {
						isBell = true;
						runOnUiThread(new Runnable() {
							public void run() {
								btBell.setText(getResources().getString(MiscUtils.getIDString("places_bell_edit")));
							}
						});
					}

					// BellsScreen opens after every reply that parses, with bellid 0 when this
					// place has no bell in it.
					Bundle b = new Bundle();
					b.putInt("bellid", newbell);

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this,
							BellsScreen.class);
					i.putExtras(b);
					startActivity(i);
				} catch (Exception e) {
					// Any exception, such as a missing "bellid" or "t", lands here and no
					// BellsScreen opens. By then bellsPlaces may already be cleared or partly
					// refilled.
					Alerts.doAlertResource(this, "ERROR0X0074", true);
				}
				// The dialog is dismissed whether parsing succeeded or failed.
				if (pd != null)
					pd.dismiss();
				break;

			case GridManager.OPTION_GET_PLACE:

				try {
					JSONArray GridArr = new JSONArray(new JSONTokener(
							entry.response));
					JSONObject jf = GridArr.getJSONObject(0);

					// Required keys are loc with lat and lon, cn and sn. pl.loc is replaced, so
					// optional loc fields missing from the reply keep the new Location's defaults.
					JSONObject l = jf.getJSONObject("loc");
					this.pl.loc = new Location(l.getDouble("lat"), l
							.getDouble("lon"));
					if (!l.isNull("r"))
						this.pl.loc.r = l.getInt("r");
					// locupdts is read only when it is neither null nor an empty string, because
					// getInt on "" throws JSONException.
					if (!l.isNull("locupdts") && !l.getString("locupdts").equals(""))
						this.pl.loc.locupdts = l.getInt("locupdts");
					if (!l.isNull("cn"))
						this.pl.loc.cn = l.getString("cn");
					if (!l.isNull("addr"))
						this.pl.addr = l.getString("addr");
					if (!l.isNull("distance"))
						this.pl.loc.distance = l.getInt("distance");
					if (!jf.isNull("iconurl"))
						this.pl.icon = jf.getString("iconurl");
					this.pl.cn = jf.getString("cn");
					this.pl.sn = jf.getString("sn");
					if (!jf.isNull("snurl"))
						this.pl.snurl = jf.getString("snurl");

					if (!jf.isNull("hasfaces"))
						this.pl.hasFaces = jf.getInt("hasfaces");
					if (!jf.isNull("hastips"))
						this.pl.hasTips = jf.getInt("hastips");
					if (!jf.isNull("isownable"))
						this.pl.isownable = jf.getInt("isownable");
					if (!jf.isNull("ownabledistance"))
						this.pl.ownabledistance = jf.getInt("ownabledistance");
					if (!jf.isNull("canown"))
						this.pl.canown = jf.getInt("canown");

					// Redraws the views from the updated place, which may also start a map
					// download.
					setPlaceInfo();
				} catch (JSONException e) {
					Alerts.doAlertResource(this, "ERROR0X0076", true);
				}

				break;

			case GridManager.OPTION_GET_PLACE_FRIENDS:
				try {
					JSONArray GridArr = new JSONArray(new JSONTokener(
							entry.response));
					// Any non-empty faces reply shows the faces tab on AppSettings.placeScreen.
					if (GridArr.length() > 0)
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AppSettings.placeScreen.showFacesTab();

							}
						});
				} catch (JSONException e) {
					Alerts.doAlertResource(this, "ERROR0X0078", true);
				}

				break;
			case GridManager.OPTION_GET_PLACE_TIPS:
				try {
					JSONArray GridArr = new JSONArray(new JSONTokener(
							entry.response));
					JSONObject jf = GridArr.getJSONObject(0);
					// The first element's "faces" array decides whether the tips tab is shown. A
					// reply without it throws JSONException and raises that alert.
					if (jf.getJSONArray("faces").length() > 0)
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								AppSettings.placeScreen.showTipsTab();

							}
						});
				} catch (JSONException e) {
					Alerts.doAlertResource(this, "ERROR0X0077", true);
				}
				break;

			case GridManager.OPTION_PLACE_CHECKIN:

				try {
					JSONArray jsonarr = new JSONArray(new JSONTokener(
							entry.response));
					JSONObject json = jsonarr.getJSONObject(0);
					// On success, the server's "response" text is shown if present, otherwise the
					// place_checkin_ok string.
					if (json.isNull("err")) {

						if (!json.isNull("response")) {
							final String msg = json.getString("response");

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(
											PlaceTabDetail.this
													.getApplicationContext(),
											msg, Toast.LENGTH_LONG).show();

								}
							});
						} else {
							final String msg = getResources().getString(
									MiscUtils.getIDString("place_checkin_ok"));

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(
											PlaceTabDetail.this
													.getApplicationContext(),
											msg, Toast.LENGTH_LONG).show();

								}
							});
						}

					} else {
						String msg = "";

						// The error text is msg followed by msg2, and both are optional. For
						// example, "Too far" and " from place" give "Too far from place". When
						// both are absent, the server_error string is shown.
						if (!json.isNull("msg"))
							msg = json.getString("msg");
						if (!json.isNull("msg2"))
							msg += json.getString("msg2");

						if (!msg.equals("")) {
							final String m = msg;
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(
											PlaceTabDetail.this
													.getApplicationContext(), m,
											Toast.LENGTH_LONG).show();

								}
							});
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(
											PlaceTabDetail.this
													.getApplicationContext(),
											getResources()
													.getString(
															MiscUtils
																	.getIDString("server_error")),
											Toast.LENGTH_LONG).show();

								}
							});
						}

					}
				} catch (JSONException e) {

					Alerts.doAlertResource(this, "ERROR0X0079", true);

				}
				// The check-in spinner is hidden after success, a server error or a parse failure
				// alike.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						findViewById(MiscUtils.getID("check_loading")).setVisibility(View.GONE);
						findViewById(MiscUtils.getID("check_loading")).setAnimation(null);

					}
				});
				break;
			}

		}
	}

}
