/*
 * Adds an experience from a URL. onPreExecute cancels the task when the network is not acceptable.
 * doInBackground then normalises and validates the URL, rejects one the synchronizer already
 * holds, downloads the manifest into the experience's local folder and builds a reference from it.
 * The outcome code travels in a Result to the main thread. There, success pushes the reference to
 * the synchronizer, notifies the listener and starts a ThumbExpTask for the thumbnail.
 */
package fr.lordenix.spherecompagnon.core.tasks;

import android.util.Log;

import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.content.ExperienceListener;
import fr.lordenix.spherecompagnon.core.net.HttpHelper;
import fr.lordenix.spherecompagnon.core.utils.FileUtil;
import fr.lordenix.spherecompagnon.core.utils.NetUtil;
import fr.lordenix.spherecompagnon.core.utils.UriUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Task, extending {@link AsyncTaskExecutorService}, that downloads an experience's manifest from a sphere remote server.
 * This task takes a string array containing the experience's URL and, optionally, its title.
 */
public class ExpAddTask extends AsyncTaskExecutorService<String, Integer, ExpAddTask.Result> {

    private static final String TAG = "ExpAddTask";
    private final ExperienceListener experienceListener;
    /**
     * Set by _execute during doInBackground and read in onPostExecute on the main thread; it stays
     * null on every path that returns before the manifest is parsed.
     */
    private ExperienceReference addedRef = null;

    public ExpAddTask(ExperienceListener listener) {
        this.experienceListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (!NetUtil.isAcceptable(CompagnonRuntime.getInstance().getAppContext()))
            shutDown();
    }

    @Override
    protected Result doInBackground(final String... params) {

        // A missing URL raises an exception rather than a status code, so onPostExecute is never
        // reached and the listener is not told.
        if (params.length < 1) throw new RuntimeException("NO URL PROVIDED");

        String url = params[0];
        String title = null;
        if (params.length > 1) title = params[1];

        return new Result(url, title, _execute(url, title));
    }

    /**
     * Returns one of the ExperienceListener.ADD_* codes. A cancelled task gives ADD_NO_CONNECTION,
     * since onPreExecute cancels it only when the network is not acceptable.
     */
    private int _execute(String xp_url, String title) {

        if (isCancelled())
            return ExperienceListener.ADD_NO_CONNECTION;

        // The URL is cleaned and completed before any check, so the checks below and the local
        // folder paths all use the completed form.
        xp_url = HttpHelper.completeUrl(UriUtil.cleanURL(xp_url));

        if (!UriUtil.checkURL(xp_url)) {
            return ExperienceListener.ADD_BAD_URL;
        }

        if (xp_url == null)
            return ExperienceListener.ADD_NO_PROTOCOL;

        if (!HttpHelper.isValidSphereURL(xp_url))
            return ExperienceListener.ADD_NOT_SPHERE;

        // Returning here, before initFolderURL, leaves an existing experience's folder untouched.
        if (CompagnonRuntime.getInstance().getSynchronizer().exists(xp_url))
            return ExperienceListener.ADD_ALREADY_EXISTS;


        FileUtil.initFolderURL(xp_url);

        Log.d(TAG, "_execute: EXP PATH: " + FileUtil.getFolder(xp_url).toString());

        File localPath = FileUtil.getManifestPath(xp_url);
        String mnfUrl = UriUtil.combine(xp_url, FileUtil.DEFAULT_MANIFEST_PATH);

        try {
            Log.d(TAG, "HttpHelper.getToFile with: " + mnfUrl + ", " + localPath);
            // An IOException here returns ADD_IO_ERROR and leaves the folder created above in
            // place.
            HttpHelper.getToFile(new URL(mnfUrl), localPath);
        } catch (IOException e) {
            Log.d("URL ExpAddTask", "getToFile error");
            e.printStackTrace();
            return ExperienceListener.ADD_IO_ERROR;
        }

        // The title is null when params held only the URL.
        addedRef = ExperienceReference.getFromDOMNode(xp_url, title, localPath);

        return ExperienceListener.ADD_SUCCESSFUL;
    }

    @Override
    protected void onPostExecute(Result result) {
        // Success needs both ADD_SUCCESSFUL and a non-null reference; otherwise the listener gets
        // onAddFailed with the status.
        if (result.finished && addedRef != null) {
            CompagnonRuntime.getInstance().getSynchronizer().push(addedRef);
            this.experienceListener.onAddSuccessful(addedRef, result.status);

            // The thumbnail is fetched in a separate task after the listener has heard of the
            // success, so onThumbCreated arrives later.
            new ThumbExpTask(this.experienceListener).execute(addedRef.getUrl());
        } else {
            Log.d("URL ExpAddTask onPostExecute", "title: " + result.title + " - " + result.status);
            this.experienceListener.onAddFailed(result.url, result.title, result.status);
        }
    }


    /**
     * finished is derived from the status: true only for ADD_SUCCESSFUL.
     */
    class Result {
        final String url;
        final String title;
        final boolean finished;
        final int status;

        Result(String url, String title, int status) {
            this.url = url;
            this.title = title;
            this.finished = status == ExperienceListener.ADD_SUCCESSFUL;
            this.status = status;
        }
    }
}
