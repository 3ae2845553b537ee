/*
 * Serves an HTTPS sign-in flow from a JSON list of users. authorize checks a POSTed username and
 * password and an S256 code challenge, then stores a random code with that challenge and user.
 * token removes the code, checks the verifier's SHA-256 against the challenge, and maps a new
 * access token to that user. profile and cloud answer GETs that carry that bearer token, and
 * logout drops the token. Codes and tokens are kept only in memory, so each code works once, even
 * when the verifier fails, and a restart forgets every session.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plain stand-in for the sign-in server that fr.lordenix.sphereapp.Sphereapp calls (a sign-in
 * service is not rebuilt here): HTTPS on this machine, the users of a small JSON data file
 * (stubs/signin/users.json), the PKCE authorization-code flow, the profile and cloud projects of
 * a bearer token, and logout. Each JSON body is one line.
 *
 * By hand: java -cp target/test-classes:(Gson) stubs.SignInServer stubs/signin/users.json 8444
 * then set Sphereapp's server to "localhost:8444".
 */
public final class SignInServer {

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Sign-in stand-in on https://localhost:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the stand-in with the users of the given file (port 0 takes a free one).
     */
    public static HttpsServer start(File users, int port) throws Exception {
        SignInServer signIn;
        try (Reader in = Files.newBufferedReader(users.toPath())) {
            signIn = new SignInServer(JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("users"));
        }
        HttpsServer server = ExperienceHost.https(port);
        server.createContext("/oauth/authorize", exchange -> signIn.authorize(exchange));
        server.createContext("/oauth/token", exchange -> signIn.token(exchange));
        server.createContext("/oauth/logout", exchange -> signIn.logout(exchange));
        server.createContext("/api/private", exchange -> signIn.profile(exchange));
        server.createContext("/api/cloud", exchange -> signIn.cloud(exchange));
        server.start();
        return server;
    }

    private final JsonArray users;
    /** authorization code to the challenge sent with it and the user it was given to */
    private final Map<String, Object[]> codes = new ConcurrentHashMap<>();
    /** access token to its user */
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private SignInServer(JsonArray users) {
        this.users = users;
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject user = null;
        for (JsonElement candidate : users) {
            JsonObject u = candidate.getAsJsonObject();
            if (u.get("username").getAsString().equals(body.get("username"))
                    && u.get("password").getAsString().equals(body.get("password"))) {
                user = u;
            }
        }
        if (!"POST".equals(exchange.getRequestMethod()) || user == null || query.get("code_challenge") == null
                || !"S256".equals(query.get("code_challenge_method"))) {
            send(exchange, 401, error("invalid_client"));
            return;
        }
        String code = secret();
        codes.put(code, new Object[]{query.get("code_challenge"), user});
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        send(exchange, 200, answer);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object[] grant = body.get("code") == null ? null : codes.remove(body.get("code"));
        if (grant == null || !"authorization_code".equals(body.get("grant_type")) || body.get("code_verifier") == null
                || !grant[0].equals(challengeOf(body.get("code_verifier")))) {
            send(exchange, 400, error("invalid_grant"));
            return;
        }
        String access = secret();
        tokens.put(access, (JsonObject) grant[1]);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access);
        // The refresh token is stored nowhere, so no request to this server can ever redeem it.
        answer.addProperty("refresh_token", secret());
        answer.addProperty("token_type", "bearer");
        send(exchange, 200, answer);
    }

    private void logout(HttpExchange exchange) throws IOException {
        String token = bearer(exchange);
        if (token != null) {
            tokens.remove(token);
        }
        send(exchange, 200, new JsonObject());
    }

    private void profile(HttpExchange exchange) throws IOException {
        JsonObject user = user(exchange);
        if (user == null) {
            send(exchange, 401, error("invalid_token"));
            return;
        }
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"email", "firstname", "lastname"}) {
            answer.add(key, user.get(key));
        }
        send(exchange, 200, answer);
    }

    private void cloud(HttpExchange exchange) throws IOException {
        JsonObject user = user(exchange);
        if (user == null) {
            send(exchange, 401, error("invalid_token"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("projects", user.get("projects"));
        send(exchange, 200, answer);
    }

    /** the user of a GET's bearer token, or null */
    private JsonObject user(HttpExchange exchange) {
        String token = bearer(exchange);
        return "GET".equals(exchange.getRequestMethod()) && token != null ? tokens.get(token) : null;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()) : null;
    }

    private static String challengeOf(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String secret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static JsonObject error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = (json.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
