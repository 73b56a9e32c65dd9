package com.cybenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the host does, with Robolectric standing in for Android. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Robolectric has no WebView provider: the host's service worker controller stands here. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Before
    public void webViewPackage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    static ActivityController<MainActivity> start(boolean night) {
        if (night) RuntimeEnvironment.setQualifiers("+night");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void assertBars(MainActivity activity, String color, boolean isDark) {
        Window window = activity.getWindow();
        assertEquals(Color.parseColor(color), ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        WindowInsetsControllerCompat icons = new WindowInsetsControllerCompat(window, window.getDecorView());
        assertEquals(!isDark, icons.isAppearanceLightStatusBars());
        assertEquals(!isDark, icons.isAppearanceLightNavigationBars());
    }

    @Test
    public void startColoursTheBarsFromTheOsSetting() {
        MainActivity activity = start(false).get();
        assertNotNull(activity.getBridge().getPlugin("CybenixBars"));
        assertBars(activity, "#F6F8F7", false);
        assertBars(start(true).get(), "#090D16", true);
    }
}
