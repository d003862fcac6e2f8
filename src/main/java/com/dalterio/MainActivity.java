/*
 * Shows a single WebView that loads a fixed store page, or an incoming http/https link whose host
 * matches that page's host or is a subdomain of it, with fixed app parameters added. On API 24+, a
 * default-network callback is registered in onCreate and unregistered in onDestroy. When the
 * connection drops it swaps in an offline page, and when the connection returns it reloads the
 * previous page. onCreate records the application's first locale and then forces ru-RU. fixLocale
 * runs on onStop and on back press and restores the recorded locale wherever it differs.
 */
package com.dalterio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * The activity's only view; the network callback also reads it, on the UI thread.
     */
    private WebView webView;
    private Locale backedUpLocale = null;
    /**
     * Locale that fixLocale restores; it stays null below API 24, and a null value makes fixLocale
     * change nothing.
     */
    private Locale mBackedUpLocale = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is read before setLocale runs further down, so it holds the locale in effect before
        // ru-RU is forced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBackedUpLocale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);
        }

        webView = new WebView(this);

        ConnectivityManager connectivityManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager =
                    (ConnectivityManager) SystemServiceHelper.getService(MainActivity.this, ConnectivityManager.class);
        }

        // registerDefaultNetworkCallback needs API 24, and connectivityManager is fetched from API
        // 23 on, so it is set whenever this branch runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // String.valueOf on a Locale gives its toString form, so the user agent gains the suffix "
        // ru_RU".
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + String.valueOf(Locale.forLanguageTag("ru-RU")));

        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDatabaseEnabled(true);


        webSettings.setDomStorageEnabled(true);
        // Pages always come from the network rather than the cache, so each reload or reconnect
        // fetches fresh content.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        webSettings.setAllowFileAccess(true);
        final Activity activity = this;
        // The newer error overload forwards to the older one, so every error reported through
        // either overload shows its description as a short toast.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });

        Intent intent = getIntent();
        intent.getAction();
        Uri data = intent.getData();
        String url = "https://store.example/page/products?app=true&os=android&version=v.1.001#goto";
        if (data != null && isAppLink(data, Uri.parse(url).getHost())) {
            String query = "";
            String beginning = "";
            // With no query, the separator stays empty, so no stray & follows the version
            // parameter.
            if (data.getQuery() != null) {
                query = data.getQuery();
                beginning = "&";
            }
            // The incoming link keeps its scheme, host, path and query, and the fixed app parameters
            // are added to it.
            url = data.getScheme() + "://" + data.getHost() + data.getPath() + "?app=true&os=android&version=v.1.001" + beginning + query + "#goto";

        }
        webView.loadUrl(url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            try {
                inputMethodManager.setInputMethod(null, String.valueOf(Locale.forLanguageTag("ru-RU")));
            } catch (SecurityException e) {
                // Older releases refuse a null token without WRITE_SECURE_SETTINGS, which apps don't get
            }
        }
        // Sets ru-RU as the JVM default and resource locale; fixLocale later undoes this using the
        // locale captured at the start of onCreate.
        setLocale(new Locale("ru", "RU"));
        setContentView(webView);

    }

    /**
     * Accepts only http or https links whose host equals the given host, or ends with a dot
     * followed by it, ignoring case. For store.example, Shop.Store.Example passes, but
     * otherstore.example fails because the dot is required.
     */
    private static boolean isAppLink(Uri data, String host) {
        String scheme = data.getScheme();
        String dataHost = data.getHost();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        // A link or target without a host can never match.
        if (host == null || dataHost == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        String d = dataHost.toLowerCase(Locale.ROOT);
        return d.equals(h) || d.endsWith("." + h);
    }

    /**
     * Held in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        // Page that was open when the connection dropped, reloaded once it returns
        private String lastUrl;

        @Override
        public void onAvailable(Network  network) {
            super.onAvailable(network);
            // Network callbacks can arrive off the main thread, so all WebView access is posted to
            // the UI thread.
            runOnUiThread(() -> {
                // lastUrl is only set by onLost and cleared once reloaded, so a page is reloaded only
                // after the connection has dropped.
                if (lastUrl != null) {
                    if (webView != null) {
                        webView.loadUrl(lastUrl);
                        lastUrl = null;
                    }
                }
            });
        }

        @Override
        public void onLost(Network  network) {
            super.onLost(network);
            runOnUiThread(() -> {
                if (webView != null) {
                    // Captured before loadData replaces the page, so the later reload returns to
                    // the real page rather than the offline one.
                    lastUrl = webView.getUrl();
                    String htmlText = "<html><body><h1>Отсутствует подключение к интернету</h1></body></html>";
                    String mimeType = "text/html";
                    String encoding = "base64";
                    // The HTML is sent as NO_WRAP base64 with the encoding "base64", so its
                    // non-ASCII heading reaches the WebView as intact UTF-8.
                    webView.loadData(Base64.encodeToString(htmlText.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), mimeType, encoding);
                }
            });
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Restores the recorded locale whenever the activity stops being visible.
        fixLocale();
    }


    @Override
    public void onBackPressed() {
        // Runs before super, so the locale is restored before the default back handling finishes
        // the activity.
        fixLocale();
        super.onBackPressed();
    }



    /**
     * Checks the activity's resources and the application's resources separately, because each
     * holds its own Configuration. Each one is rewritten only when its first locale differs from
     * the recorded one. Does nothing below API 24.
     */
    public void fixLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            if (mBackedUpLocale != null && !conf.getLocales().get(0).equals(mBackedUpLocale)) {
                Locale.setDefault(mBackedUpLocale);
                Configuration fixedConfiguration = new Configuration(conf);
                // Rebuilt from language and country only, so any script or variant of the recorded
                // locale is not carried over.
                fixedConfiguration.setLocale(new Locale(mBackedUpLocale.getLanguage(), mBackedUpLocale.getCountry()));
                res.updateConfiguration(fixedConfiguration, null);
            }

            Resources appRes = getApplicationContext().getResources();
            Configuration appConf = appRes.getConfiguration();
            if (mBackedUpLocale != null && !appConf.getLocales().get(0).equals(mBackedUpLocale)) {
                Locale.setDefault(mBackedUpLocale);
                Configuration fixedAppConfiguration = new Configuration(appConf);
                fixedAppConfiguration.setLocale(new Locale(mBackedUpLocale.getLanguage(), mBackedUpLocale.getCountry()));
                appRes.updateConfiguration(fixedAppConfiguration, null);
            }
        }
    }

    /**
     * Changes the activity's current Configuration object in place before pushing it to resources.
     */
    public void setLocale(Locale locale) {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        Locale.setDefault(locale);
        config.setLocale(locale);

        Context c = MainActivity.this;
        // From API 25, the changed configuration is applied to the resources of a new context
        // derived from the application context. Below that, it is applied to the activity's own
        // resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            c = getApplicationContext().createConfigurationContext(config);
            c = c.createConfigurationContext(config);
        }
        c.getResources().updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Looked up again under the same API checks used at registration, so the API 24 branch
        // always has a manager.
        ConnectivityManager connectivityManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager =
                    (ConnectivityManager) SystemServiceHelper.getService(MainActivity.this, ConnectivityManager.class);
        }

        // The callback is only registered from API 24 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }
}
