/*
 * Static helpers shared by the activities: server calls for login, logout and tank sync through
 * Volley, credential lookup, a connectivity check, random names and stream reading. All state
 * lives in the private "main" preferences under "iofish.email", "iofish.token", "iofish.tanks" and
 * "iofish.files". login and logout write these keys, syncTanks replaces the tank list, and the
 * activities read them. Every server call is a GET to api() plus an endpoint name, with the
 * credentials as query parameters. Its JSON reply's "status" boolean decides success, and "msg"
 * carries the error text.
 */
package com.cydemex.iofish.vusitup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class VuSitupHelper {

    // base address of the server's api; the JVM property iofish.api replaces it
    public static String api() {
        // The property is read on every call, so setting it before a request redirects all
        // endpoints; the base must end in a slash because endpoint names are appended directly.
        return System.getProperty("iofish.api", "https://app.aquaplatform.example/api/");
    }

    // this method updates the stored tank names and ids from the server
    public static void syncTanks(final Context context) {

        // ref on shared prefs (non-volatile storage)
        final SharedPreferences sharedPref = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        // request tanks
        RequestQueue queue = Volley.newRequestQueue(context);
        // Query parameters are appended to the endpoint; the email is percent-encoded because
        // addresses may contain characters such as "+" that a query would otherwise misread.
        String url = api() + "iofish-tanks";

        // add credentials to url
        url += "?email="+ Uri.encode(getEmail(context));
        url += "&token="+ getToken(context);

        // inform user what is going on
        Toast.makeText(context, "Sincronizando...", Toast.LENGTH_LONG).show();

        // Request a JSON response from the provided URL.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("status")) {
                                // The tank array replaces the stored one as a whole, so tanks
                                // removed on the server disappear locally; Import reads "name" and
                                // "id" from each element.
                                editor.putString("iofish.tanks", response.getJSONArray("tanks").toString() );
                                editor.apply();
                                Toast.makeText(context, "Tanques sincronizados com sucesso!", Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(context, "Erro: "+response.getString("msg"), Toast.LENGTH_LONG).show();

                        }catch (JSONException e) {Toast.makeText(context, "Erro: "+e.toString(), Toast.LENGTH_LONG).show();}
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // notify error
                Toast.makeText(context, "Erro: "+error.toString(), Toast.LENGTH_LONG).show();
            }
        });
        queue.add(jsonObjectRequest);
    }

    /**
     * Only the local presence of both keys is checked; no request is made to the server.
     */
    public static boolean checkLogin(Context context) {
        // ref to shared pref
        final SharedPreferences sharedPref = context.getSharedPreferences("main", Context.MODE_PRIVATE);

        // get last token
        String token = sharedPref.getString("iofish.token", null);
        String email = sharedPref.getString("iofish.email", null);

        if (token != null && email != null) return true;
        else return false;
    }

    public static void login(final Context context, final String email, final String password, final Intent intent, final TextView mTextView ) {

        // ref on shared prefs (non-volatile storage)
        final SharedPreferences sharedPref = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        // request login
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = api() + "login";

        // add credentials to url
        url += "?email="+ Uri.encode(email);
        url += "&password="+ Uri.encode(password);

        // Request a JSON response from the provided URL.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // check if user has been found
                    try {
                        if (response.getBoolean("status")) {
                            // store user credentials for further use
                            editor.clear();
                            // Editor.clear is applied before the puts whatever the call order, so
                            // a login wipes every key in "main", including stored tanks and
                            // pending files, and then writes the new email and token.
                            editor.putString("iofish.email", email);
                            editor.putString("iofish.token", response.getString("token"));
                            editor.apply();

                            // The calling activity is not finished here, so it stays on the back
                            // stack under the started one.
                            context.startActivity(intent);
                        } else {
                            mTextView.setText(response.getString("msg"));
                            mTextView.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        // A reply without "status" or "token" lands here and is shown with the
                        // same text as a network failure.
                        mTextView.setText("User not registered");
                        mTextView.setVisibility(View.VISIBLE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mTextView.setText("User not registered");
                    mTextView.setVisibility(View.VISIBLE);
                }
            });
        queue.add(jsonObjectRequest);
    }


    public static void logout(final Context context, final Intent intent) {
        // ref on shared prefs (non-volatile storage)
        final SharedPreferences sharedPref = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();

        // get credentials
        String token = sharedPref.getString("iofish.token", null);
        String email = sharedPref.getString("iofish.email", null);

        // do logout at the server
        RequestQueue queue = Volley.newRequestQueue(context);
        String url = api() + "logout";

        // add credentials to url
        url += "?email="+ Uri.encode(email);
        url += "&token="+ token;

        // Request a JSON response from the provided URL.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // clean credentials
                        editor.clear();
                        // Both the success and error callbacks clear all keys, so the user is
                        // signed out locally even when the server cannot be reached; this also
                        // drops the tank and pending-file lists.
                        editor.apply();

                        // jump to login activity
                        context.startActivity(intent);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // clean credentials
                editor.clear();
                editor.apply();

                // jump to login activity
                context.startActivity(intent);
            }
        });
        queue.add(jsonObjectRequest);
    }

    public static String getEmail(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        return sharedPref.getString("iofish.email", null);
    }
    public static String getToken(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        return sharedPref.getString("iofish.token", null);
    }

    public static boolean checkInternet(Context context) {
        // check if has internet connection
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active; a network that is still
        // connecting counts as available, so a later request can still fail.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }


    // this methode will generate a randons strin witth specified size
    public static String getRandomString(int sizeOfRandomString)
    {
        // Each of the 62 symbols is drawn with equal chance; at Import's length of 32 this gives
        // 62^32 possible names, so two imports are unlikely to collide.
        String ALLOWED_CHARACTERS = "0123456789QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm";
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for(int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));

        return sb.toString();
    }

    /**
     * Reads until the stream reports -1 and returns the whole content as one array, so memory
     * grows with the file size; the stream is not closed here and stays the caller's to close.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {

        // buffer to hold the file
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // move file to byte array
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;
        // Example: a 2500-byte stream may arrive as reads of 1024, 1024 and 452 bytes, and only
        // the first len bytes of each read are copied.
        while ((len = inputStream.read(buffer)) != -1)
            byteBuffer.write(buffer, 0, len);

        return byteBuffer.toByteArray();
    }

}
