/*
 * Starts MainActivity under Robolectric and checks that Cordova loaded the HTDAuth plugin and the
 * configured start page.
 */
package de.garvizo.vvomobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import de.fraunhofer.ivi.htdauth.HTDAuth;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The Cordova web view of a started MainActivity, which CordovaActivity gives the id 100. */
    public static CordovaWebView webViewOf(MainActivity activity) {
        // Public and static so HTDAuthTest, in another package, can reach the plugin manager
        // through it; the cast expects Cordova's system web view engine.
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    @Test
    public void startReadsConfigLoadsHTDAuthAndTheLaunchUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView webView = webViewOf(activity);

        assertTrue(webView.getPluginManager().getPlugin("HTDAuth") instanceof HTDAuth);
        // The content src index.html from config.xml, resolved under the app's www assets.
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) webView.getView()).getLastLoadedUrl());
    }
}
