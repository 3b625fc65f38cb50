/*
 * Decides whether Android's full backup may copy this app's data, based on one stored switch. on
 * and set read and write that switch as a boolean in the private "backup" preferences, and
 * onFullBackup reads it each time a backup starts. Key-value backup and restore do nothing.
 */
package app.fentatix.bump;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/** Full backups follow the user's cloud switch; device-to-device transfers always go. */
public class Backup extends BackupAgent {

    private static final String PREFS = "backup";
    private static final String KEY = "cloud";

    /**
     * The default is true, so an install that has never saved the switch gets backed up.
     */
    static boolean on(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY, true);
    }

    static void set(Context c, boolean on) {
        // commit, not apply, so a setting the disk didn't take throws
        if (!c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY, on).commit())
            throw new IllegalStateException("could not save the backup setting");
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
        // The transport flags only exist from API 28, so on older phones d2d is always false and
        // turning the switch off stops every full backup.
        boolean d2d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && (data.getTransportFlags() & FLAG_DEVICE_TO_DEVICE_TRANSFER) != 0;
        // With the switch off, only a device-to-device transfer is let through
        if (!on(this) && !d2d) return;
        // Hands over to the default full backup, which copies the app's files.
        super.onFullBackup(data);
    }

    /**
     * Nothing is written or read here, so only the full-backup path above ever carries data.
     */
    @Override public void onBackup(ParcelFileDescriptor o, BackupDataOutput d, ParcelFileDescriptor n) {}
    @Override public void onRestore(BackupDataInput d, int v, ParcelFileDescriptor n) {}
}
