/*
 * Drives each screen of the app under Robolectric against ApiServer, then checks what ends up in
 * the "main" SharedPreferences, on screen, in toasts and in the server's uploads folder. The
 * static helpers build on one another. open resolves an intent to an activity through the
 * manifest. logIn and loggedIn go through Login, dashboard and upload open the later screens, and
 * pending seeds the file list that Dashboard counts and Upload sends. Server answers reach the
 * screens only after await has run the main looper, so every check on them follows an await or
 * awaitToast. dashboard and upload rely on the email and token that loggedIn stores, so tests
 * using them call loggedIn first.
 */
package com.cydemex.iofish.vusitup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

// Each job of the app, through its screens, against the server replacement in stubs/
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static final String EMAIL = "ana@iofish.example";
    static ApiServer server;

    @Before
    public void server() throws Exception {
        // ApiServer.start builds the server only on its first call and returns that same one
        // afterwards, so accounts, tokens and uploaded files carry over between tests; it also
        // sets the iofish.api property the app uses as its address.
        server = ApiServer.start();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("main", Context.MODE_PRIVATE);
    }

    // the activity that Android starts for this intent, as the manifest joins them
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        // resolveActivity matches the intent against the manifest's intent filters, and Android
        // returns null when nothing matches, which ends here in a NullPointerException; setup()
        // takes the activity through create, start and resume. The cast is unchecked, so a caller
        // expecting the wrong screen type fails with a ClassCastException where it stores the
        // result.
        String name = context().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
    }

    static Login launch() throws Exception {
        // This is the manifest's launcher intent; casting the result to Login holds only while
        // Login stays the launcher activity.
        return open(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    // runs the main looper while the app's requests go to the server, until done holds
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms of real time so the app's request threads and the server can
        // progress, then advances the main looper 50 ms so callbacks posted to the main thread
        // run; the 20000 ms deadline allows at most about 1000 rounds.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Button button(View view, String label) {
        // Depth-first search in child order, returning the first Button whose text equals label
        // exactly; null when none does.
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static void press(Activity activity, String label) {
        // performClick returns true only when the button has a click listener, so this also fails
        // for a button shown without one; a label not found ends in a NullPointerException.
        assertTrue(button(activity.getWindow().getDecorView(), label).performClick());
    }

    static Login logIn(String email, String password) throws Exception {
        Login login = launch();
        ((EditText) login.findViewById(R.id.user_email)).setText(email);
        ((EditText) login.findViewById(R.id.user_pass)).setText(password);
        // Returns right after the press; the login request finishes later, so callers must await
        // its outcome.
        press(login, "Entrar");
        return login;
    }

    static void loggedIn() throws Exception {
        Login login = logIn(EMAIL, "tilapia");
        // Consumes the intent Login started once the server has answered, which for a good
        // password is Dashboard with the credentials already stored.
        await(() -> shadowOf(login).getNextStartedActivity() != null);
    }

    static Dashboard dashboard() throws Exception {
        // Opened directly rather than through Login, so it works from whatever credentials are in
        // the preferences.
        return open(new Intent(context(), Dashboard.class));
    }

    // a file waiting in iofish.files, in the app's private files
    static void pending(String file, String content, String tank) throws Exception {
        Files.write(new File(context().getFilesDir(), file).toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Replaces the whole list with this one entry; for example pending("a", "x", "11") stores
        // [{"file":"a","tank":"11"}]. apply() updates the in-memory preferences at once, so the
        // screen opened next sees the entry.
        prefs().edit().putString("iofish.files", "[{\"file\":\"" + file + "\",\"tank\":\"" + tank + "\"}]").apply();
    }

    static Upload upload() throws Exception {
        Dashboard dashboard = dashboard();
        press(dashboard, "Enviar arquivos");
        // The Upload screen comes from the intent Dashboard started on the press, and setup()
        // starts it sending at once.
        return open(shadowOf(dashboard).getNextStartedActivity());
    }

    // presses Sair on Dashboard: back to Login, with the credentials cleared
    static void logOutToLogin() throws Exception {
        Dashboard dashboard = dashboard();
        press(dashboard, "Sair");
        // The logout request answers asynchronously; peek waits for the started intent without
        // consuming it, so the next line can still take it.
        await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        assertEquals(Login.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // Every key is gone, not only the email and token, so the tanks and the file list are
        // dropped too.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void startShowsLoginFormUntilLoggedIn() throws Exception {
        Login login = launch();
        // With nothing stored, Login starts no other screen and stays open on its form.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.user_email).isShown());
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginStoresCredentialsAndOpensDashboard() throws Exception {
        Login login = logIn(EMAIL, "tilapia");
        // peek leaves the intent queued, so getNextStartedActivity on the next line still returns
        // it.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(Dashboard.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(EMAIL, prefs().getString("iofish.email", null));
        // ApiServer makes the token from a UUID with its four dashes removed: 36 characters less 4
        // gives 32.
        assertEquals(32, prefs().getString("iofish.token", "").length());

        // logged in, the next start goes to Dashboard at once
        Login again = launch();
        // With a token stored, Login forwards at once, with no server call to wait for, and
        // finishes itself.
        assertEquals(Dashboard.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void dashboardShowsUserPendingCountAndSyncsAtOnce() throws Exception {
        loggedIn();
        pending("a", "x", "11");
        Dashboard dashboard = dashboard();
        assertEquals(EMAIL, text(dashboard, R.id.user_email));
        assertEquals("Submissões pendentes: 1", text(dashboard, R.id.submissions));
        // Dashboard syncs tanks on opening with no press, and the test waits for that sync to
        // store iofish.tanks.
        await(() -> prefs().contains("iofish.tanks"));

        prefs().edit().putString("iofish.files", "[]").apply();
        // onResume is called directly to show that the count is read again from the preferences;
        // after the list is emptied it drops from 1 to 0.
        dashboard.onResume();
        assertEquals("Submissões pendentes: 0", text(dashboard, R.id.submissions));
    }

    @Test
    public void syncTanksStoresTheUsersTanks() throws Exception {
        loggedIn();
        Dashboard dashboard = dashboard();
        awaitToast("Tanques sincronizados com sucesso!");
        prefs().edit().remove("iofish.tanks").apply();
        // The automatic sync on opening has already shown this text; resetting the toasts means
        // the next awaitToast passes only when the pressed sync succeeds.
        ShadowToast.reset();

        press(dashboard, "Sincronizar tanques");
        awaitToast("Tanques sincronizados com sucesso!");
        JSONArray tanks = new JSONArray(prefs().getString("iofish.tanks", null));
        assertEquals(2, tanks.length());
        // Index 1 is the second of the account's two tanks, in the order the server sends them.
        assertEquals("Tanque A2", tanks.getJSONObject(1).getString("name"));
    }

    @Test
    public void logoutClearsCredentialsAndReturnsToLogin() throws Exception {
        loggedIn();
        logOutToLogin();
    }

    @Test
    public void uploadSendsPendingFilesAndClearsThem() throws Exception {
        // The uploads folder belongs to the shared server and may hold files from earlier tests,
        // so it is emptied before one arrival is counted.
        for (File old : server.uploads.listFiles()) old.delete();
        loggedIn();
        pending("local1", "Data,Temperatura\n2026-12-01 10:00,24.5\n", "12");
        Upload upload = upload();
        await(() -> text(upload, R.id.status).contains("Success"));
        // After a successful send the entry is removed and the list stored back as an empty array.
        assertEquals("[]", prefs().getString("iofish.files", null));

        File[] arrived = server.uploads.listFiles((dir, name) -> name.startsWith("IOF-0-"));
        assertEquals(1, arrived.length);
        assertEquals("Data,Temperatura\n2026-12-01 10:00,24.5\n", new String(Files.readAllBytes(arrived[0].toPath()), StandardCharsets.UTF_8));
    }

    // Upload, recording on which thread it sends each file by FTP
    public static class UploadProbe extends Upload {
        /**
         * Written on whichever thread sends the file and read by the test thread, hence volatile.
         * It stays null until ftpUpload runs, so the final assertFalse throws on unboxing if no
         * file was sent.
         */
        volatile Boolean ftpOnMainThread;

        @Override
        protected boolean ftpUpload(String file_path, JSONObject ftpsettings) {
            ftpOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            return super.ftpUpload(file_path, ftpsettings);
        }
    }

    @Test
    public void uploadSendsFilesOffTheMainThread() throws Exception {
        loggedIn();
        pending("local4", "Data,pH\n2026-12-04,7.0\n", "11");
        // Built directly rather than through Dashboard so that this subclass is the activity that
        // sends.
        UploadProbe upload = Robolectric.buildActivity(UploadProbe.class).setup().get();
        await(() -> text(upload, R.id.status).contains("Success"));
        assertFalse(upload.ftpOnMainThread);
    }

    @Test
    public void importCopiesTheSharedFileForTheChosenTank() throws Exception {
        // Tanks are seeded directly, so this import needs no login or sync.
        prefs().edit().putString("iofish.tanks", "[{\"id\":\"21\",\"name\":\"Viveiro B1\"},{\"id\":\"22\",\"name\":\"Viveiro B2\"}]").apply();
        File shared = File.createTempFile("leituras", ".csv");
        Files.write(shared.toPath(), "Data,pH\n2026-12-02,7.1\n".getBytes(StandardCharsets.UTF_8));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));

        // open resolves this ACTION_SEND intent with a text/csv type through the manifest, which
        // must route it to Import.
        Import screen = open(send);
        Spinner tanks = screen.findViewById(R.id.tanks);
        assertEquals(2, tanks.getCount());
        assertEquals("Viveiro B1", tanks.getItemAtPosition(0));
        // Position 1 shows the second tank, so the entry recorded must carry its id "22", not the
        // name shown.
        tanks.setSelection(1);
        press(screen, "Importar");

        JSONArray files = new JSONArray(prefs().getString("iofish.files", null));
        assertEquals(1, files.length());
        String name = files.getJSONObject(0).getString("file");
        // The copy is stored under a new 32-character alphanumeric name in the app's files, not
        // under the shared file's name.
        assertTrue(name.matches("[0-9A-Za-z]{32}"));
        assertEquals("22", files.getJSONObject(0).getString("tank"));
        assertEquals("Data,pH\n2026-12-02,7.1\n", new String(Files.readAllBytes(new File(context().getFilesDir(), name).toPath()), StandardCharsets.UTF_8));
        assertTrue(text(screen, R.id.status).contains("Importação realizada com suceso!"));
    }
}
