package com.evvirel.view;

import android.app.Activity;

public class ProfileTabWipe extends Activity {
}
