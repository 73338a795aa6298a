/*
 * An Activity that closes itself as soon as it is created, so launching it shows no screen of its
 * own.
 */
package com.gartanor.types;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
	
	final int SIMPLE_NOTIFICATION_ID = 1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            finish();
    }

}
