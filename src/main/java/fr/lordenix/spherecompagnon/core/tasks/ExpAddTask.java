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
    private ExperienceReference addedRef = null;

    public ExpAddTask(ExperienceListener listener) {
        this.experienceListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (!NetUtil.isAcceptable(CompagnonRuntime.getInstance().getAppContext()))
            shutDown();
    }

    /**
     * Expects the URL first and an optional title second; extra elements are ignored. With no URL
     * it throws on the worker thread.
     */
    @Override
    protected Result doInBackground(final String... xpl) {

        if (xpl.length < 1) throw new RuntimeException("NO URL PROVIDED");

        String url = xpl[0];
        String title = null;
        if (xpl.length > 1) title = xpl[1];

        return new Result(url, title, _execute(url, title));
    }

    /**
     * Status codes: -1 success, 1 cancelled, 2 not a sphere URL, 3 manifest download failed, 4
     * null URL, 5 already known to the synchronizer, 6 rejected by checkURL.
     */
    private int _execute(String xp_url, String title) {

        if (isCancelled())
            return 1;

        // Normalized before every check, so validation and the duplicate lookup all see the same
        // cleaned, completed URL.
        xp_url = HttpHelper.completeUrl(UriUtil.cleanURL(xp_url));

        if (!UriUtil.checkURL(xp_url)) {
            return 6;
        }

        if (xp_url == null)
            return 4;

        if (!HttpHelper.isValidSphereURL(xp_url))
            return 2;

        if (CompagnonRuntime.getInstance().getSynchronizer().exists(xp_url))
            return 5;


        // The folder is prepared before the manifest is downloaded into it.
        FileUtil.initFolderURL(xp_url);

        Log.d(TAG, "_execute: EXP PATH: " + FileUtil.getFolder(xp_url).toString());

        File localPath = FileUtil.getManifestPath(xp_url);
        String mnfUrl = UriUtil.combine(xp_url, "imsmanifest.xml");

        try {
            Log.d(TAG, "HttpHelper.getToFile with: " + mnfUrl + ", " + localPath);
            HttpHelper.getToFile(new URL(mnfUrl), localPath);
        } catch (IOException e) {
            Log.d("URL ExpAddTask", "getToFile error");
            e.printStackTrace();
            return 3;
        }

        // Kept in a field rather than in Result so onPostExecute can push it; it stays null unless
        // the download succeeded.
        addedRef = ExperienceReference.getFromDOMNode(xp_url, title, localPath);

        return -1;
    }

    @Override
    protected void onPostExecute(Result result) {
        // Success needs both status -1 and a non-null reference; otherwise the listener gets
        // onAddFailed with the status.
        if (result.finished && addedRef != null) {
            CompagnonRuntime.getInstance().getSynchronizer().push(addedRef);
            this.experienceListener.onAddSuccessful(addedRef, result.status);

            // The thumbnail is fetched in a separate task, after the listener has been told of the
            // add.
            new ThumbExpTask(this.experienceListener).execute(addedRef.getUrl());
        } else {
            Log.d("URL ExpAddTask onPostExecute", "title: " + result.title + " - " + result.status);
            this.experienceListener.onAddFailed(result.url, result.title, result.status);
        }
    }


    /**
     * finished is derived from the status: true only for -1.
     */
    class Result {
        final String url;
        final String title;
        final boolean finished;
        final int status;

        Result(String url, String title, int status) {
            this.url = url;
            this.title = title;
            this.finished = status == -1;
            this.status = status;
        }
    }
}
