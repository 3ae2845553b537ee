package fr.lordenix.spherecompagnon.core.components;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An experience of the library: its URL, title, the files its manifest lists and its sync state.
 * The Synchronizer holds one reference per URL, so two references are equal when their URLs are.
 */
public class ExperienceReference {

    private static final String TAG = "ExperienceReference";

    public String url;

    private String title;
    private ExperienceFile[] files;
    private ExpSyncState state;
    /**
     * Files done so far by a running sync; negative when unknown.
     */
    private int progress = -1;

    public ExperienceReference(String url, String title, ExperienceFile[] files, ExpSyncState state) {
        this.url = url;
        this.title = title;
        this.files = files;
        this.state = state;
    }

    /**
     * Builds a reference from a downloaded imsmanifest.xml: its files are the href of every file
     * element, in document order. The title is the given one or, when that is blank, the text of
     * the manifest's first title element, else the URL.
     *
     * @return the reference, or null when the manifest is missing or is not well-formed XML
     */
    public static ExperienceReference getFromDOMNode(String url, String title, File manifest) {
        if (manifest == null || !manifest.isFile()) {
            Log.e(TAG, "getFromDOMNode: no manifest found at [" + manifest + "]");
            return null;
        }

        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(manifest);
        } catch (Exception e) {
            Log.e(TAG, "getFromDOMNode: could not read the manifest [" + manifest + "]", e);
            return null;
        }

        NodeList fileNodes = document.getElementsByTagNameNS("*", "file");
        ExperienceFile[] files = new ExperienceFile[fileNodes.getLength()];
        for (int i = 0; i < files.length; i++) {
            String href = ((Element) fileNodes.item(i)).getAttribute("href");
            files[i] = new ExperienceFile(url, href, ExpFileState.TO_DOWNLOAD);
        }

        if (title == null || title.trim().isEmpty()) {
            NodeList titles = document.getElementsByTagNameNS("*", "title");
            title = titles.getLength() > 0 ? titles.item(0).getTextContent().trim() : "";
            if (title.isEmpty()) {
                title = url;
            }
        }

        return new ExperienceReference(url, title, files, ExpSyncState.TO_DOWNLOAD);
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ExpSyncState getState() {
        return state;
    }

    public void setState(ExpSyncState state) {
        this.state = state;
    }

    public ExperienceFile[] getFiles() {
        return files;
    }

    /**
     * @return the file whose HREF is href, or null
     */
    public ExperienceFile getFile(String href) {
        for (ExperienceFile file : files) {
            if (file != null && Objects.equals(file.HREF, href)) {
                return file;
            }
        }
        return null;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Takes the other reference's title and files.
     */
    public void updateFrom(ExperienceReference other) {
        this.title = other.title;
        this.files = other.files;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExperienceReference)) return false;
        return Objects.equals(url, ((ExperienceReference) o).url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }
}
