/*
 * Robolectric tests that start MainActivity from a launcher or link intent and check, through
 * Robolectric shadows, what its WebView loads and shows. The helpers build and set up the
 * activity, take the WebView as the first child of the content view, and read the last URL its
 * shadow loaded. The tests cover the WebView settings, how store links are rewritten, error
 * toasts, the network callback that swaps in an offline page and back, and the locale switch. Each
 * test starts its own activity, and the network and locale tests drive pause, stop and destroy
 * themselves.
 */
package com.dalterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL expected whenever the activity opens without a link it accepts: the app parameters,
     * then the fragment.
     */
    private static final String START = "https://store.example/page/products?app=true&os=android&version=v.1.001#goto";

    private static ActivityController<MainActivity> start(String link) {
        // A null link gives a main intent, as the launcher would send; any other link gives a view
        // intent carrying the URI. setup() runs the activity through to resumed, so the WebView
        // has already loaded.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView webView(MainActivity activity) {
        // This relies on the activity's WebView being the first child of the content view; any
        // wrapper layout would make this cast fail.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String loaded(String link) {
        return shadowOf(webView(start(link).get())).getLastLoadedUrl();
    }

    @Test
    public void startsOnTheStorePageWithScriptsAndStorageOnAndNoCache() {
        WebView webView = webView(start(null).get());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void opensStoreLinksWithTheAppParametersAndOthersOnTheStartPage() {
        // The app parameters go in front of the link's own query, x=2, and the fragment is
        // appended.
        assertEquals("https://shop.store.example/p/1?app=true&os=android&version=v.1.001&x=2#goto",
                loaded("https://shop.store.example/p/1?x=2"));
        assertEquals("http://store.example/p?app=true&os=android&version=v.1.001#goto", loaded("http://store.example/p"));
        // mystore.example ends in store.example but is not that domain or one of its subdomains,
        // so the start page loads instead; an ftp link is refused the same way.
        assertEquals(START, loaded("https://mystore.example/p/1"));
        assertEquals(START, loaded("ftp://store.example/p"));

        // This checks the manifest: a browsable view intent for the store domain must resolve to
        // MainActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/p")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
    }

    @Test
    public void showsALoadErrorInAToast() {
        WebView webView = webView(start(null).get());
        // This calls the four-argument error callback directly on the client the activity
        // installed; the toast must show the error description.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", START);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheOfflinePageWhileTheConnectionIsLostAndThenReloads() {
        ActivityController<MainActivity> controller = start(null);
        ShadowWebView webView = shadowOf(webView(controller.get()));
        Set<ConnectivityManager.NetworkCallback> callbacks =
                shadowOf(controller.get().getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
        // Creating the activity must register exactly one network callback.
        assertEquals(1, callbacks.size());
        ConnectivityManager.NetworkCallback callback = callbacks.iterator().next();
        // The user has followed a link in the page.
        ReflectionHelpers.setField(webView, "originalUrl", "https://store.example/p/2");

        // While the connection is up, onAvailable loads nothing new, so the start page is still
        // the last load.
        callback.onAvailable(null);
        assertEquals(START, webView.getLastLoadedUrl());
        callback.onLost(null);
        // Losing the network loads the offline page through loadData as base64 HTML.
        ShadowWebView.LoadData offline = webView.getLastLoadData();
        assertEquals("text/html", offline.mimeType);
        assertEquals("base64", offline.encoding);
        assertTrue(new String(Base64.decode(offline.data, Base64.DEFAULT), StandardCharsets.UTF_8).contains("Отсутствует подключение"));
        callback.onAvailable(null);
        // On reconnection the page the user was on reloads, not the start page.
        assertEquals("https://store.example/p/2", webView.getLastLoadedUrl());
        // The user goes on to another page, and the default network changes again.
        webView(controller.get()).loadUrl("https://store.example/p/3");
        callback.onAvailable(null);
        // A second onAvailable with no loss in between leaves the page the user opened.
        assertEquals("https://store.example/p/3", webView.getLastLoadedUrl());

        controller.pause().stop().destroy();
        // Destroying the activity must unregister its callback.
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void usesRussianWhileRunningAndGivesTheUsersLocaleBackOnStopAndBack() {
        Locale user = Locale.getDefault();
        Locale russian = new Locale("ru", "RU");
        ActivityController<MainActivity> controller = start(null);
        // Starting switches both the default locale and the resource configuration to ru_RU.
        assertEquals(russian, Locale.getDefault());
        assertEquals(russian, controller.get().getResources().getConfiguration().getLocales().get(0));
        controller.pause().stop();
        assertEquals(user, Locale.getDefault());
        assertEquals(user, controller.get().getResources().getConfiguration().getLocales().get(0));

        // On a fresh activity, pressing back also restores the user's locale.
        start(null).get().onBackPressed();
        assertEquals(user, Locale.getDefault());
    }
}
