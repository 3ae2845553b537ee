/*
 * Runs in the background to delete one experience's files. It reads a reference URI from its input
 * data and looks up the matching reference that the synchronizer holds as pending deletion. It
 * deletes that reference's files through ExperienceFileUtil, using the runtime's app context, and
 * then tells the synchronizer the deletion is done. It returns failure without deleting anything
 * when the URI is missing or no pending reference matches it.
 */
package fr.lordenix.spherecompagnon.core.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.utils.ExperienceFileUtil;

public class DeletionWorker extends Worker {

    /**
     * Input-data key for the reference URI; whoever enqueues this worker must set it, or doWork
     * fails at once.
     */
    public final static String KEY_STRING_REF_URI    = "KEY_STR_REF_URI";

    private static final String TAG = "DeletionWorker";

    // Constructor ==============================
    public DeletionWorker (Context context, WorkerParameters params) {
        super(context, params);
    }


    // Class ====================================
    @NonNull
    @Override
    public Result doWork () {
        Log.d(TAG, "doWork: EXECUTING DELETION!");
        ExperienceReference ref;
        String ref_uri = getInputData().getString(KEY_STRING_REF_URI);

        // With no URI there is nothing to look up; WorkManager does not retry a job that returns
        // failure.
        if (ref_uri == null) {
            Log.w(TAG, "doWork: ");
            return Result.failure();
        }

        // Only a reference already registered as deleting is found here, so the delete must be
        // recorded with the synchronizer before this worker runs.
        ref = CompagnonRuntime.getInstance().getSynchronizer().getDeleting(ref_uri);

        // No reference is pending deletion for this URI.
        if (ref == null)
            return Result.failure();

        // Perform the deletion
        ExperienceFileUtil.delete(
                CompagnonRuntime.getInstance().getAppContext(),
                ref);

        // Now, remove the reference from the deleting experiences.
        CompagnonRuntime.getInstance().getSynchronizer().doneDeleting(ref_uri);


        // Success is reported only after the files are deleted and the pending entry has been
        // cleared.
        return Result.success();
    }

}
