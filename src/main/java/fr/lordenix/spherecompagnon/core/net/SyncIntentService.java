package fr.lordenix.spherecompagnon.core.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Job wrapper around SyncExecutor. JobIntentService hands each enqueued intent to onHandleWork on
 * a background thread, one at a time.
 */
public class SyncIntentService extends JobIntentService {

    /**
     * Tag of the {@link SyncIntentService} for logging.
     */
    private static final String TAG = "SyncIntentService";

    /**
     * The job ID of the service to be used in {@link SyncIntentService#enqueueWork(Context, Intent)}.
     */
    private static final int SERVICE_JOB_ID = 10250;
    /**
     * The executor to handle the intent passed to the service.
     * It does the same job as this class, but it was needed to declare the class to be a service
     * in the Manifest file, that is why it was wrapped.
     */
    private final SyncExecutor mExecutor = new SyncExecutor();

    /**
     * Requests a process to be run with the {@link JobIntentService job service}.
     * This will be enqueued if the device is busy with something else during
     * the enqueuing of the process.
     *
     * @param context Context of the application package implementing this class.
     * @param work    The Intent of work to enqueue.
     */
    public static void enqueueWork(@NonNull Context context, @NonNull Intent work) {
        // JobIntentService expects a single job ID for this class, so every enqueue uses the same
        // constant.
        enqueueWork(context, SyncIntentService.class, SERVICE_JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The executor must be created before any work arrives. A main-looper handler makes every
        // listener callback run on the UI thread.
        mExecutor.create(this, new Handler(getMainLooper()));
    }

    /**
     * Called when the service will be destroyed.
     */
    @Override
    public void onDestroy() {
        // This cancels the progress notification. It relies on onCreate having initialised the
        // executor.
        mExecutor.destroy();
        super.onDestroy();
    }

    /**
     * Called when the app is closed while the service was still running.
     *
     * @param rootIntent The original root Intent that was used to launch the task that is being
     *                   removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task cancels only the progress notification. It does not cancel the running
        // process.
        mExecutor.destroy();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when the JobIntentService can handle new work coming in.
     *
     * @param work The Intent of work being processed, as given to
     *             {@link SyncIntentService#enqueueWork(Context, Intent)}.
     */
    @Override
    protected void onHandleWork(@NonNull Intent work) {
        // Process the intent into the executor.
        mExecutor.handleIntent(work);
    }

    /**
     * Called when Android is running low in memory and wants applications to reduce memory.
     *
     * @param level the severity of the memory trim. Can receive the following results:
     *              <ol>
     *              <li>{@link #TRIM_MEMORY_RUNNING_LOW}
     *              <li>{@link #TRIM_MEMORY_RUNNING_MODERATE}
     *              <li>{@link #TRIM_MEMORY_UI_HIDDEN}
     *              <li>{@link #TRIM_MEMORY_COMPLETE}
     *              <li>{@link #TRIM_MEMORY_RUNNING_CRITICAL}
     *              <li>{@link #TRIM_MEMORY_BACKGROUND}
     *              <li>{@link #TRIM_MEMORY_MODERATE}
     *              </ol>
     */
    @Override
    public void onTrimMemory(int level) {
        // Free up some memory.
        mExecutor.onMemoryReduce();
        // Only the progress notification is removed. A running sync keeps going.
        super.onTrimMemory(level);
    }

    /**
     * Called when the system is running low on memory.
     */
    @Override
    public void onLowMemory() {
        // Free up some memory.
        mExecutor.onMemoryReduce();
        // Same as onTrimMemory: only the progress notification is dropped.
        super.onLowMemory();
    }

}
