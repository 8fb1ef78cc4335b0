/*
 * Lets the user pick one turf from the list held by AppSettings.placesScreen and returns its id
 * and name to the caller. onCreate copies that list's names and ids into parallel arrays once, and
 * both the adapter and the click handler read only those arrays. The list shows what was there
 * when the screen opened and does not follow later changes. Tapping a row sets RESULT_OK with the
 * extras "turf" and "turfName" and closes the activity.
 */
package com.evvirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.model.Turf;
import com.evvirel.utils.MiscUtils;

public class TurfsScreen extends Activity {
	
	private ListView list;
	/**
	 * CN[i] and IDS[i] describe the same turf, so a list position indexes both arrays.
	 */
	private String[] CN = new String[0];
	private int[] IDS = new int[0];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(MiscUtils.getIDLayout("turfs"));
		list = (ListView)findViewById(MiscUtils.getID("list"));
		final int size = AppSettings.placesScreen.turfs.size();
		IDS = new int[size];
		CN = new String[size];
		for (int i=0;i<size;i++) {
			final Turf tf = AppSettings.placesScreen.turfs.get(i);
			CN[i] = tf.cn;
			IDS[i] = tf.turfId;
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Bundle b = new Bundle();
				final Intent iReturn = new Intent();
				b.putInt("turf", IDS[position]);
				b.putString("turfName", CN[position]);
				iReturn.putExtras(b);
				setResult(RESULT_OK, iReturn);
				finish();
			}
		});
		list.setAdapter(new MyAdapter(getApplication()));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the click listener, which holds a reference to this activity, once the activity is
		// destroyed.
		list.setOnItemClickListener(null);
	}

	private class MyAdapter extends BaseAdapter {
		class ViewHolder {
			TextView name;
		}
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return IDS.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled row and its tagged holder when one is given; otherwise it inflates
		 * turf_row and stores the holder as the row's tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(MiscUtils.getIDLayout("turf_row"), null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(MiscUtils.getID("name"));
				holder.name.setTypeface(AppSettings.textsFont);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag(); 
			}
			holder.name.setText(CN[position]);
			return convertView;
		}
	}
	
}
