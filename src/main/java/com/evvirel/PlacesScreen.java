/*
 * Activity that lists places in three tabs (nearby, popular, discovered), filtered by one of seven
 * category tags and a free-text query. Requests go out through a GridManager and come back
 * asynchronously in GridEvent, which parses the JSON into one list per category and then refreshes
 * the matching ListView on the UI thread. Each adapter reads the list for currentTag at bind time,
 * so changing the tag or replacing the lists is enough to change what is drawn. At startup a
 * nearby request and a turf request are sent; the turf reply picks the current turf and then
 * requests all three lists. Tapping a row or a face thumbnail opens PlaceScreen or FriendScreen,
 * and AppSettings holds a static reference to the live instance until onDestroy clears it.
 */
package com.evvirel;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.PhotoListener;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Face;
import com.evvirel.model.Location;
import com.evvirel.model.Place;
import com.evvirel.model.Turf;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Receives grid replies through GridListener and photo-load notices through PhotoListener; both
 * callbacks may mutate the cached lists, but every view change they make is posted with
 * runOnUiThread.
 */
public class PlacesScreen extends TabActivity implements GridListener, PhotoListener {

	/**
	 * Replaced as a whole by each turf reply in GridEvent, never appended to across replies.
	 */
	public ArrayList<Turf> turfs = new ArrayList<Turf>();

	/**
	 * Selected category, 1 to 7, matching the button tags set in onCreate; list index is
	 * currentTag - 1, so the default 7 reads slot 6.
	 */
	public int currentTag = 7;
	/**
	 * Turf id sent with popular requests; set from the turf flagged current in the turf reply or
	 * from TurfsScreen's result.
	 */
	public int currentTurf = 0;
	public String currentTurfLabel;
	/**
	 * Compared in doSearch so that resubmitting the same text does not refetch.
	 */
	public String currentQuery = "";

	private ListView nearby;
	private ListView popular;
	private ListView discovered;

	private Vector<ArrayList<Place>> nearbyLists; // indexed 0..6 by category tag
	private Vector<ArrayList<Place>> popularLists;
	private Vector<ArrayList<Place>> discoveredLists;

	/**
	 * One animation instance shared by all three loading spinners; it is detached per spinner with
	 * setAnimation(null) when that list arrives.
	 */
	private RotateAnimation loadingAnim;

	/**
	 * Every face parsed from any places reply, keyed by face id, so that openFace can recover the
	 * full Face from the id stored in a thumbnail's tag; later replies overwrite entries with the
	 * same id.
	 */
	private Hashtable<Integer, Face> faces = new Hashtable<Integer, Face>();

	private PhotoManager pm;
	private GridManager gm;

	/**
	 * Screen density used to turn the 64 dp thumbnail size into pixels, e.g. density 1.5 gives 96
	 * px squares.
	 */
	private float scale;

	/**
	 * Request code for TurfsScreen; onActivityResult ignores results carrying any other code.
	 */
	public static final int CHOOSE_TURF = 1;

	private ImageButton tagMisc;
	private ImageButton tagCoffee;
	private ImageButton tagDrink;
	private ImageButton tagEntertain;
	private ImageButton tagTravel;
	private ImageButton tagShopping;
	private ImageButton tagEat;
	private ImageButton btSearch;
	private ImageButton btClear;
	private EditText searchTxt;

	/**
	 * Builds the UI, installs adapters and click handlers, shows the three spinners and sends the
	 * first requests; clearLists must run before setAdapter because the adapters index the lists
	 * in getCount.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Recolors the parent of the platform title view and applies the title font; each step is
		// skipped silently when the view or a View parent is not found.
		TextView titleView = (TextView) getWindow().findViewById(
				android.R.id.title);

		if (titleView != null) {
			ViewParent parent = titleView.getParent();
			if (parent != null) {
				if (parent instanceof View) {
					View parentView = (View) parent;
					parentView.setBackgroundColor(getResources().getColor(
							MiscUtils.getIDDrawable("titlebarcolor")));
					titleView.setTypeface(AppSettings.titlesFont);
					if (AppSettings.useTitleShadow){
						titleView.setShadowLayer(1, -1, -1, Color.parseColor("#000000"));
					}
				}
			}
		}

		// Published so other screens can reach this instance; reset to null in onDestroy.
		AppSettings.placesScreen = this;

		// Full turn around the view's own center (0.5, 0.5 relative), one second per turn,
		// repeating until removed.
		loadingAnim = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		loadingAnim.setDuration(1000L);
		loadingAnim.setRepeatCount(Animation.INFINITE);

		pm = new PhotoManager(AppSettings.db);

		// The listener must be registered before any request below, otherwise replies would have
		// nowhere to go.
		gm = new GridManager(5);
		gm.registerListener(this);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		scale = metrics.density;

		setContentView(MiscUtils.getIDLayout("places"));

		setTitle(getResources().getString(MiscUtils.getIDString("app_name"))
				+ ": "
				+ getResources().getString(
						MiscUtils.getIDString("menu_places")));

		btSearch = (ImageButton) findViewById(MiscUtils.getID("search_do"));
		btClear = (ImageButton) findViewById(MiscUtils.getID("search_clear"));
		searchTxt = (EditText) findViewById(MiscUtils.getID("search_txt"));
		searchTxt.setTypeface(AppSettings.textsFont);

		// Search runs only on the button, not on each keystroke; doSearch ignores text equal to
		// the current query.
		btSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doSearch(searchTxt.getText().toString());
			}
		});

		// Clearing the field also resets the query; doSearch does nothing when the query is
		// already empty.
		btClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchTxt.setText("");
				doSearch("");
			}
		});

		nearby = (ListView) findViewById(MiscUtils.getID("places_list_nearby"));
		popular = (ListView) findViewById(MiscUtils
				.getID("places_list_popular"));
		discovered = (ListView) findViewById(MiscUtils
				.getID("places_list_discovered"));

		// Creates seven empty lists per tab so that getCount returns 0 instead of failing before
		// any reply arrives.
		clearLists();

		nearby.setAdapter(new MyAdapterNearby(getApplicationContext()));
		nearby.setItemsCanFocus(true);

		popular.setAdapter(new MyAdapterPopular(getApplicationContext()));
		popular.setItemsCanFocus(true);

		discovered
				.setAdapter(new MyAdapterDiscovered(getApplicationContext()));
		discovered.setItemsCanFocus(true);

		// Shared handler: each category button carries its number as a String tag, parsed back
		// here, so the numbers set below must stay integers 1 to 7.
		View.OnClickListener tagClick = new View.OnClickListener() {

			public void onClick(View v) {
				doSetTag(Integer.parseInt((String) v.getTag()));
			}

		};

		tagCoffee = (ImageButton) findViewById(MiscUtils.getID("tag_coffee"));
		tagCoffee.setTag("1");
		tagCoffee.setOnClickListener(tagClick);

		tagEat = (ImageButton) findViewById(MiscUtils.getID("tag_eat"));
		tagEat.setTag("2");
		tagEat.setOnClickListener(tagClick);

		tagShopping = (ImageButton) findViewById(MiscUtils
				.getID("tag_shopping"));
		tagShopping.setTag("3");
		tagShopping.setOnClickListener(tagClick);

		tagEntertain = (ImageButton) findViewById(MiscUtils
				.getID("tag_entertain"));
		tagEntertain.setTag("4");
		tagEntertain.setOnClickListener(tagClick);

		tagDrink = (ImageButton) findViewById(MiscUtils.getID("tag_drink"));
		tagDrink.setTag("5");
		tagDrink.setOnClickListener(tagClick);

		tagTravel = (ImageButton) findViewById(MiscUtils.getID("tag_travel"));
		tagTravel.setTag("6");
		tagTravel.setOnClickListener(tagClick);

		tagMisc = (ImageButton) findViewById(MiscUtils.getID("tag_misc"));
		tagMisc.setTag("7");
		tagMisc.setOnClickListener(tagClick);

		// Three tabs added in this order, so tab index 0 is nearby, which setCurrentTab(0) then
		// selects.
		TabHost mTabHost = getTabHost();

		setupTab(
				getResources()
						.getString(MiscUtils.getIDString("places_tab_nearby")),
				getResources().getDrawable(
						MiscUtils.getIDDrawable("ic_tab_near")),
				MiscUtils.getID("tab_nearby"));
		setupTab(
				getResources().getString(
						MiscUtils.getIDString("places_tab_popular")),
				getResources().getDrawable(
						MiscUtils.getIDDrawable("ic_tab_est")),
				MiscUtils.getID("tab_popular"));
		setupTab(
				getResources().getString(
						MiscUtils.getIDString("places_tab_discovered")),
				getResources().getDrawable(
						MiscUtils.getIDDrawable("ic_tab_binoc")),
				MiscUtils.getID("tab_discovered"));

		mTabHost.setCurrentTab(0);

		// All three spinners start at once, although only nearby is requested directly here;
		// popular and discovered are requested after the turf reply.
		findViewById(MiscUtils.getID("places_loading_near")).setVisibility(
				View.VISIBLE);
		findViewById(MiscUtils.getID("places_loading_near")).startAnimation(
				loadingAnim);
		findViewById(MiscUtils.getID("places_loading_pop")).setVisibility(
				View.VISIBLE);
		findViewById(MiscUtils.getID("places_loading_pop")).startAnimation(
				loadingAnim);
		findViewById(MiscUtils.getID("places_loading_disc")).setVisibility(
				View.VISIBLE);
		findViewById(MiscUtils.getID("places_loading_disc")).startAnimation(
				loadingAnim);

		// Same fallback as location(): the main screen's current location first, then myGrid.loc,
		// else null.
		Location location = null;

		if (AppSettings.main != null
				&& AppSettings.main.currentLocation != null) {
			location = AppSettings.main.currentLocation;
		}
		if (location == null && AppSettings.myGrid.loc != null) {
			location = AppSettings.myGrid.loc;
		}

		// Nearby is requested here and again from the turf reply, so its list may be filled twice;
		// the second reply replaces the first.
		gm.getPlacesNearby(AppSettings.gridUrl, currentTag, currentQuery,
				location);
		// The reply drives the remaining requests, see the OPTION_GRID_PLACES_TURFS case in
		// GridEvent.
		gm.getPlacesTurfs(AppSettings.gridUrl);

	}

	/** The main screen's location, else myGrid.loc as in onCreate; null when neither is set. */
	private Location location() {
		if (AppSettings.main != null && AppSettings.main.currentLocation != null) {
			return AppSettings.main.currentLocation;
		}
		return AppSettings.myGrid.loc;
	}

	/**
	 * Replaces all three Vector fields with fresh ones holding seven empty lists, one per
	 * category; adapters read the fields on each call, so the new lists take effect at the next
	 * redraw.
	 */
	private void clearLists() {
		int size = 7;
		nearbyLists = new Vector<ArrayList<Place>>(size);
		popularLists = new Vector<ArrayList<Place>>(size);
		discoveredLists = new Vector<ArrayList<Place>>(size);
		for (int i = 0; i < size; i++) {
			nearbyLists.add(new ArrayList<Place>());
			popularLists.add(new ArrayList<Place>());
			discoveredLists.add(new ArrayList<Place>());
		}
	}

	/**
	 * Builds a custom indicator view and binds the tab to a content view already present in the
	 * layout; the label doubles as the tab's tag.
	 */
	private void setupTab(final String tag, final Drawable icon,
			final int contentId) {

		View tabview = createTabView(getTabHost().getContext(), tag, icon,
				MiscUtils.getIDLayout("tabs_bg"), MiscUtils.getID("tabsText"),
				MiscUtils.getID("tabsIcon"));
		TabSpec spec = getTabHost().newTabSpec(tag).setIndicator(tabview)
				.setContent(contentId);
		getTabHost().addTab(spec);
	}

	/**
	 * Inflates the indicator layout without a parent and fills its text and icon children, looked
	 * up by the given resource ids.
	 */
	private static View createTabView(final Context context, final String text,
			final Drawable icon, int mLayout, int mTextView, int mIconView) {
		View view = LayoutInflater.from(context).inflate(mLayout, null);
		TextView tv = (TextView) view.findViewById(mTextView);
		tv.setTypeface(AppSettings.titlesFont);
		ImageView iv = (ImageView) view.findViewById(mIconView);
		iv.setImageDrawable(icon);
		tv.setText(text);
		return view;
	}

	/**
	 * Unpublishes this screen first so that no other code reaches it while it is shutting down,
	 * then stops both managers and drops the click listeners before the base teardown.
	 */
	@Override
	protected void onDestroy() {

		AppSettings.placesScreen = null;

		gm.stop();

		pm.stop();

		btClear.setOnClickListener(null);
		btSearch.setOnClickListener(null);

		tagMisc.setOnClickListener(null);
		tagCoffee.setOnClickListener(null);
		tagDrink.setOnClickListener(null);
		tagEntertain.setOnClickListener(null);
		tagTravel.setOnClickListener(null);
		tagShopping.setOnClickListener(null);
		tagEat.setOnClickListener(null);

		super.onDestroy();
	}

	/**
	 * Expects the row string "id;sn;source;listIndex;position" built in the adapters, e.g.
	 * "42;abc;2;0;5" means place 42 from popular list 0, row 5; an sn containing ';' would shift
	 * the later fields.
	 */
	private void openPlace(String tag, String cn) {

		Bundle b = new Bundle();
		Place p = new Place();

		String tags[] = tag.split(";");

		// A non-numeric first field throws NumberFormatException, which nothing here catches.
		p.id = Integer.parseInt(tags[0]);
		p.sn = tags[1];
		p.cn = cn;

		// Source 1, 2 or 3 selects the nearby, popular or discovered cache; icon and location are
		// copied from the cached entry because the row string carries only id and sn.
		if (tags[2].equals("1")) {
			Place pp = nearbyLists.elementAt(Integer.parseInt(tags[3])).get(
					Integer.parseInt(tags[4]));
			p.icon = pp.icon;
			p.loc = pp.loc;
		} else if (tags[2].equals("2")) {
			Place pp = popularLists.elementAt(Integer.parseInt(tags[3])).get(
					Integer.parseInt(tags[4]));
			p.icon = pp.icon;
			p.loc = pp.loc;
		} else if (tags[2].equals("3")) {

			Place pp = discoveredLists.elementAt(Integer.parseInt(tags[3]))
					.get(Integer.parseInt(tags[4]));
			p.icon = pp.icon;
			p.loc = pp.loc;
		}

		// Closes any open place screen before starting a new one, so at most one is kept through
		// AppSettings.
		if (AppSettings.placeScreen != null) {
			AppSettings.placeScreen.finish();
		}

		b.putSerializable("place", p);

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,
				PlacesScreen.this, PlaceScreen.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Looks up the face recorded during parsing; the id comes from the thumbnail's tag.
	 */
	private void openFace(int faceid) {
		Face f = faces.get(faceid);

		// Same single-instance pattern as openPlace, applied to the friend screen.
		if (AppSettings.friendScreen != null) {
			AppSettings.friendScreen.finish();
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,
				PlacesScreen.this, FriendScreen.class);
		intent.putExtra("face", f);
		startActivity(intent);
	}

	/**
	 * The menu is resolved by name at run time rather than through a generated id constant.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(
				getResources().getIdentifier("places_menu", "menu",
						getPackageName()), menu);
		return true;
	}

	/**
	 * Each branch compares against an id resolved by name; the result is always the base class's
	 * answer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Bundle b = new Bundle();
		// Goes back to Main and closes this screen, so it does not stay on the back stack.
		if (item.getItemId() == MiscUtils.getID("menu_faces")) {
			finish();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY,
					PlacesScreen.this, Main.class));
		} else if (item.getItemId() == MiscUtils.getID("menu_map")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,
					PlacesScreen.this, MapScreen.class);
			startActivity(intent);
		} else if (item.getItemId() == MiscUtils.getID("menu_me")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,
					PlacesScreen.this, ProfileScreen.class);
			startActivity(intent);
		} else if (item.getItemId() == MiscUtils.getID("menu_findme")) {
			b.putBoolean("findme", true);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY,
					PlacesScreen.this, MapScreen.class);
			intent.putExtras(b);
			startActivity(intent);
			finish();
		} else if (item.getItemId() == MiscUtils.getID("menu_bells")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.EMPTY,
					PlacesScreen.this, BellsScreen.class));
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A new query invalidates cached results for every category, so all lists are cleared and all
	 * three are refetched for the current tag only.
	 */
	private void doSearch(String q) {

		if (!q.equals(currentQuery)) {
			currentQuery = q;

			clearLists();

			findViewById(MiscUtils.getID("places_loading_near")).setVisibility(
					View.VISIBLE);
			findViewById(MiscUtils.getID("places_loading_near"))
					.startAnimation(loadingAnim);
			gm.getPlacesNearby(AppSettings.gridUrl, currentTag, currentQuery,
					location());

			findViewById(MiscUtils.getID("places_loading_pop")).setVisibility(
					View.VISIBLE);
			findViewById(MiscUtils.getID("places_loading_pop")).startAnimation(
					loadingAnim);
			gm.getPlacesPopular(AppSettings.gridUrl, currentTag, currentQuery,
					currentTurf, location());
			findViewById(MiscUtils.getID("places_loading_disc")).setVisibility(
					View.VISIBLE);
			findViewById(MiscUtils.getID("places_loading_disc"))
					.startAnimation(loadingAnim);
			gm.getPlacesDiscovered(AppSettings.gridUrl, currentTag,
					currentQuery, location());

			// Redraws at once so the lists show empty while the requests are in flight.
			nearby.invalidateViews();
			nearby.requestLayout();
			popular.invalidateViews();
			popular.requestLayout();
			discovered.invalidateViews();
			discovered.requestLayout();
		}

	}

	/**
	 * Highlights the chosen category and fetches only the tabs whose cached list for it is empty;
	 * a category whose reply held no places is therefore requested again each time it is selected.
	 */
	private void doSetTag(int tag) {

		if (tag != currentTag) {

			// Turns every button off first so that exactly one button ends up on, whichever was on
			// before.
			tagCoffee.setBackgroundResource(MiscUtils
					.getIDDrawable("tag_background_off"));
			tagEat.setBackgroundResource(MiscUtils
					.getIDDrawable("tag_background_off"));
			tagShopping.setBackgroundResource(MiscUtils
					.getIDDrawable("tag_background_off"));
			tagEntertain.setBackgroundResource(MiscUtils
					.getIDDrawable("tag_background_off"));
			tagDrink.setBackgroundResource(MiscUtils
					.getIDDrawable("tag_background_off"));
			tagTravel.setBackgroundResource(MiscUtils
					.getIDDrawable("tag_background_off"));
			tagMisc.setBackgroundResource(MiscUtils
					.getIDDrawable("tag_background_off"));

			if (tag == 1) {
				tagCoffee.setBackgroundResource(MiscUtils
						.getIDDrawable("tag_background_on"));
			}
			if (tag == 2) {
				tagEat.setBackgroundResource(MiscUtils
						.getIDDrawable("tag_background_on"));
			}
			if (tag == 3) {
				tagShopping.setBackgroundResource(MiscUtils
						.getIDDrawable("tag_background_on"));
			}
			if (tag == 4) {
				tagEntertain.setBackgroundResource(MiscUtils
						.getIDDrawable("tag_background_on"));
			}
			if (tag == 5) {
				tagDrink.setBackgroundResource(MiscUtils
						.getIDDrawable("tag_background_on"));
			}
			if (tag == 6) {
				tagTravel.setBackgroundResource(MiscUtils
						.getIDDrawable("tag_background_on"));
			}
			if (tag == 7) {
				tagMisc.setBackgroundResource(MiscUtils
						.getIDDrawable("tag_background_on"));
			}

			// Must be set before the requests and redraws below, since both read currentTag.
			currentTag = tag;

			// A non-empty cache for this tag is reused as is; only the redraw below is needed to
			// show it.
			if (nearbyLists.elementAt(tag - 1).size() == 0) {
				findViewById(MiscUtils.getID("places_loading_near"))
						.setVisibility(View.VISIBLE);
				findViewById(MiscUtils.getID("places_loading_near"))
						.startAnimation(loadingAnim);
				gm.getPlacesNearby(AppSettings.gridUrl, currentTag,
						currentQuery, location());
			}

			nearby.invalidateViews();
			nearby.requestLayout();

			if (popularLists.elementAt(tag - 1).size() == 0) {
				findViewById(MiscUtils.getID("places_loading_pop"))
						.setVisibility(View.VISIBLE);
				findViewById(MiscUtils.getID("places_loading_pop"))
						.startAnimation(loadingAnim);
				gm.getPlacesPopular(AppSettings.gridUrl, currentTag,
						currentQuery, currentTurf,
						location());
			}

			popular.invalidateViews();
			popular.requestLayout();

			if (discoveredLists.elementAt(tag - 1).size() == 0) {
				findViewById(MiscUtils.getID("places_loading_disc"))
						.setVisibility(View.VISIBLE);
				findViewById(MiscUtils.getID("places_loading_disc"))
						.startAnimation(loadingAnim);
				gm.getPlacesDiscovered(AppSettings.gridUrl, currentTag,
						currentQuery, location());
			}

			discovered.invalidateViews();
			discovered.requestLayout();
		}

	}

	/**
	 * Writes the turf name and installs the handler that opens TurfsScreen; a new listener
	 * replaces the old one on each call.
	 */
	private void updatePopularCity() {
		((TextView) findViewById(MiscUtils.getID("pop_city")))
				.setText(currentTurfLabel);
		findViewById(MiscUtils.getID("pop_city_area")).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						startActivityForResult(new Intent(Intent.ACTION_VIEW,
								Uri.EMPTY, PlacesScreen.this, TurfsScreen.class),
								CHOOSE_TURF);

					}
				});
	}

	/**
	 * Shows the "nosign" view only when both network entries exist and neither has an snid; if
	 * either key is absent the view is hidden.
	 */
	private void updateDiscoveredLabel() {

		if (AppSettings.me.sns.containsKey("facebook")
				&& AppSettings.me.sns.get("facebook").snid == null
				&& AppSettings.me.sns.containsKey("foursquare")
				&& AppSettings.me.sns.get("foursquare").snid == null) {
			findViewById(MiscUtils.getID("places_list_discovered_nosign"))
					.setVisibility(View.VISIBLE);

		} else {
			findViewById(MiscUtils.getID("places_list_discovered_nosign"))
					.setVisibility(View.GONE);

		}
	}

	/**
	 * Acts only on a successful turf choice; a turf equal to the current one changes nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK && requestCode == CHOOSE_TURF) {

			Bundle extras = intent.getExtras();

			if (currentTurf != extras.getInt("turf")) {

				// Popular results depend on the turf, so all seven popular caches are dropped;
				// nearby and discovered lists are kept.
				popularLists.clear();
				for (int i = 0; i < 7; i++) {
					popularLists.add(new ArrayList<Place>());
				}

				// Updated before updatePopularCity and the request below, which both read these
				// fields.
				currentTurf = extras.getInt("turf");
				currentTurfLabel = extras.getString("turfName");

				updatePopularCity();

				findViewById(MiscUtils.getID("places_loading_pop"))
						.setVisibility(View.VISIBLE);
				findViewById(MiscUtils.getID("places_loading_pop"))
						.startAnimation(loadingAnim);
				gm.getPlacesPopular(AppSettings.gridUrl, currentTag,
						currentQuery, currentTurf,
						location());

				popular.invalidateViews();
				popular.requestLayout();

			}

		}
	}

	/**
	 * Any successful photo load redraws all three lists so that rows can pick up the new image;
	 * other responses are ignored.
	 */
	public void PhotoEvent(com.evvirel.core.managers.PhotoManager.QueuePhotoEntry e) {

		if (e.response.equals("OK")) {

			runOnUiThread(new Runnable() {

				public void run() {
					nearby.invalidateViews();
					nearby.requestLayout();
					popular.invalidateViews();
					popular.requestLayout();
					discovered.invalidateViews();
					discovered.requestLayout();
				}
			});

		}

	}

	/**
	 * Dispatches a grid reply by its method code; "ERROR" and "TIMEOUT" are handled before any
	 * parsing, and a JSON failure shows a case-specific alert and leaves the cached list
	 * unchanged.
	 */
	public void GridEvent(com.evvirel.core.managers.GridManager.QueueEntry e) {

		// Guards against replies delivered without a manager.
		if (gm == null) {
			return;
		}

		if (e.response.equals("ERROR")) {
			Alerts.doServerError(PlacesScreen.this);
		} else if (e.response.equals("TIMEOUT")) {
			Alerts.doAlertResource(PlacesScreen.this, "ERROR0X0002", true);
		} else {
			JSONArray jsonGrid;
			switch (e.method) {
			// Parses the reply into a full new list before storing it, so the adapter never sees a
			// half-built list.
			case GridManager.OPTION_GRID_PLACES_NEARBY:

				try {

					ArrayList<Place> list = new ArrayList<Place>();
					jsonGrid = new JSONArray(new JSONTokener(e.response));
					for (int i = 0; i < jsonGrid.length(); i++) {

						JSONObject jf = jsonGrid.getJSONObject(i);

						Place pl = new Place();

						// Optional fields are checked with isNull and left unset when absent;
						// required ones (cn, placeid, sn) throw JSONException when missing, which
						// aborts the whole reply.
						if (!jf.isNull("category")) {
							pl.subcn = jf.getString("category");
						}

						pl.cn = jf.getString("cn");
						if (!jf.isNull("loc")) {
							JSONObject loca = jf.getJSONObject("loc");
							pl.loc = new Location("", -1, -1, loca
									.getDouble("lat"), loca.getDouble("lon"),
									loca.getInt("r"), 0L, -1L, loca
											.getString("c"), loca
											.getString("l"));
							if (!loca.isNull("distance")) {
								pl.distance = loca.getInt("distance");
							}
						}

						pl.id = jf.getInt("placeid");
						pl.sn = jf.getString("sn");

						if (!jf.isNull("iconurl")) {
							pl.icon = jf.getString("iconurl");
						}

						// Added before its faces are parsed; pl.faces is filled afterward on the
						// same object, so the list entry gets them too.
						list.add(pl);

						if (!jf.isNull("faces")) {

							pl.faces = new ArrayList<Face>();

							JSONArray jsonFaces = jf.getJSONArray("faces");

							for (int j = 0; j < jsonFaces.length(); j++) {

								// Reuses jf for the face object; the place object is not read
								// again after this point.
								jf = jsonFaces.getJSONObject(j);

								Face fc = new Face();

								fc.id = jf.getInt("faceid");
								if (!jf.isNull("photopath")) {
									fc.photopath = jf.getString("photopath");
								}

								if (!jf.isNull("loc")) {
									JSONObject loca = jf.getJSONObject("loc");
									fc.loc = new Location("", -1, -1, loca
											.getDouble("lat"), loca
											.getDouble("lon"),
											loca.getInt("r"), 0L, -1L, "", "");
									if (!loca.isNull("distance")) {
										pl.distance = loca.getInt("distance");
									}
								}

								pl.faces.add(fc);
								// Registers the face for openFace; the same face appearing in
								// several places or tabs keeps the last parsed object.
								faces.put(fc.id, fc);

							}

						}

					}

					// e.tag carries the category the request was sent for, so replies for a tag
					// the user has left are still cached at slot tag - 1.
					int tag = Integer.parseInt(e.tag);

					nearbyLists.set(tag - 1, list);

					// Only the visible category hides the spinner and redraws; a reply for another
					// tag is stored and shown when that tag is selected.
					if (currentTag == tag) { // for the selected category
						// pm is checked before posting the UI update.
						if (pm != null) {
							runOnUiThread(new Runnable() {
								public void run() {
									findViewById(
											MiscUtils
													.getID("places_loading_near"))
											.setVisibility(View.GONE);
									findViewById(
											MiscUtils
													.getID("places_loading_near"))
											.setAnimation(null);
									nearby.invalidateViews();
									nearby.requestLayout();
								}
							});
						}
					}

				} catch (JSONException ex) {
					Alerts
							.doAlertResource(PlacesScreen.this, "ERROR0X0056",
									true);
				}

				break;

			// Same parsing as the nearby case; only the target cache, the error resource and the
			// UI step differ.
			case GridManager.OPTION_GRID_PLACES_POPULAR:
				try {

					ArrayList<Place> list = new ArrayList<Place>();
					jsonGrid = new JSONArray(new JSONTokener(e.response));
					for (int i = 0; i < jsonGrid.length(); i++) {

						JSONObject jf = jsonGrid.getJSONObject(i);

						Place pl = new Place();

						if (!jf.isNull("category")) {
							pl.subcn = jf.getString("category");
						}

						pl.cn = jf.getString("cn");
						if (!jf.isNull("loc")) {
							JSONObject loca = jf.getJSONObject("loc");
							pl.loc = new Location("", -1, -1, loca
									.getDouble("lat"), loca.getDouble("lon"),
									loca.getInt("r"), 0L, -1L, loca
											.getString("c"), loca
											.getString("l"));
							if (!loca.isNull("distance")) {
								pl.distance = loca.getInt("distance");
							}
						}

						pl.id = jf.getInt("placeid");
						pl.sn = jf.getString("sn");

						if (!jf.isNull("iconurl")) {
							pl.icon = jf.getString("iconurl");
						}

						list.add(pl);

						if (!jf.isNull("faces")) {

							pl.faces = new ArrayList<Face>();

							JSONArray jsonFaces = jf.getJSONArray("faces");

							for (int j = 0; j < jsonFaces.length(); j++) {

								jf = jsonFaces.getJSONObject(j);

								Face fc = new Face();

								fc.id = jf.getInt("faceid");
								if (!jf.isNull("photopath")) {
									fc.photopath = jf.getString("photopath");
								}
								if (!jf.isNull("loc")) {
									JSONObject loca = jf.getJSONObject("loc");
									fc.loc = new Location("", -1, -1, loca
											.getDouble("lat"), loca
											.getDouble("lon"),
											loca.getInt("r"), 0L, -1L, "", "");
									if (!loca.isNull("distance")) {
										pl.distance = loca.getInt("distance");
									}
								}

								pl.faces.add(fc);
								faces.put(fc.id, fc);

							}

						}

					}

					int tag = Integer.parseInt(e.tag);

					// Stored at index tag - 1 of the popular cache; a turf change in
					// onActivityResult empties these slots first.
					popularLists.set(tag - 1, list);

					if (currentTag == tag) { // for the selected category
						if (pm != null) {
							runOnUiThread(new Runnable() {
								public void run() {

									findViewById(
											MiscUtils
													.getID("places_loading_pop"))
											.setVisibility(View.GONE);
									findViewById(
											MiscUtils
													.getID("places_loading_pop"))
											.setAnimation(null);

									// Refreshes the turf label and its click handler once popular
									// data for the visible tag is in.
									updatePopularCity();
									popular.invalidateViews();
									popular.requestLayout();
								}
							});
						}
					}

				} catch (JSONException ex) {
					Alerts
							.doAlertResource(PlacesScreen.this, "ERROR0X0057",
									true);
				}

				break;

			// Same parsing as the other list cases, plus the place location's optional locupdts
			// field.
			case GridManager.OPTION_GRID_PLACES_DISCOVERED:
				try {

					ArrayList<Place> list = new ArrayList<Place>();
					jsonGrid = new JSONArray(new JSONTokener(e.response));
					for (int i = 0; i < jsonGrid.length(); i++) {

						JSONObject jf = jsonGrid.getJSONObject(i);

						Place pl = new Place();

						if (!jf.isNull("category")) {
							pl.subcn = jf.getString("category");
						}

						pl.cn = jf.getString("cn");
						if (!jf.isNull("loc")) {
							JSONObject loca = jf.getJSONObject("loc");
							pl.loc = new Location("", -1, -1, loca
									.getDouble("lat"), loca.getDouble("lon"),
									loca.getInt("r"), 0L, -1L, loca
											.getString("c"), loca
											.getString("l"));
							if (!loca.isNull("distance")) {
								pl.distance = loca.getInt("distance");
							}
							// Only read when a location object exists, since pl.loc is created
							// just above.
							if (!loca.isNull("locupdts")) {
								pl.loc.locupdts = loca.getLong("locupdts");
							}
						}

						pl.id = jf.getInt("placeid");
						pl.sn = jf.getString("sn");

						if (!jf.isNull("iconurl")) {
							pl.icon = jf.getString("iconurl");
						}

						list.add(pl);

						if (!jf.isNull("faces")) {

							pl.faces = new ArrayList<Face>();

							JSONArray jsonFaces = jf.getJSONArray("faces");

							for (int j = 0; j < jsonFaces.length(); j++) {

								jf = jsonFaces.getJSONObject(j);

								Face fc = new Face();

								fc.id = jf.getInt("faceid");
								if (!jf.isNull("photopath")) {
									fc.photopath = jf.getString("photopath");
								}
								if (!jf.isNull("loc")) {
									JSONObject loca = jf.getJSONObject("loc");
									fc.loc = new Location("", -1, -1, loca
											.getDouble("lat"), loca
											.getDouble("lon"),
											loca.getInt("r"), 0L, -1L, "", "");
									if (!loca.isNull("distance")) {
										pl.distance = loca.getInt("distance");
									}
								}
								pl.faces.add(fc);
								faces.put(fc.id, fc);

							}

						}

					}

					int tag = Integer.parseInt(e.tag);

					// Stored at index tag - 1 of the discovered cache.
					discoveredLists.set(tag - 1, list);

					if (currentTag == tag) { // for the selected category
						if (pm != null) {
							runOnUiThread(new Runnable() {
								public void run() {

									findViewById(
											MiscUtils
													.getID("places_loading_disc"))
											.setVisibility(View.GONE);
									findViewById(
											MiscUtils
													.getID("places_loading_disc"))
											.setAnimation(null);
									// Decides whether to show the sign-in notice each time
									// discovered data for the visible tag arrives.
									updateDiscoveredLabel();
									discovered.invalidateViews();
									discovered.requestLayout();
								}
							});
						}
					}

				} catch (JSONException ex) {
					Alerts
							.doAlertResource(PlacesScreen.this, "ERROR0X0058",
									true);
				}

				break;

			// Rebuilds the turf list, adopts the turf flagged iscurrent == 1 as the current one,
			// then requests all three place lists with that turf.
			case GridManager.OPTION_GRID_PLACES_TURFS:
				try {

					turfs = new ArrayList<Turf>();
					jsonGrid = new JSONArray(new JSONTokener(e.response));
					for (int i = 0; i < jsonGrid.length(); i++) {

						JSONObject jf = jsonGrid.getJSONObject(i);

						Turf turf = new Turf();
						// cn is optional; iscurrent and turfid are required and abort the reply
						// with JSONException when missing.
						if (!jf.isNull("cn")) {
							turf.cn = jf.getString("cn");
						}
						turf.isCurrent = jf.getInt("iscurrent");
						turf.turfId = jf.getInt("turfid");

						if (!jf.isNull("loc")) {
							JSONObject loca = jf.getJSONObject("loc");
							turf.loc = new Location("",
									-1,
									-1,
									loca.getDouble("lat"),
									loca
											.getDouble("lon"),
									loca.getInt("r"),
									0L,
									-1L,
									"",
									"");
						}

						// If several turfs are flagged, the last one wins; if none is, currentTurf
						// and its label keep their previous values.
						if (turf.isCurrent == 1) {
							currentTurf = turf.turfId;
							currentTurfLabel = turf.cn;
						}

						turfs.add(turf);

					}

					// Location is resolved again at reply time, so it can differ from the one used
					// in onCreate.
					Location location = null;

					if (AppSettings.main != null
							&& AppSettings.main.currentLocation != null) {
						location = AppSettings.main.currentLocation;
					}
					if (location == null && AppSettings.myGrid.loc != null) {
						location = AppSettings.myGrid.loc;
					}

					// These three calls are what load popular and discovered on first display;
					// popular needs currentTurf, which is why they wait for this reply.
					gm.getPlacesNearby(AppSettings.gridUrl, currentTag,
							currentQuery, location);

					gm.getPlacesPopular(AppSettings.gridUrl, currentTag,
							currentQuery, currentTurf, location);

					gm.getPlacesDiscovered(AppSettings.gridUrl, currentTag,
							currentQuery, location);

				} catch (JSONException ex) {
					Alerts
							.doAlertResource(PlacesScreen.this, "ERROR0X0055",
									true);
				}

				break;

			default:
				break;
			}
		}

	}

	/**
	 * Turns a timestamp in epoch seconds into "<amount> <unit> <ago text>"; getTime() returns
	 * epoch milliseconds whatever the calendar's zone, divided by 1000 to get seconds.
	 */
	private String formatVisibility(long upd) {

		Calendar aGMTCalendar = Calendar.getInstance(TimeZone
				.getTimeZone("GMT"));
		long currentTS = aGMTCalendar.getTime().getTime() / 1000l;

		long secondsToExpire = currentTS - upd;
		String timeSet = formatTimeStamp(secondsToExpire);

		return timeSet
				+ " "
				+ getResources().getString(
						MiscUtils.getIDString("friend_visibility_ago"));
	}

	/**
	 * Picks the largest unit the difference reaches and floors to it, e.g. diff 7500 is not under
	 * 3600 but is under 86400, so 7500 / 3600 = 2 with the plural hour string.
	 */
	private String formatTimeStamp(long diff) {

		int minute = 60;
		int hour = minute * 60; // 3600
		int day = hour * 24; // 86400
		int week = day * 7; // 604800
		// Months here are four weeks, so diff 3000000 gives 3000000 / 2419200 = 1 with the
		// singular month string.
		int month = week * 4; // 2419200

		StringBuilder str = new StringBuilder(200);

		// Negative differences also land here and print as negative seconds with the plural
		// string.
		if (diff < minute) {
			str.append(diff);
			if (diff != 1) {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_second_more")));
			} else {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_second_one")));
			}
		} else if (diff < hour) {
			str.append((diff / (minute)));
			if ((diff / (minute)) != 1) {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_minute_more")));
			} else {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_minute_one")));
			}
		} else if (diff < day) {
			str.append((diff / (hour)));
			if ((diff / (hour)) != 1) {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_hour_more")));
			} else {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_hour_one")));
			}
		} else if (diff < week) {
			str.append((diff / (day)));
			if ((diff / (day)) != 1) {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_day_more")));
			} else {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_day_one")));
			}
		} else if (diff < month) {
			str.append((diff / (week)));
			if ((diff / (week)) != 1) {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_week_more")));
			} else {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_week_one")));
			}
		} else {
			str.append((diff / (month)));
			if ((diff / (month)) != 1) {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_month_more")));
			} else {
				str
						.append(" "
								+ getResources()
										.getString(
												MiscUtils
														.getIDString("friend_visibility_month_one")));
			}
		}

		return str.toString();

	}

	/**
	 * Adapter for the discovered tab; it holds no data of its own and reads discoveredLists at
	 * currentTag - 1 on every call.
	 */
	private class MyAdapterDiscovered extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapterDiscovered(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Depends on currentTag being 1 to 7; any other value makes elementAt throw.
			return discoveredLists.elementAt(currentTag - 1).size();
		}

		/**
		 * Returns the row position rather than the Place; callers here read places from the lists
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the view-holder pattern: a row is inflated once, its child views are cached in its
		 * tag, and recycled rows reuse them.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(MiscUtils
						.getIDLayout("places_row"), null);

				holder = new ViewHolder();
				holder.h1 = (TextView) convertView.findViewById(MiscUtils
						.getID("row_place_h1"));
				holder.h1.setTypeface(AppSettings.textsFont);
				holder.h2 = (TextView) convertView.findViewById(MiscUtils
						.getID("row_place_h2"));
				holder.h2.setTypeface(AppSettings.textsFont);
				holder.dist = (TextView) convertView.findViewById(MiscUtils
						.getID("row_place_dist"));
				holder.dist.setTypeface(AppSettings.textsFont);
				holder.sn = (ImageView) convertView.findViewById(MiscUtils
						.getID("row_sn_ico"));

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			Place pl = discoveredLists.elementAt(currentTag - 1).get(position);

			holder.h1.setText(pl.cn);

			// Reset before the null check because a recycled row may still show the previous
			// place's subcategory.
			holder.h2.setText("");
			if (pl.subcn != null) {
				holder.h2.setText(pl.subcn);
			}

			// Two known network values get their own icon; any other sn, including empty, falls
			// back to the third icon.
			if (pl.sn.equals("facebook")) {
				holder.sn.setImageDrawable(getResources().getDrawable(
						MiscUtils.getIDDrawable("facebook")));
			} else if (pl.sn.equals("foursquare")) {
				holder.sn.setImageDrawable(getResources().getDrawable(
						MiscUtils.getIDDrawable("foursquare")));
			} else {
				holder.sn.setImageDrawable(getResources().getDrawable(
						MiscUtils.getIDDrawable("twitter")));
			}

			holder.dist.setText(MiscUtils.getFormatedDistance(pl.distance));

			LinearLayout ll = (LinearLayout) convertView.findViewById(MiscUtils
					.getID("row_faces"));
			// Recycled rows keep their old thumbnails, so the face strip is emptied and rebuilt on
			// each bind.
			ll.removeAllViews();

			if (pl.faces != null) {
				for (Face fc : pl.faces) {
					ImageView im = new ImageView(getApplicationContext());

					// 64 dp square converted to pixels with the screen density, plus a 1 px margin
					// on each side.
					LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
							(int) (64 * PlacesScreen.this.scale),
							(int) (64 * PlacesScreen.this.scale));
					par.setMargins(1, 1, 1, 1);

					im.setLayoutParams(par);

					// The face id is stored as an Integer tag and cast back on click to look the
					// face up in faces.
					im.setTag(fc.id);
					im.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							openFace((Integer) v.getTag());
						}
					});

					// The image loader fetches and sets the 100x100 photo URL asynchronously into
					// the view.
					ImageLoader.getInstance().displayImage(
							PlacesScreen.this.pm.getPhotoUrl(fc, PhotoManager.SIZE_100x100), im);
					ll.addView(im);
				}
			}

			// Packs the data openPlace needs into the row; "3" marks the discovered cache, and the
			// list index and position are fixed at bind time.
			convertView.setContentDescription(pl.id + ";" + pl.sn + ";3;"
					+ (currentTag - 1) + ";" + position);
			convertView.setClickable(true);
			convertView.setFocusable(true);
			convertView
					.setBackgroundResource(android.R.drawable.menuitem_background);
			convertView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// The place name is read back from the row's h1 text rather than from the
					// list.
					openPlace((String) v.getContentDescription(),
							((TextView) v.findViewById(MiscUtils
									.getID("row_place_h1"))).getText()
									.toString());
				}
			});

			return convertView;
		}

		/**
		 * Caches the row's text and icon views; the face strip is looked up anew on each bind.
		 */
		class ViewHolder {
			TextView h1;
			TextView h2;
			TextView dist;
			ImageView sn;
		}
	}

	/**
	 * Same row binding as the discovered adapter, reading popularLists instead.
	 */
	private class MyAdapterPopular extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapterPopular(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Reads the popular slot for the selected category on each call; replacing that list
			// in GridEvent changes the count at the next redraw.
			return popularLists.elementAt(currentTag - 1).size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(MiscUtils
						.getIDLayout("places_row"), null);

				holder = new ViewHolder();
				holder.h1 = (TextView) convertView.findViewById(MiscUtils
						.getID("row_place_h1"));
				holder.h1.setTypeface(AppSettings.textsFont);
				holder.h2 = (TextView) convertView.findViewById(MiscUtils
						.getID("row_place_h2"));
				holder.h2.setTypeface(AppSettings.textsFont);
				holder.dist = (TextView) convertView.findViewById(MiscUtils
						.getID("row_place_dist"));
				holder.dist.setTypeface(AppSettings.textsFont);
				holder.sn = (ImageView) convertView.findViewById(MiscUtils
						.getID("row_sn_ico"));

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// Looks the place up by list position in the current category's popular list.
			Place pl = popularLists.elementAt(currentTag - 1).get(position);

			holder.h1.setText(pl.cn);

			// Reset first so a recycled row does not keep an old subcategory.
			holder.h2.setText("");
			if (pl.subcn != null) {
				holder.h2.setText(pl.subcn);
			}

			if (pl.sn.equals("facebook")) {
				holder.sn.setImageDrawable(getResources().getDrawable(
						MiscUtils.getIDDrawable("facebook")));
			} else if (pl.sn.equals("foursquare")) {
				holder.sn.setImageDrawable(getResources().getDrawable(
						MiscUtils.getIDDrawable("foursquare")));
			} else {
				holder.sn.setImageDrawable(getResources().getDrawable(
						MiscUtils.getIDDrawable("twitter")));
			}

			holder.dist.setText(MiscUtils.getFormatedDistance(pl.distance));

			LinearLayout ll = (LinearLayout) convertView.findViewById(MiscUtils
					.getID("row_faces"));
			// Rebuilt each bind because recycled rows keep their previous thumbnails.
			ll.removeAllViews();

			if (pl.faces != null) {
				for (Face fc : pl.faces) {
					ImageView im = new ImageView(getApplicationContext());

					LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
							(int) (64 * PlacesScreen.this.scale),
							(int) (64 * PlacesScreen.this.scale));
					par.setMargins(1, 1, 1, 1);

					im.setLayoutParams(par);

					im.setTag(fc.id);
					im.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							openFace((Integer) v.getTag());
						}
					});

					ImageLoader.getInstance().displayImage(
							PlacesScreen.this.pm.getPhotoUrl(fc, PhotoManager.SIZE_100x100), im);
					ll.addView(im);
				}
			}

			// Source code "2" sends openPlace to the popular cache.
			convertView.setContentDescription(pl.id + ";" + pl.sn + ";2;"
					+ (currentTag - 1) + ";" + position);
			convertView.setClickable(true);
			convertView.setFocusable(true);
			convertView
					.setBackgroundResource(android.R.drawable.menuitem_background);
			convertView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					openPlace((String) v.getContentDescription(),
							((TextView) v.findViewById(MiscUtils
									.getID("row_place_h1"))).getText()
									.toString());
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView h1;
			TextView h2;
			TextView dist;
			ImageView sn;
		}
	}

	/**
	 * Same row binding as the other two adapters, reading nearbyLists.
	 */
	private class MyAdapterNearby extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapterNearby(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Count of nearby places for the selected category; 0 until that category's reply
			// arrives.
			return nearbyLists.elementAt(currentTag - 1).size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(MiscUtils
						.getIDLayout("places_row"), null);

				holder = new ViewHolder();
				holder.h1 = (TextView) convertView.findViewById(MiscUtils
						.getID("row_place_h1"));
				holder.h1.setTypeface(AppSettings.textsFont);
				holder.h2 = (TextView) convertView.findViewById(MiscUtils
						.getID("row_place_h2"));
				holder.h2.setTypeface(AppSettings.textsFont);
				holder.dist = (TextView) convertView.findViewById(MiscUtils
						.getID("row_place_dist"));
				holder.dist.setTypeface(AppSettings.textsFont);
				holder.sn = (ImageView) convertView.findViewById(MiscUtils
						.getID("row_sn_ico"));

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// Row data for the nearby tab at this position in the current category's list.
			Place pl = nearbyLists.elementAt(currentTag - 1).get(position);

			holder.h1.setText(pl.cn);

			// Cleared before the optional subcategory is applied, for recycled rows.
			holder.h2.setText("");
			if (pl.subcn != null) {
				holder.h2.setText(pl.subcn);
			}

			if (pl.sn.equals("facebook")) {
				holder.sn.setImageDrawable(getResources().getDrawable(
						MiscUtils.getIDDrawable("facebook")));
			} else if (pl.sn.equals("foursquare")) {
				holder.sn.setImageDrawable(getResources().getDrawable(
						MiscUtils.getIDDrawable("foursquare")));
			} else {
				holder.sn.setImageDrawable(getResources().getDrawable(
						MiscUtils.getIDDrawable("twitter")));
			}

			holder.dist.setText(MiscUtils.getFormatedDistance(pl.distance));

			LinearLayout ll = (LinearLayout) convertView.findViewById(MiscUtils
					.getID("row_faces"));
			// Thumbnails from a recycled row are removed before adding this place's faces.
			ll.removeAllViews();

			if (pl.faces != null) {
				for (Face fc : pl.faces) {
					ImageView im = new ImageView(getApplicationContext());

					LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(
							(int) (64 * PlacesScreen.this.scale),
							(int) (64 * PlacesScreen.this.scale));
					par.setMargins(1, 1, 1, 1);

					im.setLayoutParams(par);

					im.setTag(fc.id);
					im.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							openFace((Integer) v.getTag());
						}
					});

					ImageLoader.getInstance().displayImage(
							PlacesScreen.this.pm.getPhotoUrl(fc, PhotoManager.SIZE_100x100), im);
					ll.addView(im);
				}
			}

			// Source code "1" sends openPlace to the nearby cache.
			convertView.setContentDescription(pl.id + ";" + pl.sn + ";1;"
					+ (currentTag - 1) + ";" + position);
			convertView.setClickable(true);
			convertView.setFocusable(true);
			convertView
					.setBackgroundResource(android.R.drawable.menuitem_background);
			convertView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					openPlace((String) v.getContentDescription(),
							((TextView) v.findViewById(MiscUtils
									.getID("row_place_h1"))).getText()
									.toString());
				}
			});

			return convertView;
		}

		/**
		 * Holds the views looked up once per inflated row.
		 */
		class ViewHolder {
			TextView h1;
			TextView h2;
			TextView dist;
			ImageView sn;
		}
	}

}
