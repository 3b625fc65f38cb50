package app.fentatix.bump;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import app.fentatix.stubs.AndroidKeyStore;
import app.fentatix.stubs.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: opens the app as the phone's launcher would, under Robolectric, and prints what the
 * screen holds. The extras "open" and "baby" come from -Dopen= and -Dbaby= when given. It asserts
 * nothing; run it with the README's start command. The stand-ins in stubs/ play what the phone's
 * world would: the family's sync server and the phone's keystore.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void start() throws Exception {
        // The family's sync server is the stand-in in stubs/, at the bump.sync.url the build gives
        SyncServer sync = new SyncServer(System.getProperty("bump.sync.url"));
        System.out.println("sync:    " + System.getProperty("bump.sync.url"));
        // The phone's keystore, which the photo key is wrapped under
        AndroidKeyStore.install();
        Intent launcher = LaunchTest.launcher();
        for (String extra : new String[]{"open", "baby"})
            if (System.getProperty(extra) != null) launcher.putExtra(extra, System.getProperty(extra));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launcher);

        app.create();
        WebView web = LaunchTest.web(app.get());
        ShadowWebView screen = shadowOf(web);
        System.out.println("page:    " + screen.getLastLoadedUrl());
        Object bridge = screen.getJavascriptInterface("Android");
        System.out.println("bridge:  " + (bridge != null ? "\"Android\" registered" : "none"));
        app.start().postCreate(null).resume().visible();
        System.out.println("script:  " + screen.getLastEvaluatedJavascript());
        if (bridge != null) {
            MainActivity.Bridge page = (MainActivity.Bridge) bridge;
            System.out.println("launch:  takeLaunch() = \"" + page.takeLaunch()
                + "\", takeFromRoutines() = " + page.takeFromRoutines());
            System.out.println("version: " + page.version());
            System.out.println("key:     " + (page.vaultKey().isEmpty() ? "none yet" : "kept"));
        }
        sync.stop();
    }
}
