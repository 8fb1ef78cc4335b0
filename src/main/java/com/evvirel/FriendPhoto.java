/*
 * Shows a full-size photo for the Face passed in the "face" extra and closes when the photo is
 * tapped. A check-in photo URL is served from the IconsManager cache when present and is otherwise
 * requested, with this activity as listener. Without such a URL, ImageLoader loads the 480x800 URL
 * from PhotoManager. The loading indicator is hidden at once only for a cached icon. The
 * PhotoEvent and IconEvent callbacks set the bitmap and update the indicator on the UI thread.
 */
package com.evvirel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.core.managers.IconListener;
import com.evvirel.core.managers.IconsManager;
import com.evvirel.core.managers.PhotoListener;
import com.evvirel.core.managers.PhotoManager;
import com.evvirel.model.Face;
import com.evvirel.utils.Alerts;
import com.evvirel.utils.MiscUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FriendPhoto extends Activity implements PhotoListener, IconListener {
	
	private ImageView photo;
	private PhotoManager pm;
	private IconsManager im;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//para cambiar la barra de titulo
		TextView titleTV = (TextView) getWindow().findViewById(android.R.id.title);
		if (titleTV != null) {
			ViewParent titlebar = titleTV.getParent();
			if (titlebar != null && titlebar instanceof View) {
				View titleView = (View) titlebar;
				titleView.setBackgroundColor(getResources().getColor(MiscUtils.getIDDrawable("titlebarcolor")));
				titleTV.setTypeface(AppSettings.titlesFont);
				if (AppSettings.useTitleShadow){
					titleTV.setShadowLayer(1, -1, -1, Color.parseColor("#000000"));
				}
			}
		}
	
		setContentView(MiscUtils.getIDLayout("friend_photo"));

		photo = (ImageView) findViewById(MiscUtils.getID("friend_full"));
		
		photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// The intent must carry extras with a Face under "face"; both are used without a null
		// check.
		Face fc = ((Face) getIntent().getExtras().getSerializable("face"));		
		
		pm = new PhotoManager(AppSettings.db);
		im = new IconsManager(AppSettings.dbicons);
		
		Bitmap bm = null;
		
		if (fc.checkinphotourl != null) {
			bm = im.getIcon(fc.checkinphotourl);
			if (bm != null) {
				photo.setImageBitmap(bm);
			} else {
				im.postRequestIcon(fc.checkinphotourl, this);
			}
		} else {
			ImageLoader.getInstance().displayImage(pm.getPhotoUrl(fc, PhotoManager.SIZE_480x800), photo);
		}
		
		// bm is non-null only when the check-in icon was already cached, so only then is the
		// indicator hidden at once.
		if (bm != null){
			findViewById(MiscUtils.getID("view_loading")).setVisibility(View.GONE);
		} else {
			RotateAnimation loadingAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			loadingAnim.setDuration(1000);
			loadingAnim.setRepeatCount(RotateAnimation.INFINITE);

			findViewById(MiscUtils.getID("view_loading")).setVisibility(View.VISIBLE);
			findViewById(MiscUtils.getID("view_loading")).startAnimation(loadingAnim);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The drawable is cast to BitmapDrawable, so the image set on the view must be one; its
		// bitmap is recycled on exit.
		if (((BitmapDrawable) photo.getDrawable()) != null) {
			(((BitmapDrawable) photo.getDrawable()).getBitmap()).recycle();
		}

		// Stops both managers so no later callback reaches this destroyed activity.
		pm.stop();
		pm = null;
		
		im.stop();
		im = null;
		

		photo.setOnClickListener(null);
		photo = null;

	}
	
	
	
	/**
	 * On "OK" the bitmap is shown and the indicator hidden. Otherwise a server error is shown and
	 * the animation stops, but the indicator stays visible.
	 */
	public void PhotoEvent(final PhotoManager.QueuePhotoEntry entry) {
		if (entry.response.equals("OK")){
			runOnUiThread(new Runnable() {
				public void run() {
					photo.setImageBitmap(entry.photo);
					findViewById(MiscUtils.getID("view_loading")).setVisibility(View.GONE);
					findViewById(MiscUtils.getID("view_loading")).clearAnimation();
				}
			});
		} else {
			Alerts.doServerError(this);
			runOnUiThread(new Runnable() {
				public void run() {
					findViewById(MiscUtils.getID("view_loading")).clearAnimation();
				}
			});
		}
	}

	@Override
	public void IconEvent(final IconsManager.QueueIconEntry entry) {
		if (entry.response.equals("OK")){
			runOnUiThread(new Runnable() {
				public void run() {
					photo.setImageBitmap(entry.photo);
					findViewById(MiscUtils.getID("view_loading")).setVisibility(View.GONE);
					findViewById(MiscUtils.getID("view_loading")).clearAnimation();
				}
			});
		} else {
			Alerts.doServerError(this);
			runOnUiThread(new Runnable() {
				public void run() {
					findViewById(MiscUtils.getID("view_loading")).clearAnimation();
				}
			});
		}
		
	}
}
