package app.fentatix.bump;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background job that asks the sync server for the partner's changes
    while the app is closed and shows them as notifications. */
public class Watch extends JobService {

    private static final int JOB = 1;
    private static final int NEWS = 50;
    private static final int LABOR = 51;
    private static final int BORN = 52;
    private static final String PREFS = "watch";
    private static final String SYNC_URL = System.getProperty("bump.sync.url", "https://sync.example/sync");
    /** No check within this long after the page last handed over its
        info. */
    private static final long QUIET = 2 * 60 * 1000;
    /** Contractions started within this window count as ongoing, and the
        labor alert isn't repeated within it. */
    private static final long LABOR_GAP = 3 * 60 * 60 * 1000;
    /** How many lines the expanded notification lists. */
    private static final int MAX_LINES = 6;
    private static final String TAG = "BumpWatch";
    /** Sent to Reminders when the news summary is dismissed. */
    static final String FORGET = "app.fentatix.bump.FORGET_NEWS";

    /** True while the app is on the screen; the checks stand down then. */
    static volatile boolean appVisible = false;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private static void commit(SharedPreferences.Editor e) {
        // A failed save throws, so a later check won't run on state that was never stored.
        if (!e.commit()) throw new IllegalStateException(
                "could not save the news check");
    }

    /** Stores the news info handed over by the page and schedules the
        periodic check. An empty string clears the info and cancels the
        job. */
    static void set(Context context, String info) {
        SharedPreferences prefs = prefs(context);
        android.app.job.JobScheduler jobs = context.getSystemService(
                android.app.job.JobScheduler.class);
        // "told" is stamped on every call, including the clearing one, which is what busy()
        // measures its quiet time from.
        SharedPreferences.Editor e = prefs.edit()
                .putLong("told", System.currentTimeMillis());
        if (info.isEmpty()) {
            commit(e.remove("info").remove("seen"));
            jobs.cancel(JOB);
            return;
        }
        String secret = parse(info).optString("secret");
        String was = prefs.getString("info", "");
        // A different secret means the seen revision no longer applies.
        if (was.isEmpty() || !parse(was).optString("secret").equals(secret))
            e.remove("seen");
        // The info is saved before scheduling, so a job that starts right away already finds it.
        commit(e.putString("info", info));
        // Schedule only when no job is pending yet; a failed schedule is
        // an error.
        if (jobs.getPendingJob(JOB) == null && jobs.schedule(
                new android.app.job.JobInfo.Builder(JOB, new android
                    .content.ComponentName(context, Watch.class))
                    .setRequiredNetworkType(
                        android.app.job.JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(900000).setPersisted(true).build())
                    != android.app.job.JobScheduler.RESULT_SUCCESS)
            throw new IllegalStateException("could not schedule the news check");
    }

    /** Broken plumbing is worth a crash, not a silent stall. */
    private static JSONObject parse(String json) {
        try { return new JSONObject(json); }
        catch (org.json.JSONException e) {
            throw new IllegalArgumentException("not a JSON object", e);
        }
    }

    /** The page has looked at the news, so the summary goes. */
    static void seen(Context context) {
        // The summary is cancelled and its saved lines dropped, so the next news starts a fresh
        // list.
        context.getSystemService(NotificationManager.class).cancel(NEWS);
        forget(context);
    }

    /** Drops the saved news lines. */
    static void forget(Context context) {
        commit(prefs(context).edit().remove("lines"));
    }

    @Override
    public boolean onStartJob(android.app.job.JobParameters params) {
        // Returning false reports that no work is under way, so the job is done for this period.
        if (appVisible) return false;
        new Thread(() -> {
            try { check(this); }
            catch (java.io.IOException e) {
                // No signal, dropped TLS and a server mid-restart all end
                // up here; the next time around will do.
                Log.i(TAG, "no news check this time: " + e);
            }
            // False asks for no retry; the periodic schedule brings the next check.
            jobFinished(params, false);
        }).start();
        // True keeps the job open until jobFinished is called from the thread.
        return true;
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters params) {
        // True asks the system to run the job again after stopping it early.
        return true;
    }

    /** Runs a check right away, on the caller's thread. */
    static void now(Context context) {
        if (appVisible) return;
        try { check(context); }
        catch (java.io.IOException e) {
            Log.i(TAG, "no news check this time: " + e);
        }
    }

    /** One round trip: asks the server for everything since the newest
        known revision and reports what came back. */
    private static synchronized void check(Context context)
            throws java.io.IOException {
        SharedPreferences prefs = prefs(context);
        String info = prefs.getString("info", "");
        // Checks also stand down for two minutes (120000 ms) after set() was last called, clearing
        // included, so the page and the job don't ask at the same time.
        if (info.isEmpty() || busy(prefs)) return;
        JSONObject meta = parse(info);
        // The larger of the page's revision and the last one seen here is where the server should
        // resume, so news isn't repeated after a check has moved past the page.
        int since = Math.max(meta.optInt("rev"), prefs.getInt("seen", 0));
        // Nothing to ask about yet.
        if (since == 0) return;
        Sealed sealed = new Sealed(meta.optString("secret"));
        JSONObject reply = post(sealed.serverKey, since);
        // Null means the server gave no usable answer.
        if (reply == null) return;
        int rev = reply.optInt("rev");
        // Drop the answer if the app came up or the info changed meanwhile.
        if (busy(prefs) || !info.equals(prefs.getString("info", "")))
            return;
        // When "all" is set nothing is shown, but "seen" still moves to the returned revision.
        if (!reply.optBoolean("all"))
            tell(context, meta, open(sealed, reply.optJSONObject("docs")));
        // Remember the newest revision accounted for.
        commit(prefs.edit().putInt("seen",
            Math.max(rev, prefs.getInt("seen", 0))));
    }

    /** True while the app is visible or the page handed over its info only
        moments ago. */
    private static boolean busy(SharedPreferences prefs) {
        return appVisible ||
            System.currentTimeMillis() - prefs.getLong("told", 0) < QUIET;
    }

    /** Posts an empty set of changes since the given revision and returns
        the server's answer, or null when it isn't usable. */
    private static JSONObject post(String token, int since)
            throws java.io.IOException {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
            new java.net.URL(SYNC_URL).openConnection();
        try {
            http.setConnectTimeout(20000);
            http.setReadTimeout(60000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("content-type", "application/json");
            http.setRequestProperty("authorization", "Bearer " + token);
            try (java.io.OutputStream out = http.getOutputStream()) {
                out.write(("{\"since\":" + since + ",\"changes\":{}}")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            if (http.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "sync server said " + http.getResponseCode());
                return null;
            }
            java.io.ByteArrayOutputStream bytes =
                new java.io.ByteArrayOutputStream();
            try (java.io.InputStream in = http.getInputStream()) {
                byte[] buf = new byte[16384];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            }
            try { return new JSONObject(bytes.toString("UTF-8")); }
            catch (org.json.JSONException e) {
                // A status page or captive portal: try again later.
                Log.w(TAG, "the sync server's answer isn't JSON");
                return null;
            }
        } finally {
            http.disconnect();
        }
    }

    /** Decrypts the returned documents, skipping photos. A document whose
        name doesn't hash to the key it came under, or that doesn't open,
        is dropped with a warning. */
    private static Map<String, Object> open(Sealed sealed, JSONObject bundles) {
        // Insertion order keeps the server's order, so the news lines follow it.
        Map<String, Object> out = new LinkedHashMap<>();
        if (bundles == null) return out;
        Iterator<String> names = bundles.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (bundles.isNull(name)) continue; // tombstone
            try {
                JSONArray pair = new JSONArray(
                    sealed.open(name, bundles.optString(name)));
                // The decrypted pair is [name, JSON text]. A name that doesn't hash back to its
                // key is treated like a document that won't open.
                if (!sealed.name(pair.getString(0)).equals(name))
                    throw new java.security.GeneralSecurityException(
                        "a document came back under the wrong name");
                if (!pair.getString(0).startsWith("pix/"))
                    out.put(pair.getString(0),
                        new org.json.JSONTokener(pair.getString(1)).nextValue());
            } catch (java.security.GeneralSecurityException
                    | org.json.JSONException e) {
                Log.w(TAG, "a document didn't open: " + e);
            }
        }
        return out;
    }

    /** Formats a yyyy-MM-dd id with the given pattern, or returns the id
        as it is when it isn't such a date. */
    private static String day(String id, String pattern) {
        try {
            // The date is read with the US locale but printed with the device's own locale.
            return new java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault())
                .format(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(id));
        } catch (java.text.ParseException e) { return id; }
    }

    /** Turns the opened documents into news lines; contractions and the
        birth get notifications of their own. */
    private static void tell(Context context, JSONObject info,
                             Map<String, Object> docs) {
        // The default is lowercase, and the capitalizing step below turns it into "Your partner".
        // An empty name is replaced directly.
        String who = info.optString("other", "your partner");
        if (who.isEmpty()) who = "Your partner";
        else who = who.substring(0, 1).toUpperCase(java.util.Locale.getDefault())
            + who.substring(1);
        JSONObject known = info.optJSONObject("names");
        List<String[]> lines = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> e : docs.entrySet()) {
            // Keys are slash-separated with each part URI-encoded, so "names/<id>/votes/<x>"
            // splits into four parts.
            String[] p = e.getKey().split("/");
            for (int i = 0; i < p.length; i++) p[i] = Uri.decode(p[i]);
            Object val = e.getValue();
            JSONObject obj = val instanceof JSONObject ? (JSONObject) val : null;
            switch (p[0]) {
                case "names":
                    if (p.length == 3 && p[2].equals("name"))
                        lines.add(new String[]{"💡 Name idea: " + val, "names"});
                    else if (p.length == 4 && p[2].equals("votes")
                            && Integer.valueOf(1).equals(val)) {
                        // Look the name up among the new documents, else
                        // among the names already known.
                        Object name = docs.get("names/"
                            + Uri.encode(p[1]) + "/name");
                        if (name == null && known != null) name = known.opt(p[1]);
                        lines.add(new String[]{name == null
                            ? "❤️ Voted on names"
                            : "❤️ Likes the name " + name, "names"});
                    }
                    break;
                case "plan":
                    lines.add(new String[]{"📝 Updated the birth plan", "plan"});
                    break;
                case "log":
                    if (p.length == 2) lines.add(new String[]{
                        "📓 Journal: " + day(p[1], "EEE, MMM d"), "journal"});
                    break;
                case "photos":
                    // The photo itself isn't fetched; the line only says
                    // that one has come.
                    if (p.length == 2) lines.add(new String[]{
                        "📷 A bump photo, week " + p[1], "photos"});
                    break;
                case "contractions":
                    // Only contractions that started less than three hours (10800000 ms) ago raise
                    // the labor alert.
                    if (obj == null || now - obj.optLong("start") >= LABOR_GAP)
                        break;
                    labor(context, who);
                    break;
                case "preg":
                    // Only when the birth isn't known here yet.
                    if (obj != null && !obj.optString("born").isEmpty()
                            && !info.optBoolean("born"))
                        born(context, who, obj);
                    break;
                case "appts":
                    // Skip appointments without a full date and time.
                    if (obj == null || obj.optString("at").length() < 16)
                        break;
                    String at = obj.optString("at");
                    lines.add(new String[]{"📅 "
                        + obj.optString("title", "Appointment") + ", "
                        + day(at.substring(0, 10), "EEE, MMM d")
                        + " at " + at.substring(11, 16), "appts"});
                    break;
            }
        }
        if (!lines.isEmpty()) news(context, who, lines);
    }

    private static void channel(NotificationManager nm, String id,
                                String name, int importance) {
        nm.createNotificationChannel(
            new NotificationChannel(id, name, importance));
    }

    /** The small notification icon, looked up by name. */
    private static int icon(Context context) {
        int id = context.getResources().getIdentifier("ic_notify",
            "drawable", context.getPackageName());
        if (id == 0) throw new IllegalStateException("drawable ic_notify missing");
        return id;
    }

    /** A tap opens the app at the given part of the page. */
    private static PendingIntent opens(Context context, int notification,
                                       String target) {
        // Each notification passes its own id as the request code. Otherwise FLAG_UPDATE_CURRENT
        // would let one notification's "open" extra replace another's.
        return PendingIntent.getActivity(context, notification,
            new Intent(context, MainActivity.class).putExtra("open", target)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Adds the lines to the saved news and shows them as one summary: up
        to six lines and a count of the rest. */
    private static void news(Context context, String who, List<String[]> lines) {
        SharedPreferences prefs = prefs(context);
        JSONArray kept;
        try { kept = new JSONArray(prefs.getString("lines", "[]")); }
        catch (org.json.JSONException e) {
            throw new IllegalStateException("saved news isn't a JSON list", e);
        }
        // Skip lines that are already listed.
        for (String[] line : lines) {
            boolean had = false;
            // Duplicates are matched on the text alone, so the same text with another target is
            // still skipped.
            for (int i = 0; i < kept.length(); i++)
                if (line[0].equals(kept.optJSONArray(i).optString(0))) had = true;
            if (!had) kept.put(new JSONArray()
                .put(line[0]).put(line[1]));
        }
        commit(prefs.edit().putString("lines", kept.toString()));
        // Open the shared target when all lines have the same one, else
        // the home page.
        String target = kept.optJSONArray(0).optString(1);
        Notification.InboxStyle style = new Notification.InboxStyle();
        for (int i = 0; i < kept.length(); i++) {
            // With targets "names", "names", "plan", the tap goes to "home".
            if (!kept.optJSONArray(i).optString(1).equals(target)) target = "home";
            if (i < MAX_LINES) style.addLine(kept.optJSONArray(i).optString(0));
        }
        // With 9 kept lines, six are listed with "and 3 more", and the collapsed text reads
        // "<first> and 8 more".
        if (kept.length() > MAX_LINES)
            style.setSummaryText("and " + (kept.length() - MAX_LINES) + " more");
        String first = kept.optJSONArray(0).optString(0);
        NotificationManager nm =
            context.getSystemService(NotificationManager.class);
        channel(nm, "news", "News from the other phone", NotificationManager.IMPORTANCE_DEFAULT);
        Intent forget = new Intent(context, Reminders.class).setAction(FORGET);
        nm.notify(NEWS, new Notification.Builder(context, "news")
            .setSmallIcon(icon(context))
            .setContentTitle("New from " + who)
            .setContentText(kept.length() == 1 ? first
                : first + " and " + (kept.length() - 1) + " more")
            .setStyle(style)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(opens(context, NEWS, target))
            .setDeleteIntent(PendingIntent.getBroadcast(context, NEWS,
                forget, PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE))
            .build());
    }

    /** Alerts that the partner is timing contractions, at most once every
        three hours. */
    private static void labor(Context context, String who) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        // "laborAt" defaults to 0, so the first alert always goes out. After that at most one
        // alert is shown per three hours, however many contraction documents arrive.
        if (now - prefs.getLong("laborAt", 0) < LABOR_GAP) return;
        commit(prefs.edit().putLong("laborAt", now));
        NotificationManager nm =
            context.getSystemService(NotificationManager.class);
        channel(nm, "labor", "Contractions being timed", NotificationManager.IMPORTANCE_HIGH);
        nm.notify(LABOR, new Notification.Builder(context, "labor")
            .setSmallIcon(icon(context))
            .setContentTitle("⏱ " + who + " is timing contractions")
            .setContentText("Open Bumplings to see how long and how far apart they are.")
            .setAutoCancel(true)
            .setContentIntent(opens(context, LABOR, "timer"))
            .build());
    }

    /** Alerts the birth, once for each birth date. */
    private static void born(Context context, String who, JSONObject preg) {
        SharedPreferences prefs = prefs(context);
        String born = preg.optString("born");
        // Saved before notifying, so a repeat of the same birth date stays quiet, while a changed
        // date alerts again.
        if (born.equals(prefs.getString("bornTold", ""))) return;
        commit(prefs.edit().putString("bornTold", born));
        String baby = preg.optString("baby", "");
        NotificationManager nm =
            context.getSystemService(NotificationManager.class);
        channel(nm, "news", "News from the other phone", NotificationManager.IMPORTANCE_DEFAULT);
        nm.notify(BORN, new Notification.Builder(context, "news")
            .setSmallIcon(icon(context))
            .setContentTitle("🎉 " + (baby.isEmpty() ? "The baby" : baby) + " is here!")
            .setContentText(who + " marked the birth in Bumplings.")
            .setAutoCancel(true)
            .setContentIntent(opens(context, BORN, "home"))
            .build());
    }
}
