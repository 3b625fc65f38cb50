/*
 * Drives MainActivity's page-facing jobs through a real launch. Each test starts from the activity
 * that open() builds, calls the bridge as the page's script would, and then checks the intents
 * started, the JavaScript evaluated on the WebView, and what the system services were given.
 * Robolectric shadows play the user's and the phone's answers: systemAnswers plays the camera
 * permission dialog, PageRequest plays the WebView's media request, and install and screen put
 * apps on the phone. The print test routes printing through PrintingWebView and a proxy print
 * service that records the call.
 */
package app.fentatix.bump;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.CancellationSignal;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's own jobs, started as the phone starts them, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * open() rebuilds these fields before each test: the controller drives lifecycle steps, page
     * is the bridge the script calls, and web is the shadow that records loaded URLs, evaluated
     * script and the chrome client.
     */
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private MainActivity.Bridge page;
    private ShadowWebView web;

    @Before public void open() {
        app = LaunchTest.launch(null);
        activity = app.get();
        page = LaunchTest.bridge(activity);
        web = shadowOf(LaunchTest.web(activity));
    }

    /** A request from the page's script, as the WebView makes it. */
    static class PageRequest extends PermissionRequest {
        /**
         * granted stays null and denied stays false until the code under test answers, so a test
         * can tell a pending request from a refused one.
         */
        final String[] wants;
        String[] granted;
        boolean denied;

        PageRequest(String... wants) { this.wants = wants; }
        /**
         * The origin is the bundled page's folder, as a request from the app's own page would
         * carry.
         */
        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/"); }
        @Override public String[] getResources() { return wants; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** The system's permission dialog answers the activity's request. */
    private void systemAnswers(int code, int result) {
        // The shadow is granted the camera as well, so later permission checks agree with what the
        // dialog answered.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // This result key routes the answer to the activity's permission-result handling with the
        // given request code, as the platform does after requestPermissions.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, answer);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void launchExtrasAreHandedOverOnce() {
        Bundle extras = new Bundle();
        extras.putString("open", "feed");
        extras.putString("baby", "Ada");
        MainActivity.Bridge cold = LaunchTest.bridge(LaunchTest.launch(extras).get());
        // Once taken, takeLaunch returns "" while takeFromRoutines returns null, so the two report
        // an absent value differently.
        assertEquals("feed", cold.takeLaunch());
        assertEquals("", cold.takeLaunch());
        assertEquals("Ada", cold.takeFromRoutines());
        assertNull(cold.takeFromRoutines());

        // The open target is matched with case: "Feed" from a cold launch yields "".
        extras.putString("open", "Feed");
        assertEquals("", LaunchTest.bridge(LaunchTest.launch(extras).get()).takeLaunch());

        // A new intent that arrives while the app is running goes to the page by script, and each
        // function call is guarded by a window check so a page without that function is left
        // alone.
        activity.onNewIntent(new Intent().putExtra("open", "feed"));
        assertEquals("window.openFromReminder && openFromReminder('feed')", web.getLastEvaluatedJavascript());
        activity.onNewIntent(new Intent().putExtra("baby", "Bo"));
        assertEquals("window.openFromRoutines && openFromRoutines()", web.getLastEvaluatedJavascript());
        // The routines extra is still held for takeFromRoutines; the script only signals that a
        // value is waiting.
        assertEquals("Bo", page.takeFromRoutines());
    }

    @Test public void backAsksThePageAndPauseResumeTellIt() {
        // Back is not handled by the activity alone: it asks the page's goBack and decides from
        // the value the callback returns.
        activity.onBackPressed();
        assertEquals("window.goBack && goBack()", web.getLastEvaluatedJavascript());
        // "true" means the page handled back, so the activity stays open; "null", which a page
        // without goBack yields, finishes it.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());

        app.pause();
        assertEquals("window.appPaused && appPaused()", web.getLastEvaluatedJavascript());
        assertFalse(Watch.appVisible);
        app.resume();
        // On resume the page hears permsChanged before appResumed, in one script, so it can
        // refresh any permission state that changed while it was away.
        assertEquals("window.permsChanged && permsChanged(); window.appResumed && appResumed()",
            web.getLastEvaluatedJavascript());
        assertTrue(Watch.appVisible);
    }

    @Test public void photoChooserOffersTheCameraAndAnswersThePage() throws Exception {
        WebChromeClient chrome = web.getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        WebView view = LaunchTest.web(activity);

        // The first chooser asks for the camera permission, and the chooser is only started after
        // the system answers.
        chrome.onShowFileChooser(view, answers::add, null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        systemAnswers(3, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The camera is offered as an initial intent inside the chooser, and it writes its photo
        // to the provider's capture URI.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(PhotoProvider.captureUri(), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        Uri picked = Uri.parse("content://media/external/images/media/3");
        // A picked image comes back as the result data, and the page gets that URI unchanged in a
        // one-element array.
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chrome.onShowFileChooser(view, answers::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The file is written first so the provider checks below have a three-byte capture to
        // serve; result data of null is answered with the capture URI.
        Files.write(new File(activity.getCacheDir(), "capture.jpg").toPath(), new byte[]{1, 2, 3});
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{PhotoProvider.captureUri()}, answers.get(1));


        // The provider serves the capture, and nothing else
        ContentResolver resolver = activity.getContentResolver();
        // Both the descriptor and the OpenableColumns query report the three bytes that were
        // written.
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(PhotoProvider.captureUri(), "r")) {
            assertEquals(3, fd.getStatSize());
        }
        try (Cursor c = resolver.query(PhotoProvider.captureUri(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(3, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // A path that climbs out of the provider's folder with ".." is refused: opening it throws
        // FileNotFoundException and the query returns null.
        Uri other = Uri.parse("content://app.fentatix.bump.photos/../shared_prefs/vault.xml");
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(other, "r"));
        assertNull(resolver.query(other, null, null, null, null));

        // A new chooser clears the old capture; a cancel answers null
        chrome.onShowFileChooser(view, answers::add, null);
        // Opening a chooser deletes any earlier capture, so an old photo can't be returned for a
        // later shot.
        assertFalse(new File(activity.getCacheDir(), "capture.jpg").exists());
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled chooser still answers the callback, with null, so the page is not left
        // waiting for a file.
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test public void pageCameraIsGrantedOnlyWithTheSystemsCamera() {
        WebChromeClient chrome = web.getWebChromeClient();
        PageRequest mic = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A request for audio alone is denied at once, without asking the system.
        chrome.onPermissionRequest(mic);
        assertTrue(mic.denied);

        PageRequest scan = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Video with audio waits on the system's camera answer, so nothing is granted yet.
        chrome.onPermissionRequest(scan);
        assertNull(scan.granted);
        systemAnswers(1, PackageManager.PERMISSION_DENIED);
        // When the system refuses the camera, the whole request is denied.
        assertTrue(scan.denied);

        PageRequest again = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(again);
        systemAnswers(1, PackageManager.PERMISSION_GRANTED);
        // Only video is granted; audio in the request is left out of the grant.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, again.granted);

        PageRequest now = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(now);
        // Once the app holds the camera permission, a new request is granted straight away without
        // asking again.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, now.granted);
    }

    @Test public void savesAJpegIntoTheAlbum() {
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        // The shadow gives the first inserted row id 1, so the stream registered here receives the
        // bytes the save writes.
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        media.registerOutputStream(row, written);
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};

        assertTrue(page.galleryAllowed());
        // The page sends the image as Base64, and it is decoded before it is written.
        page.saveToGallery("bump_1.jpg", Base64.encodeToString(jpeg, Base64.DEFAULT));
        ContentValues inserted = media.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/Bumplings", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The row is inserted as pending, filled, then updated to IS_PENDING 0, so the gallery
        // never lists a half-written image.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertArrayEquals(jpeg, written.toByteArray());
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));

        // A name holding a path step is refused before any insert, which leaves the insert count
        // at one.
        assertThrows(IllegalArgumentException.class, () -> page.saveToGallery("../x.jpg", Base64.encodeToString(jpeg, Base64.DEFAULT)));
        assertEquals(1, media.getInsertStatements().size());
    }

    @Test public void phoneAppsAndStates() {
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // screenLocked follows KeyguardManager's device-secure state.
        assertTrue(page.screenLocked());
        page.setScreenLock();
        // Until checkActivities(true) below, started intents need no app to resolve them, so the
        // first choice, the new-password screen, is taken.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, started().getAction());

        page.keepAwake(true);
        // keepAwake sets or clears FLAG_KEEP_SCREEN_ON on the window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.keepAwake(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        page.share("Our news", "It's a girl");
        // share wraps an ACTION_SEND intent in a chooser; the text goes on the send intent and the
        // title goes on the chooser.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("It's a girl", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Our news", chooser.getStringExtra(Intent.EXTRA_TITLE));

        // The page passes times as JavaScript numbers, which arrive as doubles and are stored as
        // long milliseconds: 1.8e12 becomes 1_800_000_000_000.
        page.addToCalendar("Scan", 1.8e12, 1.8e12 + 3600_000, "Clinic", "Bring notes");
        Intent event = started();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals(1_800_000_000_000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Clinic", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // dial keeps the digits, a leading + and #, and drops spaces, brackets, dashes and the
        // letters, so "+1 (555) 010-9999 ext #2" becomes "+15550109999#2".
        page.dial("+1 (555) 010-9999 ext #2");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550109999#2", dial.getData().getSchemeSpecificPart());
        // Input such as "call me" is refused with IllegalArgumentException instead of opening the
        // dialler.
        assertThrows(IllegalArgumentException.class, () -> page.dial("call me"));

        assertEquals("1.0", page.version());
        assertTrue(page.notifyAllowed());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // notifyAllowed follows NotificationManager's enabled flag and is read again on each call.
        assertFalse(page.notifyAllowed());

        // Without those apps: the security settings, and an alert for the calendar
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
            new Intent(Settings.ACTION_SECURITY_SETTINGS), screen("com.android.settings", "SecuritySettings"));
        page.setScreenLock();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, started().getAction());
        page.addToCalendar("Scan", 1.8e12, 1.8e12, "", "");
        assertEquals("alert('This phone has no calendar app.')", web.getLastEvaluatedJavascript());
    }

    /** The WebView's renderer, which makes the page's print adapter, is not in Robolectric. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        /**
         * Static so the test can read the name after the page's print call; it holds the last name
         * asked for.
         */
        static String asked;

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            asked = name;
            // The adapter does nothing; the test only checks that an adapter reaches the print
            // service.
            return new PrintDocumentAdapter() {
                @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c,
                                               LayoutResultCallback r, Bundle b) {}
                @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c,
                                              WriteResultCallback r) {}
            };
        }
    }

    @Config(shadows = PrintingWebView.class)
    @Test public void printsThePage() throws Exception {
        // As on a phone, the activity's context hands it to the services it makes
        ReflectionHelpers.callInstanceMethod(activity.getBaseContext(), "setOuterContext",
            ReflectionHelpers.ClassParameter.from(Context.class, activity));
        // The phone's print service, which Robolectric leaves out, notes what it is handed
        Object[] printed = new Object[1];
        // A proxy for the print service interface records the arguments of print and returns null
        // for every call.
        IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
            new Class<?>[]{IPrintManager.class}, (proxy, method, args) -> {
                if (method.getName().equals("print")) printed[0] = args;
                return null;
            });
        // The proxy is set in PrintManager's private mService field, so the activity's print call
        // reaches it.
        Field bound = PrintManager.class.getDeclaredField("mService");
        bound.setAccessible(true);
        bound.set(activity.getSystemService(PrintManager.class), service);

        page.print("Birth plan");
        assertEquals("Birth plan", PrintingWebView.asked);
        Object[] args = (Object[]) printed[0];
        // The job name given to the print service matches the name given to the WebView's adapter,
        // and the second argument carries the adapter.
        assertEquals("Birth plan", args[0]);
        assertNotNull(args[1]);
    }

    /** An app's screen, as the package manager resolves an intent to it. */
    private static ResolveInfo screen(String pkg, String name) {
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = pkg;
        screen.activityInfo.name = name;
        return screen;
    }

    /**
     * Installs a package signed with the given signature and gives it a launcher screen, so
     * lookups of its launch intent resolve.
     */
    private void install(String pkg, String signer) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[]{new Signature(signer)};
        pm.installPackage(info);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        pm.addResolveInfoForIntent(main, screen(pkg, pkg + ".Main"));
    }

    @Test public void routinesOnlyFromTheSameSigner() {
        // This app's own signature is set, so the packages installed below can be matched against
        // it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
            new Signature[]{new Signature("cafe")};
        page.getRoutines();
        // With no routines app and no other app from the same signer, getRoutines opens a web
        // page.
        assertEquals("https://toolbox.example/", started().getDataString());

        install("app.fentatix.routines", "beef");
        install("app.fentatix", "cafe");
        // A routines package signed by another key counts as not installed, and openRoutines
        // refuses it with IllegalStateException.
        assertFalse(page.routinesInstalled());
        assertThrows(IllegalStateException.class, page::openRoutines);
        page.getRoutines();
        // Once another package from the same signer has a launcher screen, getRoutines opens that
        // app.
        assertEquals("app.fentatix", started().getComponent().getPackageName());

        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
        // Once this copy is reported as installed by the Play Store, getRoutines opens the store's
        // listing for the routines package instead, with the intent pinned to the store app.
        page.getRoutines();
        Intent store = started();
        assertEquals("market://details?id=app.fentatix.routines", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        install("app.fentatix.routines", "cafe");
        // Installing the routines package again under the matching signature makes it count, and
        // openRoutines launches it directly.
        assertTrue(page.routinesInstalled());
        page.openRoutines();
        assertEquals("app.fentatix.routines", started().getComponent().getPackageName());
    }
}
