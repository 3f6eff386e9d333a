/*
 * Sends every pending imported file to the server in three stages: a GET for upload settings, an
 * FTP transfer per file, and a GET asking the server to parse each transferred file for its tank.
 * onCreate loads the pending list from the "main" preferences into files and schedules
 * uploadFiles. The Volley reply starts a worker thread that loops over a snapshot of that list,
 * calling ftpUpload and then parseFile; a successful parse reply removes the entry from files and
 * stores the result. Status text from the worker reaches the view through showStatus, while Volley
 * callbacks append to it directly.
 */
package com.cydemex.iofish.vusitup;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Upload extends AppCompatActivity {

    SharedPreferences sharedPref;
    /**
     * Live copy of the pending list; parseFile removes entries from it and writes it back, so it
     * remains the source of what is stored.
     */
    JSONArray files;
    Context context;
    TextView status_text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        context = this;

        // get status view
        status_text = findViewById(R.id.status);
        status_text.setText("");

        try{
            // ref on shared prefs
            sharedPref = this.getSharedPreferences("main", Context.MODE_PRIVATE);

            // array holding files pending upload to the network
            files = new JSONArray( sharedPref.getString("iofish.files", "[]") );

            status_text.append("Sincronizando arquivos: " + String.valueOf( files.length() ) +" pendentes\n...\n" );
        }
        catch (JSONException e) {
            status_text.append(e.toString());
        }

        // lift StrictMode's checks on the main thread (the FTP transfers below run on their own thread)
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                uploadFiles();
            }
        };
        // The upload starts from the main looper about 100 ms after onCreate returns, when the
        // layout and first status line are already in place.
        handler.postDelayed(runnable, 100);
    }


    protected void uploadFiles() {
        // request ftp address for upload
        RequestQueue queue = Volley.newRequestQueue(this.context);
        // The reply is expected to carry "status", the FTP settings that ftpUpload reads ("host",
        // "user", "pass", "path") and a base name under "file".
        String url = VuSitupHelper.api() + "ftp-upload-info";

        // add credentials to url
        url += "?email="+ Uri.encode(VuSitupHelper.getEmail(this.context));
        url += "&token="+ VuSitupHelper.getToken(this.context);

        // Request the details for ftp upload
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            // if we found the ftp details
                            if (response.getBoolean("status")) {
                                // the files as they are now: parse answers remove files from the list meanwhile
                                final JSONArray pending = new JSONArray(files.toString());

                                // ftp transfers block: run them off the main thread
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The base name is read once before the loop, because each
                                        // iteration overwrites "file" in response with that file's
                                        // own name.
                                        try {
                                            // store base file name
                                            String base_file_name = response.getString("file");

                                            // upload all files
                                            for (int i = 0; i < pending.length(); i++) {
                                                // Example: with base name "data.csv", the first file
                                                // (i = 0) is stored as "IOF-0-data.csv" and the
                                                // second as "IOF-1-data.csv"; the same response
                                                // object carries this name into ftpUpload and
                                                // parseFile.
                                                String file_ident = "\n\nArquivo " + String.valueOf(i + 1) + " de " + String.valueOf( pending.length() ) + "\n";

                                                // build file name for upload
                                                response.put("file", "IOF-"+String.valueOf(i)+"-"+base_file_name);

                                                // upload file
                                                if ( ftpUpload( pending.getJSONObject(i).getString("file"), response) )
                                                    // send file to the be parsed
                                                    parseFile(file_ident, response.getString("file"), pending.getJSONObject(i).getString("tank"), pending.getJSONObject(i).getString("file") );
                                                else {
                                                    showStatus(file_ident);
                                                    showStatus("Erro ao fazer upload do arquivo");
                                                }
                                            }
                                        }
                                        catch (JSONException e) {
                                            // exibir erro
                                            showStatus("Erro: " + e.toString());
                                            // Reaching this catch ends the loop, so files after
                                            // the failing one are not attempted in this run.
                                            showStatus("\n\nFim");
                                        }
                                    }
                                }).start();
                            } else {
                                // notify error
                                status_text.append("Falha ao requisitar configurações para submissão dos arquivos");
                                status_text.append("\n\nFim");
                            }
                        }catch (JSONException e) {status_text.append(e.toString());}
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // notify error
                status_text.append( error.toString() );
            }
        });
        queue.add(jsonObjectRequest);
    }

    // appends to the status view from the upload thread
    protected void showStatus(final String text) {
        // A TextView may only be changed on the UI thread, which is why the worker thread posts
        // its appends through here rather than touching status_text itself.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                status_text.append(text);
            }
        });
    }

    protected boolean ftpUpload(String file_path, JSONObject ftpsettings) {

        FTPClient ftpClient = new FTPClient();
        BufferedInputStream buffIn = null;

        try {

            // Each file opens its own connection and session; nothing is reused between iterations
            // of the upload loop.
            ftpClient.connect(InetAddress.getByName( ftpsettings.getString("host") ));
            // A refused login or store is turned into an IOException so that it takes the same
            // catch, which shows the server's reply text and returns false.
            if (!ftpClient.login(ftpsettings.getString("user"), ftpsettings.getString("pass")))
                throw new IOException("FTP login refused: " + ftpClient.getReplyString());
            ftpClient.changeWorkingDirectory( ftpsettings.getString("path") );

            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            // The local name is the random name Import gave the private copy, opened from this
            // app's files directory.
            buffIn = new BufferedInputStream( openFileInput(file_path) );
            // In passive mode the client opens the data connection to the server, which works when
            // the device sits behind NAT.
            ftpClient.enterLocalPassiveMode();
            if (!ftpClient.storeFile(ftpsettings.getString("file"), buffIn))
                throw new IOException("FTP store refused: " + ftpClient.getReplyString());
            buffIn.close();
            ftpClient.logout();
            ftpClient.disconnect();

            return true;

        } catch (IOException e) {showStatus( e.toString()+"\n"); return false;}
        catch (JSONException e) {showStatus( e.toString()+"\n"); return false;}
        finally {
            // release the file and the connection also when a step fails
            try {
                // On success the stream and connection are already closed; the null and
                // isConnected checks make this second release harmless.
                if (buffIn != null) buffIn.close();
                if (ftpClient.isConnected()) ftpClient.disconnect();
            } catch (IOException e) {}
        }
    }

    /**
     * Called from the upload worker thread, it only queues a Volley request whose reply is
     * delivered on the main thread; that is why its listeners append to status_text directly, and
     * why the next transfer starts without waiting for the result. file_name is the name on the
     * FTP server, and file_local_name is the private copy's name, used to find the entry to drop.
     */
    protected void parseFile(final String file_ident, String file_name, String tank_id, final String file_local_name) {
        // ask the server to parse the uploaded file
        RequestQueue queue = Volley.newRequestQueue(this.context);
        String url = VuSitupHelper.api() + "iofish-parse-vusitu";

        // add credentials to url
        url += "?email="+ Uri.encode(VuSitupHelper.getEmail(this.context));
        url += "&token="+ VuSitupHelper.getToken(this.context);
        url += "&file="+ file_name;
        url += "&tank_id="+ tank_id;

        // Request the parsing of the uploaded file
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            status_text.append(file_ident);

                            // Only a successful parse removes the entry, so a failed file stays
                            // pending and is sent again on a later run.
                            if (response.getBoolean("status")) {

                                // update non-volatile storage so it won't sync this file a second time
                                SharedPreferences.Editor editor = sharedPref.edit();
                                // Entries are matched by the private file name, which is random
                                // per import, so normally only this file's entry matches.
                                for (int i = 0; i < files.length(); i++) {
                                    if ( files.getJSONObject(i).getString("file").equals(file_local_name) ) files.remove(i);
                                }
                                // Writing the whole array after each success keeps storage in step
                                // even if later files fail.
                                editor.putString("iofish.files", files.toString());
                                editor.apply();

                                status_text.append("Success\r\n");
                            }
                            else status_text.append("Error: "+response.getString("msg"));

                        }catch (JSONException e) {
                            status_text.append(file_ident);
                            status_text.append("Erro [1] ao interpretar o arquivo\n");
                            status_text.append(e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                status_text.append(file_ident);
                status_text.append("Erro [2] ao interpretar o arquivo\n");
                status_text.append(error.toString());
            }
        });
        queue.add(jsonObjectRequest);
    }
}
