/*
 * Entry screen. With a network, it skips straight to Dashboard when an email and token are already
 * stored; without a network, it always goes to Dashboard for offline use. Otherwise login passes
 * the typed credentials to VuSitupHelper.login, which opens Dashboard on success.
 */
package com.cydemex.iofish.vusitup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class Login extends AppCompatActivity {

    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        intent = new Intent(this, Dashboard.class);

        // check if user is logged
        if ( VuSitupHelper.checkInternet(this) ){
            // if logged jump to dashboard activity
            if ( VuSitupHelper.checkLogin(this) ){
                this.startActivity(this.intent);
                // finish removes this screen from the back stack, so Back from Dashboard leaves
                // the app instead of returning here.
                this.finish();
            }
        }
        else {
            this.startActivity(this.intent);
            this.finish();
        }
    }

    public void login(View v) {
        // get credentials
        TextView mTextView = findViewById(R.id.textv);
        EditText user_email = findViewById(R.id.user_email);
        EditText user_pass = findViewById(R.id.user_pass);

        VuSitupHelper.login(this, user_email.getText().toString(), user_pass.getText().toString(), this.intent, mTextView);
    }
}
