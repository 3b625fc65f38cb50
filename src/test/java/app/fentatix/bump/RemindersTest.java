/*
 * Checks the reminder path that starts with the page's setReminders call. The list is kept in
 * preferences and each entry is armed as an alarm. A ringing alarm posts one notification that
 * reopens MainActivity at the entry's target. Boot re-arms the kept list, and a list with a bad
 * entry is refused as a whole. The list helper builds the JSON the page would send from flat
 * triples of when, title and open.
 */
package app.fentatix.bump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** The page's reminders are kept, armed, shown once and re-armed. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    private static final long MINUTE = 60_000;
    private MainActivity activity;
    private MainActivity.Bridge page;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void open() {
        activity = LaunchTest.launch(null).get();
        page = LaunchTest.bridge(activity);
    }

    /**
     * Arguments come in threes, and each entry's text is "Remember " plus its title, which the
     * notification checks expect; a count that is not a multiple of three runs past the end of the
     * array on the last triple.
     */
    private static String list(Object... whenTitleOpen) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < whenTitleOpen.length; i += 3)
            list.put(new JSONObject().put("when", whenTitleOpen[i]).put("title", whenTitleOpen[i + 1])
                .put("text", "Remember " + whenTitleOpen[i + 1]).put("open", whenTitleOpen[i + 2]));
        return list.toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test public void remindersAreArmedShownOnceAndCancelled() throws Exception {
        long now = System.currentTimeMillis();
        // "ok" comes back when notifications are allowed; two future entries give two alarms.
        assertEquals("ok", page.setReminders(list(now + 5 * MINUTE, "Scan", "appts", now + 60 * MINUTE, "Feed", "feed")));
        assertEquals(2, alarms().getScheduledAlarms().size());

        // The first alarm rings: its notification opens MainActivity at the reminder's target
        ShadowAlarmManager.ScheduledAlarm first = alarms().getScheduledAlarms().stream()
            .filter(a -> a.getTriggerAtMs() == now + 5 * MINUTE).findFirst().get();
        // Sending the alarm's PendingIntent plays the ring, and idling the main looper lets the
        // receiver run and post its notification.
        first.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder's notification is looked up by id 100, and its tap intent carries the
        // entry's open target.
        Notification n = WatchTest.shown(100);
        assertEquals("Scan", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Remember Scan", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("appts", tap.getStringExtra("open"));

        // It doesn't ring twice
        app.getSystemService(NotificationManager.class).cancelAll();
        // After the notification is cleared, a second ring of the same alarm posts nothing, so
        // each reminder shows at most once.
        first.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(WatchTest.shown(100));

        // A shorter list cancels the alarms beyond it; one more than ten minutes late isn't armed
        page.setReminders(list(now + 60 * MINUTE, "Feed", "feed"));
        // Replacing the list cancels the alarms for entries that are no longer in it.
        assertEquals(1, alarms().getScheduledAlarms().size());
        // An entry eleven minutes in the past is beyond the ten-minute allowance, so no alarm is
        // armed for it.
        page.setReminders(list(now - 11 * MINUTE, "Late", "home"));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test public void bootRearmsAndABadListIsRefusedWhole() throws Exception {
        long now = System.currentTimeMillis();
        String kept = list(now + 60 * MINUTE, "Feed", "feed");
        page.setReminders(kept);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // The alarms are cancelled by hand and only the kept preferences remain, so an alarm after
        // boot can only come from re-arming.
        alarms().getScheduledAlarms().forEach(a -> am.cancel(a.operation));
        assertEquals(0, alarms().getScheduledAlarms().size());

        // setPackage makes the boot broadcast explicit, so it reaches this app's receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms().getScheduledAlarms().size());

        String noTime = new JSONArray(list(now + 5 * MINUTE, "Scan", "appts"))
            .put(new JSONObject().put("title", "No time")).toString();
        // A single entry without a when makes the whole call throw.
        assertThrows(IllegalArgumentException.class, () -> page.setReminders(noTime));
        // The refused list leaves the preferences holding the earlier list, and its one alarm
        // stands.
        assertEquals(kept, app.getSharedPreferences("reminders", Context.MODE_PRIVATE).getString("list", ""));
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test public void withNotificationsOffTheFirstListAsksOnce() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // An empty list answers "ok" even with notifications off, without asking for anything.
        assertEquals("ok", page.setReminders("[]"));
        String one = list(System.currentTimeMillis() + 60 * MINUTE, "Feed", "feed");
        // The first non-empty list with notifications off requests POST_NOTIFICATIONS and answers
        // "asked".
        assertEquals("asked", page.setReminders(one));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);
        // Later calls answer "off" and don't ask again: the last request is still the same one.
        assertEquals("off", page.setReminders(one));
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
