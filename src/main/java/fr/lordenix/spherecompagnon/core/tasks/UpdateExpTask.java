/*
 * Refreshes a stored experience's metadata. onPreExecute cancels the task when the network is not
 * acceptable. doInBackground re-reads the manifest for the first reference through
 * ExperienceMiscUtil.updateManifest, and onPostExecute acts on the status. On UPDATE_DONE the
 * reference is pushed to the synchronizer, the listener is told, and a ThumbExpTask refreshes the
 * thumbnail; any other status reports a failure. The listener may be null, and each call on it is
 * guarded.
 */
package fr.lordenix.spherecompagnon.core.tasks;

import android.util.Log;

import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.content.ExperienceListener;
import fr.lordenix.spherecompagnon.core.utils.ExperienceMiscUtil;
import fr.lordenix.spherecompagnon.core.utils.NetUtil;

/**
 * Experience's edition is only triggered through metadata update such as their title. This task will then pull the experience's manifest
 * based on his local location (e.g. an URL) to retrieve again such metadata.
 */
public class UpdateExpTask extends AsyncTaskExecutorService<ExperienceReference, Void, UpdateExpTask.UpdateResult> {

    private static final String TAG = "UpdateExpTask";

    private final ExperienceListener experienceListener;

    public UpdateExpTask(ExperienceListener listener) {
        this.experienceListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (!NetUtil.isAcceptable(CompagnonRuntime.getInstance().getAppContext()))
            shutDown();
    }

    /**
     * Only experiences[0] is refreshed; further references are ignored. Status is UPDATE_NO_REF
     * when none is given, otherwise whatever updateManifest returns.
     */
    @Override
    protected UpdateResult doInBackground(final ExperienceReference... experiences) {

        // Both branches below overwrite this initial 0 before it is used.
        int status = 0;

        if (experiences.length < 1 || experiences[0] == null) {
            Log.e(TAG, "doInBackground: no experiences has been provided for update.");
            status = ExperienceListener.UPDATE_NO_REF;
        } else {
            ExperienceReference reference = experiences[0];

            // The value updateManifest returns is passed unchanged to the listener as the status.
            status = ExperienceMiscUtil.updateManifest(reference);

            Log.d(TAG, "doInBackground: STATUS IS " + status);

            return new UpdateResult(reference, status);
        }

        return new UpdateResult(null, status);
    }

    @Override
    protected void onPostExecute(UpdateResult result) {
        Log.d(TAG, "onPostExecute: ON POST EXECUTE!");

        if (result != null) {
            Log.d(TAG, "onPostExecute: RESULT IS NOT NULL!");

            Log.d(TAG, "onPostExecute: RESULT::REF IS " + (result.ref == null ? "" : "NOT ") + "NULL");
            Log.d(TAG, "onPostExecute: RESULT::STATUS IS " + result.status);

            // For a result with a reference, onChange fires after either the success or the
            // failure callback; without one, the listener gets onUpdateFailed with a null
            // reference and UPDATE_NO_REF.
            if (result.ref != null) {
                if (result.status == ExperienceListener.UPDATE_DONE) {
                    Log.d(TAG, "onPostExecute: EXECUTING SUCCESSFUL POST_EXECUTE PROCESS");

                    CompagnonRuntime.getInstance().getSynchronizer().push(result.ref);
                    if (experienceListener != null) experienceListener.onUpdateSuccessful(result.ref, result.status);

                    // A null listener is allowed here; ThumbExpTask then skips its callbacks.
                    new ThumbExpTask(experienceListener).execute(result.ref.getUrl());
                } else if (experienceListener != null) experienceListener.onUpdateFailed(result.ref, result.status);

                if (experienceListener != null) experienceListener.onChange(result.ref);
            } else if (experienceListener != null) experienceListener.onUpdateFailed(null, result.status);
        } else if (experienceListener != null) experienceListener.onUpdateFailed(null, ExperienceListener.UPDATE_UNKNOWN_ERROR);
    }

    /**
     * status holds the status code from doInBackground.
     */
    class UpdateResult {
        /**
         * Null when no reference was passed to doInBackground.
         */
        final ExperienceReference ref;
        final int status;


        UpdateResult(ExperienceReference ref, int status) {
            this.ref = ref;
            this.status = status;
        }
    }
}
