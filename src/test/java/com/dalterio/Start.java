package com.dalterio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity as Android would, from the launcher or, with -Dlink, from that link, and
 * prints the URL that its WebView loaded. Run on purpose with -Dtest=Start; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // With no link property, the activity starts as it would from the launcher.
        String link = System.getProperty("link");
        // Unlike the tests, the launcher start carries CATEGORY_LAUNCHER, as Android sends it.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only the last load is printed, so an earlier load during setup is not shown.
        System.out.println(shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
