/*
 * Exercises ProfileScreen, whose tabs 0 to 3 hold the linked networks, options, wiped friends and
 * info, and the screens they start: the network sign-in receivers, SmsNumberPin, SMSActivation,
 * TellFriends and PostWall. The "facebook" network is linked through an account set on Session,
 * the others through a sign-in page whose HTML the test hands to the web view's "HTMLOUT" script
 * interface itself. Results are checked in AppSettings and in the grid state BellsTest.grid()
 * returns. Session's account and useNewActivation are static, so the After method resets both for
 * the tests that follow.
 */
package com.evvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.model.SocialNetwork;
import com.evvirel.utils.MiscUtils;
import com.evvirel.view.ProfileTabFriends;
import com.facebook.Session;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTest {

	@After
	public void signOutOfTheStandIns() {
		Session.setAccount(null, null, null);
		AppSettings.useNewActivation = false;
	}

	static ProfileScreen openProfile(Intent intent) {
		return Robolectric.buildActivity(ProfileScreen.class, intent).setup().get();
	}

	/**
	 * setCurrentTab makes the tab's activity current, so this returns the activity of the tab at
	 * index.
	 */
	static Activity tab(ProfileScreen profile, int index) {
		profile.tabHost.setCurrentTab(index);
		return profile.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Presses OK on the newest dialog, which must be an AlertDialog, then runs what the click
	 * posted to the main looper.
	 */
	static void okLatestDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the alert with this text and answers it OK. */
	static void ok(Activity activity, String message) throws Exception {
		// The message resource is found by its name; String.valueOf turns the dialog's
		// CharSequence message into a String for equals.
		String text = activity.getString(MiscUtils.getIDString(message));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& text.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		okLatestDialog();
	}

	/** Stands for the web view: loads the sign-in page and hands its HTML to the page's script interface. */
	static void showSignInPage(Activity receiver, String url) throws Exception {
		WebView web = receiver.findViewById(MiscUtils.getID("webview"));
		// onPageStarted comes first so the client knows which page the HTML belongs to; the
		// foursquare test shows HTML is not read while another host's page is loading.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		showHTML(shadowOf(web).getJavascriptInterface("HTMLOUT"), page(url));
	}

	/** The inner HTML of the page at url, as the page's script hands it on. */
	static String page(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token, and an empty page throws NoSuchElementException; the html tags
			// are then stripped.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("<html>", "").replace("</html>", "");
		}
	}

	static void showHTML(Object script, String html) throws Exception {
		// Called by reflection because only the script object is at hand, not its class;
		// setAccessible lets the call through if that class is not public.
		java.lang.reflect.Method showHTML = script.getClass().getMethod("showHTML", String.class);
		showHTML.setAccessible(true);
		showHTML.invoke(script, html);
	}

	/**
	 * Network rows are tagged with their api string; the first match gives its field's text, and
	 * none fails the test.
	 */
	static String rowOf(Activity friends, String api, String field) {
		ViewGroup rows = friends.findViewById(MiscUtils.getID("list_sn"));
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (api.equals(rows.getChildAt(i).getTag())) {
				return ((TextView) rows.getChildAt(i).findViewById(MiscUtils.getID(field))).getText().toString();
			}
		}
		throw new AssertionError("no row " + api);
	}

	/**
	 * Clicks every row tagged with api; with none, nothing happens and the test goes on.
	 */
	static void clickRow(Activity friends, String api) {
		ViewGroup rows = friends.findViewById(MiscUtils.getID("list_sn"));
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (api.equals(rows.getChildAt(i).getTag())) {
				rows.getChildAt(i).performClick();
			}
		}
	}

	@Test
	public void facebookIsLinkedAndShownWithItsFriendsAndSignedOutOf() throws Exception {
		startLocatedMain();
		// With this account set on Session, opening with the "sn" extra links "facebook" under its
		// id, and the grid then has onlyfriends on.
		Session.setAccount("100001", "Alex Reed", "fb-token-alex");
		openProfile(new Intent(app(), ProfileScreen.class).putExtra("sn", "facebook"));
		waitFor(() -> AppSettings.me.sns.get("facebook") != null && "100001".equals(AppSettings.me.sns.get("facebook").snid));
		waitFor(() -> BellsTest.grid().onlyfriends == 1);
		settle();

		// A second ProfileScreen shows the linked network's account name and friend count, while
		// an unlinked one shows its display name.
		ProfileScreen profile = openProfile(new Intent(app(), ProfileScreen.class));
		Activity friends = tab(profile, 0);
		assertEquals("Alex Reed", rowOf(friends, "facebook", "row_sn_h1"));
		assertEquals("5 friends located", rowOf(friends, "facebook", "row_sn_h2"));
		assertEquals("Foursquare", rowOf(friends, "foursquare", "row_sn_h1"));

		// Clicking a linked row asks to sign out; OK clears snid, the row falls back to the
		// network's name and the Session closes.
		clickRow(friends, "facebook");
		okLatestDialog();
		waitFor(() -> AppSettings.me.sns.get("facebook") != null && AppSettings.me.sns.get("facebook").snid == null
				&& rowOf(friends, "facebook", "row_sn_h1").equals("Facebook"));
		assertFalse(Session.getActiveSession().isOpened());

		// a reply puts a new, still empty map in place while the rows are read
		AppSettings.me.sns = new Hashtable<String, SocialNetwork>(AppSettings.me.sns) {
			// The first keySet call swaps the shared field for an empty table but returns this
			// copy's keys, so the rows are built from the full key set while AppSettings.me.sns
			// already holds nothing.
			public Set<String> keySet() {
				AppSettings.me.sns = new Hashtable<String, SocialNetwork>();
				return super.keySet();
			}
		};
		((ProfileTabFriends) friends).setSNGui();
		shadowOf(Looper.getMainLooper()).idle();
		// The row for an unlinked network must still be drawn from the table setSNGui started
		// with.
		assertEquals("Foursquare", rowOf(friends, "foursquare", "row_sn_h1"));
	}

	@Test
	public void aFacebookSignInWithNoAccountFails() throws Exception {
		startLocatedMain();
		ProfileScreen profile = openProfile(new Intent(app(), ProfileScreen.class).putExtra("sn", "facebook"));
		// With no Session account, the "facebook" sign-in shows the FB_ERROR alert and leaves snid
		// null.
		assertEquals(profile.getString(MiscUtils.getIDString("FB_ERROR")), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertNull(AppSettings.me.sns.get("facebook").snid);
	}

	@Test
	public void foursquareAndInstagramAreLinkedThroughTheirSignInPages() throws Exception {
		startLocatedMain();
		ProfileScreen profile = openProfile(new Intent(app(), ProfileScreen.class).putExtra("sn", "foursquare"));
		ProfileTabFriends friends = (ProfileTabFriends) tab(profile, 0);
		// Idled so the friends tab has started FoursquareReceiver before its intent is taken.
		shadowOf(Looper.getMainLooper()).idle();
		FoursquareReceiver foursquare = Robolectric.buildActivity(FoursquareReceiver.class, shadowOf(friends).getNextStartedActivity()).setup().get();
		WebView web = foursquare.findViewById(MiscUtils.getID("webview"));
		assertEquals(AppSettings.urlFoursquareApp, shadowOf(web).getLastLoadedUrl());
		// a page of another site that the sign-in links to gets no bridge, and what it hands on is not read
		Object bridge = shadowOf(web).getJavascriptInterface("HTMLOUT");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/login");
		assertNull(shadowOf(web).getJavascriptInterface("HTMLOUT"));
		shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/login", null);
		showHTML(bridge, "{\"id\": \"666\", \"name\": \"Forger\", \"oauth_token\": \"forged\"}");
		// The receiver still running is how the test sees that the handed HTML was not used.
		assertFalse(foursquare.isFinishing());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppSettings.urlFoursquareApp + "/callback?code=1");
		// Back on the app's callback URL, the same bridge object is registered again.
		assertEquals(bridge, shadowOf(web).getJavascriptInterface("HTMLOUT"));
		// the fields are read as fields, not as the first place their names appear
		shadowOf(web).getWebViewClient().onPageStarted(web, AppSettings.urlFoursquareApp, null);
		// Head markup with its own name attribute is put before the page's fields.
		showHTML(bridge, "<head><meta name=\"viewport\" content=\"width=device-width\"></head>" + page(AppSettings.urlFoursquareApp));
		waitFor(() -> AppSettings.me.sns.get("foursquare") != null && "200001".equals(AppSettings.me.sns.get("foursquare").snid));
		settle();

		profile = openProfile(new Intent(app(), ProfileScreen.class));
		friends = (ProfileTabFriends) tab(profile, 0);
		// After the sign-in, the foursquare row counts 2 located friends; instagram, still
		// unlinked, shows its name.
		assertEquals("2 friends located", rowOf(friends, "foursquare", "row_sn_h2"));
		assertEquals("Instagram", rowOf(friends, "instagram", "row_sn_h1"));
		clickRow(friends, "instagram");
		shadowOf(Looper.getMainLooper()).idle();
		InstagramReceiver instagram = Robolectric.buildActivity(InstagramReceiver.class, shadowOf(friends).getNextStartedActivity()).setup().get();
		showSignInPage(instagram, AppSettings.urlInstagramApp);
		waitFor(() -> AppSettings.me.sns.get("instagram") != null && "300001".equals(AppSettings.me.sns.get("instagram").snid));
	}

	@Test
	public void theOptionsChooseTheNetworksUsedOnlyFriendsAndGender() throws Exception {
		Main main = startLocatedMain();
		PlacesTest.link(main, "facebook", "fb-token-alex");
		PlacesTest.link(main, "foursquare", "4sq-token-alex");
		ProfileScreen profile = openProfile(new Intent(app(), ProfileScreen.class));
		Activity options = tab(profile, 1);

		// Unticking the facebook checkbox must clear isSelected on its entry.
		options.<CheckBox>findViewById(MiscUtils.getID("facebook_isselected")).performClick();
		waitFor(() -> AppSettings.me.sns.get("facebook") != null && AppSettings.me.sns.get("facebook").isSelected == 0);
		settle();

		CheckBox onlyFriends = options.findViewById(MiscUtils.getID("only_friends"));
		// Only-friends may already be on from linking, so it is turned off first; the next click
		// is then a known off-to-on change.
		if (onlyFriends.isChecked()) {
			onlyFriends.performClick();
			waitFor(() -> BellsTest.grid().onlyfriends == 0);
		}
		onlyFriends.performClick();
		waitFor(() -> BellsTest.grid().onlyfriends == 1);
		settle();
		options.findViewById(MiscUtils.getID("find_female")).performClick();
		// Finding women only reaches the grid as findMale 0 and findFemale 1.
		waitFor(() -> BellsTest.grid().findMale == 0 && BellsTest.grid().findFemale == 1);
		settle();
		// The grid's faces then follow these filters: face 3 is kept, faces 7 and 1 drop out.
		waitFor(() -> AppSettings.myGrid.faces.containsKey(3) && !AppSettings.myGrid.faces.containsKey(7) && !AppSettings.myGrid.faces.containsKey(1));
	}

	@Test
	public void wipedFriendsAreListedAndOneIsRecovered() throws Exception {
		Main main = startLocatedMain();
		// deleteFace with true must put 7 in the server's wiped set.
		main.deleteFace("7", true);
		waitFor(() -> BellsTest.grid().wiped.contains(7));
		ProfileScreen profile = openProfile(new Intent(app(), ProfileScreen.class));
		Activity wiped = tab(profile, 2);
		ViewGroup list = wiped.findViewById(MiscUtils.getID("list_wiped"));
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Diego Torres", ((TextView) list.getChildAt(0).findViewById(MiscUtils.getID("row_name"))).getText().toString());

		list.getChildAt(0).findViewById(MiscUtils.getID("bt_recover")).performClick();
		// Recovering empties the server's wiped set and the list, and face 7 returns to the grid's
		// faces.
		waitFor(() -> BellsTest.grid().wiped.isEmpty() && list.getChildCount() == 0 && AppSettings.myGrid.faces.containsKey(7));
	}

	@Test
	public void myPhoneNumberIsRegisteredWithAPin() throws Exception {
		Main main = startLocatedMain();
		PlacesTest.link(main, "facebook", "fb-token-alex");
		ProfileScreen profile = openProfile(new Intent(app(), ProfileScreen.class));
		Activity options = tab(profile, 1);
		options.findViewById(MiscUtils.getID("bt_sms")).performClick();
		Intent request = shadowOf(options).getNextStartedActivityForResult().intent;
		SmsNumberPin sms = Robolectric.buildActivity(SmsNumberPin.class, request).setup().get();

		sms.<EditText>findViewById(MiscUtils.getID("phone")).setText("+34600000111");
		sms.findViewById(MiscUtils.getID("bt_send_num")).performClick();
		// Sending the number brings the sms_pin_wait alert and, once answered, the PIN panel.
		ok(sms, "sms_pin_wait");
		assertEquals(View.VISIBLE, sms.findViewById(MiscUtils.getID("panel_pin")).getVisibility());

		sms.<EditText>findViewById(MiscUtils.getID("pin")).setText("wrong");
		sms.findViewById(MiscUtils.getID("bt_send_pin")).performClick();
		ok(sms, "sms_pin_incorrect");
		// A wrong PIN brings sms_pin_incorrect and keeps the screen open for another try.
		assertFalse(sms.isFinishing());

		// The right PIN is the one the test server holds; it stores the number both in
		// AppSettings.me and on the server, then closes the screen.
		sms.<EditText>findViewById(MiscUtils.getID("pin")).setText(BellsTest.grid().pin);
		sms.findViewById(MiscUtils.getID("bt_send_pin")).performClick();
		ok(sms, "sms_pin_sucess");
		assertEquals("+34600000111", AppSettings.me.smsNumber);
		assertTrue(sms.isFinishing());
		assertEquals("+34600000111", BellsTest.grid().msisdn);

		// opened again before the user is read back, as after a restart, it shows the usual prompt
		AppSettings.me = null;
		// Rebuilt from the same request with AppSettings.me null, the screen must still open and
		// show the sms_pin_info text.
		SmsNumberPin again = Robolectric.buildActivity(SmsNumberPin.class, request).setup().get();
		assertEquals(again.getString(MiscUtils.getIDString("sms_pin_info")), again.<TextView>findViewById(MiscUtils.getID("sms_pin_info")).getText().toString());
	}

	@Test
	public void theNewActivationSendsItsCode() throws Exception {
		Main main = startLocatedMain();
		PlacesTest.link(main, "facebook", "fb-token-alex");
		// Set before bt_sms is clicked, so the button starts SMSActivation rather than
		// SmsNumberPin.
		AppSettings.useNewActivation = true;
		ProfileScreen profile = openProfile(new Intent(app(), ProfileScreen.class));
		Activity options = tab(profile, 1);
		options.findViewById(MiscUtils.getID("bt_sms")).performClick();
		SMSActivation activation = Robolectric.buildActivity(SMSActivation.class,
				shadowOf(options).getNextStartedActivityForResult().intent).setup().get();
		assertTrue(activation.<TextView>findViewById(MiscUtils.getID("message")).getText().toString().contains(activation.code));

		activation.findViewById(MiscUtils.getID("bt")).performClick();
		Intent composer = shadowOf(activation).getNextStartedActivity();
		// The button starts a composer addressed to "5555", and the grid ends up with the same
		// code the screen showed.
		assertEquals("5555", composer.getStringExtra("address"));
		waitFor(() -> activation.isFinishing());
		assertEquals(activation.code, BellsTest.grid().activationCode);
	}

	@Test
	public void theInfoTabShowsTheVersionAndSendsFeedbackTermsAndTellFriends() throws Exception {
		startLocatedMain();
		ProfileScreen profile = openProfile(new Intent(app(), ProfileScreen.class));
		Activity info = tab(profile, 3);
		assertEquals("1.0 - 1 - 0", ((TextView) info.findViewById(MiscUtils.getID("friend_version"))).getText().toString());

		info.findViewById(MiscUtils.getID("bt_feedback")).performClick();
		Intent mail = shadowOf(info).getNextStartedActivity();
		// Feedback starts an ACTION_SEND mail with the support address and a subject holding the
		// version.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@evvirel.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("EvviRel 1.0-1 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		info.findViewById(MiscUtils.getID("bt_terms")).performClick();
		assertEquals("https://www.evvirel.example/terms", shadowOf(info).getNextStartedActivity().getDataString());

		info.findViewById(MiscUtils.getID("bt_tell")).performClick();
		Intent tell = shadowOf(info).getNextStartedActivity();
		TellFriends byEmail = Robolectric.buildActivity(TellFriends.class, tell).setup().get();
		byEmail.findViewById(MiscUtils.getID("tell_email")).performClick();
		assertEquals("EvviRel", shadowOf(byEmail).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
		TellFriends bySms = Robolectric.buildActivity(TellFriends.class, tell).setup().get();
		bySms.findViewById(MiscUtils.getID("tell_sms")).performClick();
		assertEquals("vnd.android-dir/mms-sms", shadowOf(bySms).getNextStartedActivity().getType());

		// with no mail app on the device, feedback leaves the screen as it is
		shadowOf(app()).checkActivities(true);
		// With activities checked, startActivity throws ActivityNotFoundException when nothing
		// resolves the intent; the info tab must stay open after that.
		info.findViewById(MiscUtils.getID("bt_feedback")).performClick();
		assertFalse(info.isFinishing());
	}

	@Test
	public void theShareButtonPostsOnMyWall() throws Exception {
		Main main = startLocatedMain();
		PlacesTest.link(main, "facebook", "fb-token-alex");
		main.findViewById(MiscUtils.getID("bt_share")).performClick();
		PostWall wall = Robolectric.buildActivity(PostWall.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Quotes and a backslash in the message must reach the wall text unchanged.
		wall.<EditText>findViewById(MiscUtils.getID("message_text")).setText("Hello \"friends\" \\o/");
		wall.findViewById(MiscUtils.getID("btOp1")).performClick();
		waitFor(() -> wall.isFinishing());
		assertEquals("Hello \"friends\" \\o/", BellsTest.grid().wall.get(0));
	}
}
