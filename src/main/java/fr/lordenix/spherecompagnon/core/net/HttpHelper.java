/*
 * Static HTTPS helpers: GET into a file or a byte array, HEAD checks for existence, size and
 * modification, and a site check that looks for a manifest. Most requests use an
 * HttpsURLConnection with an SSLContext from getSSLSession. Cookies live in one static
 * CookieManager: initiateUrlAndCookie sets currentCookieUri and stores the Set-Cookie headers of a
 * HEAD, and later GET, size and existence requests send every stored cookie back. isValidSphereURL
 * relies on that order, since the manifest path is built from currentCookieUri.
 */
package fr.lordenix.spherecompagnon.core.net;

import android.text.TextUtils;
import android.util.Log;

import fr.lordenix.spherecompagnon.core.process.ProcessCenter;
import fr.lordenix.spherecompagnon.core.utils.FileUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpHelper {

    /**
     * One cookie store for the whole process, shared by every call.
     */
    protected static CookieManager cookieManager = new CookieManager();
    /**
     * URI that saved cookies are filed under, also the base of the manifest path; doesFileExist
     * overwrites it with the URL it checks.
     */
    protected static URI currentCookieUri = null;

    protected static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * Milliseconds, so three seconds each; only getToObject applies them.
     */
    public static final int CONN_TIMEOUT = 3000;
    public static final int READ_TIMEOUT = 3000;

    /**
     * 10 * 1024 = 10240 bytes per read.
     */
    public static final int ADVISED_BUFFER_SIZE = 1024 * 10;

    /**
     * Passes -1 as the process id.
     */
    public static boolean getToFile(URL url, File destination) throws IOException {
        return getToFile(url, destination, -1);
    }

    /**
     * Returns false when the GET fails or is not 200, when the file can't be created, or when
     * cancellation is seen between chunks; true otherwise, including a null stream. I/O errors
     * while reading or closing are thrown.
     */
    public static boolean getToFile(URL url, File destination, int processId) throws IOException {
        HttpsURLConnection connection = null;
        InputStream input = null;
        BufferedOutputStream output = null;
        try {
            // Connection failures and non-200 statuses both end up here, so callers can't tell
            // them apart.
            connection = getToObject(url);
        } catch (IOException e) {
            return false;
        }
        try {
            input = connection.getInputStream();
            if (input != null) {
                // An existing file is deleted first so the download starts from an empty file.
                if (destination.exists() && destination.isFile()) {
                    destination.delete();
                }
                if (!FileUtil.createFile(destination)) {
                    return false;
                }
                output = new BufferedOutputStream(new FileOutputStream(destination));
                byte[] buffer = new byte[ADVISED_BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                    // Checked once per chunk after the read; returning here still runs the finally
                    // block, which closes the streams and disconnects.
                    if (ProcessCenter.shouldCancel(processId, false)) {
                        return false;
                    }
                    output.write(buffer, 0, read);
                }
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.flush();
                output.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return true;
    }

    /**
     * The url must use https, otherwise the cast throws ClassCastException. getResponseCode sends
     * the request, and any status but 200 becomes an IOException; on success the caller owns the
     * connection and must disconnect it.
     */
    public static HttpsURLConnection getToObject(URL url) throws IOException {

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(getSSLSession().getSocketFactory());
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setConnectTimeout(CONN_TIMEOUT);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        loadCookie(connection);
        int response = connection.getResponseCode();
        if (response != 200) {
            throw new IOException("HTTP ERROR CODE: " + response);
        }
        return connection;
    }

    /**
     * Makes a new context on each call. If getInstance or init throws, the trace is printed and
     * null is returned, which makes a caller's getSocketFactory() throw NullPointerException.
     */
    public static SSLContext getSSLSession() {
        SSLContext sslContext = null;
        try {
            // Default trust managers and hostname verification of the platform are kept
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Reads the whole body into memory; returns null when the stream is null, and I/O errors are
     * thrown rather than turned into a result.
     */
    public static byte[] get(URL url) throws IOException {
        HttpsURLConnection connection = null;
        byte[] bytes = null;
        InputStream input = null;
        try {
            connection = getToObject(url);
            input = connection.getInputStream();
            if (input != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[ADVISED_BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                    output.write(buffer, 0, read);
                }
                bytes = output.toByteArray();
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bytes;
    }

    /**
     * Returns -1 when the HEAD connection can't be opened or no length is known.
     */
    public static int getFileSize(String urlS) {
        HttpsURLConnection connection = head(urlS);
        if (connection == null) {
            return -1;
        }
        // Request properties must be set before getSize reads the response, which is what sends
        // the request.
        loadCookie(connection);
        try {
            return getSize(connection);
        } finally {
            connection.disconnect();
        }
    }

    protected static boolean initiateUrlAndCookie(String urlS) {
        String cookiePath;
        try {
            // If the URI is malformed, the previous currentCookieUri stays in place.
            cookiePath = FileUtil.getFileDistantPath(urlS, "");
            currentCookieUri = new URI(cookiePath);
        } catch (URISyntaxException e) {
            Log.d("HTTP Helper", "malformed url");
        }
        HttpsURLConnection connection = head(urlS);
        if (connection == null) {
            Log.d("HTTP Helper", "no connection");
            return false;
        }
        // Reading the header fields sends the HEAD request, so cookies are saved before the status
        // is checked.
        saveCookie(connection);
        boolean ret;
        try {
            ret = (connection.getResponseCode() == 200);
        } catch (IOException e) {
            Log.d("HTTP Helper", "IO exception" + e.getMessage());
            ret = false;
        } finally {
            connection.disconnect();
        }
        return ret;
    }

    /**
     * Sends a HEAD with the stored cookies and returns true only for status 200; I/O errors give
     * false. An unparsable URI leaves currentCookieUri as it was.
     */
    public static boolean doesFileExist(String urlS) {
        try {
            currentCookieUri = new URI(urlS);
        } catch (URISyntaxException e) {
        }
        HttpsURLConnection connection = head(urlS);
        if (connection == null) {
            return false;
        }
        loadCookie(connection);
        boolean ret;
        try {
            ret = (connection.getResponseCode() == 200);
        } catch (IOException e) {
            ret = false;
        } finally {
            connection.disconnect();
        }
        return ret;
    }

    /**
     * Sends a HEAD with If-Modified-Since (milliseconds since the epoch) and returns true unless
     * the server answers 304. An unknown host counts as changed, other I/O errors count as
     * unchanged, and a connection that can't be opened throws NullPointerException.
     */
    public static boolean hasFileChangedSince(String urlS, long timestamp) {
        HttpsURLConnection connection = head(urlS);
        if (connection == null) {
            throw new NullPointerException("conn");
        }
        connection.setIfModifiedSince(timestamp);
        try {
            return (connection.getResponseCode() != 304);
        } catch (UnknownHostException e) {
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        return false;
    }

    protected static boolean isValidSphereURLManifest() {
        // currentCookieUri must already be set, or toString throws NullPointerException.
        String manifestPath = FileUtil.getFileDistantPath(currentCookieUri.toString(), FileUtil.DEFAULT_MANIFEST_PATH);
        return doesFileExist(manifestPath);
    }

    public static boolean isValidSphereURL(String urlS) {
        // && short-circuits, so the manifest is only checked after the base URL answered 200.
        return initiateUrlAndCookie(urlS) && isValidSphereURLManifest();
    }

    public static boolean isValidAppID(String appId) {
        // Needs two or more dot-separated parts, each a letter followed by letters, digits or
        // underscores: "com.example_1.app" matches, "app" and "1com.x" don't.
        String regex = "^[a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*)+$";
        return appId.matches(regex);
    }

    public static boolean isValidURL(String urlS) {
        // Also replaces currentCookieUri with urlS, via doesFileExist.
        return doesFileExist(urlS);
    }

    protected static void loadCookie(HttpsURLConnection connection) {
        // Sends every stored cookie, whatever its domain, joined with ";" using each HttpCookie's
        // string form; it must run before the request is sent.
        if (cookieManager.getCookieStore().getCookies().size() > 0) {
            connection.setRequestProperty("Cookie",
                    TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
        }
    }

    protected static void saveCookie(HttpsURLConnection connection) {
        List<String> cookiesHeader = connection.getHeaderFields().get(COOKIES_HEADER);
        if (cookiesHeader != null) {
            for (String cookie : cookiesHeader) {
                // Only the first cookie parsed from each header is kept, filed under
                // currentCookieUri; a malformed header makes HttpCookie.parse throw
                // IllegalArgumentException.
                cookieManager.getCookieStore().add(currentCookieUri,
                        HttpCookie.parse(cookie).get(0));
            }
        }
    }

    /**
     * Opens a HEAD without sending it and sets no timeouts; a malformed URL or other IOException
     * gives null.
     */
    protected static HttpsURLConnection head(String urlS) {
        HttpsURLConnection conn;
        try {
            conn = (HttpsURLConnection) new URL(urlS).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setSSLSocketFactory(getSSLSession().getSocketFactory());
        } catch (IOException e) {
            return null;
        }
        return conn;
    }

    protected static boolean isURLAvailable(String urlS) {
        try {
            URL url = new URL(urlS);
            // connect() only sets up the connection and sends no request, so any reachable host
            // counts as available.
            url.openConnection().connect();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static String completeUrl(String url) {
        String temp = url.toLowerCase();
        if (temp.startsWith("https://")) {
            return url;
        } else if (temp.startsWith("http://")) {
            temp = "https://" + url.substring("http://".length());
        } else {
            temp = "https://" + url;
        }
        if (isURLAvailable(temp)) {
            return temp;
        } else {
            return null;
        }
    }

    /**
     * getContentLength gives -1 when the length is unknown, so the raw Content-Length header is
     * parsed instead; if it is missing or not an int, the result stays -1.
     */
    public static int getSize(HttpsURLConnection connection) {
        int size = connection.getContentLength();
        if (size == -1) {
            String headerContentLength = connection.getHeaderField("Content-Length");
            if (headerContentLength != null) {
                try {
                    size = Integer.parseInt(headerContentLength);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return size;
    }
}
