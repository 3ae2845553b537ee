package fr.lordenix.spherecompagnon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import fr.lordenix.spherecompagnon.activities.SplashActivity;
import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExpSyncState;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.net.RecordingJobScheduler;
import fr.lordenix.spherecompagnon.core.persistent.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.ExperienceHost;

/**
 * The host's part for the app's tests: the device's network (Wi-Fi unless told), the stand-in
 * host of stubs/ serving a copy of stubs/experiences, the launch from SplashActivity, and the
 * main looper run until the app's background work has answered.
 */
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Application app;
    /** the copy of stubs/experiences that the host serves */
    protected File hostRoot;
    protected HttpsServer host;
    protected String sampleUrl;
    protected ActivityController<MainActivity> mainController;
    protected MainActivity main;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        useNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_guide_flag), true).commit();
        // a library that was saved empty: no first-launch sample is added
        File sync = new File(app.getExternalFilesDir(null), "SphereExp/sync.json");
        deleteTree(sync.getParentFile());
        sync.getParentFile().mkdirs();
        Files.write(sync.toPath(), "JSON_0000\n[]".getBytes(StandardCharsets.UTF_8));

        hostRoot = temp.newFolder("host");
        Path stubs = new File(System.getProperty("stubs.dir"), "experiences").toPath();
        try (Stream<Path> paths = Files.walk(stubs)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = hostRoot.toPath().resolve(stubs.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(copy);
                else Files.copy(path, copy);
            }
        }
        host = ExperienceHost.https(0);
        host.createContext("/", hostHandler());
        host.start();
        sampleUrl = "https://localhost:" + host.getAddress().getPort() + "/sample/";
    }

    /** what the host answers with; a test may wrap it */
    protected HttpHandler hostHandler() {
        return ExperienceHost.files(hostRoot);
    }

    @After
    public void stopApp() {
        closeApp();
        host.stop(0);
        RecordingJobScheduler.enqueued.clear();
    }

    /** closes the main screen and drops the runtime, as when the app's process ends */
    protected void closeApp() {
        if (mainController != null) {
            main.finish();
            mainController.pause().stop().destroy();
            mainController = null;
        }
        CompagnonRuntime.destroy();
    }

    /** the device's active network, with this transport */
    protected void useNetwork(int transport) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** launches the app as Android does and follows the splash to the main screen */
    protected MainActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainController.get();
        // the screen's web server starts on a thread of its own
        waitUntil(() -> {
            try (java.net.Socket server = new java.net.Socket("localhost", 5000)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until done holds, while the app's threads work */
    protected static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the app did not get there in time");
    }

    /** runs the main looper for this many milliseconds while the app's threads work */
    protected static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    protected RecyclerView list() {
        return main.findViewById(R.id.rec_exp_list);
    }

    protected int rows() {
        return list().getAdapter().getItemCount();
    }

    protected ExperienceReference ref(int row) {
        return CompagnonRuntime.getInstance().getRefContentProvider().get(row);
    }

    /** the view of a row, laid out */
    protected View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** presses a row's state button */
    protected void pressState(int position) {
        row(position).findViewById(R.id.explist_viewholder_state).performClick();
        idle();
    }

    /** handles the next sync the app enqueued, as Android would (tests whose Config shadows
     * JobScheduler with RecordingJobScheduler) */
    protected static void runNextWork() {
        Thread thread = RecordingJobScheduler.startNextWork();
        waitUntil(() -> !thread.isAlive());
        idle();
    }

    /** syncs a row through its state button */
    protected void sync(int position) {
        pressState(position);
        assertEquals(ExpSyncState.DL_AWAIT, ref(position).getState());
        runNextWork();
    }

    /** fills the add form opened by the main screen's add button, and validates it */
    protected void submitAddForm(String url, String title) {
        main.findViewById(R.id.add_button).performClick();
        idle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.dial_addexp_url)).setText(url);
        ((EditText) form.findViewById(R.id.dial_addexp_title)).setText(title);
        form.findViewById(R.id.validate_button).performClick();
    }

    /** adds an experience through the add form and waits for its row and thumbnail */
    protected ExperienceReference add(String url, String title) {
        int before = rows();
        submitAddForm(url, title);
        waitUntil(() -> rows() == before + 1 && FileUtil.getThumbnailPath(url).isFile());
        return ref(before);
    }

    /** presses a button of the dialog shown last (R.layout.dialog_alert) */
    protected static void press(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    /** picks an item of the popup menu shown last */
    protected static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    protected static String text(int viewId) {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    protected static void deleteTree(File file) throws IOException {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) deleteTree(child);
        }
        Files.deleteIfExists(file.toPath());
    }
}
