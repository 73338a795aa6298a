/*
 * Activity whose creation step only runs the platform's base setup, declaring a text view field
 * and a string array field.
 */
package com.gartanor.wall;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LemonWall extends Activity {
    private TextView mSelected;
    private String[] mLocations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
