/*
 * When the process starts, copies named string and bool resources into the static fields of
 * AppSettings, using two small look-ups by resource name. The application context is stored first.
 */
package com.evvirel;

import android.app.Application;

import com.evvirel.core.AppSettings;
import com.evvirel.utils.MiscUtils;

/**
 * Start-up class named in the manifest: fills the settings in AppSettings from res/values
 * (settings.xml) before any screen runs.
 */
public class EvviRelApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppSettings.context = getApplicationContext();

		AppSettings.mailErrorAppName = setting("mailErrorAppName");
		AppSettings.gridAppName = setting("gridAppName");
		AppSettings.wrAppName = setting("wrAppName");
		// The version name comes from the package, not from a resource.
		AppSettings.appVersion = AppSettings.getAppVersionName();
		AppSettings.buildVersion = setting("buildVersion");
		AppSettings.buildMinor = setting("buildMinor");
		AppSettings.emailInfo = setting("emailInfo");
		AppSettings.gridEndPoint = setting("gridEndPoint");
		AppSettings.GCMServer2 = setting("GCMServer2");
		AppSettings.GCMSenderID = setting("GCMSenderID");
		AppSettings.animPrefix = setting("animPrefix");
		AppSettings.urlFoursquareApp = setting("urlFoursquareApp");
		AppSettings.urlInstagramApp = setting("urlInstagramApp");
		AppSettings.staticMapUrl = setting("staticMapUrl");

		AppSettings.useMetric = flag("useMetric");
		AppSettings.hasTagging = flag("hasTagging");
		AppSettings.useTitleShadow = flag("useTitleShadow");
		AppSettings.hasNotifications = flag("hasNotifications");
		AppSettings.hasInstagram = flag("hasInstagram");
		AppSettings.useNewActivation = flag("useNewActivation");
		AppSettings.useTermsCheckBox = flag("useTermsCheckBox");
		AppSettings.checkSuperUser = flag("checkSuperUser");
		AppSettings.useGCMNotifications = flag("useGCMNotifications");
	}

	private String setting(String name) {
		// Looks the string up by its resource name through MiscUtils.getIDString.
		return getString(MiscUtils.getIDString(name));
	}

	private boolean flag(String name) {
		// getIdentifier returns 0 for an unknown name, and getBoolean then throws
		// Resources.NotFoundException. Every flag named above must therefore exist as a bool
		// resource.
		return getResources().getBoolean(getResources().getIdentifier(name, "bool", getPackageName()));
	}
}
