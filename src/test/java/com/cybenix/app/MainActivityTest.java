/*
 * Robolectric tests that build MainActivity, drive the CybenixBars plugin through the Capacitor
 * bridge's JavaScript interface, and check the resulting bar colours and icon appearance. setUp
 * resets the plugin's static theme and registers a WebView package before each test. start builds
 * an activity, optionally under the night qualifier. call posts a bridge message, runs all loopers
 * and returns the reply script. assertBars compares the window, the WebView and each ancestor view
 * against one expected colour.
 */
package com.cybenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.MessageHandler;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as the host does, with Robolectric standing in for Android. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Robolectric has no WebView provider: the host's service worker controller stands here. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Replaces the platform lookup with an anonymous controller whose settings getter returns
         * null and whose client setter does nothing.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Before
    public void setUp() {
        // The last requested theme is static and would pass from one test to the next.
        ReflectionHelpers.setStaticField(CybenixBarsPlugin.class, "lastIsDark", null);
        // Gives WebView.getCurrentWebViewPackage a package with a version name for code that reads
        // it during startup.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    static ActivityController<MainActivity> start(boolean night) {
        // Adds night mode to the current qualifiers before the activity is built, so its
        // configuration reports a dark OS setting; setup then runs the activity through create,
        // start and resume.
        if (night) RuntimeEnvironment.setQualifiers("+night");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls the plugin as the web UI does and returns the JavaScript sent back. */
    static String call(MainActivity activity, String method, String options) {
        // The callbackId is set to the method name, so replies carry it; the tests match on text
        // such as setDarkBars","success":true.
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{callbackId:'"
                + method + "',pluginId:'CybenixBars',methodName:'" + method + "',options:" + options + "}");
        // The plugin call may be handled on a looper other than the main one, so every looper is
        // drained before the main looper runs the UI work and the reply posted back.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    static void assertBars(MainActivity activity, boolean isDark) {
        // Expected colour: #090D16 when dark, #F6F8F7 when light.
        int color = Color.parseColor(isDark ? "#090D16" : "#F6F8F7");
        Window window = activity.getWindow();
        WebView webView = activity.getBridge().getWebView();
        assertEquals(color, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        assertEquals(color, shadowOf(webView).getBackgroundColor());
        // Walks every ancestor of the WebView until the parent is no longer a View; each must have
        // a ColorDrawable background of the same colour, and any other background type fails the
        // cast.
        for (ViewParent view = webView.getParent(); view instanceof View; view = view.getParent()) {
            assertEquals(color, ((ColorDrawable) ((View) view).getBackground()).getColor());
        }
        // Both bars must be transparent so the coloured views behind them show through.
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        WindowInsetsControllerCompat icons = new WindowInsetsControllerCompat(window, window.getDecorView());
        // The light-appearance flag is the inverse of isDark: a light background expects it set, a
        // dark one cleared.
        assertEquals(!isDark, icons.isAppearanceLightStatusBars());
        assertEquals(!isDark, icons.isAppearanceLightNavigationBars());
    }

    @Test
    public void startColoursTheBarsFromTheOsSetting() {
        MainActivity activity = start(false).get();
        assertNotNull(activity.getBridge().getPlugin("CybenixBars"));
        assertBars(activity, false);
        // A second activity built under the night qualifier must start with dark bars.
        assertBars(start(true).get(), true);
    }

    @Test
    public void setDarkBarsAppliesTheThemeThenAnswers() {
        MainActivity activity = start(false).get();
        assertTrue(call(activity, "setDarkBars", "{isDark:true}").contains("setDarkBars\",\"success\":true"));
        assertBars(activity, true);
    }

    @Test
    public void missingIsDarkIsLight() {
        MainActivity activity = start(true).get();
        // With no isDark option the bars go light, even though the OS is in night mode.
        call(activity, "setDarkBars", "{}");
        assertBars(activity, false);
    }

    @Test
    public void getSystemDarkAnswersTheOsSettingNow() {
        ActivityController<MainActivity> controller = start(false);
        assertTrue(call(controller.get(), "getSystemDark", "{}").contains("\"data\":{\"isDark\":false}"));
        RuntimeEnvironment.setQualifiers("+night");
        // Applies the new qualifiers, so the next answer reflects the setting at call time, not at
        // start.
        controller.configurationChange();
        assertTrue(call(controller.get(), "getSystemDark", "{}").contains("\"data\":{\"isDark\":true}"));
    }

    @Test
    public void resumeReappliesTheLastRequestedThemeOnlyOnceOneWasRequested() {
        ActivityController<MainActivity> controller = start(false);
        MainActivity activity = controller.get();
        // A direct applyBars call records no requested theme, so this first resume leaves the dark
        // bars in place.
        CybenixBarsPlugin.applyBars(activity, activity.getBridge().getWebView(), true);
        controller.pause().resume();
        assertBars(activity, true);
        call(activity, "setDarkBars", "{isDark:false}");
        // After setDarkBars recorded light, the dark bars applied here are replaced by light on
        // resume.
        CybenixBarsPlugin.applyBars(activity, activity.getBridge().getWebView(), true);
        controller.pause().resume();
        assertBars(activity, false);
    }

    @Test
    public void osThemeChangeReappliesTheLastThemeAndTellsTheWebUi() {
        ActivityController<MainActivity> controller = start(false);
        MainActivity activity = controller.get();
        // Registers the listener; later events are sent back under the addListener callbackId.
        call(activity, "addListener", "{eventName:'systemThemeChanged'}");
        call(activity, "setDarkBars", "{isDark:false}");
        CybenixBarsPlugin.applyBars(activity, activity.getBridge().getWebView(), true);
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
        // Runs work posted by the configuration change before checking. The bars must return to
        // the last requested light theme, while the event reports the OS's new dark setting.
        shadowOf(Looper.getMainLooper()).idle();
        assertBars(activity, false);
        assertTrue(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript()
                .contains("addListener\",\"success\":true,\"data\":{\"isDark\":true}"));
    }
}
