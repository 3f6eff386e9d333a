/*
 * Stand-in for the app's server, which can't be had here: a small working replacement
 * of its JSON api (login, logout, iofish-tanks, ftp-upload-info, iofish-parse-vusitu),
 * answered by the JDK's HTTP server, and of the FTP server that files are uploaded to,
 * handed on to Apache FtpServer on port 21. Accounts and their tanks come from
 * stubs/accounts.json; tokens are made at login and dropped at logout.
 * Alone: mvn -q -B test-compile exec:java -Dexec.mainClass=stubs.ApiServer -Dexec.classpathScope=test
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    static ApiServer running;

    final JSONObject accounts;
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final String ftpPass = UUID.randomUUID().toString();
    public final File uploads;
    public final FtpServer ftp;
    public final UserManager users;
    final HttpServer http;

    public ApiServer(String accountsFile, int port) throws Exception {
        accounts = new JSONObject(new String(Files.readAllBytes(new File(accountsFile).toPath()), StandardCharsets.UTF_8));
        File root = Files.createTempDirectory("ftp").toFile();
        uploads = new File(root, "uploads");
        uploads.mkdir();

        BaseUser user = new BaseUser();
        user.setName("iofish");
        user.setPassword(ftpPass);
        user.setHomeDirectory(root.getPath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        users = factory.getUserManager();
        users.save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        ftp = factory.createServer();
        ftp.start();

        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    // the one server of this process, started at the first call; the app's address setting points at it
    public static synchronized ApiServer start() throws Exception {
        if (running == null) {
            running = new ApiServer("stubs/accounts.json", 0);
            System.setProperty("iofish.api", "http://localhost:" + running.http.getAddress().getPort() + "/api/");
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer("stubs/accounts.json", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("api on http://localhost:" + server.http.getAddress().getPort() + "/api/, ftp on port 21");
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject out;
        try {
            out = answer(exchange.getRequestURI().getPath().substring("/api/".length()), q);
        } catch (JSONException | IOException e) {
            out = refuse(e.toString());
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    JSONObject answer(String call, Map<String, String> q) throws JSONException, IOException {
        String email = q.get("email");
        JSONObject user = email == null ? null : accounts.optJSONObject(email);
        if (call.equals("login")) {
            if (user == null || !user.getString("password").equals(q.get("password")))
                return refuse("E-mail ou senha incorretos");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(email, token);
            return new JSONObject().put("status", true).put("token", token);
        }
        if (user == null || q.get("token") == null || !q.get("token").equals(tokens.get(email)))
            return refuse("Sessão inválida, faça login novamente");
        JSONArray tanks = user.getJSONArray("tanks");
        switch (call) {
            case "logout":
                tokens.remove(email);
                return new JSONObject().put("status", true);
            case "iofish-tanks":
                return new JSONObject().put("status", true).put("tanks", tanks);
            case "ftp-upload-info":
                return new JSONObject().put("status", true).put("host", "localhost").put("user", "iofish")
                        .put("pass", ftpPass).put("path", "/uploads").put("file", UUID.randomUUID() + ".csv");
            case "iofish-parse-vusitu":
                boolean own = false;
                for (int i = 0; i < tanks.length(); i++)
                    own |= tanks.getJSONObject(i).getString("id").equals(q.get("tank_id"));
                if (!own) return refuse("Tanque desconhecido");
                File file = new File(uploads, String.valueOf(q.get("file")));
                if (!file.isFile()) return refuse("Arquivo não recebido");
                // a reading export: a header line, then one line a reading
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
                lines.removeIf(l -> l.trim().isEmpty());
                if (lines.size() < 2) return refuse("Arquivo sem leituras");
                return new JSONObject().put("status", true).put("readings", lines.size() - 1);
            default:
                return refuse("Chamada desconhecida: " + call);
        }
    }

    static JSONObject refuse(String msg) {
        return new JSONObject(Map.of("status", false, "msg", msg));
    }
}
