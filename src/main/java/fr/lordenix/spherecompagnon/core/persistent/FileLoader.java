package fr.lordenix.spherecompagnon.core.persistent;

import android.content.Context;
import android.util.Log;

import fr.lordenix.spherecompagnon.core.components.ExpFileState;
import fr.lordenix.spherecompagnon.core.components.ExpSyncState;
import fr.lordenix.spherecompagnon.core.components.ExperienceFile;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.utils.ExperienceMiscUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads and writes the sync file (a version line, then a JSON array of urls) and one description
 * file per reference (a version line, then a JSON object). Only access to the sync file is
 * serialised on sync_file_lock; description files are not locked.
 */
public class FileLoader {

    /**
     * First line of every file written here. On load, whatever precedes the first newline is taken
     * as the tag and only logged, never compared with this value.
     */
    private static final String JSON_VERSION = "JSON_0000";

    /**
     * Deletes the thumbnail and description file as well as the resource folder of a
     * ExperienceReference.
     *
     * @param context The android context.
     * @param ref     The ExperienceReference to delete from memory.
     * @return Always true.
     */
    public static boolean delete(Context context, ExperienceReference ref) {
        Log.d(TAG, "delete: Deleting reference \"" + ref.url + "\"...");

        // Removes the resource folder before the thumbnail and description. The sync file is not
        // touched, so the url stays listed until saveSync is called without this ref.
        desync(ref);
        File thumbnail = FileUtil.getThumbnailPath(ref.url);
        File desc = FileUtil.getDescPath(context, ref.url);

        if (thumbnail != null && thumbnail.isFile())
            thumbnail.delete();
        if (desc != null && desc.isFile())
            desc.delete();

        Log.d(TAG, "delete: Done deleting reference \"" + ref.url + "\"!");
        return true;
    }

    /**
     * Deletes the resource folder of a ExperienceReference.
     *
     * @param ref The Experience Reference to desync.
     * @return Always true.
     */
    public static boolean desync(ExperienceReference ref) {
        Log.d(TAG, "Desyncing reference \"" + ref.url + "\"...");

        if (FileUtil.getFolder(ref.url).isDirectory())
            FileUtil.delete(FileUtil.getFolder(ref.url));

        Log.d(TAG, "desync: Done desyncing reference \"" + ref.url + "\"!");
        return true;
    }

    private static final Object sync_file_lock = new Object();

    /**
     * Loads the saved ExperienceReference array from the synchronization file.
     *
     * @param context The Android context.
     * @param refs    The refs to check against. Those whose state should be kept are reused
     *                instead of being reloaded from their description file.
     * @param sync    Not used.
     * @return The refs from the synchronization file, or the provided refs if it could not be read.
     */
    public static ExperienceReference[] loadSync(Context context, final ExperienceReference[] refs,
                                                 final boolean sync) {
        return loadSync(context, refs, sync, FileUtil.getJSONPath(context));
    }

    /**
     * Loads the saved ExperienceReference array from the synchronization file.
     *
     * @param context The Android context.
     * @param refs    The refs to check against. Those whose state should be kept are reused
     *                instead of being reloaded from their description file.
     * @param sync    Not used.
     * @param file    The file to load.
     * @return The refs from the synchronization file, or the provided refs if it could not be read.
     */
    public static ExperienceReference[] loadSync(Context context, ExperienceReference[] refs,
                                                 final boolean sync, File file) {
        Log.i(TAG, "loadSync: loading Sphere saved References.");
        if (refs == null)
            refs = new ExperienceReference[0];


        if (!file.isFile()) {
            Log.w(TAG, "loadSync: No sync file has been found. Returning no new references.");
            return refs;
        }

        String str;
        // Only the raw read holds the lock; parsing runs outside it.
        synchronized (sync_file_lock) {
            Log.d(TAG, "loadSync: reading the sync file...");
            str = FileUtil.readAllText(file);
        }

        if (str == null || str.isEmpty()) {
            Log.w(TAG,
                    "loadSync: could not read the sync file or it is empty. Returning no new"
                            + "references.");
            return refs;
        }

        // Everything before the first '\n' is the version tag. For "JSON_0000\n[\"a\"]" the tag is
        // "JSON_0000" and "\n[\"a\"]" is parsed; the tokenizer skips the leftover newline as
        // whitespace.
        StringBuilder version = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            int cp = str.codePointAt(i);
            if (cp == '\n') break;
            version.appendCodePoint(cp);
        }

        // No newline at all: the whole content is parsed as JSON without a tag.
        if (version.length() == str.length()) {
            Log.w(TAG, "loadExperienceRef: no JSON_VERSION tag has been found for ref file [" + file + "]!");
            str = version.toString();
        } else {
            Log.d(TAG, "loadExperienceRef: Loading file with version tag " + version + " with path [" +
                    file + "]");
            str = str.substring(version.length());
        }

        JSONTokener tkn = new JSONTokener(str);
        HashMap<String, ExperienceReference> dirtyRefs = new HashMap<>();
        HashMap<String, ExperienceReference> cleanRefs = new HashMap<>();

        // Passed refs whose state has SHOULD_KEEP are reused as they are when their url is listed.
        // Every other listed url is reloaded from its description file, even if a matching ref was
        // passed in.
        for (ExperienceReference r : refs) {
            if (r.getState().SHOULD_KEEP)
                cleanRefs.put(r.url, r);
        }

        try {
            Object refs_array = tkn.nextValue();
            if (refs_array instanceof JSONArray) {
                JSONArray refs_array_json = (JSONArray) refs_array;
                // Results are keyed by url, so a url listed twice yields one ref. The result order
                // follows HashMap iteration, not the order in the file.
                for (int i = 0; i < refs_array_json.length(); i++) {
                    String urlRef = refs_array_json.optString(i);
                    if (urlRef == null) continue;

                    if (cleanRefs.containsKey(urlRef))
                        dirtyRefs.put(urlRef, cleanRefs.get(urlRef));

                    else {
                        ExperienceReference ref = loadExperienceRef(context, urlRef);
                        if (ref == null) {
                            Log.w(TAG, "loadSync: we failed to load the experience reference "
                                    + "with the url \"" + urlRef + "\"");
                            continue;
                        }

                        // A freshly loaded ref has its sync state updated and is written back to
                        // its description file before it is returned.
                        ExperienceMiscUtil.updateSyncState(ref);
                        FileLoader.saveExp(context, ref);
                        dirtyRefs.put(urlRef, ref);
                    }
                }
            } else {
                // On a non-array or unparsable file, the passed refs are returned unchanged and
                // the sync file is not rewritten.
                Log.e(TAG, "loadSync: could not interpret the sync file: no array found");
                return refs;
            }
        } catch (JSONException e) {
            Log.e(TAG, "loadSync: could not load the sync file.", e);
            return refs;
        }

        Log.d(TAG, "loadSync: we have successfully loaded the experiences.");

        // Passed refs whose url is not listed are dropped, and listed urls whose description
        // failed to load are left out. saveSync then rewrites the file with only the loaded urls.
        ExperienceReference[] loadedRefs =
                dirtyRefs.values().toArray(new ExperienceReference[0]);
        saveSync(context, loadedRefs);

        return loadedRefs;
    }

    /**
     * Loads the saved ExperienceReference from its url.
     *
     * @param context The Android context.
     * @param url     The remote url of the ExperienceReference.
     * @return The loaded ExperienceReference.
     */
    public static ExperienceReference loadExperienceRef(Context context, String url) {
        // Returns null when the description file is missing, empty, unreadable or not a JSON
        // object, or when it lacks a required key.
        File f = FileUtil.getDescPath(context, url);
        String str;

        if (!(f.exists() && f.isFile())) {
            Log.e(TAG, "loadExperienceRef: tried to load a non-existent ref description file (" +
                    url + ")");
            return null;
        }

        str = FileUtil.readAllText(f);

        if (str == null || str.length() <= 0) {
            Log.e(TAG, "loadExperienceRef: failed to read a ref desc file (" + url + ")");
            return null;
        }

        // Same version-line split as in loadSync.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            int cp = str.codePointAt(i);
            if (cp == '\n') break;
            sb.appendCodePoint(cp);
        }

        if (sb.length() == str.length()) {
            Log.w(TAG, "loadExperienceRef: no JSON_VERSION tag has been found for ref file ["
                    + f.toString() + "]!");
            str = sb.toString();
        }
        else {
            Log.d(TAG, "loadExperienceRef: Loading ref file with version tag " + sb + " with path"
                    + " [" + f.toString() + "]");
            str = str.substring(sb.length());
        }

        JSONTokener tkn = new JSONTokener(str);

        try {
            Object ref = tkn.nextValue();
            if (ref instanceof JSONObject) {
                return FileLoader.JSONToRef((JSONObject) ref);
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves the exp list in the JSON sync file, for future synchronization.
     *
     * @param context The Android context.
     * @param refs    The array of references to save.
     */
    public static void saveSync(Context context, ExperienceReference[] refs) {
        Log.d(TAG, "saveSync: obtaining the lock...");
        // The delete and the write both happen under the lock that guards the read in loadSync, so
        // a load cannot see the file between the two.
        synchronized (sync_file_lock) {
            Log.d(TAG, "saveSync: starting to save...");
            if (FileUtil.getJSONPath(context).isFile())
                FileUtil.getJSONPath(context).delete();

            JSONArray arr = new JSONArray();
            // Null refs and refs with a null or empty url are skipped and logged. Duplicate urls
            // are written once per occurrence.
            for (ExperienceReference ref : refs) {
                if (ref == null) {
                    Log.e(TAG, "saveSync: found a null in refs.");
                    continue;
                }

                if (ref.url == null || ref.url.length() <= 0) {
                    Log.e(TAG, "saveSync: no url has been found for a ref in refs.");
                    continue;
                }

                arr.put(ref.url);
            }

            FileUtil.writeText(FileUtil.getJSONPath(context), JSON_VERSION + '\n' + arr.toString());
        }
    }

    /**
     * Saves an ExperienceReference in a description file.
     *
     * @param context The Android context.
     * @param exp     The ExperienceReferences to save.
     */
    public static void saveExp(Context context, ExperienceReference exp) {
        if (exp == null) {
            Log.e(TAG, "saveExp: tried to save a null experience!");
            return;
        }

        // The path is refs/<identifier>.json, so the same url always maps to the same file.
        File f = FileUtil.getDescPath(context, exp.url);
        Log.d(TAG, "saveExp: DESCRIPTOR PATH: " + f.toString());
        if (f.isFile())
            f.delete();

        JSONObject json = RefToJSON(exp);
        if (json == null) {
            Log.e(TAG, "saveExp: we did not manage to get JSON from ExperienceReference!");
            return;
        }

        // Same layout as the sync file: the version line, then the JSON object.
        FileUtil.writeText(f, JSON_VERSION + '\n' + json.toString());

    }

    // FOLLOWING METHODS HELP CONVERTING STRUCTURE CLASSES TO JSON AND BACK

    private static final String TAG = "FileUtil";

    /**
     * "url", "title", "state" and "files" are all required; a missing or wrongly typed one makes
     * the whole ref null. File entries that fail to convert are dropped one by one instead.
     */
    private static ExperienceReference JSONToRef(JSONObject json) {
        try {
            String url = json.getString("url");
            String title = json.getString("title");
            ExpSyncState state = ExpSyncState.get(json.getInt("state"));
            JSONArray files = json.getJSONArray("files");
            List<ExperienceFile> l_files = new ArrayList<>();

            for (int i = 0; i < files.length(); i++) {
                ExperienceFile f = JSONToFile(url, files.getJSONObject(i));
                if (f != null)
                    l_files.add(f);
            }

            return new ExperienceReference(url, title, l_files.toArray(new ExperienceFile[0]),
                    state);

        } catch (JSONException e) {
            Log.e(TAG, "JSONToRef: could not build ExperienceReference from JSONObject.", e);
            return null;
        }
    }

    private static ExperienceFile JSONToFile(String parent, JSONObject json) {
        try {
            String path = json.getString("href");

            ExpFileState state = ExpFileState.get(json.getInt("state"));
            // A null state from ExpFileState.get falls back to TO_DOWNLOAD.
            if (state == null)
                state = ExpFileState.TO_DOWNLOAD;


            return new ExperienceFile(parent, path, state);
        } catch (JSONException e) {
            Log.e(TAG, "JSONToFile: Could not build ExperienceFile from JSONObject", e);
            return null;
        }
    }

    /**
     * Produces the object JSONToRef reads back: url, title, the state's VALUE, and the files as
     * href/state pairs.
     */
    private static JSONObject RefToJSON(ExperienceReference ref) {
        try {
            JSONArray arr = new JSONArray();

            for (ExperienceFile f : ref.getFiles())
                arr.put(FileToJSON(f));

            JSONObject ret = new JSONObject();
            ret.put("url", ref.url);
            ret.put("title", ref.getTitle());
            ret.put("state", ref.getState().VALUE);
            ret.put("files", arr);
            return ret;
        } catch (JSONException e) {
            Log.e(TAG, "RefToJSON: could not build JSONObject from ExperienceReference", e);
            return null;
        }
    }

    private static JSONObject FileToJSON(ExperienceFile file) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("href", file.HREF);
            ret.put("state", file.getState().VALUE);
            return ret;
        } catch (JSONException e) {
            Log.e(TAG, "FileToJSON: could not build JSONObject from ExperienceFile", e);
            return null;
        }
    }

}
