package com.alsatra.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Robolectric has no WebView provider: this plays the device's service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller that reports null settings and discards any
            // client it is given.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Starts the app as Android does, on a device whose WebView is recent enough for Capacitor. */
    public static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Sets the package and version the shadow reports as the installed WebView; each launch
        // sets it again, so tests do not depend on order.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start, post-create, resume and visible, so the bridge and its
        // WebView exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void launchLoadsThePageWithTheBackgroundRenderPlugin() {
        MainActivity activity = launch().get();
        assertEquals("Motion", activity.getTitle().toString());
        assertNotNull(activity.getBridge().getPlugin("BackgroundRender"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
