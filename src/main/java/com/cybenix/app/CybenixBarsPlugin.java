package com.cybenix.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Sets the Android status + navigation bar appearance from whatever the web UI
 * passes in — so they always match the in-app theme.
 *
 * Both bars are made transparent (with contrast-enforcement off) over a
 * theme-coloured window background, and the bar-icon contrast is toggled via
 * WindowInsetsController.
 *
 * Call from JS: Capacitor.Plugins.CybenixBars.setDarkBars({ isDark: true|false })
 */
@CapacitorPlugin(name = "CybenixBars")
public class CybenixBarsPlugin extends Plugin {

    // Last requested theme, so the bars can be re-asserted after resume or a
    // system configuration change.
    private static Boolean lastIsDark = null;

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        reapplyIfSet();
    }

    /**
     * The OS light/dark setting changed.
     * 1) Re-assert the bars from the last requested theme.
     * 2) Notify the web layer with the new system light/dark value.
     */
    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        reapplyIfSet();
        // The event carries the new system setting, while the bars above keep the last theme the
        // web layer asked for.
        boolean isDark = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        JSObject data = new JSObject();
        data.put("isDark", isDark);
        notifyListeners("systemThemeChanged", data);
    }

    /**
     * Native read of the CURRENT system light/dark, straight from the OS — the
     * same source the system-bar fallback at activity start uses.
     */
    @PluginMethod
    public void getSystemDark(PluginCall call) {
        int night = getContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        JSObject ret = new JSObject();
        ret.put("isDark", night == Configuration.UI_MODE_NIGHT_YES);
        call.resolve(ret);
    }

    /**
     * Does nothing until setDarkBars has run once, so the start-up colours based on the OS theme
     * stay untouched. The static is read once so the posted task uses its value at this moment.
     */
    private void reapplyIfSet() {
        final Activity activity = getActivity();
        if (activity == null) return;
        final Boolean saved = lastIsDark;
        if (saved == null) return;
        final boolean isDark = saved;
        activity.runOnUiThread(() -> applyBars(activity,
                getBridge() != null ? getBridge().getWebView() : null, isDark));
    }

    @PluginMethod
    public void setDarkBars(PluginCall call) {
        // A missing or null isDark counts as light.
        final boolean isDark = Boolean.TRUE.equals(call.getBoolean("isDark", false));
        // Saved before the activity check so a later resume or configuration change still applies
        // it.
        lastIsDark = isDark;
        final Activity activity = getActivity();
        if (activity == null) {
            call.resolve();
            return;
        }
        // Window and view changes run on the UI thread, and the call resolves only after they are
        // applied.
        activity.runOnUiThread(() -> {
            applyBars(activity, getBridge() != null ? getBridge().getWebView() : null, isDark);
            call.resolve();
        });
    }

    /**
     * The single place for the system-bar appearance — used both by the
     * JS-driven setDarkBars call and the fallback applied at activity start
     * (before the web layer is ready).
     */
    public static void applyBars(Activity activity, View webView, boolean isDark) {
        Window window = activity.getWindow();
        if (window == null) return;

        int color = Color.parseColor(isDark ? "#090D16" : "#F6F8F7");

        // The bar colours set below take effect only with the translucent flags cleared and system
        // bar backgrounds drawn by the window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Flood the entire window + content + WebView (and its ancestors) with
        // the theme colour so it shows behind the transparent status/nav bars.
        window.setBackgroundDrawable(new ColorDrawable(color));
        View decor = window.getDecorView();
        decor.setBackgroundColor(color);
        View content = activity.findViewById(android.R.id.content);
        if (content != null) content.setBackgroundColor(color);
        if (webView != null) {
            webView.setBackgroundColor(color);
            // Stops at the first parent that is not a View, the top of the view hierarchy.
            for (ViewParent parent = webView.getParent(); parent instanceof View; parent = parent.getParent()) {
                ((View) parent).setBackgroundColor(color);
            }
        }

        // Never let the OS add its own scrim over the bars (API 29+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        // Transparent bars: the window backgrounds behind them carry the theme
        // colour, so the status + navigation areas blend into the app.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(Color.TRANSPARENT);
        }

        // Bar-icon contrast follows the theme (light icons on dark app).
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, decor);
        // Icon appearance is left unchanged when no controller is returned.
        if (controller != null) {
            // A light appearance means dark icons, so a light theme gets dark icons and a dark
            // theme gets light ones.
            controller.setAppearanceLightStatusBars(!isDark);
            controller.setAppearanceLightNavigationBars(!isDark);
        }
    }
}
