package app.fentatix.shared;

import android.webkit.WebChromeClient;

/** The WebChromeClient the maker's apps give their page; each app overrides what it answers. */
public class PageChrome extends WebChromeClient {
}
