package com.belsatia.animalmanager;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the user manual layout only; this screen keeps no state and has no handlers.
 */
public class UserMenualActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usermenual);
    }
}
