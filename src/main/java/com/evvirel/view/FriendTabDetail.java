/*
 * Shows one friend's details: name, place, event, how long ago they were seen, status, contact
 * buttons, and either a static map of their location or a prompt to follow them. onCreate takes a
 * Face from the intent, clears its status, update time and place name, and draws a first pass with
 * setFaceInfo(true). It then asks GridManager for the fresh face and its places. GridEvent
 * receives those replies, parses the JSON into the same Face object and posts setFaceInfo(false).
 * That call loads the photo and, when the location is recent, starts getMap on a worker thread,
 * which downloads the map, draws on it and shows it. The activity is reachable through
 * AppSettings.friendTabDetail while it lives, and onDestroy stops the three managers and clears
 * that field.
 */
package com.evvirel.view;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.AskFollow;
import com.evvirel.AskLocation;
import com.evvirel.BellsScreen;
import com.evvirel.ContactScreen;
import com.evvirel.FriendPhoto;
import com.evvirel.Main;
import com.evvirel.MapScreen;
import com.evvirel.MessageScreen;
import com.evvirel.ProfileScreen;
import com.evvirel.SMSActivation;
import com.evvirel.SmsNumberPin;
import com.evvirel.core.AppSettings;
import com.evvirel.core.Utils;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.IconListener;
import com.evvirel.core.managers.IconsManager;
import com.evvirel.core.managers.PhotoListener;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Contact;
import com.evvirel.model.Event;
import com.evvirel.model.Face;
import com.evvirel.model.Location;
import com.evvirel.model.Place;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FriendTabDetail  extends Activity implements PhotoListener, IconListener, GridListener {
	/**
	 * The friend being shown. It comes from the intent and is then changed in place by each
	 * OPTION_GET_FACE reply, by the contact lookup in onCreate and by onActivityResult, and it is
	 * passed on to other screens.
	 */
	private Face face;
	private ImageView snIcon;
	private ImageView photo;
	private ImageView staticMap;
	private ImageView smsFollow;
	private TextView smsLabel;
	private Button call, sms, add, msg;
	/**
	 * Coordinates for Utils.getZoom and GroundResolution. They stay null when the intent's face
	 * has no location, until the first GET_FACE reply sets them.
	 */
	private LatLng position;
	private PhotoManager photoManager;
	private IconsManager iconsManager;
	private ImageView loading;
	private GridManager gridManager;
	/**
	 * True when the location time is zero or at least two weeks old. The follow toggle then
	 * replaces the map, and drawMap keeps the map hidden.
	 */
	private boolean isAsk = false;
	/**
	 * Set on the UI thread once a map bitmap is shown, so later setFaceInfo calls neither restart
	 * the spinner nor download again.
	 */
	private boolean hasMap = false;
	/**
	 * Counts setFaceInfo runs. The type 1 AskFollow screen is only considered after the first run,
	 * which onCreate makes.
	 */
	private int cycleSetInfo = 0;
	
	@Override protected void onDestroy() {
		super.onDestroy();
		// Recycling frees the map's pixel memory at once, so the view must not draw that bitmap
		// again.
		if (staticMap.getDrawable() != null) {
			((BitmapDrawable) staticMap.getDrawable()).getBitmap().recycle();
		}
		staticMap.setOnClickListener(null);
		photo.setOnClickListener(null);
		snIcon.setOnClickListener(null);
		call.setOnClickListener(null);
		sms.setOnClickListener(null);
		add.setOnClickListener(null);
		msg.setOnClickListener(null);
		smsFollow.setOnClickListener(null);
		// The managers are stopped and nulled. setFaceInfo checks photoManager for null and
		// returns early, so a redraw posted after this does nothing.
		photoManager.stop();
		photoManager = null;
		iconsManager.stop();
		iconsManager = null;
		gridManager.stop();
		gridManager = null;
		AppSettings.friendTabDetail = null;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Other code reaches this instance through this static field until onDestroy clears it.
		AppSettings.friendTabDetail = this;
		setContentView(MiscUtils.getIDLayout("friend_tab_detail"));
		photoManager = new PhotoManager(AppSettings.db);
		iconsManager = new IconsManager(AppSettings.dbicons);
		gridManager = new GridManager(5);
		// The listener is registered before any request is made, so the getFace and getFacePlaces
		// replies below reach GridEvent.
		gridManager.registerListener(this);
		face = (Face) getIntent().getSerializableExtra("face");
		// Clearing these makes the first pass hide the status, place and update rows. Setting
		// locupdts to -1 is the marker setFaceInfo tests, and the GET_FACE reply fills the rows
		// again.
		face.status = "";
		if (face.loc != null) {
			face.loc.locupdts = -1L;
			face.loc.cn = null;
		}
		photo = (ImageView)findViewById(MiscUtils.getID("friend_photo"));
		staticMap = (ImageView)findViewById(MiscUtils.getID("static_map"));
		smsFollow = (ImageView)findViewById(MiscUtils.getID("sms_follow"));
		smsLabel = (TextView)findViewById(MiscUtils.getID("sms_follow_label")); 
		snIcon = (ImageView)findViewById(MiscUtils.getID("friend_sn_ico"));
		call = (Button)findViewById(MiscUtils.getID("bt_call"));
		call.setTypeface(AppSettings.titlesFont);
		sms = (Button)findViewById(MiscUtils.getID("bt_sms"));
		sms.setTypeface(AppSettings.titlesFont);
		msg = (Button)findViewById(MiscUtils.getID("bt_msg"));
		msg.setTypeface(AppSettings.titlesFont);
		add = (Button)findViewById(MiscUtils.getID("bt_add"));
		add.setTypeface(AppSettings.titlesFont);
		loading = (ImageView)findViewById(MiscUtils.getID("view_loading"));
		if (face.loc != null) {
			// This position is used only for the zoom and ground-resolution math.
			position = new LatLng(face.loc.lat, face.loc.lon);
		}
		staticMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openFaceInMap();
			}
		});
		call.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	callFriend();
		    }
		});
		sms.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	smsFriend();
		    }
		});
		add.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	addFriend();
		    }
		});
		msg.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	sendMsg();
		    }
		});
		
		smsFollow.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// This is a toggle. A followed face is unfollowed directly. Otherwise the path
		    	// depends on the network and the settings: Facebook goes to AskLocation, GCM
		    	// follows directly, and the SMS modes first require the user's own number, sending
		    	// them to activation under request code SMS_REG if it is missing.
		    	if (face.isFollow == 1) {
		    		gridManager.updateFaceFollow(AppSettings.gridUrl, face.id, 0);
		    	} else {
			    	if (face.sn.equals("facebook")==true) {
			    		Bundle b = new Bundle();
						b.putSerializable("face", face);
						Intent faceIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabDetail.this, AskLocation.class);
						faceIntent.putExtras(b);
						startActivity(faceIntent);
			    	} else {
						if (AppSettings.useGCMNotifications) {
							gridManager.updateFaceFollow(AppSettings.gridUrl, face.id, 1);
						} else if (AppSettings.useNewActivation) {
							if (AppSettings.myGrid.msisdn == null || AppSettings.myGrid.msisdn.equals("")) {
								Intent faceIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabDetail.this, SMSActivation.class);
								faceIntent.putExtra("source", "AskLocation");
								faceIntent.putExtra("name", face.cn);
								// The SMS_REG result returns to onActivityResult, which redraws
								// the screen but does not send the follow request itself.
								startActivityForResult(faceIntent, SMSActivation.SMS_REG);
							} else {
								gridManager.updateFaceFollow(AppSettings.gridUrl, face.id, 1);
							}
						} else {
							if (AppSettings.me.smsNumber == null || AppSettings.me.smsNumber.equals("")) {
								Intent faceIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabDetail.this, SmsNumberPin.class);
								faceIntent.putExtra("source", "AskLocation");
								faceIntent.putExtra("name", face.cn);
								startActivityForResult(faceIntent, SmsNumberPin.SMS_REG);
							} else {
								gridManager.updateFaceFollow(AppSettings.gridUrl, face.id, 1);
							}
						}
			    	}
		    	}
		    }
		});

		// When the face has a name but no phone, the local contacts are searched by that name. A
		// number found is kept and also sent to the server, and setFaceInfo then shows call and
		// sms instead of add.
		if (face.cn != null && (face.tel == null || face.tel.equals(""))) {
			Contact cnt = AppSettings.contactsFactory.getContactByName(face.cn);
			if (cnt != null) {
				face.tel = cnt.number;
				if (face.tel != null) {
					gridManager.updateFaceTelephone(AppSettings.gridUrl, face.id, face.tel);
				}
			}
		}
		// The first pass, with isStart true, fills the text from the intent's face but loads no
		// photo and starts no map download.
		setFaceInfo(true);
		// The replies come to GridEvent as OPTION_GET_FACE and OPTION_GET_FRIEND_PLACES. Each is
		// handled on its own, so their order does not matter.
		gridManager.getFace(AppSettings.gridUrl, face.id);
		gridManager.getFacePlaces(AppSettings.gridUrl, face.id);
		
		snIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// snurl may still be null if this is tapped before the GET_FACE reply has set it.
            	Utils.OpenExternalUrl(face.snurl, FriendTabDetail.this);
            }
        });
		
		photo.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	openFullScreen();
		    }
		});
	}

	/**
	 * Fetches the static map on a new thread, because network access is not allowed on the UI
	 * thread. It needs face.loc and position to be set, and setFaceInfo only calls it after
	 * GET_FACE has set both.
	 */
	public void getMap() {
		Thread getMap = new Thread(new Runnable() {
			public void run() {
				// One zoom level below Utils.getZoom's value for the radius. The same zoom is
				// passed to drawMap, so the circle is scaled for the image actually fetched.
				int zoom = Utils.getZoom(position, face.loc.r)-1;
				StringBuilder b = new StringBuilder(100);
				b.append(AppSettings.staticMapUrl);
				b.append("center=").append(face.loc.lat).append(",").append(face.loc.lon);
				b.append("&zoom=").append(zoom);
				// Example: lat 40.1, lon -3.5 and zoom 14 append
				// center=40.1,-3.5&zoom=14&size=300x300&sensor=false to the configured base URL,
				// so that URL must end ready for the first query parameter.
				b.append("&size=").append("300").append("x").append("300").append("&sensor=false");

				try {
					URL url = new URL(b.toString());
					URLConnection con = url.openConnection();
					HttpURLConnection http = (HttpURLConnection) con;
					http.setAllowUserInteraction(false);
					http.setInstanceFollowRedirects(true);
					http.setRequestMethod("GET");
					http.connect();

					// Only a 200 response is decoded. Any other code falls through to disconnect,
					// and the spinner is hidden without a map.
					if (http.getResponseCode() == HttpURLConnection.HTTP_OK){
						Bitmap bm = BitmapFactory.decodeStream(http.getInputStream(), null, null); 
						// drawMap runs on this worker thread and posts only the final display to
						// the UI thread.
						drawMap(bm, zoom);
					}
					http.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Also when the map could not be had; a drawn map hides it as well.
				hideLoading();
				System.gc();
			}
		});
		getMap.start();
	}
	
	/**
	 * Paints the accuracy circle and the pin onto a copy of the downloaded map, then shows it on
	 * the UI thread.
	 */
	private void drawMap(Bitmap bitmap, int zoom) {
		try {
			// A mutable ARGB_8888 copy is needed because the decoded stream bitmap may be
			// immutable, and a Canvas can only draw into a mutable bitmap. If decodeStream
			// returned null, this throws a NullPointerException, which the catch in getMap
			// absorbs, so no map follows.
			final Bitmap mapImage = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas c = new Canvas(mapImage);
			// A radius of zero or less draws only the pin.
			if (face.loc.r > 0) {
		        // The radius is divided by Utils.GroundResolution for this latitude and zoom to
		        // get a pixel radius. For example, r 300 with a resolution of 2.5 gives 120, drawn
		        // around the centre (150,150) of the 300x300 image.
		        double r = face.loc.r / Utils.GroundResolution(position.latitude, zoom);
				drawRadius(c, (float) r);
			}
			drawPin(c);
			runOnUiThread(new Runnable() {
				 public void run() {
					 hasMap = true;
					 staticMap.setImageBitmap(mapImage);
					 hideLoading();
					 // isAsk is checked again here because a later setFaceInfo may have switched
					 // to the follow prompt while the download ran. The bitmap is still stored and
					 // hasMap still set.
					 if (!isAsk) {
						 staticMap.setVisibility(View.VISIBLE);
					 }
				 }
			});
		} catch (OutOfMemoryError e) {
			hideLoading();
		} finally {
			System.gc();
		}
	}
	/**
	 * Posts its work to the UI thread, so the map thread can call it. Clearing the animation
	 * removes the endless rotation set in setFaceInfo.
	 */
	private void hideLoading() {
		runOnUiThread(new Runnable() {
			 public void run() {
				 loading.setVisibility(View.GONE);
				 loading.setAnimation(null);
			 }
		});
	}

	/**
	 * Draws the same blue circle twice around the canvas centre: a fill at alpha 30, then a 2 px
	 * outline at alpha 60. The map stays visible under both.
	 */
	private void drawRadius(Canvas canvas, float radius) {
		// Integer division: a 300 px wide canvas gives 150.
		float l = canvas.getWidth()/2;
		float t = canvas.getHeight()/2;
		Paint paintFill = new Paint();
		paintFill.setColor(Color.argb(30, 0, 0, 255));
		paintFill.setAntiAlias(true);
		canvas.drawCircle(l, t, radius, paintFill);
		paintFill.setColor(Color.argb(60, 0, 0, 255));
		paintFill.setStyle(Paint.Style.STROKE);
		paintFill.setStrokeWidth(2);
		canvas.drawCircle(l, t, radius, paintFill);
	}
	
	/**
	 * Moves the pin back by half its size so that its middle, not its corner, sits on the map
	 * centre. A 40x60 pin on a 300x300 canvas is drawn at (130,120).
	 */
	private void drawPin(Canvas canvas) {
		// get pin
		Bitmap pin = BitmapFactory.decodeResource(getResources(), MiscUtils.getIDDrawable("pin"));
		// get center canvas
		float l = canvas.getWidth()/2 - pin.getWidth()/2;
		float t = canvas.getHeight()/2 - pin.getHeight()/2;
		// draw in canvas
		canvas.drawBitmap(pin, l, t, new Paint());
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = getMenuInflater();
		// The menu resource is looked up by name at run time, like every id in this class.
		inf.inflate(getResources().getIdentifier("friend_menu", "menu", getPackageName()), menu);
		return true;
	}
	
	/**
	 * The ids are compared in an if-chain because they are found at run time and cannot be case
	 * labels. menu_faces finishes this screen before opening Main, while the other items open a
	 * new screen on top of it. The super result is returned whichever item matched.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() ==  MiscUtils.getID("menu_faces")) {
			finish();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, Main.class));
	    } else if (item.getItemId() == MiscUtils.getID("menu_map")) {
			 Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, MapScreen.class);
			 startActivity(i);
	    } else if (item.getItemId() == MiscUtils.getID("menu_me")) {
			 Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, ProfileScreen.class);
			 startActivity(i);
	    } else if (item.getItemId() == MiscUtils.getID("menu_location")) {
			 openFaceInMap();
	    } else if (item.getItemId() == MiscUtils.getID("menu_photo")) {
			 openFullScreen();
	    } else if (item.getItemId() == MiscUtils.getID("menu_bells")) {
			 startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, BellsScreen.class));
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Redraws every part of the screen from face and must run on the UI thread. With isStart true,
	 * which only onCreate passes, the photo and the map download are skipped. Later calls come
	 * from the GET_FACE reply and from onActivityResult.
	 */
	private void setFaceInfo(boolean isStart) {
		if (!isStart) {
			if (photoManager == null || face == null) {
				return;
			}
			// photo
			if (face.checkinphotourl != null) {
				ImageLoader.getInstance().displayImage(face.checkinphotourl, photo, null, null);
			} else {
				ImageLoader.getInstance().displayImage(photoManager.getPhotoUrl(face, PhotoManager.SIZE_100x100), photo, null, null);
			}
		}
		if (face.cn != null) {
			// AppSettings.friendScreen is used without a null check, so it must be set whenever
			// face.cn is.
			AppSettings.friendScreen.setTabName(face.cn);
		}
		// CN
		((TextView)findViewById(MiscUtils.getID("friend_name"))).setTypeface(AppSettings.textsFont);
		// LOCATION
		findViewById(MiscUtils.getID("friend_location")).setVisibility(View.VISIBLE);
		// Each row is made visible first and hidden only when its data is missing, so a row hidden
		// on the first pass comes back once the server fills it.
		if (face.loc != null && face.loc.cn != null && !face.loc.cn.equals("")) {
			((TextView)findViewById(MiscUtils.getID("friend_location"))).setText("@ "+face.loc.cn);
		} else {
			findViewById(MiscUtils.getID("friend_location")).setVisibility(View.GONE);
		}
		((TextView)findViewById(MiscUtils.getID("friend_location"))).setTypeface(AppSettings.textsFont);
		// EVENT
		findViewById(MiscUtils.getID("friend_event")).setVisibility(View.VISIBLE);
		if (face.ev != null) {
			((TextView)findViewById(MiscUtils.getID("friend_event"))).setText(face.ev.cn);
		} else {
			findViewById(MiscUtils.getID("friend_event")).setVisibility(View.GONE);
		}
		((TextView)findViewById(MiscUtils.getID("friend_event"))).setTypeface(AppSettings.textsFont);
		// UPDATE
		findViewById(MiscUtils.getID("friend_update")).setVisibility(View.VISIBLE);
		// -1 is the marker set in onCreate, so on the first pass the update row stays hidden.
		if (face.loc != null && face.loc.locupdts != -1) {
			((TextView)findViewById(MiscUtils.getID("friend_update"))).setText(formatVisibilityLabel(face.loc.locupdts));
		} else {
			findViewById(MiscUtils.getID("friend_update")).setVisibility(View.GONE);
		}
		((TextView)findViewById(MiscUtils.getID("friend_update"))).setTypeface(AppSettings.textsFont);
		// CN
		((TextView)findViewById(MiscUtils.getID("friend_name"))).setText(face.cn);
		// STATUS
		if (face.status != null && !face.status.equals("")) {
			((TextView)findViewById(MiscUtils.getID("friend_status"))).setText(face.status);
			findViewById(MiscUtils.getID("friend_status_row")).setVisibility(View.VISIBLE);
		} else {
			findViewById(MiscUtils.getID("friend_status_row")).setVisibility(View.GONE);
		}
		((TextView)findViewById(MiscUtils.getID("friend_status"))).setTypeface(AppSettings.textsFont);
		// BUTTONS
		if (face.tel != null && !face.tel.equals("")) {
			add.setVisibility(View.GONE);
			call.setVisibility(View.VISIBLE);
			sms.setVisibility(View.VISIBLE);
		} else {
			add.setVisibility(View.VISIBLE);
			call.setVisibility(View.GONE);
			sms.setVisibility(View.GONE);
		}
		if (face.msgUrl != null && !face.msgUrl.equals("")) {
			msg.setVisibility(View.VISIBLE);
		} else {
			msg.setVisibility(View.GONE);
		}
		// SOCIAL NETWORK
		boolean askFollow = false;
		// This block needs a network, a location and a place name. On the first pass loc.cn was
		// cleared in onCreate, so isAsk stays false and the map spinner is shown.
		if (face.sn != null && face.loc != null && face.loc.cn != null) {
			int m = 60, h = 60*60, d = 24*60*60, w = 7*24*60*60;
			Calendar aGMTCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// The current time in Unix seconds, compared with locupdts in the same unit. The GMT
			// calendar does not change an epoch value.
			long x = aGMTCalendar.getTime().getTime()/1000;
			long y = face.loc.locupdts;
			long dif = x - y;
			// MSG BUTTON
			if (face.sn.equals("facebook")) {
				msg.setText("Facebook");
			} else if (face.sn.equals("foursquare")) {
				msg.setText("Foursquare");
			} else if (face.sn.equals("twitter")) {
				msg.setText("Twitter");
			} else if (face.sn.equals("instagram")) {
				msg.setText("Instagram");
			}
			// SOCIAL NETWORK ICON
			snIcon.setImageBitmap(AppSettings.getButton(face.sn, "view"));
			// 2W
			isAsk = (y == 0 || dif >= 1209600);
			// The type 2 AskFollow screen opens only when notifications are on, the location is
			// old, the face is not followed and hasFriendsLocated is not 0.
			if (AppSettings.hasNotifications && isAsk) {
				askFollow = face.isFollow != 1 && isAsk;
				if (AppSettings.myGrid.hasFriendsLocated == 0) {
					askFollow = false;
				}
				if (askFollow) {
					Bundle b = new Bundle();
					b.putSerializable("face", face.id);
					b.putInt("type", 2);
					Intent faceIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, AskFollow.class);
					faceIntent.putExtras(b);
					startActivity(faceIntent);
				}
			}
		}
		// After the first run, with notifications on, a user with no located friends who does not
		// follow everyone gets the type 1 AskFollow screen, unless type 2 was opened in this run.
		// This check repeats on every later run, including each onActivityResult.
		if (AppSettings.hasNotifications && cycleSetInfo > 0) {
			if (AppSettings.myGrid.hasFriendsLocated == 0 && AppSettings.myGrid.followAll != 1 && askFollow == false) {
				Bundle b = new Bundle();
				b.putSerializable("face", face.id);
				b.putInt("type", 1);
				Intent faceIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, AskFollow.class);
				faceIntent.putExtras(b);
				startActivity(faceIntent);
			}
		}
		String name = "";
		if (face.cn != null) {
			// Keeps the first word of the name for the %s in the label strings. A null name leaves
			// it empty.
			name = face.cn.split(" ")[0]; 
		}
		// The label depends on the follow state, then on the network. Instagram reuses the
		// Facebook string, and for any other network the label keeps its earlier text.
		if (face.isFollow == 1) {
			smsFollow.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("sms_icon_on")));
			String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_on"));
			String strMsg = String.format(str, name);
			smsLabel.setText(strMsg);
		} else {
			smsFollow.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("sms_icon_off")));
			if (face.sn != null && face.sn.equals("foursquare")) {
				String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_4sq"));
				String strMsg = String.format(str, name);
				smsLabel.setText(strMsg);
			} else if (face.sn != null && face.sn.equals("facebook")) {
				String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_fb"));
				String strMsg = String.format(str, name);
				smsLabel.setText(strMsg);
			} else if (face.sn != null && face.sn.equals("instagram")) {
				String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_fb"));
				String strMsg = String.format(str, name);
				smsLabel.setText(strMsg);
			}
		}
		// The follow prompt and the map never show together. An old location hides the map and the
		// spinner and shows the toggle; otherwise the map shows, and the spinner starts if no map
		// is drawn yet.
		if (isAsk) {
			hideLoading();
			smsFollow.setVisibility(View.VISIBLE);
			smsLabel.setVisibility(View.VISIBLE);
			staticMap.setVisibility(View.GONE);
		} else {
			smsFollow.setVisibility(View.GONE);
			smsLabel.setVisibility(View.GONE);
			staticMap.setVisibility(View.VISIBLE);
			if (!hasMap) {
				// Spins about its own centre once a second, without end, until hideLoading removes
				// it.
				RotateAnimation loadingAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				loadingAnim.setDuration(1000);
				loadingAnim.setRepeatCount(Animation.INFINITE);
				loading.setVisibility(View.VISIBLE);
				loading.startAnimation(loadingAnim);
				// The download never starts on the first pass and needs a non-zero latitude. Each
				// later call made while no map is shown starts another download.
				if (!isStart) {
					if (face.loc != null && face.loc.lat != 0) {
						getMap();
					}
				}
			}
		}
		cycleSetInfo++;
	}

	/**
	 * Shows a dialog that cannot be dismissed without choosing, using friend_ask_location_only_sms
	 * and the first name. Yes sends the follow request. Without GCM, it also opens number
	 * registration when the user's number is missing: SMSActivation under the new activation flow,
	 * SmsNumberPin otherwise. face.cn must not be null.
	 */
	public void askFollow() {
		String[] names = face.cn.split(" ");
		String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_only_sms"));
		String strMsg = String.format(str, names[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strMsg).setCancelable(false)
			.setPositiveButton(getResources().getString(MiscUtils.getIDString("button_yes")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					gridManager.updateFaceFollow(AppSettings.gridUrl, face.id, 1);
					
					if (!AppSettings.useGCMNotifications) {
						if (AppSettings.useNewActivation) {							
							if (AppSettings.myGrid.msisdn == null || AppSettings.myGrid.msisdn.equals("")) {
								Intent faceIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabDetail.this, SMSActivation.class);
								faceIntent.putExtra("source", "AskLocation");
								faceIntent.putExtra("name", "");
								startActivityForResult(faceIntent, SMSActivation.SMS_REG);
							}
							// The new activation flow ends here, so it never reaches the
							// SmsNumberPin check.
							return;
						}
						
						if (AppSettings.me.smsNumber == null || AppSettings.me.smsNumber.equals("")) {
							Intent faceIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, FriendTabDetail.this, SmsNumberPin.class);
							faceIntent.putExtra("source", "AskLocation");
							faceIntent.putExtra("name", "");
							startActivityForResult(faceIntent, SmsNumberPin.SMS_REG);
						}
					}
				}
			}).setNegativeButton(getResources().getString(MiscUtils.getIDString("button_no")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		// Showing a dialog from a finishing activity can fail, so the dialog is skipped then.
		if (!isFinishing()) {
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Stores the follow state, then redraws the toggle icon and label on the UI thread, so it can
	 * be called from any thread. face.cn must not be null.
	 */
	public void updateFollow(int isFollow) {
		face.isFollow = isFollow;
		runOnUiThread(new Runnable() {
			public void run() {
				String[] names = face.cn.split(" ");
				if (face.isFollow == 1) {
	            	smsFollow.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("sms_icon_on")));
	            	String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_on"));
	            	String strMsg = String.format(str, names[0]);
	            	smsLabel.setText(strMsg);				
				} else {
	            	smsFollow.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("sms_icon_off")));
					if (face.sn != null && face.sn.equals("foursquare")) {
						String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_4sq"));
						String strMsg = String.format(str, names[0]);
						smsLabel.setText(strMsg);
					} else if (face.sn != null && face.sn.equals("facebook")) {
						String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_fb"));
						String strMsg = String.format(str, names[0]);
						smsLabel.setText(strMsg);
					}
				}
			}
		});
	}
	
	public void openFaceInMap() {
		Bundle b = new Bundle();
		b.putSerializable("face", face.id);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, MapScreen.class);
		mapIntent.putExtras(b);
		// A map screen that already exists is first moved to this face. The id extra is still sent
		// for the MapScreen that startActivity brings up.
		if (AppSettings.mapScreen != null) {
			AppSettings.mapScreen.goFaceFromExt(face);
		}
		startActivity(mapIntent);
	}

	/**
	 * Turns a time in Unix seconds into "<amount> ago" for the past and "in <amount>" otherwise.
	 * For example, 7200 s before now gives formatTimeStamp(7200) followed by the ago string. Equal
	 * times take the second branch, giving "in" with 0 and the plural seconds word.
	 */
	private String formatVisibilityLabel(long upd) {
		String s;
		Calendar aGMTCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long currentTS = aGMTCalendar.getTime().getTime()/1000;
		if (currentTS > upd) {
			long dif = currentTS - upd;
			String str = formatTimeStamp(dif);
			s = str+" "+getResources().getString(MiscUtils.getIDString("friend_visibility_ago"));
		} else {
			long dif = upd - currentTS;
			String str = formatTimeStamp(dif);
			s = getResources().getString(MiscUtils.getIDString("friend_visibility_in"))+" "+str;
		}
		return s;
	}
	/**
	 * Uses the largest unit the span reaches and rounds the count down: seconds below 60, then
	 * minutes, hours, days and weeks, and 28-day months from 28 days on. The singular word is used
	 * only when the count is exactly 1. For example, 200000 s is at least a day and under a week,
	 * so 200000/86400 = 2 with the plural day word.
	 */
	private String formatTimeStamp(long diff) {
		int m = 60, h = 60*60, d = 24*60*60, w = 7*24*60*60, n = 4*7*24*60*60;
		StringBuilder str = new StringBuilder(200);
		if (diff < m) {
			str.append(diff);
			str.append(diff != 1 ? " "+getResources().getString(MiscUtils.getIDString("friend_visibility_second_more")) : " "+getResources().getString(MiscUtils.getIDString("friend_visibility_second_one")));
		} else if (diff < h) {
			str.append(diff/m);
			str.append(diff/m != 1 ? " "+getResources().getString(MiscUtils.getIDString("friend_visibility_minute_more")) : " "+getResources().getString(MiscUtils.getIDString("friend_visibility_minute_one")));
		} else if (diff < d) {
			str.append(diff/h);
			str.append(diff/h != 1 ? " "+getResources().getString(MiscUtils.getIDString("friend_visibility_hour_more")) : " "+getResources().getString(MiscUtils.getIDString("friend_visibility_hour_one")));
		} else if (diff < w) {
			str.append(diff/d);
			str.append(diff/d != 1 ? " "+getResources().getString(MiscUtils.getIDString("friend_visibility_day_more")) : " "+getResources().getString(MiscUtils.getIDString("friend_visibility_day_one")));
		} else if (diff < n) {
			str.append(diff/w);
			str.append(diff/w != 1 ? " "+getResources().getString(MiscUtils.getIDString("friend_visibility_week_more")) : " "+getResources().getString(MiscUtils.getIDString("friend_visibility_week_one")));
		} else {
			str.append(diff/n);
			str.append(diff/n != 1 ? " "+getResources().getString(MiscUtils.getIDString("friend_visibility_month_more")) : " "+getResources().getString(MiscUtils.getIDString("friend_visibility_month_one")));
		}
		return str.toString();
	}
	
	@Override
	public void IconEvent(final IconsManager.QueueIconEntry entry) {
		// ERROR and TIMEOUT replies, and entries without a request, leave the photo unchanged.
		if (!entry.response.equals("ERROR") && !entry.response.equals("TIMEOUT")) {
			if (entry.request != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						photo.setImageBitmap(entry.photo.copy(Bitmap.Config.ARGB_8888, false));
						if (entry.photo != null) {
						}
						entry.photo = null;
					}
				});
				System.gc();
			}
		}
	}
	
	@Override
	public void PhotoEvent(final PhotoManager.QueuePhotoEntry entry) {
		// Only an OK reply changes the photo. The copy is shown and the source bitmap is recycled
		// at once, so the entry's bitmap must not be used after this.
		if (entry.response.equals("OK")) {
			runOnUiThread(new Runnable() {
				public void run() {
					photo.setImageBitmap(entry.photo.copy(Bitmap.Config.ARGB_8888, false));
					entry.photo.recycle();
				}
			});
			System.gc();
		}
	}
	
	/**
	 * Receives every gridManager reply. ERROR and TIMEOUT show an alert and stop; any other reply
	 * is parsed as a JSON array and handled by its method. Parsing runs on the calling thread, and
	 * only view work is posted to the UI thread.
	 */
	public void GridEvent(final GridManager.QueueEntry entry) {
		if (entry.response.equals("ERROR")) {
			Alerts.doServerError(this);
			return;
		} else if (entry.response.equals("TIMEOUT")) {
			Alerts.doAlertResource(this, "ERROR0X0002", true);
			return;
		} else {
			switch (entry.method) {
			case GridManager.OPTION_GET_FACE: {
					try {
						// The first object of the array is the face. Reading a missing key with
						// getX throws JSONException, which shows the alert and leaves face partly
						// updated.
						JSONArray jgrid = new JSONArray(new JSONTokener(entry.response));
						JSONObject jf = jgrid.getJSONObject(0);
						// location
						JSONObject jloc = jf.getJSONObject("loc");
						// A new Location replaces the old one, so fields missing from the reply
						// are not carried over from before. position follows it for the map math.
						face.loc = new Location(jloc.getDouble("lat"), jloc.getDouble("lon"));
						position = new LatLng(face.loc.lat, face.loc.lon);
						if (!jloc.isNull("r")) {
							face.loc.r = jloc.getInt("r");
						}
						// An empty locupdts string is skipped like null. getInt also accepts a
						// numeric string.
						if (!jloc.isNull("locupdts") && !jloc.getString("locupdts").equals("")) {
							face.loc.locupdts = jloc.getInt("locupdts");
						}
						if (!jloc.isNull("cn")) {
							face.loc.cn = jloc.getString("cn");
						}
						// event
						if (!jf.isNull("event")) {
							JSONObject jev = jf.getJSONObject("event");
							Event event = new Event();
							event.cn = jev.getString("cn");
							if (!jev.isNull("loc")) {
								JSONObject jeloc = jev.getJSONObject("loc");
								event.loc = new Location(0.0, 0.0);
								if (!jeloc.isNull("lat")) {
									event.loc.lat = jeloc.getDouble("lat");
								}
								if (!jeloc.isNull("lon")) {
									event.loc.lon = jeloc.getDouble("lon");
								}
								if (!jeloc.isNull("r")) {
									event.loc.r = jeloc.getInt("r");
								}
								if (!jeloc.isNull("locupdts")) {
									event.loc.locupdts = jeloc.getInt("locupdts");
								}
								if (!jeloc.isNull("cn")) {
									event.loc.cn = jeloc.getString("cn");
								}
							}
							face.ev = event;
						}
						// place
						if (!jf.isNull("place")) {
							JSONObject jplc = jf.getJSONObject("place");
							face.place = new Place();
							face.place.id = jplc.getInt("placeid");
							face.place.cn = jplc.getString("cn");
						}
						// cn and sn are required. A reply without them fails here, after location,
						// event and place have already been written.
						face.cn = jf.getString("cn");
						face.sn = jf.getString("sn");
						if (!jf.isNull("snurl")) {
							face.snurl = jf.getString("snurl");
						}
						if (!jf.isNull("canmessage")) {
							face.canmessage = jf.getInt("canmessage");
						}
						if (!jf.isNull("status")) {
							face.status = jf.getString("status");
						}
						if (!jf.isNull("male")) {
							face.male = jf.getInt("male");
						}
						if (!jf.isNull("female")) {
							face.female = jf.getInt("female");
						}
						if (!jf.isNull("sms")) {
							face.sms = jf.getString("sms");
						}
						if (!jf.isNull("hasplaces")) {
							face.hasPlaces = jf.getInt("hasplaces");
						}
						if (!jf.isNull("tel")) {
							face.tel = jf.getString("tel");
						}
						if (!jf.isNull("follow")) {
							face.isFollow = jf.getInt("follow");
						}
						if (!jf.isNull("msgurl")) {
							face.msgUrl = jf.getString("msgurl");
						}
						if (!jf.isNull("photopath")) {
							face.photopath = jf.getString("photopath");
						}
						if (!jf.isNull("checkinphotourl")) {
							face.checkinphotourl = jf.getString("checkinphotourl");
						}
						// Posted because setFaceInfo changes views. With the fresh timestamp it
						// also chooses between the map and the follow prompt.
						runOnUiThread(new Runnable() {
							public void run() {
								setFaceInfo(false);
							}
						});
					} catch (JSONException e) {
						Alerts.doAlertResource(this, "ERROR0X0070", true);
					}
				}
				break;
			case GridManager.OPTION_GET_FRIEND_PLACES: {
					try {
						JSONArray jgrid = new JSONArray(new JSONTokener(entry.response));
						// Only whether the array is empty matters. Any place makes the host show
						// its places tab, and the entries themselves are not read here.
						if (jgrid.length() > 0) {
							runOnUiThread(new Runnable() {
								public void run() {
									AppSettings.friendScreen.showPlacesTab();
								}
							});
						}
					} catch (JSONException e) {
						Alerts.doAlertResource(this, "ERROR0X0071", true);
					}
				}
				break;
			// The reply to updateFaceFollow from the toggle or from askFollow. The server's follow
			// value replaces the local one, and the toggle is redrawn as in setFaceInfo.
			case GridManager.OPTION_FACE_UPDATE_FOLLOW: {
					try {
						JSONArray jgrid = new JSONArray(new JSONTokener(entry.response));
						JSONObject jf = jgrid.getJSONObject(0);
						// follow
						face.isFollow = jf.getInt("follow");
						runOnUiThread(new Runnable() {
							public void run() {
								String[] names = face.cn.split(" ");
								if (face.isFollow == 1) {
					            	smsFollow.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("sms_icon_on")));
					            	String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_on"));
					            	String strMsg = String.format(str, names[0]);
					            	smsLabel.setText(strMsg);				
								} else {
					            	smsFollow.setImageDrawable(getResources().getDrawable(MiscUtils.getIDDrawable("sms_icon_off")));
									if (face.sn != null && face.sn.equals("foursquare")) {
										String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_4sq"));
										String strMsg = String.format(str, names[0]);
										smsLabel.setText(strMsg);
									} else if (face.sn != null && face.sn.equals("facebook")) {
										String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_fb"));
										String strMsg = String.format(str, names[0]);
										smsLabel.setText(strMsg);
									} else if (face.sn != null && face.sn.equals("instagram")) {
										String str = getResources().getString(MiscUtils.getIDString("friend_ask_location_fb"));
										String strMsg = String.format(str, names[0]);
										smsLabel.setText(strMsg);
									}
								}
							}
						});
					} catch (JSONException e) {
						Alerts.doAlertResource(this, "ERROR0X0072", true);
					}
				}
				break;
			}
		}
	}

	private void sendMsg() {
		Bundle b = new Bundle();
		b.putSerializable("face", face.id);
		Intent msgIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, MessageScreen.class);
		msgIntent.putExtras(b);
		// A RESULT_OK from MessageScreen comes back as SEND_MSG in onActivityResult.
		startActivityForResult(msgIntent, MessageScreen.SEND_MSG);
	}

	public void openFullScreen() {
		Bundle b = new Bundle();
		// The whole Face is passed, not just the id, so FriendPhoto receives the current data.
		b.putSerializable("face", face);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, FriendPhoto.class);
		mapIntent.putExtras(b);
		startActivity(mapIntent);
	}
	
	private void addFriend() {
		Bundle b = new Bundle();
		b.putSerializable("face", face.id);
		b.putInt("op", 3);
		Intent contactIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, ContactScreen.class);
		contactIntent.putExtras(b);
		// ContactScreen gets the face id and an op code: 3 here, 1 in callFriend, 2 in smsFriend.
		// All three use request code 1, which onActivityResult treats like any code other than
		// SEND_MSG.
		startActivityForResult(contactIntent, 1);
	}
	
	private void callFriend() {
		Bundle b = new Bundle();
		b.putSerializable("face", face.id);
		b.putInt("op", 1);
		Intent contactIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, ContactScreen.class);
		contactIntent.putExtras(b);
		startActivityForResult(contactIntent, 1);
	}
	
	private void smsFriend() {
		Bundle b = new Bundle();
		b.putSerializable("face", face.id);
		b.putInt("op", 2);
		Intent contactIntent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, ContactScreen.class);
		contactIntent.putExtras(b);
		startActivityForResult(contactIntent, 1);
	}
	
	/**
	 * Request SEND_MSG returns from the message screen and opens the face's message URL. Any OK result
	 * must carry extras, since b is dereferenced without a check. When "refresh" is set, its "tel"
	 * replaces the phone number. The screen is redrawn whatever the result.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case MessageScreen.SEND_MSG:
				// Opens msgUrl as the last GET_FACE reply left it.
				Utils.OpenExternalUrl(face.msgUrl, this);
				break;
			default:
				break;
			}
			Bundle b = intent.getExtras();
			boolean refresh = b.getBoolean("refresh");
			if (refresh) {
				face.tel = b.getString("tel");
			}
		}
		// Because this also runs on cancel, returning from any child screen can start another map
		// download when no map is shown yet.
		setFaceInfo(false);
	}
}
