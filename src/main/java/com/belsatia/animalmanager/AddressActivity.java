/*
 * Shows the address screen by inflating the address layout; it holds no other state or logic.
 */
package com.belsatia.animalmanager;

import android.app.Activity;
import android.os.Bundle;

public class AddressActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address);
    }
}
