package com.galnedex.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.galnedex.contacts.activity.MainActivity;
import com.galnedex.contacts.activity.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Skin and server pages, logout and the back key, openWindow and the search page's close. */
public class NavigationTest extends TestSupport {

    /**
     * The index page in the app's assets. The back-key exit logic keys on it, and closing
     * updatePwd sends MainActivity back to it.
     */
    private static final String INDEX = "file:///android_asset/ROOT_BEST/pages/index.html";

    /**
     * Sends only a key-down for BACK, the event the activity's onKeyDown handles; no key-up is
     * delivered.
     */
    private static void back(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void openLoadsServerPageWithStoredSkin() throws Exception {
        startMain();
        String base = "http://127.0.0.1:" + server.getPort();
        // Before any skin is set, open must load the path on the server base unchanged.
        js(MainActivity.webView, "open", "/ADRL/wap/home.do");
        waitFor(() -> (base + "/ADRL/wap/home.do").equals(shadowOf(MainActivity.webView).getLastLoadedUrl()));
        // Once a skin is stored, open appends it as a skin parameter. It uses ? when the path has
        // no query and & when it already has one, as the next open shows.
        js(MainActivity.webView, "setSkin", "blue");
        js(MainActivity.webView, "open", "/ADRL/wap/home.do");
        waitFor(() -> (base + "/ADRL/wap/home.do?skin=blue").equals(shadowOf(MainActivity.webView).getLastLoadedUrl()));
        js(MainActivity.webView, "open", "/ADRL/wap/home.do?id=1");
        waitFor(() -> (base + "/ADRL/wap/home.do?id=1&skin=blue").equals(shadowOf(MainActivity.webView).getLastLoadedUrl()));
        // Links followed inside the page go through the registered WebViewClient. A server URL is
        // loaded into the WebView, while an outside address leaves the last loaded URL at main.do.
        WebViewClient links = shadowOf(MainActivity.webView).getWebViewClient();
        links.shouldOverrideUrlLoading(MainActivity.webView, base + "/ADRL/wap/main.do");
        links.shouldOverrideUrlLoading(MainActivity.webView, "https://example.org/");
        assertEquals(base + "/ADRL/wap/main.do", shadowOf(MainActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void backOnIndexExitsOnSecondPressWithinASecond() throws Exception {
        MainActivity activity = startMain();
        // Runs the shadow's page-load client callbacks before loading, so that redict_url can
        // follow the index load that comes next.
        shadowOf(MainActivity.webView).performSuccessfulPageLoadClientCallbacks();
        MainActivity.webView.loadUrl(INDEX);
        waitFor(() -> INDEX.equals(MainActivity.redict_url));
        // The first BACK on the index only shows the press-twice hint and keeps the activity. A
        // volume key in between is not consumed and does not reset the count, so the second BACK
        // finishes the activity.
        back(activity);
        assertEquals("连续按俩次退出！", snackbar(activity));
        assertFalse(activity.isFinishing());
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnAnotherPageGoesBackUnlessLoggedOut() throws Exception {
        MainActivity activity = startMain();
        shadowOf(MainActivity.webView).performSuccessfulPageLoadClientCallbacks();
        js(MainActivity.webView, "open", "/ADRL/wap/home.do");
        waitFor(() -> MainActivity.redict_url.contains("home.do"));
        // The shadow reports no history by default, so canGoBack is forced true; this makes BACK
        // call goBack rather than show the exit hint.
        shadowOf(MainActivity.webView).setCanGoBack(true);
        back(activity);
        assertEquals(1, shadowOf(MainActivity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After logout the same BACK shows the exit hint and goBack stays at one call, so logout
        // makes BACK ignore the history.
        js(MainActivity.webView, "logout");
        back(activity);
        assertEquals("连续按俩次退出！", snackbar(activity));
        assertEquals(1, shadowOf(MainActivity.webView).getGoBackInvocations());
    }

    @Test
    public void openWindowStartsSearchPageWhoseCloseReturnsToMain() throws Exception {
        MainActivity main = login();
        // openWindow resolves a bare page name against the assets' pages folder. It passes the
        // logged-in custom id and the name itself as extras to SearchActivity.
        js(MainActivity.webView, "openWindow", "skin.html");
        Intent intent = nextStarted(main);
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("file:///android_asset/ROOT_BEST/pages/skin.html", intent.getStringExtra("url"));
        assertEquals("U1", intent.getStringExtra("_customid"));
        assertEquals("skin.html", intent.getStringExtra("pageType"));

        // SearchActivity is built from that same intent, as the platform would start it.
        ActivityController<SearchActivity> skin = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        assertEquals("file:///android_asset/ROOT_BEST/pages/skin.html", shadowOf(skin.get().webView).getLastLoadedUrl());
        WebViewClient links = shadowOf(skin.get().webView).getWebViewClient();
        // Inside the search page, asset links are left to the WebView (false) while server links
        // are taken over (true).
        assertFalse(links.shouldOverrideUrlLoading(skin.get().webView, "file:///android_asset/ROOT_BEST/pages/org.html"));
        assertTrue(links.shouldOverrideUrlLoading(skin.get().webView, "http://127.0.0.1:" + server.getPort() + "/ADRL/wap/home.do"));
        // Closing skin.html finishes with result 1001. MainActivity answers that result by calling
        // the page's backCall() through a javascript: URL.
        js(skin.get().webView, "closeWindow", "skin.html");
        assertTrue(skin.get().isFinishing());
        assertEquals(1001, shadowOf(skin.get()).getResultCode());
        shadowOf(main).receiveResult(intent, 1001, null);
        assertEquals("javascript:backCall()", shadowOf(MainActivity.webView).getLastLoadedUrl());

        // Closing with updatePwd yields 1002, which makes MainActivity reload the index page.
        SearchActivity pwd = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        js(pwd.webView, "closeWindow", "updatePwd");
        assertEquals(1002, shadowOf(pwd).getResultCode());
        shadowOf(main).receiveResult(intent, 1002, null);
        assertEquals(INDEX, shadowOf(MainActivity.webView).getLastLoadedUrl());

        // A name with no special result, such as org.html, finishes without setting a result, so
        // the default RESULT_CANCELED stays.
        SearchActivity org = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        js(org.webView, "closeWindow", "org.html");
        assertTrue(org.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(org).getResultCode());
    }
}
