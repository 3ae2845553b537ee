/*
 * Background task that, for each non-null experience reference given, either desyncs it and saves
 * it through the runtime's synchronizer or deletes its files. The flag fixed at construction
 * chooses which. The result is false only when no reference is passed, and onPostExecute just logs
 * the outcome.
 */
package fr.lordenix.spherecompagnon.core.tasks;

import android.util.Log;

import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.utils.ExperienceFileUtil;

public class DeleteExpTask extends AsyncTaskExecutorService<ExperienceReference, Void, Boolean> {

    private static final String TAG = "DeleteExpTask";

    private final boolean desync;

    public DeleteExpTask(boolean desync) {
        this.desync = desync;
    }

    @Override
    protected Boolean doInBackground(ExperienceReference... experiences) {

        // An empty argument list yields false, which onPostExecute logs as a failure; null entries
        // are skipped but still lead to true.
        if (experiences.length <= 0) { return false; }

        for (ExperienceReference ref : experiences) {
            if (ref != null) {
                if (desync) {
                    ExperienceFileUtil.desync(ref);
                    CompagnonRuntime.getInstance().getSynchronizer().saveExp(ref);
                } else {
                    ExperienceFileUtil.delete(CompagnonRuntime.getInstance().getAppContext(), ref);
                }
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!result) { Log.e(TAG, "onPostExecute: could not " + (desync ? "desync" : "delete") + "references!"); }

        else Log.i(TAG, "onPostExecute: references " + (desync ? "desynced" : "deleted"));
    }
}
