/*
 * Exercises the library's actions end to end through the main screen. These include deleting,
 * undoing, renaming, updating, searching, refreshing and resetting. Each test launches the app
 * with AppTestBase helpers and adds experiences that the local host serves from hostRoot. It
 * drives the list through row long presses and menu picks, then checks both the rows and the files
 * that FileUtil locates on disk. Work that ends off the main thread is awaited by polling a
 * condition. RecordingJobScheduler shadows the job scheduler, so queued sync jobs land in its
 * enqueued list and run only when a test asks.
 */
package fr.lordenix.spherecompagnon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.startup.InitializationProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExpFileState;
import fr.lordenix.spherecompagnon.core.components.ExpSyncState;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.net.RecordingJobScheduler;
import fr.lordenix.spherecompagnon.core.persistent.FileUtil;
import fr.lordenix.spherecompagnon.core.tasks.UpdateExpTask;
import fr.lordenix.spherecompagnon.core.utils.ExperienceMiscUtil;
import fr.lordenix.spherecompagnon.ui.ExpListGestureController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6 to 13, 16 and 17: the library's own jobs, on experiences of the stand-in host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class LibraryJobsTest extends AppTestBase {

    /** another experience on the host, a copy of the sample in the given folder */
    private String copyOfSample(String folder) throws Exception {
        // The copy sits beside the sample under hostRoot, so the host serves it at a sibling path.
        File copy = new File(hostRoot, folder);
        // Each of these four hrefs must exist in the sample, or Files.copy throws. Files.copy also
        // throws if the target exists, so each folder name can be used once per host root.
        for (String href : new String[]{"imsmanifest.xml", "index.html", "data/pano.jpg", "data/scene.json"}) {
            File to = new File(copy, href);
            to.getParentFile().mkdirs();
            Files.copy(new File(hostRoot, "sample/" + href).toPath(), to.toPath());
        }
        // For example, a URL ending in "/sample/" becomes one ending in "/second/". replace
        // changes every occurrence of "/sample/" in the URL.
        return sampleUrl.replace("/sample/", "/" + folder + "/");
    }

    /** launches the app and adds the sample and a second experience; returns the second's URL */
    private String launchWithTwo(String firstTitle, String secondTitle) throws Exception {
        // The sample is added first and the copy second, so the tests below count on that order.
        launch();
        add(sampleUrl, firstTitle);
        String second = copyOfSample("second");
        add(second, secondTitle);
        return second;
    }

    /** a long press on a row, then an item of its menu */
    private void longPressMenu(int position, int itemId) {
        // idle lets the popup menu open before one of its items is picked.
        row(position).performLongClick();
        idle();
        pick(itemId);
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.explist_viewholder_title)).getText().toString();
    }

    @Test
    public void desyncDropsTheFilesAndKeepsTheRow() {
        // The sample is synced first so there are files on disk for desync to remove.
        launch();
        add(sampleUrl, "Sample");
        sync(0);
        pressState(0);
        pick(R.id.menu_action_desync);

        // The folder is removed asynchronously, so the test polls; meanwhile the row stays and its
        // state returns to TO_DOWNLOAD.
        waitUntil(() -> !FileUtil.getFolder(sampleUrl).exists());
        assertEquals(1, rows());
        assertEquals(ExpSyncState.TO_DOWNLOAD, ref(0).getState());
    }

    @Test
    public void deleteWithUndoThenForGood() throws Exception {
        // Installs the androidx-startup provider before launch, so its initializers have run when
        // the main screen is created.
        Robolectric.setupContentProvider(InitializationProvider.class, "fr.lordenix.spherecompagnon.androidx-startup");
        String second = launchWithTwo("Sample", "Second");
        sync(0);

        // Calls onSwiped directly with a LEFT swipe instead of simulating a drag. The row leaves
        // the list at once, and a snackbar offers undo.
        new ExpListGestureController().onSwiped(list().findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(1, rows());
        // The snackbar's action view is found by Material's id in the window; its label is
        // general_cancel.
        View undo = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(app.getString(R.string.general_cancel), ((TextView) undo).getText().toString());
        // Undo puts the sample back at position 0, where it was before the swipe.
        undo.performClick();
        idle();
        assertEquals(2, rows());
        assertEquals(sampleUrl, ref(0).getUrl());

        // both rows go, then the last one comes back alone, at the end
        longPressMenu(1, R.id.menu_action_delete);
        // Row 1 is deleted first, so the sample stays at position 0; deleting 0 first would shift
        // the second row into it.
        longPressMenu(0, R.id.menu_action_delete);
        assertEquals(0, rows());
        // Cancels the second deletion through the runtime's synchronizer instead of the snackbar.
        // The second row returns alone, while the sample's deletion goes ahead.
        CompagnonRuntime.getInstance().getSynchronizer().cancelDeletion(second);
        idle();
        assertEquals(1, rows());
        assertEquals(second, ref(0).getUrl());
        // Polls up to 150 times, about 15 seconds. Each pass sleeps 100 ms of real time and
        // advances the main looper's clock by 100 ms, so delayed tasks posted there can fire.
        for (int i = 0; i < 150 && FileUtil.getDescPath(app, sampleUrl).exists(); i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Only the description file is polled, so the thumbnail and the folder must already be
        // gone once it has disappeared.
        assertFalse(FileUtil.getDescPath(app, sampleUrl).exists());
        assertFalse(FileUtil.getThumbnailPath(sampleUrl).exists());
        assertFalse(FileUtil.getFolder(sampleUrl).exists());
        assertTrue(FileUtil.getDescPath(app, second).exists());
    }

    @Test
    public void renameChangesTheRowAndItsFile() throws Exception {
        launch();
        add(sampleUrl, "Sample");
        longPressMenu(0, R.id.menu_action_rename);
        // The rename dialog is the latest one shown; its EditText holds the new title.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dial_renameexp_title)).setText("Renamed");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the confirmed rename reach the list before the row is read.
        idle();

        assertEquals("Renamed", title(0));
        String saved = FileUtil.readAllText(FileUtil.getDescPath(app, sampleUrl));
        // Matches the compact JSON text "title":"Renamed", so a serializer adding spaces would
        // fail this check. The message argument prints the saved text.
        assertTrue(saved, saved.contains("\"title\":\"Renamed\""));
    }

    @Test
    public void detailsShowTheStateInItsColourAndCopyTheUrl() {
        launch();
        add(sampleUrl, "Sample");
        longPressMenu(0, R.id.menu_action_details);

        assertEquals("Sample", text(R.id.dial_expinf_title));
        assertEquals(sampleUrl, text(R.id.dial_expinf_url));
        TextView state = ShadowDialog.getLatestDialog().findViewById(R.id.dial_expinf_state);
        // An unsynced experience shows state_sync_todownload in the state_red colour.
        assertEquals(app.getString(R.string.state_sync_todownload), state.getText().toString());
        assertEquals(app.getColor(R.color.state_red), state.getCurrentTextColor());
        // A long press on the URL copies it; the first item of the primary clip holds it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dial_expinf_url).performLongClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(sampleUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void updateFollowsTheNewManifest() throws Exception {
        // The manifest is edited on the host before launch, so the first sync already sees the
        // extra entry.
        File manifest = new File(hostRoot, "sample/imsmanifest.xml");
        String listed = FileUtil.readAllText(manifest);
        // Inserts data/ghost.txt, a file the host does not have, after scene.json. If the sample
        // lacks that exact text, withGhost equals listed and the ghost check fails.
        String withGhost = listed.replace("<file href=\"data/scene.json\"/>",
                "<file href=\"data/scene.json\"/><file href=\"data/ghost.txt\"/>");
        Files.write(manifest.toPath(), withGhost.getBytes(StandardCharsets.UTF_8));
        launch();
        ExperienceReference ref = add(sampleUrl, "Sample");
        sync(0);
        // A listed file that the host lacks ends up TO_IGNORE after a sync.
        assertEquals(ExpFileState.TO_IGNORE, ref.getFile("data/ghost.txt").getState());

        // extra.txt now exists on the host, and the new manifest lists it in place of scene.json
        // while keeping ghost.txt.
        Files.write(new File(hostRoot, "sample/data/extra.txt").toPath(), "extra".getBytes(StandardCharsets.UTF_8));
        Files.write(manifest.toPath(), withGhost.replace("data/scene.json", "data/extra.txt").getBytes(StandardCharsets.UTF_8));
        longPressMenu(0, R.id.menu_action_update);
        // The update runs asynchronously; the test waits until the state leaves UPDATING.
        waitUntil(() -> ref.getState() != ExpSyncState.UPDATING);

        // scene.json is dropped from both disk and the reference. extra.txt is listed but not yet
        // fetched, so the experience goes back to TO_DOWNLOAD.
        assertFalse(FileUtil.getFilePath(sampleUrl, "data/scene.json").exists());
        assertEquals(null, ref.getFile("data/scene.json"));
        assertEquals(ExpFileState.TO_DOWNLOAD, ref.getFile("data/extra.txt").getState());
        assertEquals(ExpFileState.TO_IGNORE, ref.getFile("data/ghost.txt").getState());
        assertEquals(ExpSyncState.TO_DOWNLOAD, ref.getState());

        // the task runs with no listener too, as its class allows, thumbnail included
        File thumbnail = FileUtil.getThumbnailPath(sampleUrl);
        // The thumbnail is deleted first, so its reappearance shows that this task run finished.
        thumbnail.delete();
        new UpdateExpTask(null).execute(ref);
        waitUntil(thumbnail::isFile);
        // Gives the task's remaining work 300 ms to run before the manifest is overwritten.
        runFor(300);

        // a manifest that cannot be read is an I/O error
        Files.write(manifest.toPath(), "not a manifest".getBytes(StandardCharsets.UTF_8));
        // Calls updateManifest directly; 3 is the code this test expects for text that does not
        // parse.
        assertEquals(3, ExperienceMiscUtil.updateManifest(ref));
    }

    @Test
    public void searchFiltersByTitleOrUrlAndClosingRestores() throws Exception {
        // Three titles are used. "Old museum" is at the sample's URL, "Old garden" at second and
        // "New garden" at third.
        launchWithTwo("Old museum", "Old garden");
        add(copyOfSample("third"), "New garden");
        MenuItem search = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.own_action_search);
        // Expanding the action view opens the SearchView. setQuery without submitting filters as
        // the text changes.
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();

        // "old" matches both titles that start with "Old", so the case is ignored.
        field.setQuery("old", false);
        idle();
        assertEquals(2, rows());
        // the first result goes, then a later experience comes in
        field.setQuery("garden", false);
        idle();
        assertEquals(2, rows());
        // Results keep the order in which the experiences were added.
        assertEquals("Old garden", title(0));
        assertEquals("New garden", title(1));
        // "sample" appears in no title but does appear in the first URL, so the match is made on
        // the URL.
        field.setQuery("sample", false);
        idle();
        assertEquals(1, rows());
        assertEquals("Old museum", title(0));

        // Collapsing the search view brings back all three rows.
        search.collapseActionView();
        idle();
        assertEquals(3, rows());
    }

    @Test
    public void refreshReloadsTheSavedFiles() throws Exception {
        launch();
        add(sampleUrl, "Sample");
        File desc = FileUtil.getDescPath(app, sampleUrl);
        String saved = FileUtil.readAllText(desc);
        // Edits the saved description on disk behind the app's back, turning the title "Sample"
        // into "Edited".
        Files.write(desc.toPath(), saved.replace("\"Sample\"", "\"Edited\"").getBytes(StandardCharsets.UTF_8));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_list);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection triggers a refresh without a gesture, and a renamed field would throw
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        // The refresh re-read the description file, so the row shows the edited title.
        assertEquals("Edited", title(0));
    }

    @Test
    public void theLibrarySurvivesARestart() throws Exception {
        String second = launchWithTwo("Sample", "Second");
        // Only the second experience is fully synced before the restart.
        sync(1);
        // a sync interrupted by the restart, saved by a rename while it waited
        pressState(0);
        CompagnonRuntime.getInstance().getSynchronizer().renameRef(sampleUrl, "Waiting");
        // Empties the recorded queue, so the sample's job cannot run before the restart. Only work
        // queued after the relaunch is left.
        RecordingJobScheduler.enqueued.clear();
        closeApp();

        launch();
        assertEquals(2, rows());
        // References are looked up by URL because row order is not checked here.
        ExperienceReference waiting = CompagnonRuntime.getInstance().getSynchronizer().get(sampleUrl);
        ExperienceReference synced = CompagnonRuntime.getInstance().getSynchronizer().get(second);
        assertEquals("Second", synced.getTitle());
        assertEquals(ExpSyncState.PLAYABLE, synced.getState());
        assertEquals("Waiting", waiting.getTitle());
        // The rename made before the restart was saved together with the waiting state DL_AWAIT.
        assertEquals(ExpSyncState.DL_AWAIT, waiting.getState());
        runNextWork();
        assertEquals(ExpSyncState.PLAYABLE, waiting.getState());
    }

    @Test
    public void theListPageLinksEverySavedExperience() throws Exception {
        String second = launchWithTwo("Sample", "Second & co");
        String page;
        // Reads the list page that the app's own web server publishes on port 5000.
        try (InputStream in = new URL("http://localhost:5000/list").openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each link points at the experience's identifier folder. The title "Second & co" is
        // escaped to "Second &amp; co" in the page.
        assertTrue(page, page.contains("<a href=\"http://localhost:5000/" + FileUtil.makeIdentifier(sampleUrl) + "/index.html\">Sample</a>"));
        assertTrue(page, page.contains("/" + FileUtil.makeIdentifier(second) + "/index.html\">Second &amp; co</a>"));
    }

    @Test
    public void settingsWifiOnlyAndConfirmedResets() {
        launch();
        add(sampleUrl, "Sample");
        sync(0);
        // The settings menu item starts SettingsActivity, which is built from the intent it sent.
        shadowOf(main).clickMenuItem(R.id.own_action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        fr.lordenix.spherecompagnon.activities.SettingsActivity screen =
                Robolectric.buildActivity(fr.lordenix.spherecompagnon.activities.SettingsActivity.class, settings).setup().get();
        idle();
        // The preference fragment lives in the R.id.settings container.
        androidx.preference.PreferenceFragmentCompat fragment = (androidx.preference.PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.settings);

        // On mobile data the network is not acceptable at first. One click on sett_wifi_only makes
        // it acceptable, so the option starts out enabled.
        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertFalse(fr.lordenix.spherecompagnon.core.utils.NetUtil.isAcceptable(app));
        fragment.findPreference("sett_wifi_only").performClick();
        assertTrue(fr.lordenix.spherecompagnon.core.utils.NetUtil.isAcceptable(app));

        fragment.findPreference("syncReset").performClick();
        idle();
        // Cancelling the confirmation leaves the synced experience PLAYABLE.
        press(R.id.cancel_button);
        assertEquals(ExpSyncState.PLAYABLE, ref(0).getState());
        fragment.findPreference("syncReset").performClick();
        idle();
        press(R.id.validate_button);
        // Once confirmed, the sync reset deletes the files asynchronously and the row goes back to
        // TO_DOWNLOAD.
        waitUntil(() -> !FileUtil.getFolder(sampleUrl).exists());
        assertEquals(ExpSyncState.TO_DOWNLOAD, ref(0).getState());

        fragment.findPreference("refsReset").performClick();
        idle();
        press(R.id.cancel_button);
        assertEquals(1, CompagnonRuntime.getInstance().getSynchronizer().length());
        fragment.findPreference("refsReset").performClick();
        idle();
        press(R.id.validate_button);
        // Confirming refsReset empties the synchronizer at once, while the description file is
        // removed later, so that is polled.
        assertEquals(0, CompagnonRuntime.getInstance().getSynchronizer().length());
        waitUntil(() -> !FileUtil.getDescPath(app, sampleUrl).exists());
    }

    @Test
    public void anUpdateOnMobileDataWithWifiOnlyFailsAndTheAppGoesOn() {
        launch();
        ExperienceReference ref = add(sampleUrl, "Sample");
        // Wi-Fi-only is still on, so the update started over mobile data cannot go ahead.
        useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        longPressMenu(0, R.id.menu_action_update);
        idle();

        // The reference still holds the sample's three files. Opening the details afterwards shows
        // that the screen still responds.
        assertEquals(3, ref.getFiles().length);
        longPressMenu(0, R.id.menu_action_details);
        assertEquals("Sample", text(R.id.dial_expinf_title));
    }
}
