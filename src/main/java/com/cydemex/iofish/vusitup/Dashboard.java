/*
 * Home screen after sign-in: it shows the stored email and the number of entries in the
 * pending-file list kept in the "main" preferences. When a network is present it also starts a
 * tank-list sync at creation. Its buttons hand logout, tank sync and the upload screen over to
 * VuSitupHelper and Upload. onResume recounts the pending list so the figure reflects files that
 * Upload removed or Import added.
 */
package com.cydemex.iofish.vusitup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

public class Dashboard extends AppCompatActivity {

    Intent logout_intent;
    Intent sync_intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        logout_intent = new Intent(this, Login.class);
        sync_intent = new Intent(this, Upload.class);

        TextView user_text = findViewById(R.id.user_email);
        user_text.setText( VuSitupHelper.getEmail(this) );

        updateSyncStatus();

        if (VuSitupHelper.checkInternet(this))
            VuSitupHelper.syncTanks(this);
        else
            Toast.makeText(this, "Sem conexão com a internet. Modo offline.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        // The count is refreshed here because returning from Upload, which deletes parsed files
        // from the list, resumes this activity without recreating it.
        updateSyncStatus();
    }

    public void doLogout(View v) {
        VuSitupHelper.logout(this, logout_intent);
    }

    public void uploadFiles(View v) {
        // Do something in response to button
        startActivity(sync_intent);
    }

    public void syncTanks(View v) {
        if (VuSitupHelper.checkInternet(this))
            VuSitupHelper.syncTanks(this);
        else
            Toast.makeText(this, "Sem conexão com a internet. Modo offline.", Toast.LENGTH_LONG).show();
    }

    public void updateSyncStatus() {
        try {
            SharedPreferences sharedPref = getSharedPreferences("main", Context.MODE_PRIVATE);
            // A missing key yields "[]", so an empty list shows 0; a malformed stored value lands
            // in the catch and leaves the label unchanged.
            JSONArray files = new JSONArray( sharedPref.getString("iofish.files", "[]") );
            TextView status_text = findViewById(R.id.submissions);
            status_text.setText( "Submissões pendentes: ");
            status_text.append( String.valueOf( files.length() ) );
        } catch (JSONException e) {e.printStackTrace();}
    }
}
