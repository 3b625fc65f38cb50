/*
 * Checks that launching the app loads its bundled page with the JavaScript bridge attached, and
 * that a family summary the page sets through the bridge is served to other apps by a content
 * provider. Its static helpers build the launcher intent, run an activity through setup, and find
 * the WebView and the bridge; the other test classes reuse them.
 */
package app.fentatix.bump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app opens on its page, and the page's family summary reaches other apps. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The intent the phone's launcher opens the app with. */
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("app.fentatix.bump");
    }

    static ActivityController<MainActivity> launch(Bundle extras) {
        Intent i = launcher();
        if (extras != null) i.putExtras(extras);
        // setup() drives the activity through create, start, resume and visible, so the page and
        // the bridge exist by the time it returns.
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static WebView web(MainActivity a) {
        // The WebView is taken to be the first child of the content frame; another view placed
        // before it would break every test that uses this helper.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(MainActivity a) {
        // The bridge is fetched under the name "Android", the name the WebView registered it with.
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("Android");
    }

    @Test public void opensThePageWithTheBridge() {
        MainActivity a = launch(null).get();
        assertEquals("file:///android_asset/index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertNotNull(bridge(a));
        // Android 15: the frame behind the page is painted in the light theme's colour
        ViewGroup box = a.findViewById(android.R.id.content);
        assertEquals(0xFFFBF6F2, ((ColorDrawable) box.getBackground()).getColor());
    }

    @Test public void familySummaryIsOneRowForOtherApps() {
        MainActivity a = launch(null).get();
        Uri family = Uri.parse("content://app.fentatix.bump.family");
        try (Cursor none = a.getContentResolver().query(family, null, null, null, null)) {
            // Before the page sets a family, the provider still answers, but with no rows.
            assertFalse(none.moveToFirst());
        }
        // The summary is kept exactly as the page gave it and comes back from the "summary" column
        // of a single row.
        bridge(a).setFamily("{\"baby\":\"Ada\"}");
        try (Cursor c = a.getContentResolver().query(family, null, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("{\"baby\":\"Ada\"}", c.getString(c.getColumnIndexOrThrow("summary")));
        }
    }
}
