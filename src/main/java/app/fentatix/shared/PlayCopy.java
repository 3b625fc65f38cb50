/*
 * Reports whether the package manager names the Play Store's package as this app's installer, and
 * reports false for any other installer, for no installer, or when the package cannot be found.
 */
package app.fentatix.shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Tells whether this copy of the app was installed by the Play Store. */
public final class PlayCopy {

    private static final String PLAY = "com.android.vending";

    private PlayCopy() {}

    public static boolean is(Context c) {
        PackageManager pm = c.getPackageManager();
        String pkg = c.getPackageName();
        try {
            String by = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? pm.getInstallSourceInfo(pkg).getInstallingPackageName()
                : pm.getInstallerPackageName(pkg);
            // Comparing from the constant makes a null installer read as false.
            return PLAY.equals(by);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
