/*
 * Checks how the app behaves when the server refuses or cannot be reached, when there is no
 * network, and when a shared file cannot be read. It reuses AppTest's helpers and the same shared
 * ApiServer. Tests point the app at an unreachable address through the iofish.api property, or
 * suspend and lock the FTP server. The restore step and the finally blocks put both back, because
 * the server and that property outlive each test.
 */
package com.cydemex.iofish.vusitup;

import static com.cydemex.iofish.vusitup.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

// The error paths that the jobs rest on
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

    /**
     * Nothing answers on this address, so every request the app makes to it fails to connect.
     */
    static final String DOWN = "http://localhost:1/api/";
    String api;

    @Before
    public void server() throws Exception {
        server = ApiServer.start();
        // Saved here because ApiServer.start sets the property only when it first creates the
        // server; without the restore after each test, later tests would keep the unreachable
        // address.
        api = System.getProperty("iofish.api");
    }

    @After
    public void restore() {
        System.setProperty("iofish.api", api);
    }

    @Test
    public void loginErrorsShowOnTheForm() throws Exception {
        Login login = logIn(EMAIL, "wrong");
        await(() -> login.findViewById(R.id.textv).getVisibility() == View.VISIBLE);
        // The server's refusal message for a bad password is shown as it arrives, and Login starts
        // no other screen.
        assertEquals("E-mail ou senha incorretos", text(login, R.id.textv));
        assertNull(shadowOf(login).getNextStartedActivity());

        System.setProperty("iofish.api", DOWN);
        Login offline = logIn(EMAIL, "tilapia");
        await(() -> offline.findViewById(R.id.textv).getVisibility() == View.VISIBLE);
        // When the server cannot be reached at all, the form shows this text rather than any
        // server message, and no token is stored.
        assertEquals("User not registered", text(offline, R.id.textv));
        assertNull(prefs().getString("iofish.token", null));
    }

    @Test
    public void offlineStartGoesToDashboardInOfflineMode() throws Exception {
        // With no active network, Login forwards to Dashboard even though no credentials are
        // stored.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Login login = launch();
        assertEquals(Dashboard.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        dashboard();
        assertEquals("Sem conexão com a internet. Modo offline.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncWithATokenTheServerDoesNotKnowShowsTheError() throws Exception {
        // A well-formed 32-character token that ApiServer never issued, so its check against the
        // tokens it gave out refuses the sync.
        prefs().edit().putString("iofish.email", EMAIL).putString("iofish.token", "0123456789abcdef0123456789abcdef").apply();
        dashboard();
        // The app prefixes the server's refusal message with "Erro: " and stores no tanks.
        awaitToast("Erro: Sessão inválida, faça login novamente");
        assertFalse(prefs().contains("iofish.tanks"));
    }

    @Test
    public void logoutClearsCredentialsWhenTheServerFails() throws Exception {
        loggedIn();
        System.setProperty("iofish.api", DOWN);
        // The logout request fails, yet the credentials must still be cleared and Login shown.
        logOutToLogin();
    }

    @Test
    public void uploadWhoseFtpTransferFailsKeepsTheFilePending() throws Exception {
        loggedIn();
        pending("local2", "Data,pH\n2026-12-03,6.9\n", "11");
        // Suspended so the transfer fails; the finally block resumes it so later tests can upload
        // again.
        server.ftp.suspend();
        try {
            Upload upload = upload();
            await(() -> text(upload, R.id.status).contains("Erro ao fazer upload do arquivo"));
        } finally {
            server.ftp.resume();
        }
        assertEquals(1, new JSONArray(prefs().getString("iofish.files", null)).length());

        // the FTP server refuses the store: no parse is asked for a file that isn't there
        BaseUser user = (BaseUser) server.users.getUserByName("iofish");
        user.setAuthorities(List.of());
        // Saved back to the user manager so the FTP server applies the empty permission list to
        // the next login; the finally block restores write permission for later tests.
        server.users.save(user);
        try {
            Upload upload = upload();
            await(() -> text(upload, R.id.status).contains("Erro ao fazer upload do arquivo"));
        } finally {
            user.setAuthorities(List.of(new WritePermission()));
            server.users.save(user);
        }
        // Both failed attempts leave the single entry in the list, ready to be sent again.
        assertEquals(1, new JSONArray(prefs().getString("iofish.files", null)).length());
    }

    @Test
    public void importOfASharedFileThatCannotBeReadRecordsNothing() throws Exception {
        prefs().edit().putString("iofish.tanks", "[{\"id\":\"21\",\"name\":\"Viveiro B1\"}]").apply();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/nonexistent/leituras.csv")));
        Import screen = open(send);
        press(screen, "Importar");
        // The key is never written, so a failed copy leaves no entry pointing to a missing file.
        assertFalse(prefs().contains("iofish.files"));
        assertFalse(text(screen, R.id.status).contains("Importação realizada com suceso!"));
    }

    @Test
    public void fileTheServerRefusesToParseStaysPending() throws Exception {
        loggedIn();
        // A header line with no reading lines after it, which ApiServer refuses because fewer than
        // two non-blank lines remain.
        pending("local3", "Data,pH\n", "11");
        Upload upload = upload();
        await(() -> text(upload, R.id.status).contains("Error: Arquivo sem leituras"));
        // The transfer succeeds but the parse is refused, so the entry stays in the list.
        assertEquals(1, new JSONArray(prefs().getString("iofish.files", null)).length());
    }
}
