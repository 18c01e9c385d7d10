/*
 * Stand-in for the sign-in server's token endpoint, which can't be had here: HTTPS on loopback,
 * POST /oauth/token with the parameters in the query string, as HTDAuth sends them. Its key is the
 * one that javax.net.ssl.keyStore names (the build makes target/localhost.p12). It prints its base
 * URL, then serves until it is stopped:
 *
 *   java -Djavax.net.ssl.keyStore=target/localhost.p12 -Djavax.net.ssl.keyStorePassword=changeit \
 *       stubs/SignInServer.java CLIENT_ID CLIENT_SECRET [PORT]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class SignInServer {

    private static final SecureRandom random = new SecureRandom();

    // Refresh tokens issued and not yet replaced
    private static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        String credentials = "Basic " + Base64.getEncoder().encodeToString(
                (args[0] + ":" + args[1]).getBytes(StandardCharsets.ISO_8859_1));
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 0;

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/oauth/token", exchange -> {
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"error\":\"invalid_client\"}");
            } else if ("POST".equals(exchange.getRequestMethod())
                    && granted(query(exchange.getRequestURI().getRawQuery()))) {
                String refreshToken = newToken();
                refreshTokens.add(refreshToken);
                answer(exchange, 200, "{\"access_token\":\"" + newToken()
                        + "\",\"refresh_token\":\"" + refreshToken + "\"}");
            } else {
                answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
            }
        });
        server.start();
        System.out.println("https://localhost:" + server.getAddress().getPort());
    }

    private static boolean granted(Map<String, String> query) {
        switch (query.getOrDefault("grant_type", "")) {
            case "authorization_code":
                // Any non-empty code and redirect_uri are accepted here, so no authorization code
                // has to be issued first, unlike an OAuth 2.0 token endpoint, which checks that
                // the code is one it issued, unused and unexpired, and that redirect_uri matches
                // the one given when the code was issued.
                return !query.getOrDefault("code", "").isEmpty()
                        && !query.getOrDefault("redirect_uri", "").isEmpty();
            case "refresh_token":
                // A refresh token serves once: the answer replaces it.
                return refreshTokens.remove(query.getOrDefault("refresh_token", ""));
            default:
                return false;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
