/*
 * Process-wide static state shared by the app's screens and services: the Android context, feature
 * flags, server endpoints, the current user and grid, database managers, references to screens and
 * tabs, fonts and bell lists. The static initializer gives the nearby bell an empty face list and
 * installs ContactBook20 as the contact adapter. getButton builds social network buttons from
 * image slices and caches them in private fields. loadSSLContext builds the TLS context that
 * HttpConnection applies to its connections when it is set. The context field must be assigned
 * before getButton or getAppVersionName is called, because both reach resources or the package
 * manager through it.
 */
package com.evvirel.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.evvirel.BellsScreen;
import com.evvirel.FriendScreen;
import com.evvirel.Main;
import com.evvirel.MapScreen;
import com.evvirel.PlaceScreen;
import com.evvirel.PlacesScreen;
import com.evvirel.model.Bell;
import com.evvirel.model.Grid;
import com.evvirel.model.Me;
import com.evvirel.utils.MiscUtils;
import com.evvirel.view.FriendTabDetail;
import com.evvirel.view.PlaceTabDetail;
import com.evvirel.view.ProfileTabFriends;
import com.evvirel.view.ProfileTabOptions;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AppSettings {

    /**
     * Application context read by getButton, getAppVersionName and ContactBook20; it stays null
     * until startup code assigns it.
     */
    public static Context context;
    public static final boolean isDebug = false;
    
    public static String appVersion;
    public static String buildVersion;
    public static String buildMinor;
    
    public static boolean hasNotifications = false;
    public static boolean hasStranger = true;
    
	// UI
    public static int barsTopPad = 12;
    public static int barsBottomPad = 12;

    // Unique Activation
    public static String SMSC = "5555"; 
    public static boolean useNewActivation = false;
    public static String mailErrorAppName;

    public static String animPrefix;
    public static float alphaRate;
    
    // Option Menu
    public static String emailInfo; 
    
    // Contacts
    public static ContactAdapterFactory contactsFactory;
        
    // Activity
    public static boolean useMetric;    
    public static boolean useGCMNotifications = false;
    public static String GCMSenderID; 
    public static String GCMKey;
    public static String GCMServer1 = "http://notify.example:8989";
    public static String GCMServer2;
    public static String GCMRegisterID;
	public static String faceFromNotification;
	public static boolean hasInstagram = false;
     
    public static boolean useTermsCheckBox = false;

    
    // Grid
    public static Grid myGrid;
    public static String gridEndPoint = "https://grid.example";
    public static String gridUrl;
    public static String gridAppName;
        
    //==================================================
    // JSON
    public static String wrAppName;
    
    // Me
    public static Me me;
    
    // Photos DB
    public static PhotosDbManager db;
    
    // Icon DB
    public static IconsDbManager dbicons;
    
    // Notifications
    public static Bell nearbyBell = new Bell();
    
    public static int currentApp;
    
    // Screen    
    public static Main main;
    public static BellsScreen bellsScreen;
    public static FriendScreen friendScreen;
    public static PlacesScreen placesScreen;
    public static PlaceScreen placeScreen;
    public static MapScreen mapScreen;
    
    // Tabs    
    public static ProfileTabFriends tabFriends;
    public static ProfileTabOptions tabOptions;
    
    public static FriendTabDetail friendTabDetail;
    public static PlaceTabDetail placeTabDetail;
    
    public static boolean hasTagging;
    
    // Fonts
    public static Typeface headerFont;
    public static Typeface titlesFont;
    public static Typeface textsFont;
    public static boolean useTitleShadow;
    
    // Bells
    public static ArrayList<Bell> bellsPlaces = new ArrayList<Bell>();
    public static ArrayList<Bell> bellsTurfs = new ArrayList<Bell>();
            
    // App
    public static ArrayList<Bitmap> itemsBackground;
    public static boolean isLarge = false;
    
    // Static map images
    public static String staticMapUrl;
    
    // FS4
    public static String urlFoursquareApp;
    public static String urlInstagramApp;
    
    public static boolean hasPhone = true;
    
    // Checks
    public static boolean checkSuperUser = false;
    
    // SSL
	public static SSLContext sslContext;

	// Cached social network buttons
	private static Bitmap view4sq = null;
	/**
	 * Cached button bitmaps, one per network and operation pair, with view4sq above. A field is
	 * filled the first time its pair is composed and is then returned to every later caller.
	 */
	private static Bitmap viewfb = null;
	private static Bitmap viewtw = null;
	private static Bitmap check4sq = null;
	private static Bitmap checkfb = null;
	private static Bitmap askfb = null;
	private static Bitmap askis = null;
	private static Bitmap viewis = null;
	
    static { 
    	// The face list must exist before any code adds faces to the shared nearby bell, so it is
    	// created when the class loads.
    	nearbyBell.faces = new ArrayList<>();	
    	contactsFactory = new ContactBook20();
    }
    
    /**
     * Returns a button bitmap for a network name and an operation ("view", "check" or "ask"),
     * serving it from the cache when possible. Otherwise it composes one from left, right and
     * center slices plus a label. Pairs with no cache field, such as twitter with check, are
     * composed again on every call. A cached bitmap is the same object for every caller, so
     * callers must not recycle it.
     */
    public static Bitmap getButton( String net, String op) {
    	Bitmap button = null;
    	if( net.equals("facebook") && op.equals("view") && viewfb != null )
			button = viewfb;
		else if( net.equals("facebook") && op.equals("check") && checkfb != null)
			button = checkfb;
		else if( net.equals("foursquare") && op.equals("view") && view4sq != null)
			button = view4sq;
		else if( net.equals("foursquare") && op.equals("check") && check4sq != null)
			button = check4sq;
		else if( net.equals("twitter") && op.equals("view") && viewtw != null)
			button = viewtw;
		else if( net.equals("facebook") && op.equals("ask") && askfb != null)
			button = askfb;
		else if( net.equals("instagram") && op.equals("view") && viewis != null)
			button = viewis;
		else if( net.equals("instagram") && op.equals("ask") && askis != null)
			button = askis;
		else {
        	// Only facebook, twitter, foursquare and instagram load slices below, so net must be
        	// one of these names when the button has to be composed.
        	Bitmap bm_left = null, bm_right = null, bm_center = null;
        	Paint p = new Paint();
        	p.setAntiAlias(true);
        	// The label is 20 density-independent pixels, so on a density of 2.0 the text size is
        	// 40 px.
        	p.setTextSize(20 * AppSettings.context.getResources().getDisplayMetrics().density);
        	p.setColor(Color.WHITE);

        	String s = "";
        	// "view" and "ask" have their own labels, and any other operation uses the place
        	// check-in label.
        	if( op.equals("view"))
        		s = (String)AppSettings.context.getResources().getText(MiscUtils.getIDString( "friend_view_sn" ));
        	else if( op.equals("ask"))
        		s = (String)AppSettings.context.getResources().getText(MiscUtils.getIDString( "friend_ask_location_fb" ));
        	else
        		s = (String)AppSettings.context.getResources().getText(MiscUtils.getIDString( "place_checkin" ));
        	
        	int tsize = (int) p.measureText(s);
        	if( net.equals("facebook")) {
        			bm_left = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("fb_view_left") );
        			bm_right = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("fb_view_right") );
        			bm_center = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("fb_view_center") );
        	}
        	else if( net.equals("twitter")) {
        			bm_left = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("tw_view_left") );
        			bm_right = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("tw_view_right") );
        			bm_center = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("tw_view_center") );
        	}
        	else if( net.equals("foursquare")) {
        			bm_left = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("f4_view_left") );
        			bm_right = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("f4_view_right") );
        			bm_center = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("f4_view_center") );
        	}
        	else if( net.equals("instagram")) {
    			bm_left = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("inst_view_left") );
    			bm_right = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("inst_view_right") );
    			bm_center = BitmapFactory.decodeResource(AppSettings.context.getResources(), MiscUtils.getIDDrawable("inst_view_center") );
    		}

        	Bitmap full = null;
        	try {
        		// The width is the left cap plus the right cap plus the label width. For example,
        		// 12 + 12 + 80 = 104 px, so the center slice is tiled from x = 12 up to x = 91.
        		int size = bm_left.getWidth()+bm_right.getWidth()+tsize;
                // The height comes from the center slice, so the caps are expected to be the same
                // height.
                full = Bitmap.createBitmap( size, bm_center.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas( full );
                
                canvas.drawBitmap(bm_left, 0, 0, p );
                canvas.drawBitmap(bm_right, full.getWidth() - bm_right.getWidth(), 0, p );
                // tile the center slice between the two caps
                for( int i = bm_left.getWidth(), f = size - bm_right.getWidth(); 
                		i < f; i++ )
                	canvas.drawBitmap(bm_center, i, 0, p );
                	

                // The label starts where the left cap ends. Its baseline sits half a text size
                // above the bottom, so a 60 px slice with 40 px text gives a baseline at y = 40.
                canvas.drawText( s, bm_left.getWidth(), bm_center.getHeight() - p.getTextSize()/2, p );
                
                // The slices are only needed while drawing into full, so they are released here
                // rather than kept.
                bm_left.recycle();
                bm_right.recycle();
                bm_center.recycle();
                
                System.gc();
        	}
        	catch( OutOfMemoryError e ) {
        		// Running out of memory leaves the cache unchanged, and the caller gets null.
        		return null;
        	}
        	
        	if( full != null ) {
            	// The matching cache field and the return value get an immutable copy of full, and
            	// full itself is recycled below.
            	if( net.equals("facebook") && op.equals("view"))
            		viewfb = button = full.copy(full.getConfig(), false);
            	else if( net.equals("facebook") && op.equals("check"))
            		checkfb = button = full.copy(full.getConfig(), false);
            	else if( net.equals("foursquare") && op.equals("view"))
            		view4sq = button = full.copy(full.getConfig(), false);
            	else if( net.equals("foursquare") && op.equals("check"))
            		check4sq = button = full.copy(full.getConfig(), false);
            	else if( net.equals("twitter") && op.equals("view"))
            		viewtw = button = full.copy(full.getConfig(), false);
            	else if( net.equals("facebook") && op.equals("ask"))
            		askfb = button = full.copy(full.getConfig(), false);
            	else if( net.equals("instagram") && op.equals("view"))
            		viewis = button = full.copy(full.getConfig(), false);
            	else if( net.equals("instagram") && op.equals("ask")) {
            		askis = button = full.copy(full.getConfig(), false);
            	}
            	
            	full.recycle();
        	}
        	else return null;
		}
    	
    	return button;
    }
    
    /**
     * Builds a TLS context from two BKS stores in raw resources, storeTrust for trusted
     * certificates and keystore for the client key. The same password opens both stores and the
     * client private key.
     */
    public static void loadSSLContext(String keystorePass, Resources rc, int storeTrust, int keystore ) {
   		
    	char[] passphrase = keystorePass.toCharArray();
   		try {
   			InputStream clientTruststoreIs = rc.openRawResource(storeTrust);
   	        KeyStore trustStore = KeyStore.getInstance("BKS");

   	        trustStore.load(clientTruststoreIs, passphrase);

   	        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
   	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
   	        tmf.init(trustStore);
   	        
   	        InputStream keyStoreStream = rc.openRawResource(keystore);
   	        KeyStore keyStore = KeyStore.getInstance("BKS");
   	        keyStore.load(keyStoreStream, passphrase);
   	        String kmfAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
   	        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(kmfAlgorithm);
   	        // The passphrase given here unlocks the private key entries, which need not share the
   	        // store password in general. This code assumes they do.
   	        keyManagerFactory.init(keyStore, passphrase);
   	        
   	        SSLContext context = SSLContext.getInstance("TLS");
   	        // Passing null for the random source makes SSLContext use its default SecureRandom.
   	        context.init( keyManagerFactory.getKeyManagers(), tmf.getTrustManagers(), null);
   	        
   	        // The shared field is assigned only after every step has succeeded, so a failure never
   	        // publishes a half-built context.
   	        sslContext = context;
   		}
   		catch (Exception e) {
			// On any failure the exception is printed and sslContext keeps its previous value. If
			// no context was ever set, HttpConnection uses the default socket factory.
			e.printStackTrace();
		}
   	}
       
    /**
     * Reads versionName from the package manager for this app's own package. It turns the checked
     * NameNotFoundException into a RuntimeException.
     */
    public static String getAppVersionName() {
        try {
          PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
          return packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
          throw new RuntimeException("Could not get package name: " + e);
        }
      }
}
