/*
 * Receives a file shared from another app, copies it into app-private storage under a random
 * 32-character name, and records it in the pending-file list that Upload later sends, together
 * with the id of the tank chosen in a spinner. onCreate fills the spinner from the tank list last
 * stored by a sync. importFile then reads the selection, calls saveFile (which calls copyFile) and
 * appends {file, tank} to the "iofish.files" JSON array. Progress and errors are appended to the
 * status view rather than shown as dialogs.
 */
package com.cydemex.iofish.vusitup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Import extends AppCompatActivity {

    /**
     * Kept from onCreate so saveFile can read the shared stream later, when the user presses the
     * import button.
     */
    Intent intent;
    String action;
    Spinner tanks_spinner;
    TextView status_text;
    Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        context = this;

        // get intent
        intent = getIntent();
        action = intent.getAction();

        // get status view
        status_text = findViewById(R.id.status);

        // get spinner
        tanks_spinner = findViewById(R.id.tanks);

        try {
            // populate spinner with options saved from sync
            populateSpinner();
        }catch (JSONException e) {Toast.makeText(this, "Erro: "+e.toString(), Toast.LENGTH_LONG).show();}

    }


    protected String saveFile() {
        Uri file_uri = null;
        // A single share carries one Uri; for a multiple share only the first item is taken, so
        // the other shared files are not imported.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action))
            file_uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action))
            file_uri = (Uri) intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);

        // generte new file name
        String private_file = VuSitupHelper.getRandomString(32);
        try {
            status_text.append("ID do arquivo:\n"+private_file+"\n\n");
            // move file
            copyFile(file_uri, private_file);
            status_text.append("Arquivo copiado com sucesso.\n" );
        }
        catch (IOException e) {e.printStackTrace(); status_text.append("Erro ao copiar o arquivo:\n"+e.toString()+"\n"); return null;}

        return private_file;
    }

    protected void copyFile(Uri source_uri, String dest) throws IOException {
        byte[] temp;
        // The whole source is read into memory before the private file is opened, so a read
        // failure never creates a destination file.
        try (InputStream in = getContentResolver().openInputStream(source_uri)) {
            temp = VuSitupHelper.readBytes( in );
        }

        // MODE_PRIVATE overwrites any existing file of the same name; Upload later opens the copy
        // by this name through openFileInput.
        try (FileOutputStream out = openFileOutput(dest, Context.MODE_PRIVATE)) {
            out.write(temp);
        }
    }

    protected void populateSpinner() throws JSONException {
        // get stored tanks from shared prefs
        SharedPreferences sharedPref = this.getSharedPreferences("main", Context.MODE_PRIVATE);

        // array to hold the drop down options
        List<String> tank_names = new ArrayList<String>();
        // Each stored tank is an object with at least "name" and "id"; the spinner lists the names
        // in array order, and importFile relies on that order to map the selection back to an
        // index.
        JSONArray tanks = new JSONArray( sharedPref.getString("iofish.tanks", "[]") );
        for (int i = 0; i< tanks.length(); i++)
            tank_names.add( tanks.getJSONObject(i).getString("name") );

        ArrayAdapter<String> spinner_adpater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tank_names);
        tanks_spinner.setAdapter(spinner_adpater);
    }

    public void importFile(View view) {

        try {

            // ref on shared prefs (non-volatile storage)
            SharedPreferences sharedPref = this.getSharedPreferences("main", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // array holding files pending upload to the cloud
            JSONArray files = new JSONArray( sharedPref.getString("iofish.files", "[]") );
            // For an ArrayAdapter the item id is the position, so the selection below indexes this
            // array at the place it was listed; with no tanks stored that lookup throws a
            // JSONException, which the catch reports.
            JSONArray tanks = new JSONArray( sharedPref.getString("iofish.tanks", "[]") );

            // populate new file info
            JSONObject tank_obj = tanks.getJSONObject((int) tanks_spinner.getSelectedItemId());
            JSONObject file_obj = new JSONObject();

            status_text.append("Tanque selecionado:\n"+tank_obj.getString("name")+"\n\n");
            String private_file = saveFile();
            // A failed copy has already been reported by saveFile, and returning here leaves the
            // stored list unchanged.
            if (private_file == null) return;
            file_obj.put("file", private_file);
            file_obj.put("tank", tank_obj.getString("id"));

            // update shared prefs with the new files list
            files.put(file_obj);
            // Duplicates are not checked, so importing the same share twice creates two private
            // copies and two entries.
            editor.putString("iofish.files", files.toString());
            editor.apply();

            status_text.append("Importação realizada com suceso!\n");
            status_text.append("Arquivos para submissão: "+files.length());

        } catch(JSONException e) {e.printStackTrace(); status_text.append("Erro: "+e.toString()+"\n");}

    }


}
