package app.fentatix.bump;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the reminder list in preferences and arms one alarm per reminder.
 *
 * Alarms are inexact: each fires somewhere within a ten-minute window from its time.
 */
public class Reminders extends BroadcastReceiver {

  private static final String PREFS = "reminders";
  private static final String REMIND = "app.fentatix.bump.REMIND";
  private static final String CHANNEL = "bump";
  // Length of an alarm's window, and how late a reminder may still be shown.
  private static final long WINDOW = 10 * 60 * 1000;

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static JSONArray list(Context c) {
    try {
      return new JSONArray(prefs(c).getString("list", "[]"));
    } catch (JSONException e) {
      throw new IllegalStateException("saved reminders are not a JSON list", e);
    }
  }

  /**
   * Keep these and schedule them. A list with a reminder that has no time is refused as a whole.
   */
  static void save(Context c, String json) {
    JSONArray list;
    try {
      list = new JSONArray(json);
    } catch (JSONException e) {
      throw new IllegalArgumentException("reminders must be a JSON list: " + json, e);
    }
    for (int i = 0; i < list.length(); i++) {
      JSONObject r = list.optJSONObject(i);
      // A missing, zero, negative or non-numeric time, or an entry that is not an object, is
      // refused. The check runs before anything is stored, so a bad list never replaces the saved
      // one.
      if (r == null || r.optLong("when", 0) <= 0) {
        throw new IllegalArgumentException("reminder " + i + " has no time: " + list.opt(i));
      }
    }
    if (!prefs(c).edit().putString("list", json).commit()) {
      throw new IllegalStateException("could not save reminders");
    }
    scheduleAll(c);
  }

  /**
   * The request code is the list position, so each position has its own alarm and
   * FLAG_UPDATE_CURRENT refreshes its extra. Alarms follow positions, not reminder contents.
   */
  private static PendingIntent alarm(Context c, int i) {
    return PendingIntent.getBroadcast(
        c,
        i,
        new Intent(c, Reminders.class).setAction(REMIND).putExtra("i", i),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Identifies a reminder that was shown, so it does not ring twice. Keyed by the moment and the
   * title, so editing a reminder makes it a new one.
   */
  private static String keyOf(JSONObject r) {
    return r.optLong("when") + " " + r.optString("title");
  }

  private static JSONArray shown(Context c) {
    try {
      return new JSONArray(prefs(c).getString("shown", "[]"));
    } catch (JSONException e) {
      throw new IllegalStateException("shown reminders are not a JSON list", e);
    }
  }

  private static boolean wasShown(JSONArray shown, String key) {
    for (int i = 0; i < shown.length(); i++) {
      if (key.equals(shown.optString(i))) return true;
    }
    return false;
  }

  /**
   * Cancels every alarm armed before, then arms one for each reminder that is not more than a
   * window late and has not been shown.
   */
  static void scheduleAll(Context c) {
    AlarmManager am = c.getSystemService(AlarmManager.class);
    JSONArray list = list(c);
    JSONArray shown = shown(c);
    SharedPreferences p = prefs(c);
    int before = p.getInt("scheduled", 0);
    // Cancels up to the larger of the old count and the new length, so a list that shrank from 5
    // to 3 still clears alarms 3 and 4.
    for (int i = 0; i < Math.max(before, list.length()); i++) am.cancel(alarm(c, i));
    long now = System.currentTimeMillis();
    for (int i = 0; i < list.length(); i++) {
      // Entries are objects with a time, since only save writes the list and it checks that.
      JSONObject r = list.optJSONObject(i);
      long when = r.optLong("when");
      // At 12:00, a reminder due at 11:52 is still armed, while one due at 11:50 is dropped.
      if (when <= now - WINDOW || wasShown(shown, keyOf(r))) continue;
      // A reminder already past its time, but still within the window, is armed to fire now.
      long due = Math.max(when, now);
      am.setWindow(AlarmManager.RTC_WAKEUP, due, WINDOW, alarm(c, i));
    }
    // The count is recorded so the next call cancels every alarm armed here.
    if (!p.edit().putInt("scheduled", list.length()).commit()) {
      throw new IllegalStateException("could not save reminders");
    }
  }

  @Override
  public void onReceive(Context c, Intent in) {
    if (Watch.FORGET.equals(in.getAction())) {
      Watch.forget(c);
      return;
    }
    if (!REMIND.equals(in.getAction())) {
      // Any other broadcast rearms every alarm.
      scheduleAll(c);
      return;
    }
    JSONArray list = list(c);
    JSONArray shown = shown(c);
    // A missing index, or one past the end of a list that has since shrunk, is ignored.
    int i = in.getIntExtra("i", -1);
    if (i < 0 || i >= list.length()) return;
    JSONObject r = list.optJSONObject(i);
    long now = System.currentTimeMillis();
    // An alarm may arrive up to one window early; anything earlier, or already shown, is ignored.
    if (r.optLong("when") > now + WINDOW || wasShown(shown, keyOf(r))) return;
    // Keep only entries for reminders due within the last day, then add this one.
    JSONArray kept = new JSONArray();
    for (int j = 0; j < shown.length(); j++) {
      String e = shown.optString(j);
      // The time is the text before the first space, as keyOf writes it, so titles with spaces
      // still parse; "1700000000000 Scan" gives 1700000000000.
      if (Long.parseLong(e.substring(0, e.indexOf(' '))) > now - 24 * 60 * 60 * 1000) kept.put(e);
    }
    kept.put(keyOf(r));
    // The shown list is committed before the notification is posted, so a failure in show cannot
    // make the reminder ring again.
    if (!prefs(c).edit().putString("shown", kept.toString()).commit()) {
      throw new IllegalStateException("could not save reminders");
    }
    show(c, i, r);
  }

  private static void show(Context c, int i, JSONObject r) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    nm.createNotificationChannel(
        new NotificationChannel(
            CHANNEL, "Pregnancy updates and appointments", NotificationManager.IMPORTANCE_DEFAULT));
    // Tapping opens MainActivity at the reminder's "open" target.
    Intent tap =
        new Intent(c, MainActivity.class).putExtra("open", r.optString("open", "home"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    int icon = c.getResources().getIdentifier("ic_notify", "drawable", c.getPackageName());
    if (icon == 0) throw new IllegalStateException("drawable ic_notify missing");
    // The tap intent's request code is the position, so each position keeps its own "open" extra.
    Notification n =
        new Notification.Builder(c, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle(r.optString("title"))
            .setContentText(r.optString("text"))
            .setStyle(new Notification.BigTextStyle().bigText(r.optString("text")))
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    c,
                    i,
                    tap,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
            .build();
    // Ids follow list positions, so a later reminder at the same position replaces the earlier
    // notification.
    nm.notify(100 + i, n);
  }
}
