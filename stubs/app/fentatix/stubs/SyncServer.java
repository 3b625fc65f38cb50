/*
 * Stand-in for the family's sync server, which can't be had here: a small working server on this
 * machine (127.0.0.1) for Watch and the tests. POST /sync with "authorization: Bearer <serverKey>"
 * naming the family and the body {"since": n, "changes": {name: sealed text or null}} stores each
 * change at the family's next revision (null is a tombstone) and answers
 * {"rev": newest, "docs": {name: text or null}} with every document changed after since; a since
 * past the newest revision gets every document and "all": true.
 */
package app.fentatix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncServer {

    /** A stored document: the revision it changed at and its sealed text, null when deleted. */
    private static final class Doc {
        final int rev;
        final String text;
        Doc(int rev, String text) { this.rev = rev; this.text = text; }
    }

    /** Each family's documents in the order they were first stored, and its newest revision. */
    private final Map<String, Map<String, Doc>> families = new HashMap<>();
    private final Map<String, Integer> newest = new HashMap<>();
    private final HttpServer http;

    /** Serves on this machine at the port of the given http://127.0.0.1:port/sync address. */
    public SyncServer(String url) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
        http.createContext("/sync", this::sync);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void sync(HttpExchange x) throws IOException {
        try (x) {
            String auth = x.getRequestHeaders().getFirst("authorization");
            if (!"POST".equals(x.getRequestMethod())) { answer(x, 405, ""); return; }
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) { answer(x, 401, ""); return; }
            JSONObject body;
            try { body = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }
            catch (JSONException e) { answer(x, 400, "not JSON"); return; }
            answer(x, 200, apply(auth.substring(7), body).toString());
        }
    }

    private synchronized JSONObject apply(String family, JSONObject body) throws IOException {
        try {
            Map<String, Doc> docs = families.computeIfAbsent(family, f -> new LinkedHashMap<>());
            int rev = newest.getOrDefault(family, 0);
            JSONObject changes = body.optJSONObject("changes");
            if (changes != null && changes.length() > 0) {
                rev++;
                for (Iterator<String> names = changes.keys(); names.hasNext(); ) {
                    String name = names.next();
                    docs.put(name, new Doc(rev, changes.isNull(name) ? null : changes.getString(name)));
                }
                newest.put(family, rev);
            }
            int since = body.optInt("since");
            boolean all = since > rev;
            JSONObject out = new JSONObject();
            for (Map.Entry<String, Doc> d : docs.entrySet())
                if (all || d.getValue().rev > since)
                    out.put(d.getKey(), d.getValue().text == null ? JSONObject.NULL : d.getValue().text);
            JSONObject reply = new JSONObject().put("rev", rev).put("docs", out);
            return all ? reply.put("all", true) : reply;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("content-type", "application/json");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
