package fr.lordenix.spherecompagnon.core.persistent;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.utils.MediaUtil;
import fr.lordenix.spherecompagnon.core.utils.UriUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Layout under the external files dir: SphereExp/sync.json, SphereExp/refs/<id>.json,
 * SphereExp/thumbs/<id>.jpg, and one resource folder SphereExp/<id>/ per reference, where <id> is
 * makeIdentifier(url).
 */
public class FileUtil {


    public static final String APP_DIRECTORY = "SphereExp";

    public static final String DEFAULT_SYNC = "sync.json";
    public static final String DEFAULT_REF_FOLDER = "refs";
    public static final String DEFAULT_THUMB_FOLDER = "thumbs";

    public static final String DEFAULT_MANIFEST_PATH = "imsmanifest.xml";
    public static final String DEFAULT_PANO_PATH = "data/pano.jpg";


    public static final int RECOMMENDED_BUFFER_SIZE = 10240;


    public static String URL_BASE_XP = "https://demo.app.example/demo-comp/";
    public static String TITLE_BASE_XP = "Test intégration";



    private static final String TAG = "FileUtil";
    /**
     * Set by initAppFiles. Every path method goes through getRoot, so none of them may run before
     * it.
     */
    private static Context context;


    /**
     * Deletes the whole app directory.
     */
    public static void resetFiles() {
        delete(getFile(APP_DIRECTORY));
    }


    /**
     * Initializes the necessary application folders.
     */
    public static void initAppFiles(Context context) {
        // Keeps the application context rather than the caller's, so this static field does not
        // hold on to an Activity.
        FileUtil.context = context.getApplicationContext();

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            Path p = FileUtil.getFile(APP_DIRECTORY).toPath();
            try {
                // Throws if the directory already exists. That is printed and ignored, just as
                // mkdir's false return is ignored in the other branch.
                Files.createDirectory(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getFile(APP_DIRECTORY).mkdir(); //create dir
        }




        for (String s : NecessaryAppDirs) {
            File f = getAppFile(s);
            if (!f.isDirectory())
                f.mkdirs();
        }

        for (String s : NecessaryAppFiles) {
            File f = getAppFile(s);
            if (!f.isFile()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    System.err.println("An error occurred during the creation of a necessary file "
                            + "(" + f.toURI() + "):");
                    e.printStackTrace();
                }
            }
        }
    }

    private static final String[] NecessaryAppDirs =
            new String[]{
                    DEFAULT_THUMB_FOLDER,
                    DEFAULT_REF_FOLDER
            };

    /**
     * The .nomedia files keep the media scanner from indexing the app folder and its thumbnails.
     */
    private static final String[] NecessaryAppFiles =
            new String[]{
                    ".nomedia",
                    DEFAULT_THUMB_FOLDER + "/.nomedia",
            };


    /**
     * Deletes a file or folder recursively.
     *
     * @param file The file path to delete.
     */
    public static void delete(File file) {
        // A null argument gets an explicit NullPointerException. A path that does not exist is a
        // no-op.
        if (file == null)
            throw new NullPointerException("file is null");

        if (!file.exists())
            return;

        if (!file.isDirectory()) {
            file.delete();
            return;
        }

        // Children are deleted first because File.delete fails on a non-empty directory.
        File[] contents = file.listFiles();
        for (File f : contents)
            delete(f);

        file.delete();
    }

    public static File getJSONPath(Context context) {
        return getAppFile(DEFAULT_SYNC);
    }

    public static File getDescDir(Context context) {
        return getAppFile(DEFAULT_REF_FOLDER);
    }

    public static File getDescPath(Context context, String url) {
        return new File(getDescDir(context), makeIdentifier(url) + ".json");
    }

    /**
     * Forms the distant path of the file, relative to its ReferenceObject;
     *
     * @param href          The href of the ExperienceReference.
     * @param relativeHREF The href of the ReferenceObject.
     * @return The Path of the ReferenceObject from its ExperienceReference.
     */
    public static String getFileDistantPath(String href, String relativeHREF) {
        return UriUtil.combine(href, relativeHREF);
    }

    /**
     * Forms the local path of the file, relative to its ExperienceReference.
     *
     * @param href          The href of the ExperienceReference
     * @param relativeHREF The href of the ReferenceObject.
     * @return The Path of the ReferenceObject from its ExperienceReference.
     */
    public static File getFilePath(String href, String relativeHREF) {
        return new File(getFolder(href), relativeHREF);
    }

    /**
     * Returns the expected local folder path for the ExperienceReference.
     *
     * @param ref_url The distant URL of the ExperienceReference.
     * @return The expected local folder path for the ExperienceReference.
     */
    public static File getFolder(String ref_url) {
        // The resource folder sits directly in the app directory, next to refs and thumbs.
        return FileUtil.getAppFile(makeIdentifier(ref_url));
    }

    public static File getThumbnailPath(String ref_url) {
        return new File(getAppFile(DEFAULT_THUMB_FOLDER), makeIdentifier(ref_url) + MediaUtil.THUMBNAIL_EXTENSION);
    }

    public static File getManifestPath(String ref_url) {
        return new File(getFolder(ref_url), DEFAULT_MANIFEST_PATH);
    }

    public static File getPanoPath(String ref_url) {
        return new File(getFolder(ref_url), DEFAULT_PANO_PATH);
    }

    public static String getFolderAsUrl(String url) {
        return getLocalUrlPrefix() + getFilePath(url, "index.html");
    }

    /**
     * Makes a string an identifier. Use it if you want to make an url an identifier.
     *
     * @param str The url to transform.
     * @return The transformed identifier string.
     */
    public static String makeIdentifier(String str) {
        // SHA-1 of the UTF-8 url gives 20 bytes, which Base64 turns into 28 characters ending in
        // one '='. URL_SAFE uses '-' and '_' instead of '+' and '/', so the name never contains a
        // path separator. trim drops the newline that android Base64 appends without NO_WRAP.
        // Equal urls always give equal names.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(str.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE).trim();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when SHA-1 is unavailable.
        return null;
    }

    /**
     * Creates an empty folder for a ExperienceReference.
     *
     * @param ref_url The url of ExperienceReference.
     */
    public static void initFolderURL(String ref_url) {
        initFolderURL(ref_url, true);
    }

    /**
     * Creates an empty folder for a ExperienceReference.
     *
     * @param ref_url The url of ExperienceReference.
     * @param clean   if true, deletes existing files in the folder.
     */
    public static void initFolderURL(String ref_url, boolean clean) {
        // With clean set, the folder's existing content is wiped before it is recreated.
        if (clean)
            removeFolderURL(ref_url);

        File f = getFolder(ref_url);
        if (!f.isDirectory())
            f.mkdirs();
    }

    public static void removeFolderURL(String ref_url) {
        File f = getFolder(ref_url);
        if (f.isDirectory()) {
            FileUtil.delete(f);
        }
    }


    /**
     * Returns a file inside the app directory.
     *
     * @param path The name of the file in the app directory.
     * @return The file.
     */
    public static File getAppFile(String path) {
        // Creates the app directory as a side effect on every call.
        File appFile = getFile(APP_DIRECTORY);
        if (!appFile.isDirectory())
            appFile.mkdirs();
        return new File(appFile, path);
    }

    /**
     * Adds the base experience to the synchronizer.
     */

    public static void generateFirstSyncFile() {
        CompagnonRuntime.getInstance().getSynchronizer().add(FileUtil.URL_BASE_XP, FileUtil.TITLE_BASE_XP, false);

    }

    /**
     * Gets the file of the context application external file folder (Root).
     *
     * @param name the name of the child file.
     * @return the expected file.
     */
    public static File getFile(String name) {
        return new File(getRoot(), name);
    }


    /**
     * Gets the external files folder.
     *
     * @return The external files folder.
     */
    public static File getRoot() {
        // getExternalFilesDir can return null when shared storage is unavailable.
        return context.getExternalFilesDir(null);
    }

    public static String getLocalUrlPrefix() {
        return "file://";
    }


    public static void createParents(File file) {
        file.getParentFile().mkdirs();
    }

    public static boolean createFile(File file) {
        try {
            createParents(file);
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Reads all the bytes from a file.
     *
     * @param f The file to read.
     * @return The file's bytes.
     */
    public static byte[] readAllBytes(File f) {
        // Reads in 10240-byte chunks until end of stream. Any IOException gives null, which
        // readAllText passes on and callers treat as unreadable.
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buf = new byte[FileUtil.RECOMMENDED_BUFFER_SIZE];
            int len;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            while ((len = fis.read(buf)) != -1)
                bos.write(buf, 0, len);

            return bos.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "readAllBytes: Cannot read bytes from file \"" + f.toURI() + "\"", e);
            return null;
        }
    }

    /**
     * Reads a file as text.
     *
     * @param f The text to read.
     * @return The file as text, or null if it could not be read totally.
     */
    public static String readAllText(File f) {
        return readAllText(f, StandardCharsets.UTF_8);
    }

    /**
     * Reads a file as text.
     *
     * @param f   The text to read.
     * @param cs The charset of the file. Usually UTF-8.
     * @return The file as text, or null if it could not be read totally.
     */
    public static String readAllText(File f, Charset cs) {
        byte[] b = readAllBytes(f);
        return b == null ? null : new String(b, cs);
    }

    /**
     * Writes bytes in a file.
     *
     * @param f     The file to write into.
     * @param bytes The bytes to write.
     * @return True if the file has been written completely, false otherwise.
     */
    public static boolean writeBytes(File f, byte[] bytes) {

        // Creates missing parent directories first. FileOutputStream then truncates any existing
        // content.
        FileUtil.createFile(f);
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(bytes);
            os.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeBytes: Cannot write" + bytes.length + " bytes to file \"" + f.toURI() + "\"", e);
            return false;
        }
    }

    /**
     * Writes str in a file.
     *
     * @param f The file to write into.
     * @param str The string to write.
     * @return True if the file has been written completely, false otherwise.
     */
    public static boolean writeText(File f, String str) {
        // UTF-8, matching readAllText.
        return writeText(f, str, StandardCharsets.UTF_8);
    }

    /**
     * Writes str in a file.
     *
     * @param f The file to write into.
     * @param str The string to write.
     * @param cs The charset to write with.
     * @return True if the file has been written completely, false otherwise.
     */
    public static boolean writeText(File f, String str, Charset cs) {
        return writeBytes(f, str.getBytes(cs));
    }

}
