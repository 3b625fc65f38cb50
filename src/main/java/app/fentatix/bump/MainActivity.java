/*
 * Hosts the bundled web page in a WebView and connects it to the phone. The page calls Java
 * through Bridge, exposed to it as "Android"; those calls run on the WebView's background thread,
 * so anything that touches views or starts activities is posted with runOnUiThread. Java calls
 * back into the page with evaluateJavascript, always guarding with "window.f && f()" so a missing
 * page function does nothing. Three requests wait in fields until Android answers: the launch
 * extras, a camera request and a file chooser. onRequestPermissionsResult and onActivityResult
 * complete them and then clear them.
 */
package app.fentatix.bump;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;

import app.fentatix.shared.PageChrome;
import app.fentatix.shared.PlayCopy;
import app.fentatix.shared.Push;

import java.io.File;
import java.util.Arrays;

public class MainActivity extends Activity {

    // The reminder to open on a cold start, or ""; the page takes it once
    private String launch = "";
    // The baby handed over by the routines app, taken once by the page
    private String fromRoutines = null;
    /**
     * This is created in onCreate, and every later method assumes it is set.
     */
    private WebView web;
    /**
     * This is the page's file-chooser callback. It must be answered exactly once, with Uris or
     * with null for cancel, and it is cleared as soon as it is answered.
     */
    private ValueCallback<Uri[]> pickWait;
    /**
     * At most one page camera request waits here while the system dialog is up. It is answered and
     * cleared in onRequestPermissionsResult.
     */
    private PermissionRequest scanWait;
    // Set once the notification permission has been asked for from setReminders
    private volatile boolean notifyAsked;
    // The page's camera request waits here until the system answers
    private static final int PERM_SCAN = 1;
    // POST_NOTIFICATIONS since Android 13
    private static final int PERM_NOTIFY = 2;
    // The photo picker offers the camera only once the permission is answered
    private static final int PERM_PHOTO = 3;
    // Saving into the gallery wants the permission below Android 10
    private static final int PERM_GALLERY = 4;
    /**
     * This request code marks the chooser's result in onActivityResult, where other codes are
     * ignored.
     */
    private static final int REQ_PICK = 10;
    /**
     * These packages are only trusted after ours() confirms they share this app's signing key.
     */
    private static final String TOOLBOX = "app.fentatix";
    private static final String ROUTINES = "app.fentatix.routines";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // This has to come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // saved is only null on a real first start. After a recreation the extras are not taken
        // again, so a reminder the page already opened does not open a second time.
        if (saved == null) {
            launch = launchFrom(getIntent());
            fromRoutines = getIntent().getStringExtra("baby");
        }

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);

        web.setWebChromeClient(new PageChrome() {
            // Only the camera is granted, and only once the system has granted it too
            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // A request that does not include the camera is refused outright. One that asks
                // for the camera plus something else is granted the camera alone.
                if (!Arrays.asList(req.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    req.deny();
                    return;
                }
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    req.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else {
                    // The request being replaced is denied first, so no page request is left
                    // without an answer.
                    if (scanWait != null) scanWait.deny();
                    scanWait = req;   // one page, one offer at a time
                    // The answer comes back in onRequestPermissionsResult under PERM_SCAN.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERM_SCAN);
                }
            }

            // An earlier chooser still waiting is answered with nothing first
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams p) {
                if (pickWait != null) pickWait.onReceiveValue(null);
                pickWait = cb;
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openPicker(true);
                } else {
                    // The picker is opened only after the dialog is answered, with the camera
                    // offered only if it was granted.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERM_PHOTO);
                }
                // Returning true tells the WebView that the app now owns cb and will answer it.
                return true;
            }
        });

        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The page reaches every Bridge method as window.Android.
        web.addJavascriptInterface(new Bridge(), "Android");
        web.loadUrl("file:///android_asset/index.html");
        Push.start(web);
        // edgeToEdge pads the WebView's parent, so it has to run after setContentView has given
        // the WebView one.
        setContentView(web);

        // Android 15 draws the app under the system bars, so the insets are applied here
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) edgeToEdge();

        // Back goes to the page first from Android 13 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back
            );
    }

    private void edgeToEdge() {
        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
        // The colours match the themes, for the frame before the page arrives
        View box = (View) web.getParent();
        box.setBackgroundColor(dark ? 0xFF1A1320 : 0xFFFBF6F2);
        // The padding goes on the parent box, so the WebView itself sits inside the bars, the
        // cutout and the keyboard. Returning CONSUMED stops the same insets from reaching the
        // WebView and padding it a second time.
        box.setOnApplyWindowInsetsListener((v, i) -> {
            int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                // The keyboard's too — without it a focused field sits behind it
                | WindowInsets.Type.ime();
            Insets g = i.getInsets(mask);
            v.setPadding(g.left, g.top, g.right, g.bottom);
            return WindowInsets.CONSUMED;
        });

        WindowInsetsController c = getWindow().getInsetsController();
        // The mask limits the change to the two light-bar bits. In dark mode both bits are
        // cleared, which gives light icons; in light mode both are set, which gives dark icons.
        int light = dark ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        c.setSystemBarsAppearance(light,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    // Only a short lowercase word is taken, since it ends up inside a script
    private static String launchFrom(Intent intent) {
        String open = intent.getStringExtra("open");
        // Worked examples: "feed" is kept, while "Feed", "feed1", a 21-letter word or a missing
        // extra all give "".
        return open != null && open.matches("[a-z]{1,20}") ? open : "";
    }

    // A warm start hands the reminder and the routines baby to the page directly
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String open = launchFrom(intent);
        // launchFrom only lets a to z through, which is why the name can be dropped straight
        // between the quotes of the script argument.
        if (!open.isEmpty())
            web.evaluateJavascript("window.openFromReminder && openFromReminder('" + open + "')", null);
        String baby = intent.getStringExtra("baby");
        if (baby != null) {
            // This uses the same lock as takeFromRoutines, because that method reads the field
            // from the bridge's thread.
            synchronized (this) {
                fromRoutines = baby;
            }
            // The baby is not passed in the script; the page is expected to fetch it with
            // takeFromRoutines.
            web.evaluateJavascript("window.openFromRoutines && openFromRoutines()", null);
        }
    }

    class Bridge {
        /**
         * A failed save is only logged, so the page never learns about it.
         */
        @JavascriptInterface public void setFamily(String summary) {
            try { FamilyProvider.save(MainActivity.this, summary); }
            catch (Exception e) { Log.w("MainActivity", "setFamily failed: " + e.getMessage(), e); }
        }

        @JavascriptInterface public void setWatch(String json) {
            try { Watch.set(MainActivity.this, json); }
            catch (Exception e) { Log.w("MainActivity", "setWatch failed: " + e.getMessage(), e); }
        }

        @JavascriptInterface public String pushToken() {
            return Push.token(MainActivity.this);
        }

        /**
         * This returns the versionName of this app's own package.
         */
        @JavascriptInterface public String version() {
            try {
                return getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("own package not found", e);
            }
        }

        // The page asks, so the page clears it
        @JavascriptInterface public void keepAwake(boolean on) {
            // Window flags have to change on the UI thread, and the flag stays set until the page
            // calls this again with false.
            runOnUiThread(() -> {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        /**
         * Reading and clearing under one lock means the cold-start reminder reaches the page once.
         * Any later call gets "".
         */
        @JavascriptInterface public synchronized String takeLaunch() {
            String theirs = launch;
            launch = "";
            return theirs;
        }

        /**
         * This locks on the activity rather than on the Bridge, to match the writer in
         * onNewIntent.
         */
        @JavascriptInterface public String takeFromRoutines() {
            synchronized (MainActivity.this) {
                String n = fromRoutines;
                fromRoutines = null;
                return n;
            }
        }

        @JavascriptInterface public String setReminders(String json) {
            // The list is saved before the permission is looked at, so it is stored whatever the
            // answer. Worked example on Android 13 or later with notifications off: the first
            // non-empty list returns "asked" and shows the dialog, and every later one returns
            // "off". An empty list, an allowed app, or an older Android returns "ok".
            Reminders.save(MainActivity.this, json);
            if (json.equals("[]") || notifyAllowed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                return "ok";
            // Asked once; after that the page is told notifications are off
            if (notifyAsked) return "off";
            // The flag is set before the dialog is posted, so a second call arriving right away
            // does not ask again. It is volatile because bridge calls and the UI thread both read
            // it.
            notifyAsked = true;
            runOnUiThread(() ->
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERM_NOTIFY));
            return "asked";
        }

        // Asks again where the system still allows it, otherwise opens the app's notification settings
        @JavascriptInterface public void askNotify() {
            runOnUiThread(() -> {
                // When this returns false, either because the app has not asked yet or because it
                // was denied for good, the settings screen opens instead of the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERM_NOTIFY);
                } else {
                    startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                }
            });
        }

        @JavascriptInterface public boolean backupOn() {
            return Backup.on(MainActivity.this);
        }

        @JavascriptInterface public void setBackup(boolean on) {
            // Backup.set throws when the write fails, and nothing here catches it.
            Backup.set(MainActivity.this, on);
        }

        // Below Android 10 saving needs the storage permission, which is asked for here
        @JavascriptInterface public boolean galleryAllowed() {
            // From API 29 Gallery uses MediaStore, which needs no permission here. Otherwise false
            // comes back while the dialog is up, and the page can check again when permsChanged
            // fires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                return true;
            runOnUiThread(() ->
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_GALLERY));
            return false;
        }

        // Android's bridge carries no bytes — base64 it in, base64 it back
        @JavascriptInterface public void saveToGallery(String name, String base64) {
            // Base64.DEFAULT also accepts line breaks in the input, and text that is not valid
            // base64 throws. Gallery.save then writes to disk on this bridge thread.
            Gallery.save(MainActivity.this, name, Base64.decode(base64, Base64.DEFAULT));
        }

        // The photo key, base64 — or "" when there is none yet
        @JavascriptInterface public String vaultKey() {
            byte[] k = Vault.key(MainActivity.this);
            // NO_WRAP keeps the key on one line, the same form vaultSetKey decodes, so a key read
            // out can be written back unchanged.
            return k == null ? "" : Base64.encodeToString(k, Base64.NO_WRAP);
        }

        // Empty clears the key
        @JavascriptInterface public void vaultSetKey(String base64) {
            // An empty string reaches Vault as null rather than as a zero-length array.
            Vault.setKey(MainActivity.this, base64.isEmpty() ? null : Base64.decode(base64, Base64.NO_WRAP));
        }

        @JavascriptInterface public boolean screenLocked() {
            // This asks whether a PIN, pattern or password is set, not whether the screen is
            // locked right now.
            return getSystemService(KeyguardManager.class).isDeviceSecure();
        }

        @JavascriptInterface public void setScreenLock() {
            runOnUiThread(() -> {
                try { startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)); }
                // Devices without that screen get the security settings instead
                catch (ActivityNotFoundException e) { startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); }
            });
        }

        @JavascriptInterface public boolean notifyAllowed() {
            return getSystemService(NotificationManager.class).areNotificationsEnabled();
        }

        @JavascriptInterface public void share(String subject, String text) {
            Intent i = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text);
            // The intent is built on the bridge thread and only started on the UI thread. The
            // subject also serves as the chooser's title.
            runOnUiThread(() -> startActivity(Intent.createChooser(i, subject)));
        }

        @JavascriptInterface public void print(String jobName) {
            runOnUiThread(() -> {
                // This prints whatever the WebView is showing when it runs, under the given job
                // name.
                PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                pm.print(jobName, web.createPrintDocumentAdapter(jobName),
                    new PrintAttributes.Builder().build());
            });
        }

        @JavascriptInterface public boolean routinesInstalled() {
            return ours(ROUTINES);
        }

        @JavascriptInterface public void openRoutines() {
            // Only a package that passes ours() is launched. Otherwise the exception goes back to
            // the calling script.
            Intent i = ours(ROUTINES) ? getPackageManager().getLaunchIntentForPackage(ROUTINES) : null;
            if (i != null) runOnUiThread(() -> startActivity(i));
            else throw new IllegalStateException("Tot Routines isn't installed");
        }

        // Play where this copy came from Play, otherwise the toolbox, otherwise the website
        @JavascriptInterface public void getRoutines() {
            Intent i = null;
            if (PlayCopy.is(MainActivity.this)) {
                i = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + ROUTINES))
                    .setPackage("com.android.vending");
            } else if (ours(TOOLBOX)) {
                i = getPackageManager().getLaunchIntentForPackage(TOOLBOX);
            }
            // When neither branch produced an intent, the website is opened in a browser.
            final Intent go = i != null ? i
                : new Intent(Intent.ACTION_VIEW, Uri.parse("https://toolbox.example/"));
            runOnUiThread(() -> {
                // If the pinned store app or the browser is missing, startActivity throws and the
                // page shows an alert instead.
                try { startActivity(go); }
                catch (ActivityNotFoundException e) {
                    web.evaluateJavascript(
                        "alert('This phone has no app store or browser to get Tot Routines from.')", null);
                }
            });
        }

        @JavascriptInterface public void addToCalendar(
            String title, double beginMs, double endMs, String location, String details
        ) {
            // Script numbers arrive as doubles, and the cast drops any fraction of a millisecond.
            Intent i = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                // The calendar takes these as longs
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (long) beginMs)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (long) endMs)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.DESCRIPTION, details);
            runOnUiThread(() -> {
                try { startActivity(i); }
                catch (ActivityNotFoundException e) {
                    web.evaluateJavascript(
                        "alert('This phone has no calendar app.')", null);
                }
            });
        }

        @JavascriptInterface public void dial(String number) {
            // Only digits and + * # are kept
            final String tel = number.replaceAll("[^0-9+*#]", "");
            if (tel.isEmpty()) throw new IllegalArgumentException("no digits in " + number);
            runOnUiThread(() -> {
                try {
                    // Uri.encode escapes the + and #, because a raw # would start a fragment and
                    // cut the number short.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(tel))));
                } catch (ActivityNotFoundException e) {
                    web.evaluateJavascript(
                        "alert('This device has no phone app. Call " + tel + ".')", null);
                }
            });
        }
    }

    // Installed and signed with the same key as this app
    private boolean ours(String pkg) {
        try {
            // getPackageInfo throws for a package that is not installed. checkSignatures then
            // compares the signing keys of the two packages.
            getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) { return false; }
        return getPackageManager().checkSignatures(getPackageName(), pkg)
            == PackageManager.SIGNATURE_MATCH;
    }

    // The image picker, with the camera offered alongside when allowed
    private void openPicker(boolean mayCamera) {
        // CATEGORY_OPENABLE limits the list to sources whose URIs can be opened as a stream.
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(get, "Bump photo");
        if (mayCamera) {
            // The camera writes into a scratch file, cleared first so an old photo isn't taken for a new one
            File scratch = new File(getCacheDir(), "capture.jpg");
            if (scratch.exists() && !scratch.delete())
                throw new IllegalStateException("could not clear " + scratch);
            Uri out = PhotoProvider.captureUri();
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, out);
            // Grant flags apply to URIs in the data or the ClipData, not to extras. The output URI
            // is placed here so the camera app may write to it.
            cam.setClipData(ClipData.newRawUri("", out));
            cam.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // This shows the camera alongside the apps that answer GET_CONTENT.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ cam });
        }
        try {
            startActivityForResult(chooser, REQ_PICK);
        } catch (ActivityNotFoundException e) {
            // The file chooser still wants its one answer
            pickWait.onReceiveValue(null);
            pickWait = null;
            web.evaluateJavascript("alert('This phone has no app for photos.')", null);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results for other codes, or with no chooser waiting, are ignored.
        if (req != REQ_PICK || pickWait == null) return;
        ValueCallback<Uri[]> wait = pickWait;
        // The callback is cleared before it is answered, so it cannot be answered twice.
        pickWait = null;
        Uri got = null;
        if (res == RESULT_OK) {
            // A gallery pick returns its URI in data. A camera given EXTRA_OUTPUT usually returns
            // no data, which leads to the else branch.
            if (data != null && data.getData() != null) {
                got = data.getData();
            } else {
                // The camera came back — the bytes are in the scratch file, if it wrote any
                File cap = new File(getCacheDir(), "capture.jpg");
                // length() is 0 when the file is missing as well as when it is empty, so a camera
                // that wrote nothing gives null.
                if (cap.length() > 0) got = PhotoProvider.captureUri();
            }
        }
        // A cancel, or a result with nothing in it, answers the page with null.
        wait.onReceiveValue(got != null ? new Uri[]{ got } : null);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] vals) {
        // Each request here asks for one permission, so only the first result counts. An empty
        // array, which means the dialog was interrupted, counts as a denial.
        boolean granted = vals.length > 0 && vals[0] == PackageManager.PERMISSION_GRANTED;
        if (code == PERM_SCAN && scanWait != null) {
            if (granted) scanWait.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
            else scanWait.deny();
            scanWait = null;
        }
        // The picker opens either way, and a denial only drops the camera. PERM_NOTIFY and
        // PERM_GALLERY get no branch of their own, so the page only hears about them through
        // permsChanged.
        if (code == PERM_PHOTO && pickWait != null) openPicker(granted);
        // The page re-reads its permissions on this and on resume
        web.evaluateJavascript("window.permsChanged && permsChanged()", null);
    }

    /**
     * The callback gets the script's result as JSON text. So only a boolean true returned by
     * goBack keeps the activity open, and a missing goBack ends it.
     */
    private void back() {
        // The page answers "true" when it handled back itself; anything else leaves
        web.evaluateJavascript("window.goBack && goBack()",
            v -> { if (!"true".equals(v)) finish(); });
    }

    /**
     * Older Android comes in here, while Android 13 and later uses the callback registered in
     * onCreate. Both paths end in back().
     */
    @Override
    public void onBackPressed() { back(); }

    @Override protected void onPause() {
        // The page is told it is being paused before the visibility flag drops.
        web.evaluateJavascript("window.appPaused && appPaused()", null);
        Watch.appVisible = false;
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        Watch.appVisible = true;
        // The flag is raised before Watch.seen runs, and the page then re-reads its permissions,
        // which may have changed in settings while the app was away.
        Watch.seen(this);
        if (web != null) web.evaluateJavascript(
            "window.permsChanged && permsChanged(); window.appResumed && appResumed()", null);
    }
}
