/*
 * Robolectric tests that start MainActivity, take the HTDAuth instance the app loaded, and call
 * its execute method directly. Each call's results are collected by an Answers callback. Before
 * any test runs, a separate JVM starts stubs/SignInServer.java over HTTPS on loopback. Its printed
 * base URL is passed to requestTokens and refreshToken. That server accepts only the Basic
 * credentials built from CLIENT_ID and CLIENT_SECRET, so token requests here follow provision,
 * which gives the plugin its encrypted secret. Results are checked through later calls such as
 * getToken and through the HTDAuth shared preferences.
 */
package de.fraunhofer.ivi.htdauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import de.garvizo.vvomobil.MainActivity;
import de.garvizo.vvomobil.MainActivityTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Plays the page's part: calls the HTDAuth that the started app holds, as Cordova does. */
@RunWith(RobolectricTestRunner.class)
public class HTDAuthTest {

    /**
     * The server process gets this id and CLIENT_SECRET as its arguments, and provision derives
     * its AES key from this id, so the plugin, the server and the key all depend on it.
     */
    private static final String CLIENT_ID = "vvomobil";
    private static final String CLIENT_SECRET = "client-secret";
    /**
     * PluginResult.getStatus gives an int, so the enum ordinals are kept for comparing with it.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * Shared by the whole class: one server process serves every test and is stopped after the
     * last one.
     */
    private static Process signInServer;
    private static String baseUrl;

    private ActivityController<MainActivity> app;
    private HTDAuth plugin;

    /** Starts the stand-in of stubs/ with the certificate that the JVM trusts, as the README says. */
    @BeforeClass
    public static void startSignInServer() throws Exception {
        // Runs SignInServer.java as a single-file program in a new JVM and hands it this JVM's
        // trust store as its key store, so the certificate it serves is one this JVM's HTTPS calls
        // accept; its errors go to this process's error stream.
        signInServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.keyStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "stubs/SignInServer.java", CLIENT_ID, CLIENT_SECRET)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the server prints its base URL after server.start(), so no test
        // runs before it listens; it gives null if the process ends first, which the assert
        // reports.
        baseUrl = new BufferedReader(new InputStreamReader(signInServer.getInputStream())).readLine();
        assertNotNull("the sign-in stand-in did not start", baseUrl);
    }

    @AfterClass
    public static void stopSignInServer() {
        // The server serves until stopped, so without this the process keeps running after the
        // tests.
        signInServer.destroy();
    }

    /** Records what the plug-in answers to one call. */
    private static class Answers extends CallbackContext {
        /**
         * A blocking queue lets next() wait for results sent after execute has returned, as a
         * network request can be.
         */
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        /**
         * What execute returned for this call; a refused call (false) can still send an error
         * result.
         */
        boolean accepted;

        Answers(CordovaWebView webView) {
            // Every instance uses the same callback id; because sendPluginResult is overridden,
            // results go only to the queue, not to the web view.
            super("HTDAuth0", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        PluginResult next() throws InterruptedException {
            // Waits up to 20 seconds for the next result; null after the timeout fails the test
            // with "no answer".
            PluginResult result = results.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer", result);
            return result;
        }

        void expect(int status, String message) throws InterruptedException {
            PluginResult result = next();
            // The message is compared before the status, so a wrong error text is what a failure
            // reports first.
            assertEquals(message, result.getStrMessage());
            assertEquals(status, result.getStatus());
        }
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume, so Cordova has read
        // config.xml and loaded its plugins; tests pass null when no URL opens the app.
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Looks the plugin up by its service name, so calls reach the same instance whose state
        // the app keeps.
        plugin = (HTDAuth) MainActivityTest.webViewOf(app.get()).getPluginManager().getPlugin("HTDAuth");
    }

    private Answers call(String action, Object... args) throws Exception {
        // Each call gets its own Answers, so results of earlier calls cannot be taken for this
        // one's.
        Answers answers = new Answers(plugin.webView);
        // The arguments become a JSONArray in order: call("requestTokens", "the-code", baseUrl,
        // CLIENT_ID) gives the plugin ["the-code", baseUrl, "vvomobil"].
        answers.accepted = plugin.execute(action, new JSONArray(Arrays.asList(args)), answers);
        return answers;
    }

    /** Gives the plug-in a client secret candidate, encrypted as decrypt expects it. */
    private void provision(String clientSecret) throws Exception {
        // The key is the 32-byte SHA-256 of CLIENT_ID with the salt string appended, an AES-256
        // key; plain "AES" uses the provider's default mode and padding, which the plugin's
        // decrypt has to match.
        byte[] key = MessageDigest.getInstance("SHA-256").digest((CLIENT_ID + "SALT_PLACEHOLDER").getBytes());
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Replaces whatever baits the plugin held with this one entry, reachable because the test
        // shares the plugin's package; ISO-8859-1 is also the charset the server uses for its
        // credentials.
        plugin.baits = new byte[][]{cipher.doFinal(clientSecret.getBytes(StandardCharsets.ISO_8859_1))};
    }

    private SharedPreferences stored() {
        // The same preferences file the plugin writes, read under the keys HTDAccessToken and
        // HTDRefreshToken.
        return app.get().getSharedPreferences("HTDAuth", Context.MODE_PRIVATE);
    }

    private String requestTokens() throws Exception {
        // The server grants any non-empty code; an OK answer carries the access token, as the
        // later getToken check shows.
        PluginResult result = call("requestTokens", "the-code", baseUrl, CLIENT_ID).next();
        // The message is the assert text, so a failed status shows the plugin's error.
        assertEquals(result.getStrMessage(), OK, result.getStatus());
        return result.getStrMessage();
    }

    @Test
    public void requestTokensStoresTheTokensThatGetTokenAnswers() throws Exception {
        start(null);
        provision(CLIENT_SECRET);
        String accessToken = requestTokens();

        assertNotNull(stored().getString("HTDRefreshToken", null));
        call("getToken").expect(OK, accessToken);
    }

    @Test
    public void refreshTokenReplacesBothTokens() throws Exception {
        start(null);
        provision(CLIENT_SECRET);
        String accessToken = requestTokens();
        String refreshToken = stored().getString("HTDRefreshToken", null);

        // The server accepts a refresh token once and answers with a new pair, so both stored
        // tokens are expected to change.
        PluginResult result = call("refreshToken", baseUrl, CLIENT_ID).next();
        String newAccessToken = result.getStrMessage();

        assertEquals(OK, result.getStatus());
        assertNotEquals(accessToken, newAccessToken);
        assertEquals(newAccessToken, stored().getString("HTDAccessToken", null));
        assertNotEquals(refreshToken, stored().getString("HTDRefreshToken", null));
    }

    @Test
    public void getRedirectURIAnswersTheConfiguredValue() throws Exception {
        start(null);
        PluginResult result = call("getRedirectURI").next();

        assertEquals(OK, result.getStatus());
        // getMessage gives the result's JSON text; with no starting URL, the answer is the array
        // ["vvomobil"].
        assertEquals("[\"vvomobil\"]", result.getMessage());
    }

    @Test
    public void logoutClearsTheTokens() throws Exception {
        start(null);
        // commit writes synchronously, so the tokens are stored before logout runs.
        stored().edit().putString("HTDAccessToken", "access").putString("HTDRefreshToken", "refresh").commit();

        assertTrue(call("logout").accepted);
        // An error with a null message shows that no access token is left.
        call("getToken").expect(ERROR, null);
    }

    @Test
    public void failedTokenRequestsAnswerTheirErrors() throws Exception {
        start(null);
        provision(CLIENT_SECRET);
        Answers noToken = call("refreshToken", baseUrl, CLIENT_ID);
        // With no stored refresh token, execute returns false yet still sends this error text.
        assertFalse(noToken.accepted);
        noToken.expect(ERROR, "noRefreshToken - refreshtoken doesn't exist");

        // A token the server never issued, so its refresh_token grant fails.
        stored().edit().putString("HTDRefreshToken", "never-issued").commit();
        // A .invalid host never resolves, so this request reaches no server and gives
        // networkError; the next one reaches the server, which answers 400 invalid_grant, giving
        // refreshError.
        call("refreshToken", "https://sign-in.invalid", CLIENT_ID).expect(ERROR, "networkError");
        call("refreshToken", baseUrl, CLIENT_ID).expect(ERROR, "refreshError");

        // The wrong secret yields Basic credentials the server rejects with 401.
        provision("wrong-secret");
        call("requestTokens", "the-code", baseUrl, CLIENT_ID).expect(ERROR, "Requesting tokens failed");
        // With no arguments, execute returns false and sends its own error text.
        Answers noArguments = call("requestTokens");
        assertFalse(noArguments.accepted);
        noArguments.expect(ERROR, "Request Tokens failed");

        // None of the failed requests stored an access token.
        assertNull(stored().getString("HTDAccessToken", null));
    }

    @Test
    public void openedUrlGoesToHandleOpenURL() throws Exception {
        start(null);
        WebView webView = (WebView) plugin.webView.getView();
        String url = "vvomobil://code?code=50%25\"x";

        // Delivers a new intent to the running activity, as when an opened link returns to the
        // app.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        assertEquals("javascript:window.handleOpenURL(\"vvomobil:\\/\\/code?code=50\\u002525\\\"x\")",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(url, plugin.lastIntentString);

        // An intent without data is only logged as "null" and leaves the recorded URL unchanged.
        app.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals("javascript:console.log(\"received intent:\",\"null\")", shadowOf(webView).getLastLoadedUrl());
        assertEquals(url, plugin.lastIntentString);
    }

    @Test
    public void aStartingUrlIsEachCallsFirstAnswer() throws Exception {
        // The app is opened with a URL, which the test expects as the first answer of
        // getRedirectURI instead of the configured redirect URI.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("vvomobil://code?code=abc")));
        call("getRedirectURI").expect(OK, "vvomobil://code?code=abc");
    }
}
