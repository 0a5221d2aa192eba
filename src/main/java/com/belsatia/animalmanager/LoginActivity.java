package com.belsatia.animalmanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Sign in: the user enters the terminal's phone number, which every command text is sent to and
 * every reply's sender is compared with.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        final EditText loginId = (EditText) findViewById(R.id.login_id);
        findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String _phone = loginId.getText().toString();
                if (_phone.isEmpty()) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_fail_phoneno), Toast.LENGTH_LONG).show();
                    return;
                }
                MainActivity.phoneNumber = _phone;
                finish();
            }
        });
    }
}
