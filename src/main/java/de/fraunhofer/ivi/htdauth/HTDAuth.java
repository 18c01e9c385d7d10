/*
 * Lets the web layer run an OAuth-style token flow: it exchanges an authorization code or the
 * stored refresh token for new tokens at baseUrl + "/oauth/token", returns the stored access token
 * or redirect URI, and clears stored data on logout. Tokens live in the private "HTDAuth"
 * SharedPreferences and are written by background threads that POST with HTTP Basic auth, whose
 * secret comes from decryptBytes. Deep-link intents that arrive while the app runs are passed to
 * window.handleOpenURL in the WebView, and log writes to the JavaScript console. requestTokens
 * must succeed before refreshToken or getToken can return a token, since only the two network
 * actions store tokens.
 */
package de.fraunhofer.ivi.htdauth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each execute action answers through its CallbackContext; the network actions return true at once
 * and answer later from a worker thread.
 */
public class HTDAuth extends CordovaPlugin {


    /**
     * Set by onNewIntent to the data URI of the last intent that had both data and a scheme;
     * starts empty rather than null.
     */
    String lastIntentString = "";


    /**
     * Builds one console.log call whose arguments are the messages, each quoted by jsString and
     * joined with commas, e.g. log("a", null) runs console.log("a","null").
     */
    private void log(String ... messages) {
        String[] quoted = new String[messages.length];
        for (int i = 0; i < messages.length; i++) {
            quoted[i] = jsString(messages[i]);
        }
        webView.loadUrl("javascript:console.log(" + TextUtils.join(",", quoted) + ")");
    }

    // Quotes a value as a JavaScript string literal that survives URL decoding of javascript: URLs
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    /**
     * Only delegates to CordovaPlugin, which keeps cordova and webView for the later loadUrl and
     * getContext calls.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }


    /**
     * Handles intents that arrive while the activity is running; the intent that launched the app
     * is reported by execute instead.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        String stringIntent = intent.getDataString();

        // Logged before the null check, so an intent without data still shows up, with "null" as
        // its text.
        log("received intent:", stringIntent);

        // Intents without a data URI or a scheme are ignored and do not replace lastIntentString.
        if (stringIntent == null || intent.getScheme() == null) {
            return;
        }

        lastIntentString = stringIntent;

        try {
            // Expects the page to define window.handleOpenURL; the URI is quoted by jsString, so
            // quotes or % signs in it are escaped.
            webView.loadUrl("javascript:window.handleOpenURL(" + jsString(stringIntent) + ")");
        } catch (Exception e) {
            // An exception from loadUrl is only logged to the console; the intent stays recorded
            // in lastIntentString.
            log("HTDAuth plugin error:", e.toString());
        }

    }


    // PUBLIC METHODS of the Plugin

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {


        // report the data of the starting intent, if any
        final Intent startingIntent = ((CordovaActivity) this.webView.getContext()).getIntent();
        final String startingStringIntent = startingIntent.getDataString();
        // This check runs before the action dispatch on every call, so whenever the app was
        // started with a data URI, that URI is sent as an OK result on the callback of whatever
        // action was called.
        if (startingStringIntent != null && startingIntent.getScheme() != null) {
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.OK, startingStringIntent));
        }

        ///Start logout function
        if(action.equals("logout")){
            // Removes every key in the "HTDAuth" file, both tokens included; apply updates memory
            // at once and writes to disk asynchronously.
            SharedPreferences.Editor clearCurrentSettings = this.webView.getContext().
                    getSharedPreferences("HTDAuth", Context.MODE_PRIVATE).edit();
            clearCurrentSettings.clear();
            clearCurrentSettings.apply();
            return true;
        }



        /// Start getToken method
        if (action.equals("getToken") ){

            // Reads only what was stored and makes no network call, so the token returned may have
            // expired.
            SharedPreferences preferences =this.webView.getContext().getSharedPreferences("HTDAuth", Context.MODE_PRIVATE);
            final String accessToken = preferences.getString("HTDAccessToken", null);
            // With no stored token, echo takes the error path with a null message.
            echo(accessToken, accessToken!=null, callbackContext); // Just returns a null if there is no info

            return true;
        }



        /// Start getRedirectURI method
        if(action.equals("getRedirectURI")){

            // Answers with a one-element JSON array and falls back to the literal "default URL"
            // when the key is absent.
            final String redirectURI = preferences.getString("htd_redirect_uri", "default URL");

            JSONArray uri = new JSONArray();
            uri.put(redirectURI);

            callbackContext.sendPluginResult(
                    new PluginResult(PluginResult.Status.OK, uri));

            return true;
        }

        /// Start refreshToken method
        if(action.equals("refreshToken")){

            try {

                // args holds the base URL at index 0 and the client ID at index 1; a missing entry
                // makes getString throw, which is caught below.
                final String baseUrl = args.getString(0);


                // AUTHORIZATION ID as Plaintext
                final String clientID = args.getString(1);


                final String requestURL = baseUrl + "/oauth/token" +
                        "?client_id=" + clientID+

                        "&grant_type=refresh_token" +
                        "&refresh_token=";



                final Context context = this.webView.getContext();
                String refreshToken = context.
                        getSharedPreferences("HTDAuth", Context.MODE_PRIVATE).getString("HTDRefreshToken", null);

                // Without a stored refresh token the action fails at once, returns false and makes
                // no request.
                if (refreshToken == null) {
                    echo("noRefreshToken - refreshtoken doesn't exist", false, callbackContext);
                    return false;
                }

                final String requestURLRefresh = requestURL + refreshToken;

                // The request runs off the Cordova thread, and this thread answers the callback on
                // both success and failure.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            HttpsURLConnection con = (HttpsURLConnection) new URL(requestURLRefresh)
                                    .openConnection();

                            con.setRequestMethod("POST");

                            // Throws IllegalArgumentException if no candidate decrypts, which the
                            // generic catch below reports as "refreshError".
                            String clientSecret = HTDAuth.this.decryptBytes(HTDAuth.this.baits, clientID);

                            // HTTP Basic credentials: Base64 of "clientID:secret" in the platform
                            // default charset, with no line breaks.
                            con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((clientID + ":" + clientSecret).getBytes(), Base64.NO_WRAP));

                            con.setRequestProperty("Content-Type", "application/json");

                            // No body is written; connect sends the POST, and getInputStream
                            // throws for error status codes, which lands in the catch blocks.
                            con.setDoOutput(true);
                            con.connect();

                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(con.getInputStream(), "UTF-8"));
                            // Reads the body one char at a time, decoded as UTF-8.
                            StringBuilder sb = new StringBuilder();
                            int cp;
                            while ((cp = in.read()) >= 0) {
                                sb.append((char) cp);
                            }
                            in.close();
                            con.disconnect();

                            // The response must be a JSON object with both access_token and
                            // refresh_token; if either is missing getString throws and the old
                            // tokens stay stored.
                            JSONObject auth = new JSONObject(sb.toString());

                            final String new_access_token = auth.getString("access_token");
                            final String new_refresh_token = auth.getString("refresh_token");


                            // Both tokens are written in one apply, so the new refresh token
                            // replaces the one just used.
                            SharedPreferences.Editor putTokenToSharedPreferences =
                                    context.getSharedPreferences("HTDAuth", Context.MODE_PRIVATE).edit();


                            putTokenToSharedPreferences.putString("HTDAccessToken", new_access_token);
                            putTokenToSharedPreferences.putString("HTDRefreshToken", new_refresh_token);

                            putTokenToSharedPreferences.apply();

                            // On success the caller receives only the new access token.
                            HTDAuth.this.echo(new_access_token, true, callbackContext);


                        } catch (UnknownHostException ex) {

                            // A failed host lookup is reported separately; every other failure
                            // reports "refreshError".
                            HTDAuth.this.echo("networkError", false, callbackContext);
                        } catch (Exception ex) {

                            HTDAuth.this.echo("refreshError", false, callbackContext);

                        }
                    }
                }).start();


                // true means the action was accepted; the outcome arrives later through the
                // callback.
                return true;

            } catch (Exception ex){

                // Failures before the thread starts, such as missing arguments, are returned with
                // their full stack trace as the error message.
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));

                echo(sw.toString(), false, callbackContext);
                return false;
            }
        }

        ///start requestTokens method
        if(action.equals("requestTokens")){

            try {


                // args holds the authorization code at index 0, the base URL at index 1 and the
                // client ID at index 2.
                final String code = args.getString(0);
                final String baseUrl = args.getString(1);


                // AUTHORIZATION ID as Plaintext
                final String clientID = args.getString(2);




                final String redirectURI = preferences.getString("htd_redirect_uri", "default URL");
                final Context context = this.webView.getContext();


                final String requestURL = baseUrl + "/oauth/token" +
                        "?client_id=" + clientID +
                        "&grant_type=authorization_code" +
                        "&redirect_uri=" + redirectURI + "://code" +
                        "&code=" + code;


                new Thread(new Runnable() {
                    public void run() {
                        try {
                            HttpsURLConnection con = (HttpsURLConnection) new URL(requestURL)
                                    .openConnection();

                            con.setRequestMethod("POST");

                            // Same secret lookup as in refreshToken; a failure here ends in the
                            // generic catch below.
                            String clientSecret = HTDAuth.this.decryptBytes(HTDAuth.this.baits, clientID);

                            con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((clientID + ":" + clientSecret).getBytes(), Base64.NO_WRAP));

                            con.setRequestProperty("Content-Type", "application/json");

                            con.setDoOutput(true);
                            con.connect();

                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(con.getInputStream(), "UTF-8"));
                            StringBuilder sb = new StringBuilder();
                            int cp;
                            while ((cp = in.read()) >= 0) {
                                sb.append((char) cp);
                            }
                            in.close();
                            con.disconnect();

                            // Parsed and stored exactly as in refreshToken, replacing both tokens
                            // in one apply.
                            JSONObject auth = new JSONObject(sb.toString());

                            final String new_access_token = auth.getString("access_token");
                            final String new_refresh_token = auth.getString("refresh_token");


                            SharedPreferences.Editor putTokenToSharedPreferences =
                                    context.getSharedPreferences("HTDAuth", Context.MODE_PRIVATE).edit();


                            putTokenToSharedPreferences.putString("HTDAccessToken", new_access_token);
                            putTokenToSharedPreferences.putString("HTDRefreshToken", new_refresh_token);

                            putTokenToSharedPreferences.apply();

                            HTDAuth.this.echo(new_access_token, true, callbackContext);

                        } catch (Exception ex) {

                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            pw.println("HTD AUTH ERROR");
                            ex.printStackTrace(pw);

                            // Every failure in the exchange, whether network or parsing, gives the
                            // caller this same message.
                            HTDAuth.this.echo("Requesting tokens failed", false, callbackContext);
                        }
                    }
                }).start();

                return true;


            } catch (Exception ex){

                // Only failures before the thread starts reach this point, e.g. a missing
                // argument.
                echo("Request Tokens failed", false, callbackContext);
                return false;
            }
        }
        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
        return false;
    }



    // HELPER METHODS

    private void echo(final String msg, boolean success, CallbackContext callbackContext) {
        // success and error each finish the callback with a string message.
        if (success) {
            callbackContext.success(msg);
        } else {
            callbackContext.error(msg);
        }
    }


    // Encrypted client secret candidates (placeholders); decryptBytes uses the first one that decrypts
    byte[][] baits = new byte[][]{new byte[32], new byte[32], new byte[32], new byte[32]};
    /**
     * Tries each candidate in array order and returns the first one that decrypts with the key
     * derived from clientID; decrypt turns every failure into IllegalArgumentException, which
     * moves on to the next candidate.
     */
    private String decryptBytes(byte[][] baits, String clientID) {
        for (byte[] candidate : baits) {
            try {
                return decrypt(candidate, clientID);
            } catch (IllegalArgumentException e) {
                // Try next bytes
            }
        }
        // No bytes could be decrypted: throw an exception
        throw new IllegalArgumentException("could not decrypt");

    }

    /**
     * The key is the SHA-256 digest of the client ID plus a fixed suffix, 32 bytes and so AES-256;
     * "AES" alone uses the provider's default mode and padding.
     */
    private static String decrypt(byte[] encryptedBytes, String client_id) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, so the key for a non-ASCII client ID
            // depends on it.
            byte[] keyBytes = md.digest((client_id + "SALT_PLACEHOLDER").getBytes());
            SecretKeySpec skey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skey);

            // doFinal throws when the input length or padding does not fit the key, which is how a
            // candidate is rejected.
            byte[] decrypted = cipher.doFinal(encryptedBytes);

            return new String(decrypted, "ISO-8859-1");  // ISO-8859-1 because a Latin-1 string has an 1:1 mapping between characters and bytes


        } catch (Exception e) {
            // Wrapping every checked exception in IllegalArgumentException is what lets
            // decryptBytes catch it and try the next candidate.
            throw new IllegalArgumentException("Exception while decrypting, ", e);
        }
    }
}
