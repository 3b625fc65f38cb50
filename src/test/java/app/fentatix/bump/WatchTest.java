/*
 * Exercises the background news check end to end. A SyncServer bound to the bump.sync.url port
 * answers the app's sync requests, and partner posts sealed documents to it as the other phone
 * would. runJob starts the Watch job service and waits until it finishes. Before each test the
 * page hands setWatch its info at the server's newest revision and the activity is sent to the
 * background, so only documents posted afterwards count as news. The tests read the notifications,
 * their tap targets and the watch preferences the check leaves behind.
 */
package app.fentatix.bump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import app.fentatix.stubs.SyncServer;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** News from the other phone and push, against the sync server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private static final String URL = System.getProperty("bump.sync.url");
    private static final SecureRandom RANDOM = new SecureRandom();

    private SyncServer server;
    private ActivityController<MainActivity> app;
    private MainActivity.Bridge page;
    private Sealed family;
    private String secret;

    @Before public void leaveTheAppWatching() throws Exception {
        server = new SyncServer(URL);
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        secret = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        family = new Sealed(secret);
        // The page last synced at revision 1; the partner's news comes after it
        int rev = partner(new JSONObject().put("plan", JSONObject.NULL));
        app = LaunchTest.launch(null);
        page = LaunchTest.bridge(app.get());
        // setWatch is what schedules job 1, which runJob asserts is pending. Stopping the activity
        // afterwards matters because, as the fourth test shows, the job does no work while the app
        // is in front.
        page.setWatch(info(rev, false));
        app.pause().stop();
        quietPassed();
    }

    @After public void stopServer() {
        server.stop();
    }

    private String info(int rev, boolean born) throws Exception {
        return new JSONObject().put("secret", secret).put("rev", rev).put("other", "sam")
            .put("names", new JSONObject()).put("born", born).toString();
    }

    /** Seals a document as the partner's phone does: AES-GCM under the seal key, its hashed name as AAD. */
    private String seal(String path, String hashedName, String json) throws Exception {
        Field key = Sealed.class.getDeclaredField("seal");
        key.setAccessible(true);
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) key.get(family), "AES"), new GCMParameterSpec(128, nonce));
        c.updateAAD(hashedName.getBytes(StandardCharsets.UTF_8));
        // The plaintext is the JSON array [path, json text], so the path travels inside the seal
        // as well as being hashed into the name; the third test sends the two disagreeing.
        byte[] ct = c.doFinal(new JSONArray().put(path).put(json).toString().getBytes(StandardCharsets.UTF_8));
        byte[] blob = new byte[12 + ct.length];
        System.arraycopy(nonce, 0, blob, 0, 12);
        System.arraycopy(ct, 0, blob, 12, ct.length);
        // The blob is the 12-byte nonce followed by the ciphertext with its 16-byte tag. For
        // example, ["plan","{}"] is 13 bytes, seals to 29, makes a 41-byte blob and 55 Base64
        // characters after the e1. prefix.
        return "e1." + Base64.getUrlEncoder().withoutPadding().encodeToString(blob);
    }

    /** The partner's phone posts these changes; answers the server's new revision. */
    private int partner(JSONObject changes) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(URL).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("authorization", "Bearer " + family.serverKey);
        try (OutputStream out = http.getOutputStream()) {
            // since 0 makes the reply list every document; only its rev is used, which is the
            // revision these changes were stored at.
            out.write(new JSONObject().put("since", 0).put("changes", changes).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("rev");
    }

    /** Posts documents sealed under their own names: path, JSON text, path, JSON text... */
    private void news(String... pathAndJson) throws Exception {
        JSONObject changes = new JSONObject();
        for (int i = 0; i < pathAndJson.length; i += 2)
            changes.put(family.name(pathAndJson[i]), seal(pathAndJson[i], family.name(pathAndJson[i]), pathAndJson[i + 1]));
        partner(changes);
    }

    /** What the news check keeps on the phone. */
    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("watch", Context.MODE_PRIVATE);
    }

    /** The page handed its info over more than two minutes ago, so the checks may run. */
    private static void quietPassed() {
        SharedPreferences watch = saved();
        // Moves told three minutes (180 000 ms) earlier, counting from 0 when none is kept.
        // commit() writes synchronously and reports success, so the job reads the moved time.
        assertTrue(watch.edit().putLong("told", watch.getLong("told", 0) - 3 * 60_000).commit());
    }

    /** Runs the job that the page's setWatch scheduled, as the JobScheduler would. */
    private void runJob() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        assertNotNull(c.getSystemService(JobScheduler.class).getPendingJob(1));
        Watch job = Robolectric.setupService(Watch.class);
        // Answering true means the job keeps running after the call returns, so the loop polls up
        // to 200 times every 50 ms, ten seconds in all, for jobFinished.
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    static Notification shown(int id) {
        // Gives null when nothing with that id is showing; here 50 is the news summary, 51 the
        // contraction alert and 52 the birth alert.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String[] lines(Notification n) {
        CharSequence[] got = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] out = new String[got.length];
        for (int i = 0; i < got.length; i++) out[i] = got[i].toString();
        return out;
    }

    private static String target(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open");
    }

    @Test public void newsSummaryListsSixLinesAndCountsTheRest() throws Exception {
        news("names/n1/name", "\"Ada\"", "names/n1/votes/me", "1");
        runJob();
        Notification n = shown(50);
        assertEquals("New from Sam", n.extras.getString(Notification.EXTRA_TITLE));
        assertArrayEquals(new String[]{"💡 Name idea: Ada", "❤️ Likes the name Ada"}, lines(n));
        assertEquals("names", target(n));

        // Seven documents of different kinds join the two lines still showing, nine in all. Six
        // are listed, the summary counts 9 − 6 = 3 more, the collapsed text counts 9 − 1 = 8
        // beyond the first line, and the mix sends a tap home rather than to names.
        news("plan", "{}", "log/2027-01-04", "{}", "photos/20", "{}",
            "appts/a1", "{\"at\":\"2027-01-05T09:30\",\"title\":\"Scan\"}",
            "names/n2/name", "\"Bo\"", "names/n3/name", "\"Cy\"", "names/n4/name", "\"Di\"");
        runJob();
        n = shown(50);
        assertEquals(6, lines(n).length);
        assertEquals("and 3 more", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("💡 Name idea: Ada and 8 more", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("home", target(n));
    }

    @Test public void laborOnceInThreeHoursAndBirthOncePerDate() throws Exception {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        long now = System.currentTimeMillis();
        news("contractions/c1", "{\"start\":" + (now - 60_000) + "}",
            "preg", "{\"born\":\"2027-01-05\",\"baby\":\"Ada\"}");
        runJob();
        assertEquals("⏱ Sam is timing contractions", shown(51).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("timer", target(shown(51)));
        assertEquals("🎉 Ada is here!", shown(52).extras.getString(Notification.EXTRA_TITLE));

        nm.cancelAll();
        // Both documents are new, yet with the labor alert less than three hours old and the birth
        // date unchanged, neither alert is shown again.
        news("contractions/c2", "{\"start\":" + now + "}", "preg", "{\"born\":\"2027-01-05\",\"baby\":\"Ada\"}");
        runJob();
        assertNull(shown(51));
        assertNull(shown(52));

        // A contraction started three hours ago is over; a new date is a new alert, unless the
        // page already knows of the birth
        page.setWatch(info(1, true));
        quietPassed();
        news("contractions/c3", "{\"start\":" + (now - 3 * 3600_000) + "}", "preg", "{\"born\":\"2027-01-06\",\"baby\":\"Ada\"}");
        runJob();
        assertNull(shown(51));
        assertNull(shown(52));
    }

    @Test public void allAnswersBadDocumentsAndBadAnswersShowNothing() throws Exception {
        // Past the server's newest revision: everything comes back as "all"; seen moves to it
        page.setWatch(info(9, false));
        quietPassed();
        // The setup made revision 1 and this post makes 2, so since 9 is past it and seen ends at
        // 2.
        news("plan", "{}");
        runJob();
        assertNull(shown(50));
        assertEquals(2, saved().getInt("seen", 0));

        // A document under another's hashed name, and one that won't open, are dropped
        page.setWatch(info(1, false));
        quietPassed();
        // The first blob is sealed properly for the log name, AAD included, but carries plan as
        // its inner path, so only comparing that path with the name rejects it. Both land at
        // revision 3.
        partner(new JSONObject()
            .put(family.name("log/2027-01-04"), seal("plan", family.name("log/2027-01-04"), "{}"))
            .put(family.name("names/n1/name"), "e1.AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
        runJob();
        assertNull(shown(50));
        assertEquals(3, saved().getInt("seen", 0));

        // An error status, then a captive portal's page
        server.stop();
        int[] calls = {0};
        // Takes the port the SyncServer just freed and answers every path, /sync included: 503 on
        // the first call, then a 200 whose body is HTML, not JSON.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(URL).getPort()), 0);
        portal.createContext("/", x -> {
            byte[] html = "<html>sign in</html>".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(calls[0]++ == 0 ? 503 : 200, html.length);
            try (OutputStream out = x.getResponseBody()) { out.write(html); }
        });
        portal.start();
        try {
            runJob();
            runJob();
        } finally {
            portal.stop(0);
            server = new SyncServer(URL);
        }
        assertEquals(2, calls[0]);
        assertNull(shown(50));
        assertEquals(3, saved().getInt("seen", 0));
    }

    @Test public void dismissingAndOpeningForgetTheLinesAndStopCancels() throws Exception {
        news("plan", "{}", "names/n1/name", "\"Ada\"");
        runJob();
        // Sending the delete intent stands for swiping the summary away; idling the main looper
        // delivers it before the next check.
        shown(50).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        news("photos/21", "{}");
        runJob();
        // Only one line remains after the dismissal, so the collapsed text is that line alone with
        // no count.
        assertEquals("📷 A bump photo, week 21", shown(50).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        app.start().resume();
        // Bringing the app to the front cancels the summary, and a job started meanwhile answers
        // false and does nothing.
        assertNull(shown(50));
        assertFalse(Robolectric.setupService(Watch.class).onStartJob(null));
        app.pause().stop();
        news("photos/22", "{}");
        runJob();
        // One line, not two: opening the app forgot the photos/21 line as well.
        assertEquals(1, lines(shown(50)).length);

        page.setWatch("");
        Context c = RuntimeEnvironment.getApplication();
        assertNull(c.getSystemService(JobScheduler.class).getPendingJob(1));
        assertEquals("", saved().getString("info", ""));
    }

    @Test public void pushKeepsTheTokenAndChecksAtOnce() throws Exception {
        PushService push = Robolectric.setupService(PushService.class);
        push.onNewToken("token-1");
        assertEquals("token-1", page.pushToken());

        news("plan", "{}");
        // There is no runJob here: the notification is asserted as soon as onMessageReceived
        // returns, so a push runs the check within that call, and an empty message is enough.
        push.onMessageReceived(new RemoteMessage(new android.os.Bundle()));
        assertEquals("📝 Updated the birth plan", shown(50).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The page is told through JavaScript posted to the main thread, so the looper must idle
        // first. The window.pushArrived && guard skips the call when the page defines no such
        // function.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.pushArrived && pushArrived()",
            shadowOf(LaunchTest.web(app.get())).getLastEvaluatedJavascript());
    }
}
