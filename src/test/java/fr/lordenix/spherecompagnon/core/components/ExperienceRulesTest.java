/*
 * Checks the rules under the library's actions on plain references, with no screens. The checks
 * cover reading an IMS manifest into a reference, deriving file and sync states from the files
 * present on disk, and finding the files that an update no longer lists. Before each test FileUtil
 * is set up on Robolectric's application and the folder for the fixed URL is removed, so files one
 * test writes cannot reach another. Manifests go into JUnit temporary files.
 */
package fr.lordenix.spherecompagnon.core.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import fr.lordenix.spherecompagnon.core.persistent.FileUtil;
import fr.lordenix.spherecompagnon.core.utils.ExperienceMiscUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: reading a manifest, the sync state from disk, an update's unused files. */
@RunWith(RobolectricTestRunner.class)
public class ExperienceRulesTest {

    /**
     * Every reference and file here uses this URL, so their files share one folder, which
     * initFiles clears.
     */
    private static final String URL = "https://localhost/rules/";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void initFiles() {
        // Initialisation comes first because the folder to remove is found through FileUtil's
        // paths.
        FileUtil.initAppFiles(RuntimeEnvironment.getApplication());
        FileUtil.removeFolderURL(URL);
    }

    private File manifest(String xml) throws Exception {
        File file = temp.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String[] hrefs(ExperienceReference ref) {
        // The result keeps the order of getFiles, so the checks below can compare it with the
        // manifest's order.
        return Arrays.stream(ref.getFiles()).map(f -> f.HREF).toArray(String[]::new);
    }

    @Test
    public void readsTheManifestsFilesInOrderAndFallsBackForTheTitle() throws Exception {
        // The manifest declares the IMS namespace and a title padded with spaces; the padding is
        // trimmed to "Named".
        File named = manifest("<manifest xmlns=\"http://www.imsglobal.org/xsd/imscp_v1p1\"><organizations><organization>"
                + "<title> Named </title></organization></organizations><resources><resource href=\"b.html\">"
                + "<file href=\"b.html\"/><file href=\"data/a.jpg\"/></resource></resources></manifest>");
        ExperienceReference ref = ExperienceReference.getFromDOMNode(URL, null, named);
        assertArrayEquals(new String[]{"b.html", "data/a.jpg"}, hrefs(ref));
        // Freshly read files start as TO_DOWNLOAD, and so does the reference.
        assertEquals(ExpFileState.TO_DOWNLOAD, ref.getFiles()[1].getState());
        assertEquals(ExpSyncState.TO_DOWNLOAD, ref.getState());
        assertEquals("Named", ref.getTitle());
        // A given title wins over the manifest's own title.
        assertEquals("Given", ExperienceReference.getFromDOMNode(URL, "Given", named).getTitle());

        File untitled = manifest("<manifest><resources><resource><file href=\"x\"/></resource></resources></manifest>");
        // With a blank given title and no title in the manifest, the URL becomes the title.
        assertEquals(URL, ExperienceReference.getFromDOMNode(URL, " ", untitled).getTitle());

        // Both unclosed XML and a missing file give null rather than an exception.
        assertNull(ExperienceReference.getFromDOMNode(URL, "t", manifest("<manifest><file href=\"x\">")));
        assertNull(ExperienceReference.getFromDOMNode(URL, "t", new File(temp.getRoot(), "missing.xml")));
    }

    private ExperienceReference ref(ExpSyncState state, ExperienceFile... files) {
        return new ExperienceReference(URL, "Rules", files, state);
    }

    private static ExperienceFile file(String href, ExpFileState state) {
        return new ExperienceFile(URL, href, state);
    }

    private static void onDisk(String href) {
        // Writes the href itself as the content, at the path FileUtil gives for it.
        FileUtil.writeText(FileUtil.getFilePath(URL, href), href);
    }

    @Test
    public void theSyncStateFollowsTheFilesOnDisk() {
        onDisk("a");
        onDisk("b");
        // Both files exist on disk, so each becomes DOWNLOADED and the experience becomes
        // PLAYABLE, whatever their earlier states.
        ExperienceReference present = ref(ExpSyncState.TO_CHECK, file("a", ExpFileState.TO_DOWNLOAD), file("b", ExpFileState.TO_DOWNLOAD));
        ExperienceMiscUtil.updateSyncState(present);
        assertEquals(ExpSyncState.PLAYABLE, present.getState());
        assertEquals(ExpFileState.DOWNLOADED, present.getFile("b").getState());

        ExperienceReference ignored = ref(ExpSyncState.PLAYABLE, file("a", ExpFileState.DOWNLOADED), file("gone", ExpFileState.TO_IGNORE));
        ExperienceMiscUtil.updateSyncState(ignored);
        // An ignored file keeps the experience at MAYBE_PLAYABLE even though every other file is
        // present.
        assertEquals(ExpSyncState.MAYBE_PLAYABLE, ignored.getState());

        ExperienceReference absent = ref(ExpSyncState.PLAYABLE, file("a", ExpFileState.DOWNLOADED), file("c", ExpFileState.DOWNLOADED));
        ExperienceMiscUtil.updateSyncState(absent);
        // c is marked DOWNLOADED but is not on disk, so it and the experience fall back to
        // TO_DOWNLOAD.
        assertEquals(ExpSyncState.TO_DOWNLOAD, absent.getState());
        assertEquals(ExpFileState.TO_DOWNLOAD, absent.getFile("c").getState());

        ExperienceReference downloading = ref(ExpSyncState.DOWNLOADING, file("c", ExpFileState.TO_DOWNLOAD));
        // A download in progress is left alone, and the call returns false.
        assertFalse(ExperienceMiscUtil.updateSyncState(downloading));
        assertEquals(ExpSyncState.DOWNLOADING, downloading.getState());
    }

    @Test
    public void anUpdateKeepsTheFilesBothManifestsList() {
        ExperienceReference old = ref(ExpSyncState.PLAYABLE, file("a", ExpFileState.DOWNLOADED),
                file("b", ExpFileState.DOWNLOADED), file("c", ExpFileState.TO_IGNORE));
        ExperienceReference fresh = ref(ExpSyncState.TO_DOWNLOAD, file("b", ExpFileState.TO_DOWNLOAD),
                file("d", ExpFileState.TO_DOWNLOAD));
        ExperienceFile[] unused = ExperienceMiscUtil.getUnusedFiles(old, fresh);
        // a and c are listed only by the old reference, so both are unused; c counts even though
        // it is TO_IGNORE. d is new, so it is absent, and the result keeps the old order.
        assertArrayEquals(new String[]{"a", "c"}, Arrays.stream(unused).map(f -> f.HREF).toArray(String[]::new));
    }
}
