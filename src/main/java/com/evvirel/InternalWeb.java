package com.evvirel;

import android.app.Activity;

public class InternalWeb extends Activity {
}
