package com.evvirel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.evvirel.core.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Alerts {

	/**
	 * Messages currently on screen or queued, used to suppress duplicate dialogs. It is touched
	 * from the caller's thread and from the UI thread, so it is synchronized.
	 */
	private static List<String> visible = Collections.synchronizedList(new ArrayList<String>());

	private static int getIDString(Activity activity, String IDString) {
		Resources res = activity.getResources();
		return res.getIdentifier(IDString, "string", activity.getPackageName());
	}

	public static void doAlert(final Activity activity, String msg) {
		doAlert(activity, msg, false);
	}

	/**
	 * Shows a message dialog unless the same message is already visible
	 */
	public static void doAlert(final Activity activity, final String msg, boolean force) {

		// Alerts are dropped entirely while the main settings object is null.
		if (AppSettings.main == null)
			return;
		// A message that is already showing is skipped unless force is true; with force, a second
		// copy is added to the list.
		if (visible.contains(msg) && !force)
			return;

		visible.add(msg);

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				Resources res = activity.getResources();
				int idString = res.getIdentifier("button_ok", "string", activity.getPackageName());

				builder.setMessage(msg).setCancelable(false).setPositiveButton(res.getString(idString), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Dismissing removes one entry, letting the same message be shown again.
						visible.remove(msg);
					}
				});

				if (!activity.isFinishing()) {
					builder.create().show();
				}
				else {
					visible.remove(msg);
				}
			}
		});
	}



    /**
     * Alert for resources
     */
    public static void doAlertResource(Activity activity,String name){
    	int idString = getIDString(activity, name);
    	Resources res = activity.getResources();
		doAlert(activity, res.getString(idString), false);
    }

    /**
     * Alert for resources with force flag
     */
	public static void doAlertResource(Activity activity, String name, boolean force){
		int idString = getIDString(activity, name);
		Resources res = activity.getResources();
		doAlert(activity, res.getString(idString), force);
	}

    /**
     * Server error alert
     */
    public static void doServerError(Activity activity){
    	doAlertResource(activity, "server_error", false);
    }

    /**
     * Server timeout alert
     */
    public static void doServerTimeout(Activity activity){
    	doAlertResource(activity,"server_timeout", false);
    }
}
