package com.evvirel;

import android.app.Activity;

public class ContactScreen extends Activity {
}
