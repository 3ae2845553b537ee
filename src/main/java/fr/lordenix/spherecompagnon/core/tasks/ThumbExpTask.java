/*
 * Downloads each experience's panorama from its remote URL into a local file, replacing any
 * existing one, and makes a thumbnail from it. URLs that complete both steps are collected and
 * reported to the listener one by one on the main thread.
 */
package fr.lordenix.spherecompagnon.core.tasks;

import android.util.Log;

import fr.lordenix.spherecompagnon.core.content.ExperienceListener;
import fr.lordenix.spherecompagnon.core.net.HttpHelper;
import fr.lordenix.spherecompagnon.core.utils.FileUtil;
import fr.lordenix.spherecompagnon.core.utils.MediaUtil;
import fr.lordenix.spherecompagnon.core.utils.UriUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ThumbExpTask extends AsyncTaskExecutorService<String, Void, Boolean> {

    private static final String TAG = "ThumbExpTask";

    /**
     * Filled on the background thread and read only in onPostExecute, which is posted after
     * doInBackground has returned.
     */
    private final List<String> urls = new ArrayList<>();
    private final ExperienceListener experienceListener;

    public ThumbExpTask(ExperienceListener listener) {
        this.experienceListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... exp_url) {

        if (exp_url == null || exp_url.length < 1 || exp_url[0] == null) {
            Log.e(TAG, "doInBackground: no URL provided for thumbnail process.");
            return false;
        }

        boolean success = true;

        // A failure on one URL sets the result to false but does not stop the others;
        // onPostExecute ignores that Boolean and relies on urls instead.
        for (String s : exp_url) {
            try {
                String pano_url = UriUtil.combine(s, FileUtil.DEFAULT_PANO_PATH);
                File pano = FileUtil.getPanoPath(s);
                if (pano.isFile()) {
                    pano.delete();
                }
                HttpHelper.getToFile(new URL(pano_url), pano);
                MediaUtil.makeThumbnail(FileUtil.getThumbnailPath(s), pano);
                urls.add(s);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // The listener may be null, as UpdateExpTask allows.
        if (this.experienceListener == null) return;
        for (String s : urls) {
            this.experienceListener.onThumbCreated(s);
        }
    }
}
