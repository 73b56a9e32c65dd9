package com.cybenix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Bars start from the OS theme until the web layer calls setDarkBars.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register the native bar-colour plugin BEFORE super.onCreate()
        // builds the bridge (that's when plugins are loaded).
        registerPlugin(CybenixBarsPlugin.class);
        super.onCreate(savedInstanceState);

        // Apply a theme-aware system-bar colour the moment the activity starts,
        // based on whatever light/dark mode the OS currently reports.
        boolean isDark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // A missing bridge passes a null WebView, which only skips colouring the WebView and its
        // ancestors.
        CybenixBarsPlugin.applyBars(this,
                getBridge() != null ? getBridge().getWebView() : null, isDark);
    }
}
