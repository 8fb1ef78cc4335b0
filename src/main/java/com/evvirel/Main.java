/*
 * Runs the main screen, which shows people from a server grid of 5 rows by 3 columns. The columns
 * are the now, today and someday scroll panes, and each row has a band with a distance label at
 * the left. onCreate builds the views, restores the grid URL and the encrypted caches from the
 * private "settings" preferences, then either fetches bells and cells for a known grid or asks
 * GridManager to create one. GridManager replies arrive in GridEvent, which parses the JSON into
 * the static AppSettings.me and AppSettings.myGrid, rewrites the caches and requests follow-up
 * calls. Location fixes feed updateLocation, which limits how often the server is updated. Handler
 * tasks repeat cell refreshes, give a fallback when no fix arrives, and the isProcessing flag
 * keeps cell parsing and new cell requests from overlapping.
 */
package com.evvirel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.IconsDbManager;
import com.evvirel.core.PhotosDbManager;
import com.evvirel.core.Utils;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.PhotoListener;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Bell;
import com.evvirel.model.Event;
import com.evvirel.model.Face;
import com.evvirel.model.FaceAndImage;
import com.evvirel.model.Grid;
import com.evvirel.model.Location;
import com.evvirel.model.Me;
import com.evvirel.model.SocialNetwork;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.Crypt;
import com.evvirel.utils.MiscUtils;
import com.evvirel.view.ImageViewGesture;
import com.evvirel.view.MyScroll;
import com.evvirel.view.MyScrollListener;
import com.evvirel.view.ProfileTabOptions;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import eu.chainfire.libsuperuser.Shell;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Main extends Activity implements MyScrollListener, PhotoListener, GridListener, LocationListener {
	
	/**
	 * Radar panel. GridEvent shows it when exactly one network is linked and hides it when cells
	 * with faces arrive while searchLocStep is 0. animHandler keeps drawing frames only while this
	 * panel is visible.
	 */
	private FrameLayout animView;
	/**
	 * Target of the radar frames. onDestroy sets it to null, and animHandler checks for null
	 * before drawing or re-posting, so a message still queued after destroy does nothing.
	 */
	private ImageView animImg = null;
	private TextView termsTextView;
	public Bitmap arrowPhoto;
	
	/**
	 * Distance label images for the five row bands, loaded in onCreate in kilometre or mile
	 * variants according to AppSettings.useMetric. recalculateHeight uses the plus variants for
	 * rows 2 to 5 when that row is two or more tiles tall.
	 */
	private Drawable dw1;
	private Drawable dw2;
	private Drawable dw3;
	private Drawable dw4;
	private Drawable dw5;
	private Drawable dw2plus;
	private Drawable dw3plus;
	private Drawable dw4plus;
	private Drawable dw5plus;
	
	/**
	 * Display density. onCreate multiplies it by 100 for the default face tile width and by 24 or
	 * 48 for the label width used to size the distance images.
	 */
	private float scale;
	
	/**
	 * Label images inside the left bars. onScroll changes their topMargin so that the label of the
	 * band under the top of the view slides down with the scroll until it reaches the bottom of
	 * its band.
	 */
	private ImageView distance1;
	private ImageView distance2;
	private ImageView distance3;
	private ImageView distance4;
	private ImageView distance5;
	
	/**
	 * Row band frames. recalculateHeight gives each one a minimum height of rows times tile width
	 * and hides bands 2 to 5 when they are empty. onScroll sums their heights to find band
	 * boundaries, and a hidden band counts as height 0.
	 */
	private FrameLayout left_bar_1;
	private FrameLayout left_bar_2;
	private FrameLayout left_bar_3;
	private FrameLayout left_bar_4;
	private FrameLayout left_bar_5;
	
	/**
	 * The three face columns plus the label column. onScroll and onStopScroll keep all four at the
	 * same vertical offset so that rows line up with their labels.
	 */
	private MyScroll scrollNow;
	private MyScroll scrollToday;
	private MyScroll scrollSomeday;
	private MyScroll scrollBars;
	
	/**
	 * Containers for the three columns, created in code and added to the scroll panes. now also
	 * holds meView, the user's own tile.
	 */
	private MyRelativeLayout now;
	private RelativeLayout today;
	private RelativeLayout someday;
	
	/**
	 * Resting top margin of each label in pixels. onCreate overrides this start value with 13, or
	 * 26 on large layouts.
	 */
	private int distanceTopMargin = 21;
	
	/**
	 * Heights of the label images now shown, copied per row from distancesHeight or
	 * distancesPlusHeight by recalculateHeight. onScroll uses them to stop a label at the bottom
	 * edge of its band.
	 */
	private int[] curDistancesHeight = new int[5];
	/**
	 * Label heights that keep each drawable's aspect ratio at the faceSize width computed in
	 * onCreate.
	 */
	private int[] distancesHeight = new int[5];
	/**
	 * Heights of the plus variants. Index 0 holds the plain first label, because row 1 has no plus
	 * image.
	 */
	private int[] distancesPlusHeight = new int[5];
	
	/**
	 * Side length of one face tile in pixels. onCreate sets it to 100*scale and onScrollSizeChange
	 * replaces it. Band, container and tile sizes are multiples of it.
	 */
	public int currentFaceWidth = 100;
	
	/**
	 * Last position sent to the server, with locupdts in seconds. It stays null until
	 * updateLocation runs with a known grid URL.
	 */
	public Location currentLocation;		
	private LocationManager locationManager;
	
	/**
	 * Server request manager. Its replies come back through GridEvent because onCreate registers
	 * this activity. The refresh tasks rebuild it if it is null.
	 */
	private GridManager gm;
	
	/**
	 * Photo manager over AppSettings.db. Own-photo fetches started by updateMePhoto report back
	 * through PhotoEvent.
	 */
	private PhotoManager pm;
	/**
	 * Placeholder bitmap for people without a photo, decoded once in onCreate.
	 */
	public Bitmap noFriendPhoto;
	
	private FrameLayout helpView;
	private ImageView btHelp;
	/**
	 * Scratch layout params, reused by onScroll for each label in turn.
	 */
	FrameLayout.LayoutParams paramsSide;

	private View btFacebook;
	private View btFoursquare;
	private View btInstagram;
	
	private FrameLayout btPlaces;
	private FrameLayout btBells;
	private FrameLayout btShare;
	
	/**
	 * Bitmap shown in meView: the cached own photo when one is found, otherwise the noface100x100
	 * placeholder.
	 */
	private Bitmap mePhoto;
	private ImageView meView;
	
	/**
	 * Set by doAlert for alerts that do not overwrite, and cleared when OK is pressed. While it is
	 * set, later non-overwriting alerts are dropped.
	 */
	private boolean isAlert = false;
	/**
	 * True until the first OPTION_ADD_SNS reply that lists networks. On that reply the grid is
	 * switched to only friends (onlyfriends = 1) and pushed to the server. updateSN can set it
	 * again.
	 */
	private boolean firstLogin = true;
	/**
	 * Screen height in pixels. onCreate scales the help panel buttons against a 1080 pixel
	 * baseline with it, and setItemBackground uses it to count background tiles.
	 */
	private int screenHeight;
	private CheckBox termsCheckBox;
	private FrameLayout termsView;
	
	/**
	 * True while parseGrid rebuilds the grid. The refresh task, updateLocation, updateCells and
	 * the refresh menu skip getCells while it is set, so two parses do not overlap.
	 */
	private boolean isProcessing = false;
	
	/**
	 * Delay in milliseconds (30 s) before locationSearchHandleTask runs when no fix has arrived.
	 */
	private static final long LOC_FIND_TIME = 1000 * 30;
	/**
	 * In seconds. updateLocation compares the seconds elapsed since the last send against it, so a
	 * still device reports about every 5 minutes.
	 */
	private static final int LOC_MIN_UPDATE_TIME = 300;
    /**
     * In metres, compared with the distance from distanceBetween in updateLocation.
     */
    private static final int LOC_MIN_DISTANCE_UPDATE = 300;
	/**
	 * 1 while waiting for the first fix. It becomes 0 once a fix with a known grid arrives, when
	 * the user declines location, when the fallback loads without location, or when a social
	 * button is tapped. onLocationChanged treats a non-zero value as the first fix.
	 */
	private int searchLocStep = 1;
	
	@Override
	protected void onDestroy() {
		// Listeners are cleared and the managers stopped so that pending callbacks and static
		// AppSettings references stop reaching this finished activity.
		super.onDestroy();
		this.scrollNow.setListener(null);
		this.scrollBars.setListener(null);
		this.scrollSomeday.setListener(null);
		this.scrollToday.setListener(null);
		this.meView.setOnClickListener(null);
		this.btFacebook.setOnClickListener(null);
		this.btFoursquare.setOnClickListener(null);
		this.btInstagram.setOnClickListener(null);
		this.helpView.setOnClickListener(null);
		this.btHelp.setOnClickListener(null);
		// The photo manager is cleared before it is stopped, then the grid manager is stopped.
		this.pm.clear();
		this.pm.stop();
		this.gm.stop();
		this.btBells.setOnClickListener(null);
		this.btShare.setOnClickListener(null);
		this.btPlaces.setOnClickListener(null);
		
		// doAlert checks AppSettings.main for null, so alerts asked for after this point are not
		// shown.
		AppSettings.main = null;
		
		if (this.now != null) {
			this.now.removeAllViews();
			this.now.setOnClickListener(null);
		}
		if (this.today != null) {
			this.today.removeAllViews();
			this.today.setOnClickListener(null);
		}
		if (this.someday != null) {
			this.someday.removeAllViews();
			this.someday.setOnClickListener(null);
		}
		
		// With animImg null, any radar message still queued neither draws nor schedules the next
		// frame.
		this.animImg.setImageDrawable(null);
		this.animImg = null;
		
		// animFrame holds only the latest decoded frame, so recycling it here frees the one still
		// shown.
		if (this.animFrame != null) {
			this.animFrame.recycle();
		}
		
		// The shared tile bitmaps are recycled and the list is set to null. onScrollSizeChange
		// then skips tiling because it tests for null.
		if (AppSettings.itemsBackground != null) {
			for (Bitmap b : AppSettings.itemsBackground) {
				b.recycle();
			}
		}		
		AppSettings.itemsBackground = null;
		
    	// GCM cleanup is attempted only when notifications are enabled, and an
    	// IllegalArgumentException from it is ignored.
    	if (AppSettings.useGCMNotifications) {
	    	try {
	    		GCMRegistrar.onDestroy(this.getApplicationContext());
	    	} catch (IllegalArgumentException e) {
	    	}
    	}
    	// Clears any default uncaught-exception handler for the process.
    	Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Override
    protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		// A notification may store a face id in AppSettings.faceFromNotification. It is opened
		// here when the activity is brought back, then cleared so it opens only once. parseGrid
		// does the same after a grid load.
		if (AppSettings.faceFromNotification != null) {
			openFace(AppSettings.faceFromNotification);
			AppSettings.faceFromNotification = null;
		}
	}
	
	@Override
    protected void onStart() {
		super.onStart();
    	// Schedules refreshGridTask 5 minutes ahead, and the task then re-posts itself. onCreate
    	// also posts it at 6 minutes. onStop's removeCallbacks drops every pending post of this
    	// Runnable, so refreshes stop while the activity is hidden.
    	refreshGridHandler.postDelayed(refreshGridTask, 300000L);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves whether panel_help was visible under "isPanelVisible".
		boolean panelVisible = false;
		if (findViewById(MiscUtils.getID("panel_help")).getVisibility() == View.VISIBLE)
			panelVisible = true;
		outState.putBoolean("isPanelVisible", panelVisible);
	    super.onSaveInstanceState(outState);
	}
	
	@Override
    protected void onStop() {
		super.onStop();
		refreshGridHandler.removeCallbacks(refreshGridTask);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Updates are asked only from providers that are enabled now: GPS with no time or distance
    	// limit, network with a 10 ms minimum interval. onPause removes both, so fixes arrive only
    	// while the activity is in the foreground.
    	if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 0, this);
		}
    }
    
    @Override
    protected void onPause() {
    	// Updates are removed before super.onPause so that no fix is delivered to a paused
    	// activity.
    	locationManager.removeUpdates(this);
    	super.onPause();
    }
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (AppSettings.mailErrorAppName == null || AppSettings.mailErrorAppName.equals(""))
			this.finish();
		
	    super.onCreate(savedInstanceState);
	    
	    // The key for every Crypt call in this class is built from two AppSettings parts. It is
	    // used for the gridUrl preference and for the mecache and gridinfocache files, so changing
	    // it makes existing caches unreadable.
	    AppSettings.GCMKey = AppSettings.GCMServer1 + AppSettings.GCMServer2;
	    
        // The application context is stored first because the database managers created below are
        // built from AppSettings.context.
        AppSettings.context = getApplicationContext();
        Resources res = getResources();
		
        // The image loader must be set up before parseGrid calls displayImage.
        initImageLoader(this);
        
    	if (AppSettings.useGCMNotifications) {
    		// check for GCM and register
    		try {
		        // checkDevice and checkManifest throw when GCM is not usable, and the catch-all
		        // then leaves GCMRegisterID unset, so doRegisterGCMOnGrid does nothing.
		        GCMRegistrar.checkDevice(this);
		        GCMRegistrar.checkManifest(this);
		        String regId = GCMRegistrar.getRegistrationId(this.getApplicationContext());
		        // With no stored registration id, a registration is requested. Only an id already
		        // stored is copied into AppSettings.GCMRegisterID here.
		        if (regId.equals("")) {
		          GCMRegistrar.register(this, AppSettings.GCMSenderID);
		        }
		        if (regId != null && !regId.equals("")) {
		          AppSettings.GCMRegisterID = regId;
		        }
    		} catch (Exception e) {
    		}
    	}
    	
        // style the title bar
        TextView titleView = (TextView)getWindow().findViewById( android.R.id.title);
        // The window title view is restyled only when the window has one and its parent is a View.
        if (titleView != null) {
            ViewParent parent = titleView.getParent();
            if (parent != null && (parent instanceof View)) {
                View parentView = (View)parent;
                parentView.setBackgroundColor(res.getColor(MiscUtils.getIDDrawable("titlebarcolor")));
                titleView.setTypeface(AppSettings.titlesFont);
                if (AppSettings.useTitleShadow) titleView.setShadowLayer(1, -1, -1, Color.parseColor("#000000"));
            }
        }
        
        Display display = getWindowManager().getDefaultDisplay();
        screenHeight = display.getHeight();
        
        // AppSettings.isLarge is true only when a view with id istab is found. It selects the
        // larger label margin and width below.
        View larg = findViewById(MiscUtils.getID("istab"));
        AppSettings.isLarge = larg != null;

        setContentView(MiscUtils.getIDLayout("faceplace"));
        
        ((TextView)findViewById(MiscUtils.getID("label_now"))).setTypeface(AppSettings.headerFont);
        ((TextView)findViewById(MiscUtils.getID("label_today"))).setTypeface(AppSettings.headerFont);
        ((TextView)findViewById(MiscUtils.getID("label_before"))).setTypeface(AppSettings.headerFont);
        ((TextView)findViewById(MiscUtils.getID("help_link"))).setTypeface(AppSettings.textsFont);
        ((TextView)findViewById(MiscUtils.getID("bt_places_label"))).setTypeface(AppSettings.titlesFont);
        ((TextView)findViewById(MiscUtils.getID("bt_bells_label"))).setTypeface(AppSettings.titlesFont);
        ((TextView)findViewById(MiscUtils.getID("bt_share_label"))).setTypeface(AppSettings.titlesFont);
        
        // labels
        left_bar_1 = (FrameLayout)findViewById(MiscUtils.getID("left_bar_1"));
        left_bar_2 = (FrameLayout)findViewById(MiscUtils.getID("left_bar_2"));
        left_bar_3 = (FrameLayout)findViewById(MiscUtils.getID("left_bar_3"));
        left_bar_4 = (FrameLayout)findViewById(MiscUtils.getID("left_bar_4"));
        left_bar_5 = (FrameLayout)findViewById(MiscUtils.getID("left_bar_5"));
        
        scale = res.getDisplayMetrics().density;
        currentFaceWidth = (int)(100*scale);
        
        // Published before the managers and listeners are set up, because other code reaches this
        // activity through AppSettings.main (GridEvent calls AppSettings.main.updateGridInfo).
        AppSettings.main = this;
        
        // open database
        if (AppSettings.db == null) {
	       	AppSettings.db = new PhotosDbManager(AppSettings.context, PhotosDbManager.DATABASE_NAME, null, PhotosDbManager.DATABASE_VERSION);
        }
        
        if (AppSettings.dbicons == null) {
	       	AppSettings.dbicons = new IconsDbManager(AppSettings.context, IconsDbManager.DATABASE_NAME, null, IconsDbManager.DATABASE_VERSION);
        }
        
        // distance label drawables
        if (AppSettings.useMetric) {
	        dw1 = res.getDrawable(MiscUtils.getIDDrawable("d1km"));
	        dw2 = res.getDrawable(MiscUtils.getIDDrawable("d10km"));
	        dw2plus = res.getDrawable(MiscUtils.getIDDrawable("d1km_10km"));
	        dw3 = res.getDrawable(MiscUtils.getIDDrawable("d100km"));
	        dw3plus = res.getDrawable(MiscUtils.getIDDrawable("d10km_100km"));
	        dw4 = res.getDrawable(MiscUtils.getIDDrawable("d500km"));
	        dw4plus = res.getDrawable(MiscUtils.getIDDrawable("d100km_500km"));
	        dw5 = res.getDrawable(MiscUtils.getIDDrawable("d500plus"));
	        dw5plus = res.getDrawable(MiscUtils.getIDDrawable("d500plus_pluskm"));
        } else {
	        dw1 = res.getDrawable(MiscUtils.getIDDrawable("d1mi"));
	        dw2 = res.getDrawable(MiscUtils.getIDDrawable("d10mi"));
	        dw2plus = res.getDrawable(MiscUtils.getIDDrawable("d1mi_10mi"));
	        dw3 = res.getDrawable(MiscUtils.getIDDrawable("d100mi"));
	        dw3plus = res.getDrawable(MiscUtils.getIDDrawable("d10mi_100mi"));
	        dw4 = res.getDrawable(MiscUtils.getIDDrawable("d500mi"));
	        dw4plus = res.getDrawable(MiscUtils.getIDDrawable("d100mi_500mi"));
	        dw5 = res.getDrawable(MiscUtils.getIDDrawable("d500plus"));
	        dw5plus = res.getDrawable(MiscUtils.getIDDrawable("d500plus_plusmi"));
        }

        // Label width in pixels: 24 density units, or 48 on large layouts with a 26 pixel top
        // margin instead of 13.
        int faceSize = (int)(24*scale);
        distanceTopMargin = 13;
        if (AppSettings.isLarge) {
        	distanceTopMargin = 26;
        	faceSize = (int)(48*scale);
        }
        
        // Height = intrinsic height times faceSize, divided by intrinsic width, using integer
        // division. For a 50x130 drawable and faceSize 48: 130*48 = 6240, and 6240/50 = 124 (124.8
        // truncated).
        distancesHeight[0] = ((int)(dw1.getIntrinsicHeight()*faceSize)/dw1.getIntrinsicWidth());
        distancesHeight[1] = ((int)(dw2.getIntrinsicHeight()*faceSize)/dw2.getIntrinsicWidth());
        distancesHeight[2] = ((int)(dw3.getIntrinsicHeight()*faceSize)/dw3.getIntrinsicWidth());
        distancesHeight[3] = ((int)(dw4.getIntrinsicHeight()*faceSize)/dw4.getIntrinsicWidth());
        distancesHeight[4] = ((int)(dw5.getIntrinsicHeight()*faceSize)/dw5.getIntrinsicWidth());
        
        distancesPlusHeight[0] = ((int)(dw1.getIntrinsicHeight()*faceSize)/dw1.getIntrinsicWidth());
        distancesPlusHeight[1] = ((int)(dw2plus.getIntrinsicHeight()*faceSize)/dw2plus.getIntrinsicWidth());
        distancesPlusHeight[2] = ((int)(dw3plus.getIntrinsicHeight()*faceSize)/dw3plus.getIntrinsicWidth());
        distancesPlusHeight[3] = ((int)(dw4plus.getIntrinsicHeight()*faceSize)/dw4plus.getIntrinsicWidth());
        distancesPlusHeight[4] = ((int)(dw5plus.getIntrinsicHeight()*faceSize)/dw5plus.getIntrinsicWidth());
        
        // Until the first recalculateHeight, all labels use the plain heights.
        curDistancesHeight[0] = distancesHeight[0];
        curDistancesHeight[1] = distancesHeight[1];
        curDistancesHeight[2] = distancesHeight[2];
        curDistancesHeight[3] = distancesHeight[3];
        curDistancesHeight[4] = distancesHeight[4];
        
        pm = new PhotoManager(AppSettings.db);
        gm = new GridManager(1);
        gm.registerListener(this);
        
    	// The private "settings" file holds mesnid and mesnidpath for the own photo, gridUrl,
    	// iscrypt, hasSN, termsAccept, firstrun, tellfriendsts, the sms keys and one
    	// "<network>snid" key per linked network.
    	SharedPreferences prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
    	this.noFriendPhoto = BitmapFactory.decodeResource(res, MiscUtils.getIDDrawable("nofacefriend"));
    	
    	// The own photo is loaded from the photo cache when a network id was stored before.
    	// Otherwise, or when that lookup gives null, the placeholder is decoded.
    	if (prefs.contains("mesnid")) {
    		this.mePhoto = pm.getMePhoto(prefs.getInt("mesnid", 0), prefs.getString("mesnidpath", null), PhotoManager.SIZE_100x100);
	    }
    	if (this.mePhoto == null) {
    		this.mePhoto = BitmapFactory.decodeResource(res, MiscUtils.getIDDrawable("noface100x100"));
    	}
    	this.arrowPhoto = BitmapFactory.decodeResource(res, MiscUtils.getIDDrawable("arrow"));

	    // Builds an HTML anchor from two string resources. LinkMovementMethod makes the link in
	    // the TextView respond to taps.
	    TextView site = (TextView)findViewById(MiscUtils.getID("help_link"));
        StringBuilder sb = new StringBuilder(100);
        sb.append("<a href=\"").append(res.getString(MiscUtils.getIDString("help_tc_link"))).append("\">").append(res.getString(MiscUtils.getIDString("help_tc_link_text"))).append("</a>");
        site.setText(Html.fromHtml(sb.toString()));
        site.setMovementMethod(LinkMovementMethod.getInstance());

        // set buttons listeners
        btPlaces = (FrameLayout)findViewById(MiscUtils.getID("bt_places"));
        btBells = (FrameLayout)findViewById(MiscUtils.getID("bt_bells"));
        btShare = (FrameLayout)findViewById(MiscUtils.getID("bt_share"));
        
        btBells.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View paramView) {
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Main.this, BellsScreen.class));
        	}
        });

        btPlaces.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View paramView) {
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Main.this, PlacesScreen.class));
        	}
        });
        
        // Sharing opens PostWall only when the "facebook" entry has an snid. Otherwise a
        // non-cancelable dialog offers to open ProfileScreen with sn "facebook".
        btShare.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View paramView) {
        		if(AppSettings.me.sns.get("facebook").snid!=null){
        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Main.this, PostWall.class));
        		}else{
        			String strMsg = Main.this.getResources().getString(MiscUtils.getIDString("profile_checkin_not_logged"));
        			AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        			builder.setMessage(strMsg)
        					.setCancelable(false)
        					.setPositiveButton(	Main.this.getResources().getString(MiscUtils.getIDString("button_ok")),
        							new DialogInterface.OnClickListener() {
        								public void onClick( final DialogInterface dialog, final int id) {
        									Bundle b = new Bundle();
        									b.putString("sn","facebook");
        									Intent intent = new Intent(Intent.ACTION_VIEW,Uri.EMPTY, Main.this,ProfileScreen.class);
        									intent.putExtras(b);
        									Main.this.startActivity(intent);
        								}
        							});
        			builder.setNegativeButton(Main.this.getResources().getString(MiscUtils.getIDString("button_no")),
        			new DialogInterface.OnClickListener() {
        				public void onClick( final DialogInterface dialog,final int id) {
        					// if this button is clicked, just close the dialog box and do nothing
        					dialog.cancel();
        				}
        			});
        			// The dialog is shown only while the activity is not finishing, because a
        			// dialog cannot be attached to a window that is closing.
        			if (!Main.this.isFinishing()) {
        				final AlertDialog alert = builder.create();
        				alert.show();
        			}	
        		}
            }
        });
        
        
        // label distances
        this.distance1 = (ImageView)findViewById(MiscUtils.getID("distance1"));
        this.distance2 = (ImageView)findViewById(MiscUtils.getID("distance2"));
        this.distance3 = (ImageView)findViewById(MiscUtils.getID("distance3"));
        this.distance4 = (ImageView)findViewById(MiscUtils.getID("distance4"));
        this.distance5 = (ImageView)findViewById(MiscUtils.getID("distance5"));
        
        // scroll bars setup
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        
        // The three column containers share one MATCH_PARENT params object and get their minimum
        // heights later from recalculateHeight.
        this.now = new MyRelativeLayout(this);
		this.now.setLayoutParams(params);
		
		this.now.caller = this;
		
		this.today = new RelativeLayout(this);
		this.today.setLayoutParams(params);
		
		this.someday = new RelativeLayout(this);
		this.someday.setLayoutParams(params);
		
		this.animView = (FrameLayout)findViewById(MiscUtils.getID("panel_anim"));
		this.animImg = (ImageView)findViewById(MiscUtils.getID("radar_anim"));
		
	    this.scrollNow = (MyScroll)findViewById(MiscUtils.getID("scroll_now"));
	    this.scrollToday = (MyScroll)findViewById(MiscUtils.getID("scroll_today"));
	    this.scrollSomeday = (MyScroll)findViewById(MiscUtils.getID("scroll_someday"));
	    this.scrollBars = (MyScroll)findViewById(MiscUtils.getID("scroll_bars"));
	    
	    this.scrollNow.setListener(this);
	    this.scrollNow.setVerticalScrollBarEnabled(false);
	    
	    this.scrollToday.setListener(this);
	    this.scrollToday.setVerticalScrollBarEnabled(false);
	    
	    this.scrollSomeday.setListener(this);
	    this.scrollSomeday.setVerticalScrollBarEnabled(false);
	    
	    this.scrollBars.setListener(this);
	    this.scrollBars.setVerticalScrollBarEnabled(false);
	    
	    // A tap on an empty column area opens the profile only when both "facebook" and
	    // "foursquare" entries exist and neither has an snid.
	    View.OnClickListener containerClickListener = new View.OnClickListener() {
	    	public void onClick(View paramVIew) {
        		if (AppSettings.me.sns.containsKey("facebook") && AppSettings.me.sns.get("facebook").snid == null && AppSettings.me.sns.containsKey("foursquare") && AppSettings.me.sns.get("foursquare").snid == null) {
	        		Main.this.openProfile();
        		}
	        }
	    };
	    
	    this.now.setOnClickListener(containerClickListener);
	    this.today.setOnClickListener(containerClickListener);
	    this.someday.setOnClickListener(containerClickListener);
		    
	    this.scrollNow.addView(this.now);
	    this.scrollToday.addView(this.today);
	    this.scrollSomeday.addView(this.someday);
	    
	    // The user's own tile. A tap opens Checkins when a "facebook" or "foursquare" entry has an
	    // snid, otherwise it opens the profile.
	    this.meView = new ImageView(this.getApplicationContext());
	    this.meView.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View paramView) {
	    		if ((AppSettings.me.sns.containsKey("facebook") && AppSettings.me.sns.get("facebook").snid != null) || (AppSettings.me.sns.containsKey("foursquare") && AppSettings.me.sns.get("foursquare").snid != null)) {
	    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Main.this, Checkins.class));
	    		} else {
	    			Main.this.openProfile();
	    		}
	    	}
	    });
	    
	    // meView is the first child of now. parseGrid re-adds it after clearing the containers.
	    this.now.addView(this.meView);
	    
	    // setup the GPS
	    locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    
	    // help screens
	    this.helpView = (FrameLayout)findViewById(MiscUtils.getID("panel_help"));
	    LinearLayout helpViewButtons = (LinearLayout)findViewById(MiscUtils.getID("panel_help_buttons"));
	    
	    this.btFacebook = findViewById(MiscUtils.getID("panel_social_facebook"));
	    this.btFoursquare = findViewById(MiscUtils.getID("panel_social_foursquare"));
	    this.btInstagram = findViewById(MiscUtils.getID("panel_social_instagram"));
	    
	    // The instagram button starts hidden without AppSettings.hasInstagram. An OPTION_ME_GET
	    // reply can show it again.
	    if (!AppSettings.hasInstagram) {
	    	this.btInstagram.setVisibility(View.GONE);
	    }
	    
	    this.btHelp = (ImageView)findViewById(MiscUtils.getID("bt_help"));
	    
	    // Scales the help buttons and margins against a 1080 pixel screen height. For an 800 pixel
	    // screen the ratio is about 0.74, which gives 81 pixel buttons, a 133 pixel button margin
	    // and an 81 pixel link margin.
	    float sizeRatio = screenHeight/1080f;
	    LinearLayout.LayoutParams parL = (LinearLayout.LayoutParams)findViewById(MiscUtils.getID("panel_social_facebook")).getLayoutParams();
	    parL.width = (int)(110*sizeRatio);
	    parL.height = (int)(110*sizeRatio);
	    findViewById(MiscUtils.getID("panel_social_facebook")).setLayoutParams(parL);
	    
	    LinearLayout.LayoutParams parL1 = (LinearLayout.LayoutParams)findViewById(MiscUtils.getID("panel_social_foursquare")).getLayoutParams();
	    parL1.width = (int)(110*sizeRatio);
	    parL1.height = (int)(110*sizeRatio);
	    findViewById(MiscUtils.getID("panel_social_foursquare")).setLayoutParams(parL1);
	    
	    LinearLayout.LayoutParams parL2 = (LinearLayout.LayoutParams)findViewById(MiscUtils.getID("panel_social_instagram")).getLayoutParams();
	    parL2.width = (int)(110*sizeRatio);
	    parL2.height = (int)(110*sizeRatio);
	    findViewById(MiscUtils.getID("panel_social_instagram")).setLayoutParams(parL2);
		    
	    FrameLayout.LayoutParams par = (FrameLayout.LayoutParams)helpViewButtons.getLayoutParams();
	    par.bottomMargin = (int)(180*sizeRatio);
	    helpViewButtons.setLayoutParams(par);
	    
	    TextView hl = (TextView)findViewById(MiscUtils.getID("help_link"));
	    FrameLayout.LayoutParams par1 = (FrameLayout.LayoutParams)hl.getLayoutParams();
	    par1.bottomMargin = (int)(110*sizeRatio);
	    hl.setLayoutParams(par1);

	    
	    // The help button only shows the panel. Hiding it is left to the panel's own tap listener
	    // or to the social buttons.
	    btHelp.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View paramView) {
	    		helpView.setVisibility(View.VISIBLE);
	    	}
	    });
	    
	    final SharedPreferences prefs2 = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
	    // The help panel starts visible unless a non-zero "hasSN" value is stored.
	    if (!prefs2.contains("hasSN") || prefs2.getInt("hasSN", 0)==0 )
	    	helpView.setVisibility(View.VISIBLE);
	    else
	    	helpView.setVisibility(View.GONE);
	    
	    helpView.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View paramView) {
	    		if ((AppSettings.me.sns.containsKey("facebook") && AppSettings.me.sns.get("facebook").snid != null) || (AppSettings.me.sns.containsKey("foursquare") && AppSettings.me.sns.get("foursquare").snid != null)) {
	    			findViewById(MiscUtils.getID("panel_help")).setVisibility(View.GONE);
	    		} else {
	    			openProfile();
	    		}
	    	}
	    });
	    
	    // A tap on the help panel hides it when AppSettings.hasStranger is set, otherwise it opens
	    // the profile screen.
	    helpView.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View paramView) {
	    		if (AppSettings.hasStranger) {
	    			helpView.setVisibility(View.GONE);
	    		} else {
	    			openProfile();
	    		}
	    	}
	    });
	    
	    // Each social button opens ProfileScreen with the network key in the "sn" extra.
	    class ButtonSocial implements View.OnClickListener {
	    	private String sn;
	    	public ButtonSocial(String sn) {
	    		this.sn = sn;
	    	}
	    	public void onClick(View paramView) {
	    		// Cancels the 30 s location fallback and sets searchLocStep to 0, so no provider
	    		// alert pops up over the profile screen and the next fix is handled as an ordinary
	    		// throttled update.
	    		locationSearchHandler.removeCallbacks(locationSearchHandleTask);
	    	  	searchLocStep = 0;
	    		Bundle b = new Bundle();
	    		b.putString("sn",sn);
	    		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.EMPTY, Main.this,ProfileScreen.class);
	    		intent.putExtras(b);
	    		startActivity(intent);
				helpView.setVisibility(View.GONE);
	    	}
	    }
	    
	    this.btFacebook.setOnClickListener(new ButtonSocial("facebook"));
	    this.btFoursquare.setOnClickListener(new ButtonSocial("foursquare"));
	    this.btInstagram.setOnClickListener(new ButtonSocial("instagram"));
	    
	    // The loading panel stays up until endLoading, which parseGrid calls after a grid load or
	    // a parse error.
	    this.startLoading(this.getResources().getText(MiscUtils.getIDString("location_finding_location")).toString());
	    
	    // An empty stored "gridUrl" counts as absent and leads to createGrid below.
	    if (prefs2.contains("gridUrl") && !prefs2.getString("gridUrl", "").equals("")) {
	    	// Decrypted only when iscrypt is set. A decryption error is swallowed and leaves
	    	// AppSettings.gridUrl unchanged.
	    	if (prefs2.getBoolean("iscrypt", false)) {
	    		try {
	    			AppSettings.gridUrl = Crypt.decrypt(AppSettings.GCMKey, prefs2.getString("gridUrl", null));
				} catch (Exception e) {
				}	
			} else {
	    		AppSettings.gridUrl = prefs2.getString("gridUrl", null);
			}
	    }
	    // The terms panel appears only when the checkbox flow is enabled and "termsAccept" has not
	    // been stored.
	    if (AppSettings.useTermsCheckBox && !prefs2.getBoolean("termsAccept", false)) {
	    	this.termsView = (FrameLayout)findViewById(MiscUtils.getID("panel_terms"));
		    // The empty listener makes the panel clickable, so taps are consumed by it and do not
		    // reach the views beneath.
		    this.termsView.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View paramView) {
		    		
		    	}
		    });
	    	
		    this.termsCheckBox = (CheckBox)findViewById(MiscUtils.getID("terms_check"));
		    this.termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
					// Only ticking the box counts. Acceptance is committed and the panel hidden,
					// and unticking does nothing.
					if (b) {
				    	SharedPreferences.Editor edit = prefs2.edit();
				    	edit.putBoolean("termsAccept", true);
				    	edit.commit();
				    	Main.this.termsView.setVisibility(View.GONE);
					}
				}
			});
		    this.termsCheckBox.setTypeface(AppSettings.textsFont);
		    this.termsTextView = (TextView)findViewById(MiscUtils.getID("terms_link"));
		    this.termsTextView.setTypeface(AppSettings.textsFont);
		    
		    this.termsView.setVisibility(View.VISIBLE);
	        StringBuilder sblink = new StringBuilder(100);
	        sblink.append("<a href=\"").append(res.getString(MiscUtils.getIDString("terms_link_url"))).append("\">").append(res.getString(MiscUtils.getIDString("terms_link_text"))).append("</a>");
	        this.termsTextView.setText(Html.fromHtml(sblink.toString()));
	        this.termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    }

	    
		// Stores the first start time in seconds once, and later starts keep it.
		if (!prefs2.contains("firstrun")) {
			SharedPreferences.Editor edit = prefs2.edit();
	    	edit.putLong("firstrun", (new Date().getTime()/1000));
	    	edit.commit();
		}
		
		// The tell-friends prompt is offered once, only after at least 86400 s (one day) since
		// "firstrun". With firstrun 1000 and now 87400 the difference is 86400, so it is shown 4 s
		// later.
		if (!prefs2.contains("tellfriendsts")) {
			long now = (new Date().getTime()/1000);
			long start = prefs2.getLong("firstrun", 0);
			if ((now - start) >= 86400) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
						builder.setMessage(getResources().getString(MiscUtils.getIDString("tell_friends_wall")))
								.setCancelable(false)
								.setPositiveButton(	Main.this.getResources().getString(MiscUtils.getIDString("button_yes")),
										new DialogInterface.OnClickListener() {
											public void onClick(	final DialogInterface dialog, final int id) {
												startActivity(new Intent( Intent.ACTION_VIEW, Uri.EMPTY, Main.this, PostWall.class));
											}
										});
						builder.setNegativeButton(Main.this.getResources().getString(MiscUtils.getIDString("button_no")),
								new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,final int id) {
								// if this button is clicked, just close the dialog box and do nothing
								dialog.cancel();
							}
						});
						if (!Main.this.isFinishing()) {
							final AlertDialog alert = builder.create();
							alert.show();
						}		
					}
				}, 4000);
		    	// The timestamp is written right away, before the delayed dialog appears, so the
		    	// prompt is not offered again even if the activity closes first.
		    	SharedPreferences.Editor edit = prefs2.edit();
	    		edit.putLong("tellfriendsts", (now));
	    		edit.commit();
			}
		}
		
		// start the search location handler
	    this.locationSearchHandler.postDelayed(locationSearchHandleTask, LOC_FIND_TIME);
	    
	    // start the refresh grid handler
	    this.refreshGridHandler.postDelayed(refreshGridTask, 360000L);
	    
	    // preload an empty grid
	    AppSettings.myGrid = new Grid();
	    AppSettings.myGrid.facesCells = new ArrayList[5][3];
	    for (int r=0; r<5; r++) {
	    	for (int c=0; c<3; c++) {
	    		AppSettings.myGrid.facesCells[r][c] = new ArrayList<FaceAndImage>();
	    	}
	    }
	    AppSettings.myGrid.faces = new HashMap<Integer, Face>();
	    AppSettings.myGrid.facesImages = new HashMap<Integer, FaceAndImage>();
	    // add myself
	    AppSettings.me = new Me();
	    AppSettings.myGrid.facesCells[0][0].add(AppSettings.me);
	    
	    this.recalculateHeight();
	    
	    // With a known grid, the cached info is shown at once while fresh bells and cells are
	    // requested. Without one, a new grid is created and its OPTION_GRID_CREATE reply asks for
	    // the rest.
	    if (AppSettings.gridUrl!=null) {
	    	this.setGridFromCache();
	    	gm.getBells(AppSettings.gridUrl);
	    	gm.getCells(AppSettings.gridUrl, false);
	    } else {
		    TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		    String networkOperator = tm.getNetworkOperator();
		    String mcc = null;
		    String mnc = null;
		    // The network operator string is the mobile country code (first 3 digits) followed by
		    // the network code, so "12345" gives mcc "123" and mnc "45". An empty string leaves
		    // both null.
		    if (networkOperator != null && !networkOperator.equals("")) {
		    	mcc = networkOperator.substring(0, 3);
		    	mnc = networkOperator.substring(3);
		    }
		    // Statistics key: "an-" followed by the device's ANDROID_ID.
		    String statKey = "an-" + Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		    
		    // currentLocation is still null here, because location updates start only in onResume
		    // and updateLocation needs a grid URL.
		    gm.createGrid(currentLocation, mcc, mnc, statKey);
	    }
        
        // A one-shot timer runs pm.cleanupCache 3 minutes later on the Timer thread.
        Timer t =new Timer();
        t.schedule(new TimerTask() {
                public void run() {
                        if (pm != null) {
                                pm.cleanupCache();
                        }
                        }
                }, 180000L);
        
        // Spins splash_loading: one turn every 700 ms, repeated without end until the delayed task
        // below clears it.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RotateAnimation loadingAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		        loadingAnim.setDuration(700);
		        loadingAnim.setRepeatCount(RotateAnimation.INFINITE);
				findViewById(MiscUtils.getID("splash_loading")).startAnimation(loadingAnim);
			}
		});
        
        // After 4 s the splash is hidden. If root checking is enabled, the stored result in the
        // "CheckSU" preferences decides whether CheckSU runs or the close alert is shown.
        new Handler().postDelayed(new Runnable() {
			public void run() {
				findViewById(MiscUtils.getID("panel_splash")).setVisibility(View.GONE);
				findViewById(MiscUtils.getID("splash_loading")).clearAnimation();
				if (AppSettings.checkSuperUser == true) {
					SharedPreferences prefs = Main.this.getSharedPreferences(
							"CheckSU",
							Context.MODE_PRIVATE);
					boolean isChecked = prefs.getBoolean(
							"isChecked", false);
					boolean isSU = prefs.getBoolean(
							"isSU", false);
					if (isChecked == false) {
						new CheckSU().execute();
					} else {
						if (isSU == true) {
							alertIsSUandClose();
						}
					}
				}
			}
        }, 4000);
        
        
	        // location availability and consent checks
	        final SharedPreferences termsPrefs = getSharedPreferences("terms", Context.MODE_PRIVATE);
	        // When both providers are off, the user can open location settings. Declining sets
	        // searchLocStep to 0 and shows a notice that the app continues without location.
	        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
		  	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(getResources().getString(MiscUtils.getIDString("location_disabled")))
					.setCancelable(false)
					.setPositiveButton(this.getResources().getString(MiscUtils.getIDString("button_yes")),
							new DialogInterface.OnClickListener() {
								public void onClick(	final DialogInterface dialog, final int id) {
									final Intent intent = new Intent(  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									Main.this.startActivity(intent);
								}
							});
		    builder.setNegativeButton(
			this.getResources().getString(MiscUtils.getIDString("button_no")),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,final int id) {
						// With searchLocStep 0, the 30 s fallback does nothing and the next fix is
						// treated as an ordinary update.
						searchLocStep = 0;
					    final AlertDialog.Builder bb = new AlertDialog.Builder(Main.this);
						bb.setMessage(
							Main.this.getResources().getString(MiscUtils.getIDString("location_continue_no_location")))
								.setCancelable(false)
								.setPositiveButton(Main.this.getResources().getString(MiscUtils.getIDString("button_ok")),
								new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										dialog.cancel();
										isAlert = false;
									}
								});					
							if (!Main.this.isFinishing()) {
								final AlertDialog alert = bb.create();
								alert.show();
							}	
						}
					});	
				final AlertDialog alert = builder.create();
				if (!isFinishing()) {
					alert.show();
				}	
	        }
	    
	    // Asks for location consent until "useLocation" in the "terms" preferences is 1. Yes
	    // stores 1, and No closes the activity. The dialog sets no cancel flag, so dismissing it
	    // stores nothing and the question returns at the next start.
	    if(termsPrefs.getInt("useLocation", 0)==0){
            new AlertDialog.Builder(this)
            .setMessage(MiscUtils.getIDString("use_location"))
            .setPositiveButton(
                MiscUtils.getIDString("button_yes"),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final SharedPreferences.Editor edit = termsPrefs.edit();
                        edit.putInt("useLocation", 1);
                        edit.commit();
                }
            }).setNegativeButton(MiscUtils.getIDString("button_no"),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    Main.this.finish();
                }
            }).create().show();
             }
	}
    	
	/**
	 * Non-cancelable alert whose only button closes the activity.
	 */
	public void alertIsSUandClose() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				 this.getResources().getString(MiscUtils.getIDString("root_alert")))
				.setCancelable(false)
				.setPositiveButton(this.getResources().getString(MiscUtils.getIDString("button_ok")),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
										Main.this.finish();
						}
			});
		final AlertDialog alert = builder.create();
		if (!isFinishing()) {
			alert.show();
		}
	}
    
    public void hideHelp() {
    	// Posted to the UI thread so that it can be called from GridEvent, which posts its own
    	// view changes the same way.
    	this.runOnUiThread(new Runnable() {
    		public void run() {
		    	Main.this.findViewById(MiscUtils.getID("panel_help")).setVisibility(View.GONE);
    		}
    	});
    }
    
    @Override
	public void onLocationChanged(android.location.Location location) {
    	// Fixes are ignored until a grid URL is known and is not the text "null", so a fix before
    	// grid creation does not cancel the fallback timer.
    	if (AppSettings.gridUrl!=null && !AppSettings.gridUrl.equals("null")) {	
    		// remove previous timer
    		this.locationSearchHandler.removeCallbacks(locationSearchHandleTask);
    		// Later fixes go through the throttled update.
    		if (searchLocStep == 0) {
    			updateLocation(location, false);
    		} else {
    			// On the first fix the loading panel is shown, the location is sent without
    			// throttling and the full grid is requested. Its OPTION_GRID_GET reply then asks
    			// for me, cells and bells.
    			searchLocStep = 0;
    			// start the loading
    			this.startLoading(this.getResources().getText(MiscUtils.getIDString("panel_loading")).toString());
    			updateLocation(location, true);
    			// get first grid data
    			gm.getGrid(AppSettings.gridUrl);
    		}
    		searchLocStep = 0;
    	}
	}
    
    /**
     * Fallback after LOC_FIND_TIME (30 s) with no fix. If a provider is off, it asks the user to
     * enable it and rearms the timer on yes. Otherwise it loads the grid without location. Step 0
     * disables it.
     */
    private Runnable locationSearchHandleTask = new Runnable() {
        public void run() {
        	if (searchLocStep > 0) {
	        	if (searchLocStep == 1) {
	        		// Only step 1 acts. If either provider is off, the message names GPS when GPS
	        		// is off and the network provider otherwise.
	        		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
	        				!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	        			String msg = "";
	        			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
	        				msg = getResources().getString(MiscUtils.getIDString("gps_off"));
	        			} else {
	            			msg = getResources().getString(MiscUtils.getIDString("wifi_off"));
	        			}
						final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
					    builder.setMessage(msg)
								.setCancelable(false)
								.setPositiveButton(Main.this.getResources().getString(MiscUtils.getIDString("button_yes")),
										new DialogInterface.OnClickListener() {
											public void onClick(	final DialogInterface dialog, final int id) {
												final Intent intent = new Intent(  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
												startActivity(intent);
												// Yes re-arms the same check for another 30 s with
												// searchLocStep still 1, so the providers are tested
												// again.
												locationSearchHandler.postDelayed(locationSearchHandleTask, LOC_FIND_TIME);
											}
										});
					    builder.setNegativeButton(
						Main.this.getResources().getString(MiscUtils.getIDString("button_no")),
								new DialogInterface.OnClickListener() {
									// No stops the search and shows a notice. Nothing is loaded
									// here, and later fixes use the throttled path.
									public void onClick(final DialogInterface dialog,final int id) {
										searchLocStep = 0;
									    final AlertDialog.Builder bb = new AlertDialog.Builder(Main.this);
										bb.setMessage(
											Main.this.getResources().getString(MiscUtils.getIDString("location_continue_no_location")))
												.setCancelable(false)
												.setPositiveButton(Main.this.getResources().getString(MiscUtils.getIDString("button_ok")),
												new DialogInterface.OnClickListener() {
													public void onClick(final DialogInterface dialog, final int id) {
														dialog.cancel();
													}
												});					
											if (!Main.this.isFinishing()) {
												final AlertDialog alert = bb.create();
												alert.show();
											}	
										}
									});	
								final AlertDialog alert = builder.create();
								if (!isFinishing()) {
									alert.show();
								}	
	        		} else {
	        			// Both providers are on but no fix arrived: the grid loads without
	        			// location, and getCells is skipped while a parse is running.
	        			searchLocStep = 0;
	        			// start the loading
		    			Main.this.startLoading(Main.this.getResources().getText(MiscUtils.getIDString("panel_loading")).toString());
		    			// The no-location notice is started on its own thread.
		    			new Thread(new Runnable() {
		    				public void run() {
		    					Alerts.doAlertResource(Main.this, "location_continue_no_location", true);
		    				}
		    			}).start();
			    		// get first grid data
			        	gm.getMe(AppSettings.gridUrl);        		
			        	if (!isProcessing) {
			        		gm.getCells(AppSettings.gridUrl, false);
			        	}
	        		}
	        	}
        	}
        }
    };
    
    private Handler locationSearchHandler = new Handler();
    
	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
		
	}
	@Override
	public void onProviderEnabled(String s) {
		
	}
	@Override
	public void onProviderDisabled(String s) {
		
	}
	
	public void clearMeLogout() {
		// Resets meView to the placeholder and drops the cached own photo and its preferences, so
		// onCreate and updateMePhoto also fall back to the placeholder.
		this.mePhoto = BitmapFactory.decodeResource(this.getResources(), MiscUtils.getIDDrawable("noface100x100"));
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Main.this.meView.setImageBitmap(Main.this.mePhoto);
			}
		});
		SharedPreferences prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
    	if (prefs.contains("mesnid")) {
    		pm.removeMePhoto(prefs.getInt("mesnid", 0), PhotoManager.SIZE_100x100);
	    }
    	SharedPreferences.Editor edit = prefs.edit();
    	edit.remove("mesnid");
    	edit.remove("mesnidpath");
    	edit.commit();
	}
	
	/**
	 * Returns true only when the last stream opened is still referenced. A missing file or a parse
	 * error gives false. Utils.is2String closes each stream after reading it.
	 */
	private boolean setGridFromCache() {
		boolean loaded = false;
		InputStream instream = null;
		SharedPreferences sharedPreferences = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
		try {
			// mecache is read before gridinfocache. If mecache is missing, gridinfocache is not
			// read. JSON errors are caught inside parseMe and parseGridInfo, which show their own
			// alerts.
			if (sharedPreferences.getBoolean("iscrypt", false)) {
				instream = openFileInput("mecache");
				this.parseMe(Crypt.decrypt(AppSettings.GCMKey, Utils.is2String(instream)));
				instream = openFileInput("gridinfocache");
				this.parseGridInfo(Crypt.decrypt(AppSettings.GCMKey, Utils.is2String(instream)));				
			} else {
				instream = openFileInput("mecache");
				this.parseMe(Utils.is2String(instream));
				instream = openFileInput("gridinfocache");
				this.parseGridInfo(Utils.is2String(instream));
			}
		} catch (FileNotFoundException e) {
			if (instream != null)
				try {
					instream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					instream = null;
				}
				instream = null;
		} catch (Exception e) {
			instream = null;
		}
		
		if (instream != null)
			loaded = true;
		
		return loaded;
	}
	
	/**
	 * Expects a JSON array whose first object is the profile. AppSettings.me is only replaced when
	 * that object has no "err" value.
	 */
	private void parseMe(String jsonStr) {
		try {
			JSONArray jsonGrid = new JSONArray(new JSONTokener(jsonStr));
			JSONObject json = jsonGrid.getJSONObject(0);
			if (json.isNull("err")) {
				// Replaced with a new Me before the fields are read, so fields missing from the
				// reply return to their defaults. After a JSON error, the fields read before the
				// error remain.
				AppSettings.me = new Me();
				AppSettings.me.meid = json.getInt("meid");
				if (!json.isNull("smshortcode"))
				    AppSettings.me.smshortcode = json.getString("smshortcode");					
				if (!json.isNull("sms"))
				    AppSettings.me.smsNumber = json.getString("sms");					
				if (!json.isNull("smsprompt"))
					AppSettings.me.smsPrompt = json.getString("smsprompt");					
				if (!json.isNull("smsexample"))
					AppSettings.me.smsExample = json.getString("smsexample");
				if (!json.isNull("smsregexp"))
					AppSettings.me.smsRegEx = json.getString("smsregexp");
				if (!json.isNull("sns")) {
					AppSettings.me.sns = new Hashtable<String, SocialNetwork>();
					JSONArray jsonsn = json.getJSONArray("sns");
					for (int i=0; i<jsonsn.length(); i++) {
						SocialNetwork sn = new SocialNetwork();
						JSONObject js = jsonsn.getJSONObject(i);
						sn.api = js.getString("sn");
						if (!js.isNull("snid"))
							sn.snid = js.getString("snid");
						if (!js.isNull("mesnid"))
							sn.mesnid = js.getInt("mesnid");
						if (!js.isNull("photopath"))
							sn.photopath = js.getString("photopath");
						// The stored selection is kept only for a network with an snid, or for
						// "twitter". Any other entry is reset to unselected.
						if (!js.isNull("isselected") && (!js.isNull("snid") || sn.api.equals("twitter"))) {
							sn.isSelected = js.getInt("isselected");
						} else {
							sn.isSelected = 0;
						}
						if (!js.isNull("friendscount")) {
							sn.friendsCount = js.getInt("friendscount");
						}
						if (!js.isNull("cn")) {
							sn.userName = js.getString("cn");
						} else {
							sn.userName = "";
						}
						AppSettings.me.sns.put(sn.api, sn);
						
						// A stored "<network>snid" combined with a missing snid in the reply means
						// the sign-in expired, and an alert that overwrites names the network.
						SharedPreferences prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
						if (prefs.contains(sn.api+"snid")) {
							String snid = prefs.getString(sn.api+"snid", null);
							if (snid != null && sn.snid == null) {
								String strFormat = this.getResources().getString(MiscUtils.getIDString("signin_expire"));
								String strMsg = null;
								if (sn.api.equals("facebook")) {
									strMsg = String.format(strFormat, " Facebook");
								} else if (sn.api.equals("foursquare")) {
									strMsg = String.format(strFormat, " Foursquare");
								} else if (sn.api.equals("instagram")) {
									strMsg = String.format(strFormat, " Instagram");
								}
								this.doAlert(strMsg, true);
							}
						}
					}
				} else {
					// With no "sns" array, an empty table is set so that later lookups on sns find
					// a map.
					AppSettings.me.sns = new Hashtable<String, SocialNetwork>();
				}
				
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			Alerts.doAlertResource(this, "ERROR0X0031", true);
		}
	}
	
	private void parseGridInfo(String jsonStr) {
		try {
			JSONArray jsonGrid = new JSONArray(new JSONTokener(jsonStr));
			JSONObject json = jsonGrid.getJSONObject(0);
			// Reads the same shape as parseMe, and an "err" value skips everything. Only keys
			// present overwrite AppSettings.myGrid, so absent ones keep their previous values.
			if (json.isNull("err")) {
				// Re-saves the current grid URL, encrypted, before the fields are applied.
				this.setGridUUID();
				if (!json.isNull("loc")) {
					JSONObject loca = json.getJSONObject("loc");
					AppSettings.myGrid.loc = new Location("", -1, -1, loca.getDouble("lat"), loca.getDouble("lon"), loca.getInt("r"), loca.getLong("locupdts"), -1L, null, null);
				}
				if (!json.isNull("opt_onlyfriends")) {
					AppSettings.myGrid.optOnlyfriends = json.getInt("opt_onlyfriends");
				}
				if (!json.isNull("onlyfriends")) {
					AppSettings.myGrid.onlyfriends = json.getInt("onlyfriends");
				}
				if (!json.isNull("findmale")) {
					AppSettings.myGrid.findMale = json.getInt("findmale");
				}
				if (!json.isNull("findfemale")) {
					AppSettings.myGrid.findFemale = json.getInt("findfemale");
				}
				if (!json.isNull("hasfriendslocated")) {
					AppSettings.myGrid.hasFriendsLocated = json.getInt("hasfriendslocated");
				}
				if (!json.isNull("followall")) {
					AppSettings.myGrid.followAll = json.getInt("followall");
				}
				if (!json.isNull("msisdn")) {
					AppSettings.myGrid.msisdn = json.getString("msisdn");
				}
			}
		} catch (JSONException ex) {
			Alerts.doAlertResource(this, "ERROR0X0032", true);
		}		
	}
	
	/**
	 * Writes the same JSON shape that parseMe reads, with every value quoted as a string and
	 * absent texts as JSON null. Values are not escaped, so quotes in names would break the file.
	 */
	public void saveMeCache() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("[{\"gridurl\":\"").append(AppSettings.gridUrl).append("\",");
		// Numbers are written quoted. org.json's getInt in parseMe converts numeric strings, so
		// the cache reads back the same values.
		sb.append("\"meid\":\"").append(AppSettings.me.meid).append("\",");
		sb.append("\"sms\":").append(jsonText(AppSettings.me.smsNumber)).append(",");
		sb.append("\"smsprompt\":").append(jsonText(AppSettings.me.smsPrompt)).append(",");
		sb.append("\"smsexample\":").append(jsonText(AppSettings.me.smsExample)).append(",");
		sb.append("\"smshortcode\":").append(jsonText(AppSettings.me.smshortcode)).append(",");
		sb.append("\"smsregexp\":").append(jsonText(AppSettings.me.smsRegEx));
		if (AppSettings.me.sns != null) {
			sb.append(",\"sns\":[");
			for (String sn : AppSettings.me.sns.keySet()) {
				SocialNetwork sno = AppSettings.me.sns.get(sn);
				sb.append("{\"cn\":").append(jsonText(sno.userName)).append(",");
				sb.append("\"isselected\":\"").append(sno.isSelected).append("\",");
				sb.append("\"friendscount\":\"").append(sno.friendsCount).append("\",");
				sb.append("\"snid\":").append(jsonText(sno.snid)).append(",");
				sb.append("\"mesnid\":\"").append(sno.mesnid).append("\",");
				sb.append("\"photopath\":").append(jsonText(sno.photopath)).append(",");
				sb.append("\"sn\":\"").append(sno.api).append("\"},");
			}
			// Drops the comma after the last network. With an empty table the last character is
			// '[', nothing is removed and the output is "sns":[].
			if (sb.charAt(sb.length()-1) == ',')
				sb.deleteCharAt(sb.length()-1); // remove last comma
			sb.append("]");
		}
		sb.append("}]");
		
		try {
			// Encrypted with GCMKey, then iscrypt is set so readers decrypt. Any exception is
			// swallowed, and openFileOutput in MODE_PRIVATE replaces the file each time.
			String enc = Crypt.encrypt(AppSettings.GCMKey, sb.toString());
			FileOutputStream file = openFileOutput("mecache", Context.MODE_PRIVATE);
			file.write(enc.getBytes());
			file.close();
			this.setIsCrypt();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the same shape parseGridInfo reads, with numbers quoted and parsed back by getInt,
	 * getDouble and getLong. Without a grid location the "loc" object is left out, and the next
	 * read keeps loc unset.
	 */
	public void saveGridCache() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("[{\"findfemale\":\"").append(AppSettings.myGrid.findFemale).append("\",");
		sb.append("\"findmale\":\"").append(AppSettings.myGrid.findMale).append("\",");
		sb.append("\"gridurl\":\"").append(AppSettings.gridUrl).append("\",");
		sb.append("\"opt_onlyfriends\":\"").append(AppSettings.myGrid.optOnlyfriends).append("\",");
		sb.append("\"hasfriendslocated\":\"").append(AppSettings.myGrid.hasFriendsLocated).append("\",");
		sb.append("\"followall\":\"").append(AppSettings.myGrid.followAll).append("\",");
		sb.append("\"msisdn\":").append(jsonText(AppSettings.myGrid.msisdn)).append(",");
		sb.append("\"onlyfriends\":\"").append(AppSettings.myGrid.onlyfriends).append("\"");
		if (AppSettings.myGrid.loc != null) {
			sb.append(",\"loc\":{");
			sb.append("\"lat\":\"").append(AppSettings.myGrid.loc.lat);
			sb.append("\",\"lon\":\"").append(AppSettings.myGrid.loc.lon);
			sb.append("\",\"r\":\"").append(AppSettings.myGrid.loc.r);
			sb.append("\",\"locupdts\":\"").append(AppSettings.myGrid.loc.locupdts).append("\"}");
		}
		sb.append("}]");
		
		try {
			// Same write path as saveMeCache: encrypt, replace the private file, set iscrypt, and
			// ignore every error.
			String enc = Crypt.encrypt(AppSettings.GCMKey, sb.toString());
			FileOutputStream file = openFileOutput("gridinfocache", Context.MODE_PRIVATE);
			file.write(enc.getBytes());
			file.close();
			this.setIsCrypt();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
	}
	
	/** A text as a quoted JSON string, or JSON null when absent. */
	private static String jsonText(String value) {
		return value == null ? "null" : "\"" + value + "\"";
	}
	
	/**
	 * Only ever set to true here. onCreate and setGridFromCache decrypt whenever it is present.
	 */
	private void setIsCrypt() {
		SharedPreferences prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("iscrypt", true);
		edit.commit();
	}
	
	/**
	 * Rebuilds the grid into temp maps and then swaps them in, so a JSON error partway through
	 * leaves the live grid untouched. Reentry is blocked by isProcessing until the parse ends or
	 * fails.
	 */
	private void parseGrid(String jsonStr, boolean useAnim) {
		if (!this.isProcessing) {
			this.isProcessing = true;
			
			// Fresh temp structures for each parse. The user goes into cell [0][0] first, so that
			// cell's faces start at order 1.
			AppSettings.myGrid.facesImagesTemp = new HashMap<Integer, FaceAndImage>();
		    AppSettings.myGrid.facesTemp = new HashMap<Integer, Face>();
		    AppSettings.myGrid.facesCellsTemp = new ArrayList[5][3];
		    for (int r=0; r<5; r++) {
		    	for (int c=0; c<3; c++) {
		    		AppSettings.myGrid.facesCellsTemp[r][c] = new ArrayList<FaceAndImage>();
		    	}
		    }
		    AppSettings.myGrid.facesCellsTemp[0][0].add(AppSettings.me);
		    
			try {
				// Expects 5 row arrays of 3 cell objects, each with a "faces" array. A missing
				// row, cell or required key throws JSONException, and the catch then leaves the
				// live maps untouched.
				JSONArray jsonGrid = new JSONArray(new JSONTokener(jsonStr));
				
				SparseArray<Integer> bottom = new SparseArray<Integer>();
				
				for (int row=0; row<5; row++) {
					JSONArray jsonRow = jsonGrid.getJSONArray(row);
					for (int col=0; col<3; col++) {
						JSONObject jsonCell = jsonRow.getJSONObject(col);
						JSONArray jsonFaces = jsonCell.getJSONArray("faces");
						for (int f=0; f<jsonFaces.length(); f++) {
							Face face  = new Face();
							FaceAndImage faceImage = new FaceAndImage();
							
							JSONObject jf = jsonFaces.getJSONObject(f);
							face.id = jf.getInt("faceid");
							faceImage.id = face.id;
							JSONObject l = null;
							// Without "loc" the face gets location (0,0), and its "event" is read
							// only when "loc" is present.
							if (!jf.isNull("loc")) {
								l = jf.getJSONObject("loc");
						   	}
							face.loc = new Location(0.0, 0.0);
							if (l != null) {
								face.loc = new Location(l.getDouble("lat"), l.getDouble("lon"));
								if (!l.isNull("r"))
									face.loc.r = l.getInt("r");
								if (!l.isNull("locupdts"))
									face.loc.locupdts = l.getInt("locupdts");
								if (!l.isNull("cn"))
									face.loc.cn = l.getString("cn");
								if (!jf.isNull("event")) {
									JSONObject e = jf.getJSONObject("event");
									Event ev = new Event();
									ev.cn = e.getString("cn");
									if (!e.isNull("loc")) {
										JSONObject ll = e.getJSONObject("loc");
										ev.loc = new Location(0.0, 0.0);
										if (!ll.isNull("lat"))
											ev.loc.lat = ll.getDouble("lat");
										if (!ll.isNull("lon"))
											ev.loc.lon = ll.getDouble("lon");
										if (!ll.isNull("r"))
											ev.loc.r = ll.getInt("r");
										if (!ll.isNull("locupdts"))
											ev.loc.locupdts = ll.getInt("locupdts");
										if (!ll.isNull("cn"))
											ev.loc.cn = ll.getString("cn");
									}
									face.ev = ev;
								}
							}
							face.cn = jf.getString("cn");
							face.sn = jf.getString("sn");
							if (!jf.isNull("isfriend"))
								face.isFriend = jf.getInt("isfriend");
							if (!jf.isNull("hasplaces"))
								face.hasPlaces = jf.getInt("hasplaces");
							if (!jf.isNull("snurl"))
								face.snurl = jf.getString("snurl");
							if (!jf.isNull("canmessage"))
								face.canmessage = jf.getInt("canmessage");
							if (!jf.isNull("status"))
								face.status = jf.getString("status");
							if (!jf.isNull("male"))
								face.male = jf.getInt("male");
							if (!jf.isNull("female"))
								face.female = jf.getInt("female");
							if (!jf.isNull("sms"))
								face.sms = jf.getString("sms");
							if (!jf.isNull("wiped"))
								face.wiped = jf.getInt("wiped");
							if (!jf.isNull("hasplaces"))
								face.hasPlaces = jf.getInt("hasplaces");
							if (!jf.isNull("tel")) {
								face.tel = jf.getString("tel");
					   		}
							if (!jf.isNull("msgurl")) {
								face.msgUrl = jf.getString("msgurl");
					   		}
							if (!jf.isNull("photopath"))
								face.photopath = jf.getString("photopath");
							if (!jf.isNull("checkinphotourl"))
								face.checkinphotourl = jf.getString("checkinphotourl");
							if (!jf.isNull("snid"))
								face.snid = jf.getString("snid");
							
							// order is the face's index within its cell. Faces in cell [1][2] get
							// 0, 1, 2…, while cell [0][0] gets 1, 2… after the shift below.
							face.col = col;
							face.row = row;
							face.order = f;
							
							faceImage.col = col;
							faceImage.row = row;
							faceImage.order = f;
							
							// the first cell also holds the user's own picture
							if (row == 0 && col == 0) {
								face.order++;
								faceImage.order++;
							}
							
							// Both maps are keyed by face id, so a repeated id in the reply keeps
							// the last object in the maps while the cell list holds both entries.
							AppSettings.myGrid.facesImagesTemp.put(face.id, faceImage);
							AppSettings.myGrid.facesTemp.put(face.id, face);
							AppSettings.myGrid.facesCellsTemp[face.row][face.col].add(faceImage);
						}
					}
				}
				
				// Tested on the previous facesImages before the swap. The containers are cleared,
				// and meView put back, only when the previous grid held faces.
				boolean isEmpty = false;
				if (AppSettings.myGrid.facesImages.size()==0) {
					isEmpty = true;
				}
				
				AppSettings.myGrid.faces = AppSettings.myGrid.facesTemp;
				AppSettings.myGrid.facesImages = AppSettings.myGrid.facesImagesTemp;
				AppSettings.myGrid.facesCells = AppSettings.myGrid.facesCellsTemp;
						
				Iterator<Integer> i = AppSettings.myGrid.faces.keySet().iterator();
				
				if (!isEmpty) {
					this.now.removeAllViews();
					this.today.removeAllViews();
					this.someday.removeAllViews();
					this.now.addView(meView);
				}
				
				while (i.hasNext()) {
					final Face face = AppSettings.myGrid.faces.get(i.next());
					// Each face gets a new gesture image view whose photo ImageLoader fills in the
					// background. The tag holds the id as a string.
					final ImageViewGesture im = new ImageViewGesture(this.getApplicationContext());
					ImageLoader.getInstance().displayImage(this.pm.getPhotoUrl(face, PhotoManager.SIZE_100x100), im);
					
					final RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(currentFaceWidth, currentFaceWidth);
					im.setTag(String.valueOf(face.id));
					im.curCol = 0;
					im.curRow = 0;
					im.width = currentFaceWidth;
					
					// runOnUiThread runs at once when called on the UI thread, which is how
					// GridEvent invokes parseGrid. The column picks the container, and index 0
					// puts the new view beneath the views already there.
					runOnUiThread(new Runnable() {
						public void run() {
							im.setGesture();
							im.setLayoutParams(par);
							if (face.col == 0) {
								Main.this.now.addView(im, 0);
							} else if (face.col == 1) {
								Main.this.today.addView(im, 0);
							} else {
								Main.this.someday.addView(im, 0);
							}
						}
					});
					
					// The target row, column and order are queued on the view, and the doAnimation
					// calls below act on them.
					im.queueAdd(face.row, face.col, face.order);
					
					AppSettings.myGrid.facesImages.get(face.id).iv = im;
				}	
				
				// Animations start only after every view has its target, and without the flag that
				// deleteFace passes.
				Iterator<Integer> j = AppSettings.myGrid.facesImages.keySet().iterator();
				while (j.hasNext()) {
					AppSettings.myGrid.facesImages.get(j.next()).iv.doAnimation(false);
				}
				
				// The flag is cleared before heights are recomputed. A face id from a notification
				// is opened only now, so that it can resolve in the new faces map.
				this.isProcessing = false;
				this.endLoading();
				this.recalculateHeight();
				// if comes from a notification, open face
				if (AppSettings.faceFromNotification != null) {
					openFace(AppSettings.faceFromNotification);
					AppSettings.faceFromNotification = null;
				}
			} catch (JSONException ex) {
				Alerts.doAlertResource(this, "ERROR0X0033", true);
				this.isProcessing = false;
				this.endLoading();
			}
		}
	}
	
	/**
	 * overwrite = true always shows the alert and leaves isAlert as it is. With false, the alert
	 * is shown only when none is pending, and isAlert blocks further ones until OK is pressed.
	 */
	private void doAlert(final String msg, boolean overwrite) {
		if (AppSettings.main != null && (!this.isAlert || overwrite)) {   
			this.runOnUiThread(new Runnable() {
				public void run() {
					final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
					builder.setMessage(msg)
							.setCancelable(false)
							.setPositiveButton(Main.this.getResources().getString(MiscUtils.getIDString("button_ok")),
									new DialogInterface.OnClickListener() {
										public void onClick( final DialogInterface dialog, final int id) {
											dialog.cancel();
											Main.this.isAlert = false;
										}
									});
					if (!Main.this.isFinishing()) {
						final AlertDialog alert = builder.create();
						alert.show();
					}
				}
			});
			
			if (!overwrite) {
				this.isAlert = true;
			}
		}
	}
	
	/**
	 * Stores the profile's SMS number. "sms_number_ok" is true only for a non-empty number.
	 */
	private void updateLocalNumber() {
		SharedPreferences prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("sms_number", AppSettings.me.smsNumber);
		if (AppSettings.me.smsNumber != null && !AppSettings.me.smsNumber.equals("")) {
			edit.putBoolean("sms_number_ok", true);
		} else {
			edit.putBoolean("sms_number_ok", false);
		}
		edit.commit();
	}
	
	@Override
	public void GridEvent(final GridManager.QueueEntry entry) {
		// "ERROR" and "TIMEOUT" replies show an alert and skip the method dispatch.
		if (entry.response.equals("ERROR")) {
			Alerts.doServerError(this);
		} else if (entry.response.equals("TIMEOUT")) {
			Alerts.doAlertResource(Main.this, "ERROR0X0002", true);
		} else {
			switch (entry.method) {
				// Creates the grid: stores the new URL encrypted, applies the info, asks for
				// profile, cells and bells, registers for push, and caches the raw reply as
				// gridinfocache so that setGridFromCache can read it at the next start.
				case GridManager.OPTION_GRID_CREATE:
					try {
						JSONArray jsonGrid = new JSONArray(new JSONTokener(entry.response));
						JSONObject json = jsonGrid.getJSONObject(0);
						if (json.isNull("err")) {
							AppSettings.gridUrl = json.getString("gridurl");
							this.setGridUUID();
	
							this.parseGridInfo(entry.response);
							
							// get the self info
				        	gm.getMe(AppSettings.gridUrl);
				        	gm.getCells(AppSettings.gridUrl, false);
				        	gm.getBells(AppSettings.gridUrl);
				        	
				        	this.doRegisterGCMOnGrid();
				        	
				        	try {
				    			String enc = Crypt.encrypt(AppSettings.GCMKey, entry.response);
				    			FileOutputStream file = openFileOutput("gridinfocache", Context.MODE_PRIVATE);
				    			file.write(enc.getBytes());
				    			file.close();
				    			this.setIsCrypt();
				    		} catch (Exception e) {
				    			e.printStackTrace();
				    		}
						}
					} catch (JSONException ex) {
						Alerts.doAlertResource(this, "ERROR0X0034", true);
					}
					break;
					
				// Same handling as creation, except that push registration is done elsewhere
				// (updateGrid calls doRegisterGCMOnGrid before getGrid).
				case GridManager.OPTION_GRID_GET:
					
					try {
						JSONArray jsonGrid = new JSONArray(new JSONTokener(entry.response));
						JSONObject json = jsonGrid.getJSONObject(0);
						if (json.isNull("err")) {
							AppSettings.gridUrl = json.getString("gridurl");
							this.setGridUUID();
	
							this.parseGridInfo(entry.response);
							
							// get the self info
				        	gm.getMe(AppSettings.gridUrl);
				        	gm.getCells(AppSettings.gridUrl, false);
				        	gm.getBells(AppSettings.gridUrl);
	
				        	try {
				    			String enc = Crypt.encrypt(AppSettings.GCMKey, entry.response);
				    			FileOutputStream file = openFileOutput("gridinfocache", Context.MODE_PRIVATE);
				    			file.write(enc.getBytes());
				    			file.close();
				    			this.setIsCrypt();
				    		} catch (FileNotFoundException e) {
				    			e.printStackTrace();
				    		} catch (IOException e) {
				    			e.printStackTrace();
				    		} catch (Exception e) {
				    			e.printStackTrace();
				    		}
						}
					} catch (JSONException ex) {
						Alerts.doAlertResource(this, "ERROR0X0035", true);
					}
					break;
					
				// The cells reply nests one more array level. The "err" check reads the first cell
				// of the first row.
				case GridManager.OPTION_CELLS_GET:
					try {
						JSONArray jsonGrid = new JSONArray(new JSONTokener(entry.response));
						jsonGrid = jsonGrid.getJSONArray(0);
						JSONObject json = jsonGrid.getJSONObject(0);
						if (json.isNull("err")) {
							if (searchLocStep == 0) {
								// start the loading
								this.startLoading(this.getResources().getText(MiscUtils.getIDString("panel_loading")).toString());
							}
							// Parsing is posted to the UI thread because parseGrid adds and
							// removes views.
							this.runOnUiThread(new Runnable() {
								public void run() {
									Main.this.parseGrid(entry.response, true);
								}
							});
							// Reads AppSettings.myGrid.faces as it stands when this line runs. The
							// radar is hidden once faces exist and the location search has ended.
							if (AppSettings.myGrid.faces.size()>0 && searchLocStep == 0) {
								this.runOnUiThread(new Runnable() {
									public void run() {
										Main.this.animView.setVisibility(View.GONE);
									}
								});
							}
						}
					} catch (JSONException ex) {
						Alerts.doAlertResource(this, "ERROR0X0036", true);
					}
					break;
					
				// The raw reply is cached as mecache before it is checked, with write errors
				// ignored. A reply with "err" is cached too but does not change the profile.
				case GridManager.OPTION_ME_GET:
					try {
						String enc = Crypt.encrypt(AppSettings.GCMKey, entry.response);
						FileOutputStream file = openFileOutput("mecache", Context.MODE_PRIVATE);
						file.write(enc.getBytes());
						file.close();
						this.setIsCrypt();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					} catch (Exception e) {
					}
					try {
						JSONArray jsonGrid = new JSONArray(new JSONTokener(entry.response));
						JSONObject json = jsonGrid.getJSONObject(0);
						if (json.isNull("err")) {
							this.parseMe(entry.response);
							this.updateMePhoto();
							this.updateLocalNumber();
						}
						// The instagram button is shown once the profile lists an "instagram"
						// entry. Nothing here hides it again.
						if (AppSettings.hasInstagram && AppSettings.me.sns.containsKey("instagram")) {
							this.runOnUiThread(new Runnable() {
								public void run() {
									Main.this.btInstagram.setVisibility(View.VISIBLE);
								}
							});
						}
					} catch (JSONException ex) {
						Alerts.doAlertResource(this, "ERROR0X0037", true);
					}
					break;
					
				// Rebuilds the network table from the reply, counts the linked ones and stores
				// each linked snid as "<network>snid", which parseMe later uses to detect expired
				// sign-ins.
				case GridManager.OPTION_ADD_SNS:
					try {
						JSONArray jsonarr = new JSONArray(new JSONTokener(entry.response));
						JSONObject json = jsonarr.getJSONObject(0);
						if (json.isNull("err")) {
							// A different grid URL in the reply replaces the stored one.
							if (!json.getString("gridurl").equals(AppSettings.gridUrl)) {
								AppSettings.gridUrl = json.getString("gridurl");
								this.setGridUUID();
							}
							int num = 0;
							if (!json.isNull("sns")) {
								AppSettings.me.sns = new Hashtable<String, SocialNetwork>();
								JSONArray jsonsn = json.getJSONArray("sns");
								SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
								for (int i=0; i<jsonsn.length(); i++) {
									JSONObject js = jsonsn.getJSONObject(i);
									String api = js.getString("sn");
									SocialNetwork sn;
									// An entry already read for this network in this reply is
									// reused.
									if (AppSettings.me.sns.containsKey(api)) {
										sn = AppSettings.me.sns.get(api);
									} else {
										sn = new SocialNetwork();
									}
									sn.api = api;
									if (!js.isNull("snid")) {
										sn.snid = js.getString("snid");
										num++;
									}
									sn.mesnid = js.getInt("mesnid");
									if (!js.isNull("photopath"))
										sn.photopath = js.getString("photopath");
									if (!js.isNull("cn")) {
										sn.userName = js.getString("cn");
									} else {
										sn.userName = "";
									}
									if (!js.isNull("isselected")) {
										sn.isSelected = js.getInt("isselected");
									} else {
										sn.isSelected = 0;
									}
									if (!js.isNull("friendscount")) {
										sn.friendsCount = js.getInt("friendscount");
									}
									AppSettings.me.sns.put(sn.api, sn);
									if (sn.snid != null) {
										SharedPreferences.Editor edit = prefs.edit();
										edit.putString(api+"snid", sn.snid);
										edit.commit();
									}
								}
								// Exactly one linked network starts the radar: the panel is shown
								// and the first frame message sent. animHandler continues while it
								// stays visible.
								if (num == 1) {
									this.runOnUiThread(new Runnable() {
										public void run() {
											Main.this.animView.setVisibility(View.VISIBLE);
											Main.this.animHandler.sendEmptyMessage(1);
										}
									});
								}
								// get the self info
						    	gm.getMe(AppSettings.gridUrl);
						    	this.updateGrid();
						    	// On first login the grid is limited to friends, and the setting
						    	// is pushed to the server and cached.
						    	if (firstLogin) {
									AppSettings.myGrid.onlyfriends = 1;
									AppSettings.main.updateGridInfo();
									AppSettings.main.saveGridCache();
						    	}
								firstLogin = false;
								// refreshInfoTask runs once 30 s later and once 40 s later, each
								// time refreshing the grid and the profile.
								this.refreshInfoHandler.postDelayed(refreshInfoTask, 30000);
								this.refreshInfoHandler.postDelayed(refreshInfoTask, 40000);
						    	
								this.hideHelp();
						    	
						    	this.doRegisterGCMOnGrid();
							}
						}
						// Whatever the reply held, the own photo is refreshed and the profile
						// re-requested. Cells are fetched with the true flag only when faces are
						// already loaded.
						this.updateMePhoto();
			        	gm.getMe(AppSettings.gridUrl);
			        	if (AppSettings.myGrid.faces.size()>0) {	
			        		gm.getCells(AppSettings.gridUrl, true);
			        	} else {
			        		gm.getCells(AppSettings.gridUrl, false);
			        	}
					} catch (JSONException ex) {
						Alerts.doAlertResource(this, "ERROR0X0039", true);
					}
					break;
	
				// After a grid settings change, an open map screen is cleared and redrawn, push
				// registration is repeated, and the cells are refetched unless a parse is running.
				case GridManager.OPTION_GRID_UPDATE:
					if (AppSettings.mapScreen != null) {
						this.runOnUiThread(new Runnable() {
							public void run() {
								AppSettings.mapScreen.forceClear = true;
								AppSettings.mapScreen.refreshMap();
							}
						});
					}
					
					this.doRegisterGCMOnGrid();
					
		        	if (!this.isProcessing) {
						gm.getCells(AppSettings.gridUrl, false);
		        	}
					break;
					
				// A wiped friend only changes the band heights.
				case GridManager.OPTION_GRID_WIPE:
					this.recalculateHeight();
					break;
					
				case GridManager.OPTION_GRID_BELLS_GET: {
						try {
							JSONArray jsonarr = new JSONArray(new JSONTokener(entry.response));
							JSONObject json;
							// The nearby bell and both lists are reset before parsing, so a reply
							// with "err" or a parse failure leaves them empty or partly filled.
							// Every exception here is caught.
							AppSettings.nearbyBell = new Bell();
							AppSettings.bellsPlaces.clear();
							AppSettings.bellsTurfs.clear();
							if (jsonarr.length() > 0) {
								json = jsonarr.getJSONObject(0);
								if (json.isNull("err")) {
									for (int i=0; i<jsonarr.length(); i++) {
										json = jsonarr.getJSONObject(i);
										Bell bell = new Bell();
										bell.bellId = json.getInt("bellid");
										if (!json.isNull("placecn"))
											bell.placecn = json.getString("placecn");
										if (!json.isNull("placeid"))
											bell.placeid = json.getInt("placeid");
										if (!json.isNull("turfcn"))
											bell.turfcn = json.getString("turfcn");
										if (!json.isNull("turfid"))
											bell.turfid = json.getInt("turfid");
										bell.enabled = json.getInt("enabled");
										if (!json.isNull("sn"))
											bell.sn = json.getString("sn");
										bell.t = json.getString("t");
										if (!json.isNull("faces")) {
											bell.faces = new ArrayList<Face>();
											JSONArray jsonfaces = json.getJSONArray("faces");
											for (int j=0; j<jsonfaces.length(); j++) {
												Face face = new Face();
												JSONObject jf = jsonfaces.getJSONObject(j);
												JSONObject l = jf.getJSONObject("loc");
												face.loc = new Location(l.getDouble("lat"), l.getDouble("lon"));
												if (!l.isNull("r"))
													face.loc.r = l.getInt("r");
												if (!l.isNull("locupdts"))
													face.loc.locupdts = l.getInt("locupdts");
												if (!l.isNull("cn"))
													face.loc.cn = l.getString("cn");
												face.id = jf.getInt("faceid");
												if (!jf.isNull("photopath"))
													face.photopath = jf.getString("photopath");
												face.cn = jf.getString("cn");
												face.sn = jf.getString("sn");
												bell.faces.add(face);
											}
										}
										// The "t" value sorts each bell: "nearby" replaces the
										// nearby bell, "place" and "turf" are appended to their
										// lists, and other types are dropped.
										if (bell.t.equals("nearby")) {
											AppSettings.nearbyBell = bell;
										} else if (bell.t.equals("place")) {
											AppSettings.bellsPlaces.add(bell);
										} else if (bell.t.equals("turf")) {
											AppSettings.bellsTurfs.add(bell);
										}
									}
								}
							}
							
							if (AppSettings.bellsScreen != null) {
								AppSettings.bellsScreen.updateBellsUI();
							}
						} catch (Exception ex) {
							Alerts.doAlertResource(this, "ERROR0X0038", true);
						}
					}
					break;
					
				// Removes the three stored network ids, so parseMe no longer reports expired
				// sign-ins for them, then re-stores the SMS number and asks for a restart.
				case GridManager.OPTION_GRID_RESET:
					{
						SharedPreferences prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = prefs.edit();
						edit.remove("foursquaresnid");
						edit.remove("facebooksnid");
						edit.remove("instagramsnid");
						edit.commit();
						this.runOnUiThread(new Runnable() {
							public void run() {
							}
						});
						this.updateLocalNumber();
						
						Alerts.doAlert(this, "RESTART APPLICATION", true);
					}
					break;
				}
		}
	}
	
	/**
	 * Caches and applies a profile reply supplied by the caller, in the same way as OPTION_ME_GET.
	 */
	public void signOutUpdateMe(String response) {
		try {
			String enc = Crypt.encrypt(AppSettings.GCMKey, response);
			FileOutputStream file = openFileOutput("mecache", Context.MODE_PRIVATE);
			file.write(enc.getBytes());
			file.close();
			this.setIsCrypt();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		parseMe(response);
		this.updateMePhoto();
	}
	
	// cycles the radar animation frames
	public Handler animHandler = new Handler() {
		@Override
		public void handleMessage(Message paramMessage) {
			// Steps through frames 1 to 24 and wraps: after 24 comes 1. The frame resource is
			// named AppSettings.animPrefix followed by the step number.
			Main.this.currentStep++;
			if (Main.this.currentStep > 24) {
				Main.this.currentStep = 1;
			}
			
			Main.this.animFrame = BitmapFactory.decodeResource(Main.this.getResources(), MiscUtils.getIDDrawable(AppSettings.animPrefix + Main.this.currentStep));
			if (Main.this.animImg != null) {
				Main.this.animImg.setImageBitmap(Main.this.animFrame);
			}
			
			// Runs while the radar is shown; showing it again restarts it.
			if (Main.this.animImg != null && Main.this.animView.getVisibility() == View.VISIBLE) {
				Main.this.animHandler.sendEmptyMessageDelayed(1, 80);
			}
		}
	};

	/**
	 * Starts at 0, so the first message shows frame 1. The counter is not reset, so a restarted
	 * radar resumes where it stopped.
	 */
	int currentStep = 0;
	
	/**
	 * Latest decoded radar frame, recycled in onDestroy.
	 */
	private Bitmap animFrame;
	
	/**
	 * Stores the current grid URL encrypted under "gridUrl". If encryption fails the previous
	 * value stays, while iscrypt is still set to true.
	 */
	public void setGridUUID() {
		SharedPreferences prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		try {
			edit.putString("gridUrl", Crypt.encrypt(AppSettings.GCMKey, AppSettings.gridUrl));
		} catch (Exception e) {
			e.printStackTrace();
		}
		edit.putBoolean("iscrypt", true);
		edit.commit();
	}
	
	public void updateBells() {
		gm.getBells(AppSettings.gridUrl);
	}
	
	/**
	 * Requests cells unless a parse is running.
	 */
	public void updateCells(boolean usecache) {
		if (!this.isProcessing) {
			this.gm.getCells(AppSettings.gridUrl, false);
		}
	}
	
	/**
	 * Registers for push, sends the last known location when there is one, then asks for the grid.
	 * The OPTION_GRID_GET reply then requests the profile, cells and bells.
	 */
	public void updateGrid() {
		this.doRegisterGCMOnGrid();
		if (currentLocation != null) {
			this.gm.updateLocation(AppSettings.gridUrl, this.currentLocation);
		}
		gm.getGrid(AppSettings.gridUrl);
	}
	
	/**
	 * Pushes AppSettings.myGrid settings. The OPTION_GRID_UPDATE reply refreshes the map and the
	 * cells.
	 */
	public void updateGridInfo() {
		gm.updateGrid(AppSettings.gridUrl, AppSettings.myGrid);
	}
	
	/**
	 * On first login a copy of the "twitter" entry is sent unselected before the requested
	 * network, and firstLogin takes the isFirst value.
	 */
	public void updateSN(SocialNetwork sn, boolean isFirst) {
		firstLogin = isFirst;
		if (isFirst) {
			SocialNetwork snt = AppSettings.me.sns.get("twitter");
			if (snt != null) {
				snt.isSelected = 0;
				gm.updateSNS(AppSettings.gridUrl, ProfileTabOptions.getCopySN(snt));
			}
		}
		gm.updateSNS(AppSettings.gridUrl, sn);
	}
	
	/**
	 * Resets the grid on the server. The OPTION_GRID_RESET reply clears the stored network ids.
	 */
	public void nukeGrid() {
		gm.resetGrid(AppSettings.gridUrl);
	}
	
	public void updateMePhoto() {
		SharedPreferences prefs = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Hashtable key order is not defined, so when several networks qualify, which one supplies
		// the photo is not fixed.
		for (String snstr : AppSettings.me.sns.keySet()) {
			SocialNetwork sn = AppSettings.me.sns.get(snstr);
    		// The first selected, linked, non-twitter network provides the own photo. Its id and
    		// path are stored, and the photo is fetched when not cached, with the result arriving
    		// in PhotoEvent.
    		if (sn != null && sn.isSelected == 1 && sn.snid != null && !sn.api.equals("twitter")) {
    			SharedPreferences.Editor edit = prefs.edit();
    			edit.putInt("mesnid", sn.mesnid);
    			edit.putString("mesnidpath", sn.photopath);
    			edit.commit();
    			if (pm.getMePhoto(sn.mesnid, sn.photopath, PhotoManager.SIZE_100x100)==null) {
    				pm.postRequestPhotoMe(sn.mesnid, PhotoManager.SIZE_100x100, sn.photopath, this);
    			}
    			// The loop ends at the chosen network, so networks visited after it are not
    			// cleaned up in this pass.
    			break;
    		} else if (sn != null && sn.snid == null) {
    			pm.removeMePhoto(sn.mesnid, PhotoManager.SIZE_100x100);
    			if (prefs.getInt("mesnid", 0) == sn.mesnid) {
    				SharedPreferences.Editor edit = prefs.edit();
        			edit.remove("mesnid");
    				edit.commit();
    			}
    		}
    	}
	    // Shows the cached photo for the stored id, or the placeholder when there is no stored id
	    // or no cached photo.
	    if (prefs.contains("mesnid")) {
    		mePhoto = pm.getMePhoto(prefs.getInt("mesnid", 0), prefs.getString("mesnidpath", null), PhotoManager.SIZE_100x100);
	    	if (mePhoto == null) {
	    		mePhoto = BitmapFactory.decodeResource(Main.this.getResources(), MiscUtils.getIDDrawable("noface100x100"));
	    	}
	    } else {
	    	mePhoto = BitmapFactory.decodeResource(Main.this.getResources(), MiscUtils.getIDDrawable("noface100x100"));
	    }
	    this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Main.this.meView.setImageBitmap(Main.this.mePhoto);
			}
		});
	}
	
	public void updateLocation(android.location.Location location, boolean unconditional) {
		if (AppSettings.gridUrl!=null) {
			if (this.currentLocation == null) {
				this.currentLocation = new Location(0.0, 0.0);
			}
			boolean doupdate = false;
			long now = (new Date().getTime()/1000);
			// dif is the time since the last stored update, so a fix is also sent once
			// LOC_MIN_UPDATE_TIME has passed. The first fix measures distance from (0,0), which is
			// usually far enough to pass the 300 m threshold.
			long dif = now - this.currentLocation.locupdts;
			float[] dist = new float[5];
			android.location.Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					this.currentLocation.lat, this.currentLocation.lon, dist);
			// unconditional forces the send. Otherwise one of two tests must pass: after 200 s a
			// move of 350 m passes the distance test, and after 310 s a move of 100 m passes the
			// time test.
			if (unconditional) {
				doupdate = true;
			}
			if (dist[0] >= LOC_MIN_DISTANCE_UPDATE || dif >= LOC_MIN_UPDATE_TIME) {
				doupdate = true;
			}
		
			// Only a sent fix updates currentLocation, so both the distance and the elapsed time
			// are measured from the last position sent.
			if (doupdate) {
				this.currentLocation.locupdts = now;
				this.currentLocation.lat = location.getLatitude();
				this.currentLocation.lon = location.getLongitude();
				// Accuracy in metres, truncated to an int radius.
				this.currentLocation.r = (int)location.getAccuracy();
				
				this.gm.updateLocation(AppSettings.gridUrl, this.currentLocation);
			}

			// update myGrid
			if (AppSettings.myGrid != null) {
    			if (AppSettings.myGrid.loc == null)
    				AppSettings.myGrid.loc = new Location(0.0, 0.0);
    			
    				AppSettings.myGrid.loc.locupdts = now;
    				AppSettings.myGrid.loc.lat = location.getLatitude();
    				AppSettings.myGrid.loc.lon = location.getLongitude();
    				AppSettings.myGrid.loc.r = (int)location.getAccuracy();
			}
				
			// Cells are refetched only after a send, and only when no parse is running.
			if (doupdate) {
				if (!this.isProcessing) {
					this.gm.getCells(AppSettings.gridUrl, false);
				}
			}
		}
	}
    
	/**
	 * Repeats every 5 minutes while posted. onStop removes it and onStart posts it again.
	 */
	private Runnable refreshGridTask = new Runnable() {
        public void run() {
        	if (gm == null) {
        		gm = new GridManager(1);
    	        gm.registerListener(Main.this);
        	}
        	if (!Main.this.isProcessing) {
				gm.getCells(AppSettings.gridUrl, false);
        	}
        	Main.this.refreshGridHandler.postDelayed(Main.this.refreshGridTask, 300000L);
        }
    };
    private Handler refreshGridHandler = new Handler();
    
    /**
     * Runs once per post: a grid refresh followed by a profile request.
     */
    private Runnable refreshInfoTask = new Runnable() {
        public void run() {
        	if (gm == null) {
        		gm = new GridManager(1);
    	        gm.registerListener(Main.this);
        	}
        	updateGrid();
        	gm.getMe(AppSettings.gridUrl);
        }
    };
    private Handler refreshInfoHandler = new Handler();
    
	/**
	 * Mirrors the scroll position of the column that stopped onto the other three, then recomputes
	 * labels from scrollBars.
	 */
	@Override
	public void onStopScroll(MyScroll myScroll) {
		if (myScroll == this.scrollNow) {
			this.scrollToday.scrollTo(0, this.scrollNow.getScrollY());
			this.scrollSomeday.scrollTo(0, this.scrollNow.getScrollY());
			this.scrollBars.scrollTo(0, this.scrollNow.getScrollY());
		} else if (myScroll == this.scrollToday) {
			this.scrollNow.scrollTo(0, this.scrollToday.getScrollY());
			this.scrollSomeday.scrollTo(0, this.scrollToday.getScrollY());
			this.scrollBars.scrollTo(0, this.scrollToday.getScrollY());
		} else if (myScroll == this.scrollSomeday) {
			this.scrollNow.scrollTo(0, this.scrollSomeday.getScrollY());
			this.scrollToday.scrollTo(0, this.scrollSomeday.getScrollY());
			this.scrollBars.scrollTo(0, this.scrollSomeday.getScrollY());
		} else {
			this.scrollNow.scrollTo(0, this.scrollBars.getScrollY());
			this.scrollSomeday.scrollTo(0, this.scrollBars.getScrollY());
			this.scrollToday.scrollTo(0, this.scrollBars.getScrollY());
		}
		
		onScroll(this.scrollBars);
	}

	@Override
	public void onScroll(MyScroll myScroll) {
		// The offset is always read from scrollBars, since the other panes are kept at the same
		// offset.
		int scrollY = this.scrollBars.getScrollY();
		
		if (myScroll == this.scrollBars) {
			this.scrollNow.scrollTo(0, this.scrollBars.getScrollY());
			this.scrollSomeday.scrollTo(0, this.scrollBars.getScrollY());
			this.scrollToday.scrollTo(0, this.scrollBars.getScrollY());	
		}		
		
		// Band heights, with hidden bands counted as 0. Their running sums mark the band
		// boundaries used below.
		int f1 = 0;
		int f2 = 0;
		int f3 = 0;
		int f4 = 0;
		int f5 = 0;
		
		if (this.left_bar_1.getVisibility() == View.VISIBLE) {
			f1 = this.left_bar_1.getHeight();
		}
		if (this.left_bar_2.getVisibility() == View.VISIBLE) {
			f2 = this.left_bar_2.getHeight();
		}
		if (this.left_bar_3.getVisibility() == View.VISIBLE) {
			f3 = this.left_bar_3.getHeight();
		}
		if (this.left_bar_4.getVisibility() == View.VISIBLE) {
			f4 = this.left_bar_4.getHeight();
		}
		if (this.left_bar_5.getVisibility() == View.VISIBLE) {
			f5 = this.left_bar_5.getHeight();
		}
		
		// Labels are recomputed only for the label column. onStopScroll passes scrollBars, so any
		// pane that stops scrolling triggers this.
		if (myScroll == this.scrollBars) {
			paramsSide = (FrameLayout.LayoutParams)this.distance1.getLayoutParams();
			paramsSide.height = this.curDistancesHeight[0];
			paramsSide.topMargin = this.distanceTopMargin;
			this.distance1.setLayoutParams(paramsSide);
			
			paramsSide = (FrameLayout.LayoutParams)this.distance2.getLayoutParams();
			paramsSide.height = this.curDistancesHeight[1];
			paramsSide.topMargin = this.distanceTopMargin;
			this.distance2.setLayoutParams(paramsSide);
			
			paramsSide = (FrameLayout.LayoutParams)this.distance3.getLayoutParams();
			paramsSide.height = this.curDistancesHeight[2];
			paramsSide.topMargin = this.distanceTopMargin;
			this.distance3.setLayoutParams(paramsSide);
			
			paramsSide = (FrameLayout.LayoutParams)this.distance4.getLayoutParams();
			paramsSide.height = this.curDistancesHeight[3];
			paramsSide.topMargin = this.distanceTopMargin;
			this.distance4.setLayoutParams(paramsSide);
	
			paramsSide = (FrameLayout.LayoutParams)this.distance5.getLayoutParams();
			paramsSide.height = this.curDistancesHeight[4];
			paramsSide.topMargin = this.distanceTopMargin;
			this.distance5.setLayoutParams(paramsSide);
			int off;
			// Every label first goes back to its resting margin. Then only the label of the band
			// containing scrollY moves. A scrollY exactly on a boundary matches no branch, so all
			// labels stay at rest.
			if (scrollY < f1) {
				if (scrollY > this.distanceTopMargin && scrollY < (f1-this.curDistancesHeight[0])) {
					paramsSide = (FrameLayout.LayoutParams)this.distance1.getLayoutParams();
					paramsSide.topMargin = scrollY;
					this.distance1.setLayoutParams(paramsSide);
				}
			} else if (scrollY > f1 && scrollY < (f1+f2)) {
				off = scrollY-f1;
				paramsSide = (FrameLayout.LayoutParams)this.distance2.getLayoutParams();
				if ((this.curDistancesHeight[1]+off) < f2) {
					paramsSide.topMargin = off;
				} else {
					paramsSide.topMargin = f2 - this.curDistancesHeight[1];
				}
				this.distance2.setLayoutParams(paramsSide);
			} else if (scrollY > (f1+f2) && scrollY < (f1+f2+f3)) {
				off = scrollY-(f1+f2);
				paramsSide = (FrameLayout.LayoutParams)this.distance3.getLayoutParams();
				if ((this.curDistancesHeight[2]+off) < f3) {
					paramsSide.topMargin = off;
				} else {
					paramsSide.topMargin = f3 - this.curDistancesHeight[2];
				}
				this.distance3.setLayoutParams(paramsSide);
			} else if (scrollY > (f1+f2+f3) && scrollY < (f1+f2+f3+f4)) {
				off = scrollY-(f1+f2+f3);
				paramsSide = (FrameLayout.LayoutParams)this.distance4.getLayoutParams();
				if ((this.curDistancesHeight[3]+off) < f4) {
					paramsSide.topMargin = off;
				} else {
					paramsSide.topMargin = f4 - this.curDistancesHeight[3];
				}
				this.distance4.setLayoutParams(paramsSide);
			} else if (scrollY > (f1+f2+f3+f4) && scrollY < (f1+f2+f3+f4+f5)) {
				off = scrollY-(f1+f2+f3+f4);
				paramsSide = (FrameLayout.LayoutParams)this.distance5.getLayoutParams();
				if ((this.curDistancesHeight[4]+off) < f5) {
					paramsSide.topMargin = off;
				} else {
					paramsSide.topMargin = f5 - this.curDistancesHeight[4];
				}
				this.distance5.setLayoutParams(paramsSide);
			}
		}
		
	}
	
	/**
	 * Posted to the UI thread because GridEvent and parseGrid call it.
	 */
	public void endLoading() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Main.this.findViewById(MiscUtils.getID("panel_loading")).setVisibility(View.GONE);
				Main.this.findViewById(MiscUtils.getID("view_loading")).clearAnimation();
			}
		});
	}
	
	/**
	 * Shows the loading panel with the given text and spins view_loading, one turn per second,
	 * until endLoading clears it.
	 */
	public void startLoading(final String msg) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				RotateAnimation loadingAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		        loadingAnim.setDuration(1000);
		        loadingAnim.setRepeatCount(RotateAnimation.INFINITE);
		
		    	Main.this.findViewById(MiscUtils.getID("panel_loading")).setVisibility(View.VISIBLE);
				((TextView)Main.this.findViewById(MiscUtils.getID("view_loading_msg"))).setText(msg);
				Main.this.findViewById(MiscUtils.getID("view_loading")).startAnimation(loadingAnim);
			}
		});
	}
	
	// opens the profile screen
	private void openProfile() {
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.EMPTY, Main.this,ProfileScreen.class);
	    startActivity(intent);
	}
	
	/**
	 * The id is the decimal face id kept in the view tag. A non-numeric id makes Integer.parseInt
	 * throw, and an id missing from either map does nothing.
	 */
	public void deleteFace(String id, boolean alsoWipe) {
		Face face = AppSettings.myGrid.faces.get(Integer.parseInt(id));
		FaceAndImage faceImage = AppSettings.myGrid.facesImages.get(Integer.parseInt(id));
		if (face != null && faceImage != null) {

			AppSettings.myGrid.faces.remove(Integer.valueOf(face.id));
			AppSettings.myGrid.facesImages.remove(Integer.valueOf(face.id));
			// The cell is found from the view's current row and column, while the container is
			// chosen by face.col.
			AppSettings.myGrid.facesCells[faceImage.iv.curRow][faceImage.iv.curCol].remove(faceImage);
			
			if (face.col == 0) {
				now.removeView(faceImage.iv);
			} else if (face.col == 1) {
				today.removeView(faceImage.iv);
			} else {
				someday.removeView(faceImage.iv);
			}
			
			// alsoWipe also asks the server to wipe the friend, and the reply arrives as
			// OPTION_GRID_WIPE.
			if (alsoWipe) {
				gm.wipeFriend(AppSettings.gridUrl, Integer.parseInt(id));
			}

			// start moving the rest 
			ArrayList<FaceAndImage> thecell = AppSettings.myGrid.facesCells[faceImage.iv.curRow][faceImage.iv.curCol];
			for (FaceAndImage ite : thecell) {
				if (ite.order > face.order) {
					ite.iv.queueMove(ite.row, ite.col, ite.order-1);
					ite.order--;
				}
			}
			
			// Faces in the rows below recompute their offsets, since the deleted row may have
			// become shorter.
			for (int r=faceImage.iv.curRow+1; r<5; r++) {
				for (int c=0; c<3; c++) {
					Iterator<FaceAndImage> j = AppSettings.myGrid.facesCells[r][c].iterator();
					while (j.hasNext()) {
						FaceAndImage ite = j.next();
						ite.iv.checkOffset();
					}
				}
			}
			
			this.recalculateHeight();
			
			// All remaining faces then animate, with the flag that parseGrid does not pass.
			Iterator<FaceAndImage> i = AppSettings.myGrid.facesImages.values().iterator();
			while (i.hasNext()) {	
				FaceAndImage ite = i.next();
				ite.iv.doAnimation(true);
			}
		}
	}
	
	public void openFace(String id) {
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.EMPTY, Main.this,FriendScreen.class);
		// Passes the Face object from the grid. An unknown id puts a null extra.
		intent.putExtra("face", AppSettings.myGrid.faces.get(Integer.valueOf(Integer.parseInt(id))));
		startActivity(intent);
	}
	
	
	/**
	 * Passes only the numeric id, for MapScreen to look up.
	 */
	public void openFaceInMap(String id) {
		Bundle b = new Bundle();
		b.putInt("face", Integer.parseInt(id));
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.EMPTY, Main.this,MapScreen.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	public void recalculateHeight() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// Each row's value from getRowMax times currentFaceWidth gives that band's height.
				// Band 1 is always shown, and bands 2 to 5 are hidden at 0.
				int tot0 = AppSettings.myGrid.getRowMax(0);
				int tot1 = AppSettings.myGrid.getRowMax(1);
				int tot2 = AppSettings.myGrid.getRowMax(2);
				int tot3 = AppSettings.myGrid.getRowMax(3);
				int tot4 = AppSettings.myGrid.getRowMax(4);
				FrameLayout para = (FrameLayout) findViewById(MiscUtils.getID("left_bar_1"));
				para.setMinimumHeight(AppSettings.myGrid.getRowMax(0) * currentFaceWidth );
				para.requestLayout();
				if (tot1 > 0) {
					  findViewById(MiscUtils.getID("left_bar_2")).setVisibility(View.VISIBLE);
					  FrameLayout para1 = (FrameLayout) findViewById(MiscUtils.getID("left_bar_2"));
					  para1.setMinimumHeight(currentFaceWidth * tot1);
					  para1.requestLayout();
				 } else {
					  findViewById(MiscUtils.getID("left_bar_2")).setVisibility(View.GONE);
				 }
				if (tot2 > 0) {
					  findViewById(MiscUtils.getID("left_bar_3")).setVisibility(View.VISIBLE);
					  FrameLayout para1 = (FrameLayout) findViewById(MiscUtils.getID("left_bar_3"));
					  para1.setMinimumHeight(currentFaceWidth * tot2);
					  para1.requestLayout();
				} else {
					  findViewById(MiscUtils.getID("left_bar_3")).setVisibility(View.GONE);
				}
				if (tot3 > 0) {
					  findViewById(MiscUtils.getID("left_bar_4")).setVisibility(View.VISIBLE);
					  FrameLayout para1 = (FrameLayout) findViewById(MiscUtils.getID("left_bar_4"));
					  para1.setMinimumHeight(currentFaceWidth * tot3);
					  para1.requestLayout();
				} else {
					  findViewById(MiscUtils.getID("left_bar_4")).setVisibility(View.GONE);
				}
				if (tot4 > 0) {
					findViewById(MiscUtils.getID("left_bar_5")).setVisibility(View.VISIBLE);
					FrameLayout para1 = (FrameLayout) findViewById(MiscUtils.getID("left_bar_5"));
					para1.setMinimumHeight(currentFaceWidth * tot4);
					para1.requestLayout();
				} else {
					  findViewById(MiscUtils.getID("left_bar_5")).setVisibility(View.GONE);
				}
				distance1.setImageDrawable(dw1);
				curDistancesHeight[0] = distancesHeight[0];
				// A row two or more tiles tall uses the plus label and its height. A shorter row
				// uses the plain label.
				if (tot1<2) {
					distance2.setImageDrawable(dw2);
					curDistancesHeight[1] = distancesHeight[1];
				} else {
					distance2.setImageDrawable(dw2plus);
					curDistancesHeight[1] = distancesPlusHeight[1];
				}
				if (tot2<2) {
					distance3.setImageDrawable(dw3);
					curDistancesHeight[2] = distancesHeight[2];
				} else {
					distance3.setImageDrawable(dw3plus);
					curDistancesHeight[2] = distancesPlusHeight[2];
				}
				if (tot3<2) {
					distance4.setImageDrawable(dw4);
					curDistancesHeight[3] = distancesHeight[3];
				} else {
					distance4.setImageDrawable(dw4plus);
					curDistancesHeight[3] = distancesPlusHeight[3];
				}
				if (tot4<2) {
					distance5.setImageDrawable(dw5);
					curDistancesHeight[4] = distancesHeight[4];
				} else {
					distance5.setImageDrawable(dw5plus);
					curDistancesHeight[4] = distancesPlusHeight[4];
				}
					// All columns and the label pane get the summed band heights. With a tile
					// width of 200 and row values 1, 3, 0, 0, 0, the total is 800 and bands 3 to 5
					// are hidden.
					int total = (currentFaceWidth*tot0) + (currentFaceWidth*tot1) + (currentFaceWidth*tot2) + (currentFaceWidth*tot3) + (currentFaceWidth*tot4);
					  
					now.setMinimumHeight(total);
					today.setMinimumHeight(total);
					someday.setMinimumHeight(total);
					scrollBars.setMinimumHeight(total);
					
					now.invalidate();
					today.invalidate();
					someday.invalidate();
					scrollBars.invalidate();
			}
		});
	}
	
	/**
	 * A newly fetched own photo is copied and shown; the fetched original is recycled.
	 */
	@Override
	public void PhotoEvent(PhotoManager.QueuePhotoEntry entry) {
		// Only "OK" replies with a bitmap are used. Any fetched photo, own or not, is recycled, so
		// other listeners must not keep entry.photo.
		if (entry.response.equals("OK")) {
			if (entry.photo != null) {
				if (entry.isMe) {
					this.mePhoto = entry.photo.copy(Bitmap.Config.ARGB_8888, false);
					this.runOnUiThread(new Runnable() {
						public void run() {
							Main.this.meView.setImageBitmap(Main.this.mePhoto);
						}
					});
				}
				entry.photo.recycle();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		// The menu resource is looked up by name at run time instead of through a generated
		// constant.
		getMenuInflater().inflate(getResources().getIdentifier("faceplace_menu", "menu", getPackageName()), paramMenu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		// Item ids are compared with ids looked up by name. The refresh item shows the loading
		// panel and fetches cells only when no parse is running.
		if(MiscUtils.getID("menu_me")==paramMenuItem.getItemId()){
			openProfile();
		}else if(MiscUtils.getID("menu_map")==paramMenuItem.getItemId()){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Main.this, MapScreen.class));			
		}else if(MiscUtils.getID("menu_refresh")==paramMenuItem.getItemId()){
        	if (!Main.this.isProcessing) {
	 			this.startLoading(this.getResources().getText(MiscUtils.getIDString("panel_loading")).toString());
	 			gm.getCells(AppSettings.gridUrl, false);
        	}
		}else if(MiscUtils.getID("menu_places")==paramMenuItem.getItemId()){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Main.this, PlacesScreen.class));			
		}else if(MiscUtils.getID("menu_bells")==paramMenuItem.getItemId()){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Main.this, BellsScreen.class));			
		}else if(MiscUtils.getID("menu_search")==paramMenuItem.getItemId()){
			final Bundle b = new Bundle();
			b.putBoolean("search", true);
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, Main.this, MapScreen.class);
			intent.putExtras(b);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(paramMenuItem);
	}
	
	/**
	 * Fills the three background columns with random tiles from AppSettings.itemsBackground. The
	 * caller ensures the list is not null.
	 */
	private void setItemBackground(int width) {
		if (AppSettings.itemsBackground.size() != 0) {
			// Tile count = screenHeight / width + 1, so a 1280 pixel screen with 200 pixel tiles
			// gives 6 + 1 = 7 tiles per column.
			int tot = (screenHeight / width);
			tot++;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
			
			LinearLayout col1 = (LinearLayout)findViewById(MiscUtils.getID("items_background_now"));
			LinearLayout col2 = (LinearLayout)findViewById(MiscUtils.getID("items_background_today"));
			LinearLayout col3 = (LinearLayout)findViewById(MiscUtils.getID("items_background_someday"));
			// A new size replaces the tiles of the old one.
			col1.removeAllViews();
			col2.removeAllViews();
			col3.removeAllViews();
			int max = AppSettings.itemsBackground.size();
			// Seeded from the current time, so the pattern changes with each resize.
			Random random = new Random(System.currentTimeMillis());
			for (int i=0; i<tot; i++) {
				ImageView im1 = new ImageView(this);
				ImageView im2 = new ImageView(this);
				ImageView im3 = new ImageView(this);
				im1.setLayoutParams(params);
				im2.setLayoutParams(params);
				im3.setLayoutParams(params);
				im1.setImageBitmap(AppSettings.itemsBackground.get(random.nextInt(max)));
				im2.setImageBitmap(AppSettings.itemsBackground.get(random.nextInt(max)));
				im3.setImageBitmap(AppSettings.itemsBackground.get(random.nextInt(max)));
				
				col1.addView(im1);
				col2.addView(im2);
				col3.addView(im3);
			}
		}
	}
	
	/**
	 * Acts only on a real size change: it re-tiles the background, re-reads the screen height,
	 * resizes meView and recomputes all band heights.
	 */
	public void onScrollSizeChange(int size) {
		if (size != currentFaceWidth) {
			currentFaceWidth = size;
			
			if (AppSettings.itemsBackground != null) {
				this.setItemBackground(size);
			}
	
			Display display = getWindowManager().getDefaultDisplay();
			screenHeight = display.getHeight();
			
			if (meView != null) {
			    RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(size, size);
			    par.topMargin = 0;
			    meView.setLayoutParams(par);
			    meView.setImageBitmap(mePhoto);
			    meView.invalidate();
			}
			this.recalculateHeight();
		}
	}
	
	/**
	 * Registers the push id with the grid only when notifications are enabled and a non-empty id
	 * is known.
	 */
	public void doRegisterGCMOnGrid() {
    	if (AppSettings.useGCMNotifications && AppSettings.GCMRegisterID != null && !AppSettings.GCMRegisterID.equals("")) {
    		gm.registerGCM(AppSettings.gridUrl, AppSettings.GCMRegisterID);
    	}
	}
	
	
	/**
	 * Runs the superuser check off the UI thread, because Shell.SU.available starts a shell and
	 * waits for it.
	 */
	private class CheckSU extends AsyncTask<Void, Void, Void> {      
	    private boolean suAvailable = false;

		@Override
		protected void onPreExecute() {
		
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			suAvailable = Shell.SU.available();
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// A positive result shows the close alert. onPostExecute already runs on the UI
			// thread.
			if (suAvailable == true) {
				Main.this.runOnUiThread(new Runnable() {
					public void run() {
						Main.this.alertIsSUandClose();
					}
				});
			}
		}
	}
	
	/**
	 * Sets up the Universal Image Loader used by parseGrid: memory and disk caching, the
	 * nofacefriend stub while loading, MD5 file names, 15 loader threads, and one cached size per
	 * image in memory.
	 */
	public static void initImageLoader(Context context) {
		MemoryCacheAware<String, Bitmap> memoryCache;
		// The memory cache may use half of the maximum heap, for example 32 MB of a 64 MB heap.
		int memoryCacheSize = (int)(Runtime.getRuntime().maxMemory()/2L);
		// LruMemoryCache is used from API 9 (Gingerbread) onward, and LRULimitedMemoryCache on
		// older systems.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			memoryCache = new LruMemoryCache(memoryCacheSize);
		} else {
			memoryCache = new LRULimitedMemoryCache(memoryCacheSize);
		}
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
    		.cacheInMemory(true)
     		.showStubImage(MiscUtils.getIDDrawable("nofacefriend"))
     		.cacheOnDisc(true)
     		.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPriority(Thread.NORM_PRIORITY)
			.memoryCache(memoryCache)
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.threadPoolSize(15)
			.defaultDisplayImageOptions(defaultOptions)
			.build();
		
		ImageLoader.getInstance().init(config);
	}
}
