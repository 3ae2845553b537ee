/*
 * Starts a KtWebServer on a background thread when the activity is created, creates the default
 * sync file if it is absent, and on VR devices enlarges the main layout and scales it back down.
 * The server and thread fields are shared between these steps: startExperience joins the startup
 * thread before using the server, then points it at the experience URL. The result opens either in
 * the device browser or in WebViewActivity, and onDestroy stops the server.
 */
package fr.lordenix.spherecompagnon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Browser;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDelegate;

import fr.lordenix.spherecompagnon.activities.WebViewActivity;
import fr.lordenix.spherecompagnon.core.persistent.FileUtil;
import fr.lordenix.spherecompagnon.core.utils.KtWebServer;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Runs the KtWebServer and starts the WebViewActivity
 * or the browser for an experience.
 */

public class MainActivity extends BaseMainActivity {

    private final boolean webInited = false;

    public MainActivity() {
    }

    private KtWebServer server;
    private Thread thread;

    /**
     * The Window Size Class.
     */
    public enum WindowSizeClass {
        COMPACT,
        MEDIUM,
        EXPANDED
    }

    // Startup of the activity.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Permits every operation on this thread, so StrictMode does not flag disk or network
        // calls made from the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        FileUtil.URL_BASE_XP = "https://demo.company.example/companion/";
        FileUtil.TITLE_BASE_XP = "Expérience démo";

        // On a fresh activity the server field is always null, so each creation starts a new
        // server thread.
        if (server == null) initWebServer();

        // Force the app to be in light mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        Log.d("MainActivity", Build.MODEL.toLowerCase());

        super.onCreate(savedInstanceState);

        File syncFile = FileUtil.getFile(FileUtil.APP_DIRECTORY + File.separator + FileUtil.DEFAULT_SYNC);

        // The sync file is only generated on first run; an existing file is left untouched.
        if (!syncFile.exists()) {
            FileUtil.generateFirstSyncFile();
        }

        if (vrdevice) {
            RelativeLayout layout = findViewById(R.id.main_coordinator);
            // Enlarge the whole Main_Activity layout and scale it back down for VR devices
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.d("on global layout", "on global layout");
                    // The listener removes itself so the resizing runs once; the setLayoutParams
                    // call below triggers another layout pass, which would otherwise enlarge the
                    // layout again.
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Example: a 1000 px wide layout becomes 1300 px, giving a 150 px offset.
                    final int layoutWidth = (int) (layout.getWidth() * 1.3F);
                    final int layoutHeight = (int) (layout.getHeight() * 1.3F);
                    final float xOffset = (layoutWidth - layout.getWidth()) / 2.0f;
                    final float yOffset = (layoutHeight - layout.getHeight()) / 2.0f;
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
                    layout.setLayoutParams(layoutParams);
                    layout.setTranslationX(-xOffset);
                    layout.setTranslationY(-yOffset);
                    // 0.7692308 is 1/1.3, so the 1300 px box is drawn 1000 px wide around its
                    // centre, and the -150 px translation puts its visible edge back at zero.
                    layout.setScaleX(0.7692308F);
                    layout.setScaleY(0.7692308F);
                }
            });
        }
    }

    protected void initWebServer() {
        // Any earlier startup thread is interrupted before the field is replaced.
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread() {
            @Override
            public void run() {
                // The server is assigned on this worker thread, so callers must join the thread
                // before reading it.
                server = new KtWebServer();
            }
        };
        thread.start();
    }

    /**
     * Will get a static experience and launch the webview/intent for it.
     *
     * @param url : the url of the exp to launch
     * @param local : true if we should use a local server
     */
    @Override
    public void startExperience(String url, Boolean local) throws IOException {
        // A startup thread still running is waited for rather than replaced by a second one.
        if (server == null && !thread.isAlive()) {
            initWebServer();
        }
        try {
            // Joining a thread that has already finished returns at once, so this only blocks
            // while the server is still starting.
            thread.join();
        } catch (InterruptedException e) {
            // Interruption is rethrown as an IOException to fit the method's signature.
            throw new InterruptedIOException();
        }
        server.setCurrentURI(url);
        String modURI;

        // The local flag chooses between the server's local URI and its server URI.
        if (local) {
            modURI = server.getLocalURI();
        } else {
            modURI = server.getServerURI();
        }

        if (nativewebbrowser) {
            Context context = getApplicationContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(modURI));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            intent.putExtra(Browser.EXTRA_CREATE_NEW_TAB, false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            canGoBack = true;
            startActivity(intent);

        } else {
            Intent intent = new Intent(this, WebViewActivity.class);
            // WebViewActivity receives both the original experience URL and the URI served by the
            // local server.
            intent.putExtra(WebViewActivity.INTENT_STR_URI, url);
            intent.putExtra(WebViewActivity.INTENT_SRV_URI, modURI);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees port 5000 for the server of the next MainActivity.
        if (server != null) server.stop();
    }
}
