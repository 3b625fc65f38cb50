package app.fentatix.shared;

import android.content.Context;
import android.webkit.WebView;

/**
 * Keeps the push token on the phone and tells the page when a push arrives. The token is kept in
 * private preferences; the page that start was given is told on its UI thread.
 */
public final class Push {

    private static final String PREFS = "push";
    private static final String KEY = "token";
    private static volatile WebView page;

    private Push() {}

    /** The page to tell about pushes from now on. */
    public static void start(WebView web) {
        page = web;
    }

    /** The push token, or "" while none has come. */
    public static String token(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    public static void save(Context c, String token) {
        if (!c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, token).commit())
            throw new IllegalStateException("could not save the push token");
    }

    /** Calls the page function of that name, if the page has one; from any thread. */
    public static void tell(String function) {
        WebView web = page;
        if (web != null) web.post(() ->
            web.evaluateJavascript("window." + function + " && " + function + "()", null));
    }
}
