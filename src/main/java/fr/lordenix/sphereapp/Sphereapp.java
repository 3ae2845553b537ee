/*
 * Talks to a remote server over HTTPS for sign-in, sign-out, token exchange and two authenticated
 * GET reads, decodes JSON replies with Gson and reports each outcome to an HttpCallback. Sign-in
 * follows the PKCE authorization-code flow: authenticate sends the credentials with a SHA-256 code
 * challenge, then hands the returned code to token, which sends the matching verifier and stores
 * the access and refresh tokens. openConnection builds every request and adds the stored access
 * token as a bearer header once a token exchange has succeeded. Each public call blocks on the
 * network and runs the callback on the caller's thread before returning.
 */
package fr.lordenix.sphereapp;

import android.util.Log;

import com.google.gson.Gson;

import fr.lordenix.sphereapp.responses.AuthResponse;
import fr.lordenix.sphereapp.responses.CloudResponse;
import fr.lordenix.sphereapp.responses.ProjectResponse;
import fr.lordenix.sphereapp.responses.UserResponse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class Sphereapp {

    // ----------------------------------------------------------------
    //
    //          ENUM
    //
    // ----------------------------------------------------------------
    enum TOKEN_KIND { AUTHORIZATION, REFRESH, }

    // ----------------------------------------------------------------
    //
    //          Propriétés
    //
    // ----------------------------------------------------------------
    String server = "preprod.app.example";
    /**
     * Sent as client_id on the authorize, logout and token requests.
     */
    private final String clientID = "YOUR_CLIENT_ID";

    /**
     * Null until a token exchange succeeds; after that openConnection sends it as "Bearer <token>"
     * on every request, token requests included.
     */
    private String _accessToken;
    /**
     * Refresh token from the last successful token reply.
     */
    private String _refreshToken;

    /**
     * Replaced on each successful getCloudXPs call and left unchanged when that call fails.
     */
    private CloudResponse _currentProjects;
    /**
     * Replaced on each successful getProfile call and left unchanged when that call fails.
     */
    private UserResponse _currentUser;

    /**
     * Built together with _code_challenge on first need and then kept for the life of this
     * instance, so every authenticate and every authorization-code exchange reuse the same pair.
     */
    private String _code_verifier;
    private String _code_challenge;

    // ----------------------------------------------------------------
    //
    //          Authentication
    //
    // ----------------------------------------------------------------

    // ----------------------------- AUTHENTICATION -------------------
    public void authenticate(String username, String password, HttpCallback callback) {

        // Success is reported through token(): on a 200 the authorization code is exchanged at
        // once, and the callback gets the token reply from there, never from this method.
        try {

            HashMap<String, String> uri_params = new HashMap<>();
            // getCodeChallenge creates the verifier first if needed, so the challenge sent here
            // matches the verifier that token() sends later.
            uri_params.put("code_challenge", getCodeChallenge());
            uri_params.put("code_challenge_method", "S256");
            uri_params.put("client_id", clientID);

            // The credentials go in the form-encoded POST body, while the challenge parameters go
            // in the query string.
            HashMap<String, String> body_params = new HashMap<>();
            body_params.put("username", username);
            body_params.put("password", password);

            HttpURLConnection conn = openConnection(Routes.AUTHORIZE, uri_params, body_params);
            int statusCode = conn.getResponseCode();

            if (statusCode == 200) {
                // getResponseMessage returns only the first line of the body, so the JSON reply
                // must fit on one line for Gson to decode it.
                AuthResponse authResponse = new Gson().fromJson(getResponseMessage(conn), AuthResponse.class);
                token(authResponse.code, TOKEN_KIND.AUTHORIZATION, callback);
            } else {
                // Any status other than 200, other 2xx codes included, goes to onHttpError with
                // the server's reason phrase.
                callback.onHttpError(statusCode, conn.getResponseMessage());
                Log.e("SphereApp", "authenticate - error: " + statusCode );
            }

            conn.disconnect();
        } catch (IOException | NoSuchAlgorithmException e) {
            // Network failures and a missing SHA-256 provider both map to status 0 with the fixed
            // text "Exception", which callers can tell apart from real HTTP statuses.
            callback.onHttpError(0, "Exception") ;
        }
    }

    // ----------------------------------------------------------------
    //
    //          LOGOUT
    //
    // ----------------------------------------------------------------
    public void logout(HttpCallback callback) {

        // Posts only client_id in the query string with no body; the stored access token still
        // goes out as the bearer header when there is one.
        try {
            HashMap<String, String> uri_params = new HashMap<>();
            uri_params.put("client_id", clientID);
            HttpURLConnection conn = openConnection(Routes.LOGOUT, uri_params, null);
            int statusCode = conn.getResponseCode();

            if(statusCode == 200) {
                Log.d("SphereApp", "logout !");
                // The single-argument form hands onHttpResponse a null response.
                callback.onHttpResponse(statusCode);
            } else {
                Log.e("SphereApp", "logout - error : " + statusCode);
                callback.onHttpError(statusCode, conn.getResponseMessage());
            }

            conn.disconnect();
        } catch (IOException e) {
            callback.onHttpError(0, "Exception" );
        }

    }

    // ----------------------------------------------------------------
    //
    //          TOKEN
    //
    // ----------------------------------------------------------------
    private void token(String token, HttpCallback callback) {
        // The short form always runs a refresh-grant exchange with the given token.
        token(token, TOKEN_KIND.REFRESH, callback);
    }

    /**
     * Builds the form body for either grant, posts it to the token route with no query string, and
     * on a 200 overwrites both stored tokens before calling back with the decoded AuthResponse.
     */
    private void token(String token, TOKEN_KIND kind, HttpCallback callback) {

        try {
            HashMap<String, String> params = new HashMap<>();

            if (kind == TOKEN_KIND.REFRESH) {
                params.put("refresh_token", token);
                params.put("grant_type", "refresh_token");
                params.put("client_id", this.clientID);
            } else if(kind == TOKEN_KIND.AUTHORIZATION) {
                params.put("code", token);
                params.put("grant_type", "authorization_code");
                // This must be the verifier whose hash went out as code_challenge in authenticate;
                // getCodeVerifier returns the cached value.
                params.put("code_verifier", getCodeVerifier());
                params.put("client_id", this.clientID);
            }

            HttpURLConnection conn = openConnection(Routes.TOKEN, null, params);
            int statusCode = conn.getResponseCode();

            if (statusCode == 200) {
                AuthResponse tokenResponse = new Gson().fromJson(getResponseMessage(conn), AuthResponse.class);
                // The tokens are stored before the callback runs, so a callback that calls
                // getProfile right away already sends the new bearer token.
                this._accessToken = tokenResponse.access_token;
                this._refreshToken = tokenResponse.refresh_token;
                callback.onHttpResponse(statusCode, tokenResponse);
                Log.d("SphereApp", "token passed !");
            } else {
                callback.onHttpError(statusCode, conn.getResponseMessage());
                Log.e("SphereApp", "token - error : " + statusCode);
            }

            conn.disconnect();
        } catch (IOException | NoSuchAlgorithmException e) {
            callback.onHttpError(0, "Exception");
        }

    }

    // ----------------------------------------------------------------
    //
    //          PROFILE
    //
    // ----------------------------------------------------------------
    public void getProfile(HttpCallback callback) {
        try {
            // A GET with no parameters; the caller is identified only by the bearer header.
            HttpURLConnection conn = openConnection(Routes.PRIVATE, null, null);
            int statusCode = conn.getResponseCode();

            if (statusCode == 200) {
                // The cached object is the same one passed to the callback.
                this._currentUser = new Gson().fromJson(getResponseMessage(conn), UserResponse.class);
                callback.onHttpResponse(statusCode, this._currentUser);
                Log.d("SphereApp", "current user : " + this._currentUser.firstname + " " + this._currentUser.lastname);
            } else {
                callback.onHttpError(statusCode, conn.getResponseMessage());
                Log.e("SphereApp", "get profile - error : " + statusCode);
            }

            conn.disconnect();
        } catch (IOException e) {
            callback.onHttpError(0, "Exception");
        }
    }

    // ----------------------------------------------------------------
    //
    //          PROJECTS
    //
    // ----------------------------------------------------------------
    public void getCloudXPs(HttpCallback callback) {
        try {
            HttpURLConnection conn = openConnection(Routes.CLOUD, null,null);
            int statusCode = conn.getResponseCode();

            if (statusCode == 200) {
                // Each project name is logged before the callback receives the list.
                this._currentProjects = new Gson().fromJson(getResponseMessage(conn), CloudResponse.class);
                for (ProjectResponse project : this._currentProjects.projects) {
                    Log.d("SphereApp", "project : " + project.name);
                }
                callback.onHttpResponse(statusCode, _currentProjects);
            } else {
                callback.onHttpError(statusCode, conn.getResponseMessage());
                Log.e("SphereApp", "get cloud xps - error : " + statusCode);
            }

            conn.disconnect();
        } catch (IOException e) {
            callback.onHttpError(0, "Exception") ;
        }
    }



    // ----------------------------------------------------------------
    //
    //          PRIVATES
    //
    // ----------------------------------------------------------------

    // ----------------------------- CODE VERIFIER ----------------------
    // PKCE: random verifier, challenge = base64url(SHA-256(verifier))
    private String getCodeVerifier() throws NoSuchAlgorithmException {
        // The verifier and the challenge are built here together, so once _code_verifier is set
        // the challenge is set too.
        if(this._code_verifier == null) {
            SecureRandom sr = new SecureRandom();
            // 32 random bytes encode to 43 URL-safe base64 characters without padding (256 bits /
            // 6 bits per character, rounded up), inside PKCE's allowed 43 to 128.
            byte[] bytes = new byte[32];
            sr.nextBytes(bytes);

            this._code_verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The challenge hashes the verifier's text, not the raw random bytes; the 32-byte
            // SHA-256 digest also encodes to 43 characters.
            this._code_challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest(this._code_verifier.getBytes()));
        }
        return _code_verifier;
    }

    // ----------------------------- CODE CHALLENGE ----------------------
    private String getCodeChallenge() throws NoSuchAlgorithmException {
        // Forces generation, so the challenge is never read before it exists.
        if(this._code_verifier == null) {
            getCodeVerifier();
        }
        return this._code_challenge;
    }

    /**
     * Builds the URL, chooses the method, sets headers and writes the body when one is given; it
     * does not read the response, which the caller gets through getResponseCode.
     */
    private HttpURLConnection openConnection(Routes route, HashMap<String, String> uri_params, HashMap<String, String> body_params) throws IOException {
            try {
                String url = "https://" + Paths.get(this.server, route.getValue()).toString();
                if(uri_params != null) {
                    url += "?" + getParamString(uri_params);
                }

                Log.d("open connection", url);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

                // Only the PRIVATE and CLOUD routes are read with GET; every other route, logout
                // included, is a POST.
                if(route == Routes.PRIVATE || route == Routes.CLOUD) {
                    conn.setRequestMethod("GET");
                } else {
                    conn.setRequestMethod("POST");
                }
                // The form content type is set on every request, GET requests included.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");

                if(_accessToken != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + this._accessToken);
                }

                // Requests without a body skip setDoOutput, so a GET never opens an output stream.
                if(body_params != null) {
                    byte[] postData = getParamString(body_params).getBytes(StandardCharsets.UTF_8);
                    // After URL encoding the body is ASCII, so the byte count equals the character
                    // count; for example "a=b+c" is 5 bytes.
                    conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);

                    // try-with-resources closes the output stream after the write, which completes
                    // the body before the response is read.
                    try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                        wr.write(postData);
                        wr.flush();
                    }
                }

                return conn;
            } catch (IOException e) {
                // The failure is rethrown to the public methods, which answer onHttpError with
                // status 0.
                throw e;
            }

    }

    /**
     * Joins the entries as key=value pairs separated by "&" and URL-encodes both sides as UTF-8,
     * e.g. {username: "a b", password: "x&y"} gives "username=a+b&password=x%26y" in HashMap
     * iteration order, not insertion order; an empty map gives "".
     */
    private String getParamString(HashMap<String, String> params) throws UnsupportedEncodingException {

        boolean first_time = true;
        StringBuilder result = new StringBuilder();

        for(Map.Entry<String, String> entry : params.entrySet()) {
            if(first_time) {
                first_time = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    private String getResponseMessage(HttpURLConnection conn) throws IOException {
        BufferedReader reader;
        // Statuses from 100 to 399 are read from the input stream and all others from the error
        // stream; every caller reaches this only after a 200.
        if (100 <= conn.getResponseCode() && conn.getResponseCode() <= 399) {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        } else {
            reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
        }
        // readLine returns just the first line, or null when the body is empty.
        return reader.readLine();
    }
}
