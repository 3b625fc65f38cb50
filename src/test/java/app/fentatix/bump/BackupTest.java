/*
 * Checks that the page's backup switch, set through the bridge, decides whether a full backup
 * copies any files, while a device-to-device transfer copies them whatever the switch says. The
 * shadowed tar writer records each path the backup agent hands it. backUp clears that record, runs
 * one full backup with the given transport flags and returns a copy of what was recorded.
 */
package app.fentatix.bump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupAgent;
import android.app.backup.FullBackup;
import android.app.backup.FullBackupDataOutput;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The cloud backup switch, as the page sets it and the backup manager reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackupTest.Tar.class)
public class BackupTest {

    /** Android's native tar writer: here it notes each path the backup copies. */
    @Implements(FullBackup.class)
    public static class Tar {
        /**
         * This list is static, so it outlives each call; backUp clears it first so one run's paths
         * don't carry into the next.
         */
        static final List<String> copied = new ArrayList<>();

        @Implementation
        protected static int backupToTar(String pkg, String domain, String link, String root, String path,
                                         FullBackupDataOutput out) {
            copied.add(path);
            return 0;
        }
    }

    private static List<String> backUp(int transportFlags) throws Exception {
        Tar.copied.clear();
        Backup agent = Robolectric.buildBackupAgent(Backup.class).create().get();
        // Long.MAX_VALUE as the quota sets no size limit that could cut a backup short, so only
        // the flags differ between runs.
        agent.onFullBackup(new FullBackupDataOutput(Long.MAX_VALUE, transportFlags));
        return new ArrayList<>(Tar.copied);
    }

    @Test public void fullBackupFollowsTheSwitchButDeviceTransfersAlwaysGo() throws Exception {
        MainActivity.Bridge page = LaunchTest.bridge(LaunchTest.launch(null).get());
        assertTrue(page.backupOn());
        assertFalse(backUp(0).isEmpty());

        page.setBackup(false);
        assertFalse(page.backupOn());
        assertEquals(List.of(), backUp(0));
        assertFalse(backUp(BackupAgent.FLAG_DEVICE_TO_DEVICE_TRANSFER).isEmpty());
    }
}
