package com.cydemex.iofish.vusitup;

import android.content.Context;
import android.content.SharedPreferences;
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
    JSONArray files;
    Context context;
    TextView status_text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        context = this;

        // get status view
        status_text = (TextView) findViewById(R.id.status);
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

        // network calls below run on the main thread
        if (android.os.Build.VERSION.SDK_INT > 9)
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
        handler.postDelayed(runnable, 100);
    }


    protected void uploadFiles() {
        // request ftp address for upload
        RequestQueue queue = Volley.newRequestQueue(this.context);
        String url = VuSitupHelper.api() + "ftp-upload-info";

        // add credentials to url
        url += "?email="+ VuSitupHelper.getEmail(this.context);
        url += "&token="+ VuSitupHelper.getToken(this.context);

        // Request the details for ftp upload
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // if we found the ftp details
                            if (response.getBoolean("status")) {
                                try {
                                    // store base file name
                                    String base_file_name = response.getString("file");

                                    // upload all files
                                    for (int i = 0; i < files.length(); i++) {
                                        String file_ident = "\n\nArquivo " + String.valueOf(i + 1) + " de " + String.valueOf( files.length() ) + "\n";

                                        // build file name for upload
                                        response.put("file", "IOF-"+String.valueOf(i)+"-"+base_file_name);

                                        // upload file
                                        if ( ftpUpload( files.getJSONObject(i).getString("file"), response) )
                                            // send file to the be parsed
                                            parseFile(file_ident, response.getString("file"), files.getJSONObject(i).getString("tank"), files.getJSONObject(i).getString("file") );
                                        else {
                                            status_text.append(file_ident);
                                            status_text.append("Erro ao fazer upload do arquivo");
                                        }
                                    }
                                }
                                catch (JSONException e) {
                                    // exibir erro
                                    status_text.append("Erro: " + e.toString());
                                    status_text.append("\n\nFim");
                                }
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

    protected boolean ftpUpload(String file_path, JSONObject ftpsettings) {

        FTPClient ftpClient = new FTPClient();

        try {

            ftpClient.connect(InetAddress.getByName( ftpsettings.getString("host") ));
            ftpClient.login(ftpsettings.getString("user"), ftpsettings.getString("pass"));
            ftpClient.changeWorkingDirectory( ftpsettings.getString("path") );

            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            BufferedInputStream buffIn = new BufferedInputStream( openFileInput(file_path) );
            ftpClient.enterLocalPassiveMode();
            ftpClient.storeFile(ftpsettings.getString("file"), buffIn);
            buffIn.close();
            ftpClient.logout();
            ftpClient.disconnect();

            return true;

        } catch (IOException e) {status_text.append( e.toString()+"\n"); return false;}
        catch (JSONException e) {status_text.append( e.toString()+"\n"); return false;}
    }

    protected void parseFile(final String file_ident, String file_name, String tank_id, final String file_local_name) {
        // ask the server to parse the uploaded file
        RequestQueue queue = Volley.newRequestQueue(this.context);
        String url = VuSitupHelper.api() + "iofish-parse-vusitu";

        // add credentials to url
        url += "?email="+ VuSitupHelper.getEmail(this.context);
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

                            if (response.getBoolean("status")) {

                                // update non-volatile storage so it won't sync this file a second time
                                SharedPreferences.Editor editor = sharedPref.edit();
                                for (int i = 0; i < files.length(); i++) {
                                    if ( files.getJSONObject(i).getString("file").equals(file_local_name) ) files.remove(i);
                                }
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
