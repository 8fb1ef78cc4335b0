package com.evvirel;

import android.app.Activity;

public class Checkins extends Activity {
}
