package com.evvirel;

import android.app.Activity;

public class BellsScreen extends Activity {
	public void updateBellsUI() {
	}
}
