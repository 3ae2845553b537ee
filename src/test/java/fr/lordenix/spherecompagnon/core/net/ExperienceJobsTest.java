/*
 * Drives sync, cancellation and playback from the main screen against the local host rooted at
 * hostRoot. The host handler wraps ExperienceHost's file handler with two switches the tests flip.
 * gate makes GETs of index.html wait on a latch, and cutOff aborts GETs of scene.json after one
 * byte. RecordingJobScheduler records the sync jobs, which tests run with runNextWork, or on a
 * separate thread with startNextWork when the host will block them. waitUntil polls for results
 * that other threads produce.
 */
package fr.lordenix.spherecompagnon.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpHandler;

import fr.lordenix.spherecompagnon.AppTestBase;
import fr.lordenix.spherecompagnon.R;
import fr.lordenix.spherecompagnon.activities.WebViewActivity;
import fr.lordenix.spherecompagnon.core.components.ExpSyncState;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.persistent.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.ExperienceHost;

/** Jobs 3 to 5: sync, cancel and play, against the stand-in host of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class ExperienceJobsTest extends AppTestBase {

    /**
     * The three hrefs the sample's manifest lists; a full sync writes each of them.
     */
    private static final String[] FILES = {"index.html", "data/pano.jpg", "data/scene.json"};

    /** while set, the host holds GETs of index.html until it opens */
    private volatile CountDownLatch gate;
    /** while set, the host breaks off GETs of data/scene.json after their first byte */
    private volatile boolean cutOff;

    /**
     * Runs on the HTTP server's threads, which is why gate and cutOff are volatile.
     */
    @Override
    protected HttpHandler hostHandler() {
        HttpHandler files = ExperienceHost.files(hostRoot);
        return exchange -> {
            // gate is read once, so the null check and the await use the same latch even if a test
            // replaces it meanwhile.
            CountDownLatch held = gate;
            if (held != null && "GET".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().endsWith("index.html")) {
                try {
                    // If the latch never opens, the request goes on after 10 seconds; the result
                    // of await is ignored.
                    held.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and lets the request go on.
                    Thread.currentThread().interrupt();
                }
            }
            if (cutOff && "GET".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().endsWith("scene.json")) {
                // A length of 0 makes the JDK server send a chunked body. Throwing after the first
                // byte leaves that body unfinished, so the client sees a broken download.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write('{');
                exchange.getResponseBody().flush();
                throw new java.io.IOException("connection lost");
            }
            // Every other request, including a held index.html once released, goes to the plain
            // file handler.
            files.handle(exchange);
        };
    }

    private ExperienceReference addAndSync() {
        launch();
        ExperienceReference ref = add(sampleUrl, "Sample");
        sync(0);
        return ref;
    }

    @Test
    public void syncsEveryListedFile() {
        ExperienceReference ref = addAndSync();

        for (String href : FILES) {
            assertTrue(href, FileUtil.getFilePath(sampleUrl, href).isFile());
        }
        assertEquals(ExpSyncState.PLAYABLE, ref.getState());
        // A successful sync ends with a toast: the title, a space, then word_synchronized.
        assertEquals("Sample " + app.getString(R.string.word_synchronized), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileMissingOnTheHostGivesErrorsAndRetrySyncsAgain() throws Exception {
        File scene = new File(hostRoot, "sample/data/scene.json");
        byte[] content = Files.readAllBytes(scene.toPath());
        // scene.json is removed from the host before the sync, so its download fails.
        Files.delete(scene.toPath());
        ExperienceReference ref = addAndSync();

        assertEquals(ExpSyncState.MAYBE_PLAYABLE, ref.getState());
        // The sync ends MAYBE_PLAYABLE, and a dialog reports the errors.
        assertEquals(app.getString(R.string.title_sync_with_errs), text(R.id.title_dialog));

        Files.write(scene.toPath(), content);
        // Validating the dialog queues a retry; runNextWork runs it after the file has been
        // restored.
        press(R.id.validate_button);
        runNextWork();
        assertEquals(ExpSyncState.PLAYABLE, ref.getState());
        assertTrue(FileUtil.getFilePath(sampleUrl, "data/scene.json").isFile());
    }

    @Test
    public void aDownloadBrokenOffGivesErrors() {
        // Set before the sync, so the scene.json download breaks and ends like a missing file.
        cutOff = true;
        ExperienceReference ref = addAndSync();

        assertEquals(ExpSyncState.MAYBE_PLAYABLE, ref.getState());
        assertEquals(app.getString(R.string.title_sync_with_errs), text(R.id.title_dialog));
    }

    @Test
    public void aSyncCancelledFromThePopupStops() {
        launch();
        ExperienceReference ref = add(sampleUrl, "Sample");
        // The first press starts a sync; the second opens the popup that offers cancel.
        pressState(0);
        pressState(0);
        pick(R.id.menu_action_cancel);
        assertEquals(ExpSyncState.TO_DOWNLOAD, ref.getState());

        // Even when the recorded work runs after the cancel, nothing is downloaded.
        runNextWork();
        assertEquals(ExpSyncState.TO_DOWNLOAD, ref.getState());
        assertFalse(FileUtil.getFilePath(sampleUrl, "index.html").isFile());
    }

    /** runs a sync that cancel stops while the host holds its first download */
    private void cancelRunningSync(ExperienceReference ref, java.util.function.IntConsumer cancel) throws Exception {
        // A new latch holds the first index.html GET, which keeps the sync mid-download while the
        // cancel arrives.
        gate = new CountDownLatch(1);
        pressState(0);
        // The process id comes from the first recorded job's extras, with -1 if the extra is
        // absent.
        int processId = RecordingJobScheduler.enqueued.get(0).getIntExtra(SyncExecutor.EXTRA_INT_PROCESS_ID, -1);
        // The job runs on its own thread because it will block at the gate.
        Thread sync = RecordingJobScheduler.startNextWork();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A single notification shows that the sync is running before the cancel is sent.
        waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        cancel.accept(processId);
        idle();
        // Opening the gate after the cancel lets the held request and the sync thread end; the
        // thread's end is awaited.
        gate.countDown();
        waitUntil(() -> !sync.isAlive());
        idle();

        assertEquals(ExpSyncState.TO_DOWNLOAD, ref.getState());
        // The files already fetched are removed asynchronously, so the test polls.
        waitUntil(() -> !FileUtil.getFolder(sampleUrl).exists());
    }

    @Test
    public void theNotificationsCancelActionOrABroadcastStopsTheSync() throws Exception {
        // Granting POST_NOTIFICATIONS lets the sync post the notification whose action is used
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        ExperienceReference ref = add(sampleUrl, "Sample");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // Fires the PendingIntent of the notification's first action.
        cancelRunningSync(ref, processId -> {
            try {
                shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
        });
        // The second run needs the state TO_DOWNLOAD that the first one left. It cancels with an
        // explicit broadcast to ProcessBroadcastReceiver carrying ACTION_CANCEL and the process
        // id.
        cancelRunningSync(ref, processId -> app.sendBroadcast(
                new Intent(app, fr.lordenix.spherecompagnon.core.process.ProcessBroadcastReceiver.class)
                        .putExtra(fr.lordenix.spherecompagnon.core.process.ProcessBroadcastReceiver.EXTRA_INT_ACTION,
                                fr.lordenix.spherecompagnon.core.process.ProcessBroadcastReceiver.ACTION_CANCEL)
                        .putExtra(fr.lordenix.spherecompagnon.core.process.ProcessBroadcastReceiver.EXTRA_INT_PROCESS, processId)));
    }

    @Test
    public void playsASyncedExperienceFromTheLocalServer() throws Exception {
        ExperienceReference ref = addAndSync();
        // A click on a synced row starts WebViewActivity with the local server's address.
        row(0).performClick();
        idle();

        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        String local = web.getStringExtra(WebViewActivity.INTENT_SRV_URI);
        assertEquals("http://localhost:5000/" + FileUtil.makeIdentifier(sampleUrl) + "/index.html", local);
        // The page served locally must match the host's index.html.
        try (InputStream page = new URL(local).openStream()) {
            assertEquals(new String(Files.readAllBytes(new File(hostRoot, "sample/index.html").toPath())),
                    new String(page.readAllBytes()));
        }
        WebViewActivity player = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertNotNull(player.serverURI);

        // a new main screen, started while the old one held the web server's port, plays once the
        // old one has gone
        org.robolectric.android.controller.ActivityController<?> old = mainController;
        // The new main screen is built while the old one still holds the web server's port.
        mainController = Robolectric.buildActivity(fr.lordenix.spherecompagnon.MainActivity.class).setup();
        main = mainController.get();
        // Lets 500 ms pass before the old screen is destroyed and releases the port.
        runFor(500);
        old.pause().stop().destroy();
        // onPlay is called directly instead of clicking the row; the resulting intent must carry
        // the same local URL.
        main.onPlay(0);
        web = shadowOf(main).getNextStartedActivity();
        assertEquals(local, web.getStringExtra(WebViewActivity.INTENT_SRV_URI));
    }

    @Test
    public void playsAnUnsyncedExperienceOnlineAfterAConfirm() {
        launch();
        add(sampleUrl, "Sample");
        row(0).performClick();
        idle();
        // Clicking a row that is not synced asks for a confirmation first.
        assertEquals(app.getString(R.string.title_exp_not_sync), text(R.id.title_dialog));

        press(R.id.validate_button);
        Intent web = shadowOf(main).getNextStartedActivity();
        // After the confirmation, the player gets the remote URL itself instead of a local one.
        assertEquals(sampleUrl, web.getStringExtra(WebViewActivity.INTENT_SRV_URI));
    }
}
