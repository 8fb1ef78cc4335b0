/*
 * Lists the friends wiped off the grid and lets the user recover one. Both kinds of request go
 * through the same GridManager and arrive at GridEvent, which tells them apart by method. A
 * recovery reply refreshes Main's cells and asks for the list again. Any other reply is parsed as
 * the list and shown on the UI thread.
 */
package com.evvirel.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.GridListener;
import com.evvirel.core.managers.GridManager;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Face;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Profile tab of the friends wiped off the grid (swiped away on the main screen): lists them (52)
 * and recovers one (53), after which the grid is refreshed.
 */
public class ProfileTabWipe extends Activity implements GridListener {
	private GridManager gm;
	private PhotoManager pm;
	private LinearLayout list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MiscUtils.getIDLayout("profile_tab_wipe"));
		list = (LinearLayout) findViewById(MiscUtils.getID("list_wiped"));
		pm = new PhotoManager(AppSettings.db);
		gm = new GridManager(5);
		gm.registerListener(this);
		// The list stays empty until the reply to this request is shown.
		gm.getWipedFaces(AppSettings.gridUrl);
	}

	@Override
	protected void onDestroy() {
		gm.stop();
		gm = null;
		pm.stop();
		pm = null;
		super.onDestroy();
	}

	/**
	 * Must run on the UI thread. Every row is rebuilt from the given list, so a refreshed list
	 * replaces all the old rows.
	 */
	private void showFaces(ArrayList<Face> faces) {
		list.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (final Face face : faces) {
			View row = inflater.inflate(MiscUtils.getIDLayout("tag_add_row"), null);
			((TextView) row.findViewById(MiscUtils.getID("row_name"))).setText(face.cn);
			ImageLoader.getInstance().displayImage(pm.getPhotoUrl(face, PhotoManager.SIZE_100x100), (ImageView) row.findViewById(MiscUtils.getID("pic")));
			row.findViewById(MiscUtils.getID("bt_recover")).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The row stays on screen until the list is fetched again after this request's
					// reply.
					gm.recoverFriend(AppSettings.gridUrl, face.id);
				}
			});
			list.addView(row);
		}
	}

	@Override
	public void GridEvent(GridManager.QueueEntry entry) {
		if (entry.response.equals("ERROR")) {
			Alerts.doServerError(this);
		} else if (entry.response.equals("TIMEOUT")) {
			Alerts.doAlertResource(this, "ERROR0X0002", true);
		} else if (entry.method == GridManager.OPTION_GRID_RECOVER) {
			// Main's cells are refreshed with false, then the list is requested again so the rows
			// follow the server's current list.
			AppSettings.main.updateCells(false);
			gm.getWipedFaces(AppSettings.gridUrl);
		} else {
			try {
				final ArrayList<Face> faces = new ArrayList<Face>();
				JSONArray jsonArr = new JSONArray(new JSONTokener(entry.response));
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jf = jsonArr.getJSONObject(i);
					Face face = new Face();
					// faceid, cn and sn must be present, or the whole reply is rejected with an
					// alert. photopath is optional and feeds the photo URL.
					face.id = jf.getInt("faceid");
					face.cn = jf.getString("cn");
					face.sn = jf.getString("sn");
					if (!jf.isNull("photopath"))
						face.photopath = jf.getString("photopath");
					faces.add(face);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						showFaces(faces);
					}
				});
			} catch (JSONException e) {
				Alerts.doAlertResource(this, "ERROR0X0064", true);
			}
		}
	}
}
