package fr.lordenix.spherecompagnon.core.net;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import fr.lordenix.spherecompagnon.R;
import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExpFileState;
import fr.lordenix.spherecompagnon.core.components.ExpSyncState;
import fr.lordenix.spherecompagnon.core.components.ExperienceFile;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.content.ExperienceListener;
import fr.lordenix.spherecompagnon.core.process.ProcessCenter;
import fr.lordenix.spherecompagnon.core.utils.ExperienceMiscUtil;
import fr.lordenix.spherecompagnon.core.utils.FileUtil;
import fr.lordenix.spherecompagnon.core.utils.NetUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Executes the synchronization of the experiences.
 */
public class SyncExecutor {

    /**
     * The maximum number of retries for syncing a file.
     */
    public static final int MAX_RETRY = 1;

    /**
     * The URL extra to be supplied in the intent that will be executed on this service.
     * This extra should refer to the "ATTACHED_URL" attribute of the Experience Reference to sync.
     *
     * @see ExperienceReference
     */
    public static final String EXTRA_STR_URL = "fr.lordenix.spherecompagnon.core.net.EXTRA_STR_URL";

    /**
     * The Process ID extra to be supplied in the intent that will be executed on this service.
     *
     * @see ProcessCenter
     * @see fr.lordenix.spherecompagnon.core.process.CompagnonProcess
     */
    public static final String EXTRA_INT_PROCESS_ID = "fr.lordenix.spherecompagnon.core.net.EXTRA_INT_PROCESS " +
            "ID";

    /**
     * The notification ID for the notifications corresponding to the service running the
     * experience synchronization.
     */
    public static final int NOTIF_SERVICE_ID = 8732;

    /**
     * The tag for the service notification.
     */
    public static final String NOTIF_SERVICE_TAG = "SIS Service Notification Tag";

    /**
     * The channel used by {@link NotificationChannel notification channels} running on the sync service.
     */
    public static final String NOTIF_SERVICE_CHANNEL = "SIS Service Channel ID";

    /**
     * The notification ID for notifications that are shown when a sync is done.
     */
    public static final int NOTIF_DONE_ID = 5973;

    /**
     * The tag for the "sync done" notification.
     */
    public static final String NOTIF_DONE_TAG = "SIS Sync Done Notification Tag";

    /**
     * This channel is used by {@link NotificationChannel notification channels} showing that the
     * sync is done.
     */
    public static final String NOTIF_DONE_CHANNEL = "SIS Done Channel ID";

    /**
     * Tag for logging.
     */
    private static final String TAG = "SyncExecutor";
    /**
     * The time to wait before notifying the application and UI that progress has been made.
     * This value is expressed in milliseconds.
     */
    public static final long UPDATE_INTERVAL = 500;
    /**
     * The context for building things like {@link NotificationCompat.Builder} and
     * {@link PendingIntent}s.
     * This should have a lifespan equal to the one of this {@link SyncExecutor}.
     */
    private Context mContext;
    /**
     * Used to make sure that the experience listeners are notified on main thread.
     */
    private Handler mHandler;
    /**
     * Used to prevent notifying the experience listeners too often about progress.
     */
    private boolean mLastIndeterminate = false;
    /**
     * Starts at -1 so the first call, with file index 0, always counts as new progress.
     * mLastUpdated starts at 0 so that first call also passes the 500 ms interval check.
     */
    private int mLastProgress = -1;
    private long mLastUpdated = 0L;
    /**
     * The {@link NotificationManagerCompat} to send and update notifications to the user.
     */
    private NotificationManagerCompat mManager = null;

    /**
     * Called when the service receives an intent.
     * This will synchronize the experience pointed by the {@link SyncExecutor#EXTRA_STR_URL}.
     *
     * @param intent The intent to be executed. It should contain the URL and process ID extras.
     */
    public void handleIntent(Intent intent) {
        // Taken from the running instance, so CompagnonRuntime must already exist before any work
        // is handled.
        Synchronizer synchronizer = CompagnonRuntime.getInstance().getSynchronizer();
        // Declare ExpRef
        ExperienceReference reference;
        // Get URL.
        if (!intent.hasExtra(EXTRA_STR_URL)) {
            // URL does not exists, cancelling.
            Log.e(TAG, "onHandleIntent: No URL has been provided for the ESS!");
            // Without a URL or a known reference, the listener gets a null reference.
            notifyFail(null, ExperienceListener.SYNC_NO_URL);
            return;
        }
        // Get ExpRef
        reference = synchronizer.get(intent.getStringExtra(EXTRA_STR_URL));
        // Has ExpRef
        if (reference == null) {
            // No ExpRef. Exiting.
            Log.e(TAG, "onHandleIntent: the provided URL does not point to a experience Reference!");
            notifyFail(null, ExperienceListener.SYNC_REFERENCE_NOT_FOUND);
            return;
        }
        // Get process ID.
        if (!intent.hasExtra(EXTRA_INT_PROCESS_ID)) {
            // No process ID.
            Log.e(TAG, "onHandleIntent: No process ID has been provided to the ESS for the URL " +
                    "[" + reference.getUrl() + "]");
            notifyFail(reference, ExperienceListener.SYNC_NO_PROCESS_ID);
            return;
        }
        // The -1 default is used only if the extra is present but is not an int.
        int processId = intent.getIntExtra(EXTRA_INT_PROCESS_ID, -1);
        Log.d(TAG, "onHandleIntent: PROCESS ID = " + processId);
        // Get process.
        if (!ProcessCenter.doesProcessExists(processId)) {
            // Process does not exists.
            Log.e(TAG, "onHandleIntent: The process ID provided to the ESS for the URL " +
                    "[" + reference.getUrl() + "] does not correspond to a process in the process " +
                    "center.");
            // Unlike the other early exits, this one sends no listener callback and leaves the
            // reference in its current state.
            return;
        }
        // UPDATE EXP REF
        reference.setState(ExpSyncState.DL_AWAIT);
        // WAIT UNTIL CONNECTION
        if (waitUntilAcceptable(processId)) {
            // CONNECTION ACQUIRED
            // UPDATE THE REFERENCE
            ExperienceMiscUtil.updateManifest(reference);
        }
        // Run all the checks again
        // user cancellation (no notifications) ---------------------------------------
        if (shouldCancel(processId)) {
            // The process has been cancelled by user.
            // Acknowledge cancellation
            ProcessCenter.acknowledgeCancel(processId);
            // Dispose of process.
            ProcessCenter.removeProcess(processId);
            // A cancel made before any download is acknowledged and its process removed. No
            // listener callback is sent and the reference is not saved.
            Log.d(TAG, "onHandleIntent: The process attached to this intent has been cancelled " +
                    "before handling it. Not notifying the listener.");
            return;
        }
        // get files ------------------------------------------------------------------
        ExperienceFile[] files;
        // Only null aborts. An empty array skips the loop and ends as a full success.
        if ((files = reference.getFiles()) == null) {
            // There is no files in this experience. Exiting
            Log.e(TAG, "onHandleIntent: no files has been found in the experience reference.");
            notifyFail(reference, ExperienceListener.SYNC_REF_MALFORMED_FILES_NULL);
            return;
        }
        // NOTIFY START OF SYNC SAFELY
        reference.setState(ExpSyncState.DOWNLOADING);
        // Posted to the main thread. The listener receives the same instance this worker keeps
        // changing.
        notifyStart(reference);
        // set up counters --------------------------------------------------------------
        int retry = 0;
        // Set only when a file is marked TO_IGNORE. It selects a partial success at the end.
        boolean errors = false;
        // download files accordingly --------------------------------------------------------
        for (int i = 0; i < files.length; i++) {
            // CHECK CANCEL ---------------------------------------------------------------
            if (this.shouldCancel(processId)) {
                // The process has been cancelled by user.
                // Stopping sync.
                break;
            }
            // get the current experience file
            ExperienceFile file = files[i];
            // Null entries are skipped. They do not set errors and do not count against retries.
            if (file == null) {
                // file is null. Skip file.
                continue;
            }
            // get online URL
            String onlineUrl = FileUtil.getFileDistantPath(file.ATTACHED_URL, file.HREF);
            // get local file
            File localFile = FileUtil.getFilePath(file.ATTACHED_URL, file.HREF);
            // NOTIFY THE LISTENERS if not acceptable
            if (!NetUtil.isAcceptable(mContext)) {
                // Wait until connection is acceptable
                reference.setState(ExpSyncState.DL_AWAIT);
                // Passing true flips mLastIndeterminate, so this update is published even inside
                // the 500 ms throttle window.
                notifyUpdate(reference, processId, file.HREF, i, files.length, true);
                // WAIT UNTIL CONNECTION
                if (!waitUntilAcceptable(processId)) {
                    // BREAK IF USER CANCELLATION
                    if (shouldCancel(processId)) {
                        // A user cancel falls through to the shared ending, which saves the
                        // reference and reports the cancellation.
                        break;
                    }
                    // Acknowledge cancellation
                    ProcessCenter.acknowledgeCancelIfExists(processId);
                    // Dispose of process.
                    ProcessCenter.removeProcessIfExists(processId);
                    // Reached only if the wait was interrupted. The process is disposed, but no
                    // listener callback is sent and the reference is not saved.
                    return;
                }
            }
            // UPDATE EXP REF
            reference.setState(ExpSyncState.DOWNLOADING);
            // CHECK CANCEL ---------------------------------------------------------------
            if (this.shouldCancel(processId)) {
                // The process has been cancelled by user.
                // Stopping sync.
                break;
            }
            // NOTIFY START --------------------------------------------------------------
            notifyUpdate(reference, processId, file.HREF, i, files.length, false);
            // An IOException from the existence or size checks, or from a malformed URL, lands in
            // the outer catch, which marks that file as failed without a retry.
            try {
                // UPDATE STATE FOR SIZE CHECKING
                file.setState(localFile.isFile() ? ExpFileState.DOWNLOADED : ExpFileState.TO_DOWNLOAD);
                // CHECK EXISTENCE
                if (!HttpHelper.doesFileExist(onlineUrl)) {
                    // MARK AS UNFIND
                    file.setState(ExpFileState.ONLINE_NOT_FOUND);
                }
                // CHECK SIZE IF DOWNLOADED
                if (file.getState() == ExpFileState.DOWNLOADED) {
                    // A size mismatch, for example 1000 bytes on disk against 1200 online, deletes
                    // the local copy. The file then moves back to TO_DOWNLOAD.
                    if (localFile.length() != HttpHelper.getFileSize(onlineUrl)) {
                        // Size not matching. Delete local file
                        localFile.delete();
                        // Update file state
                        file.setState(ExpFileState.TO_DOWNLOAD);
                    }
                }
                // download & check stat code ------------------------------------------------
                try {
                    // The download runs whatever state was set above. Its outcome overwrites that
                    // state.
                    if (HttpHelper.getToFile(new URL(onlineUrl), localFile, processId)) {
                        // Download successful
                        file.setState(ExpFileState.DOWNLOADED);
                        // Reset retry counter
                        retry = 0;
                    } else {
                        // Download failed
                        // CHECK CANCEL ---------------------------------------------------------------
                        if (this.shouldCancel(processId)) {
                            // The process has been cancelled by user.
                            // Stopping sync.
                            break;
                        }
                        // SKIP ON MAX RETRIES
                        if (retry < MAX_RETRY) {
                            // Increase retry number.
                            retry++;
                            // i-- followed by the loop's i++ revisits the same index. With
                            // MAX_RETRY = 1, each file is tried at most twice. The shared counter
                            // is reset after each finished file.
                            i--;
                            continue;
                        }
                        // Mark the file as permanently failed
                        file.setState(ExpFileState.TO_IGNORE);
                        // notify non-full sync
                        errors = true;
                    }
                } catch (SocketTimeoutException e) {
                    // A timeout is treated exactly like a failed download: one retry, then
                    // TO_IGNORE.
                    Log.e(TAG, "onHandleIntent: timeout for the URL [" + onlineUrl + "]", e);
                    // CHECK CANCEL ---------------------------------------------------------------
                    if (this.shouldCancel(processId)) {
                        // The process has been cancelled by user.
                        // Stopping sync.
                        break;
                    }
                    // SKIP ON MAX RETRIES
                    if (retry < MAX_RETRY) {
                        // Increase retry number.
                        retry++;
                        // Same re-visit as above. retry is shared with the failed-download path,
                        // so one timeout plus one failure also uses up the retry.
                        i--;
                        continue;
                    }
                    // Mark the file as permanently failed
                    file.setState(ExpFileState.TO_IGNORE);
                    // notify non-full sync
                    errors = true;
                }
                // CHECK CANCEL ---------------------------------------------------------------
                if (this.shouldCancel(processId)) {
                    // The process has been cancelled by user.
                    // Stopping sync.
                    break;
                }
                // UPDATE RETRY
                retry = 0;
            } catch (IOException e) {
                // Other IO errors from the checks or the download also end here. They are not
                // retried: the file is marked as failed and the sync reports errors.
                Log.e(TAG, "doInBackground: an IOException was thrown for the URL \"" + onlineUrl + "\"", e);
                file.setState(ExpFileState.TO_IGNORE);
                errors = true;
                retry = 0;
            }
        }
        // --------------------------------------------------------------------------------------------
        // update the state & saves the state & clean the processes
        // --------------------------------------------------------------------------------------------
        // UPDATE EXPREF STATE
        reference.setState(ExpSyncState.TO_CHECK);
        // SYNC THE ATTACHED REF AND INNER META-FILES
        ExperienceMiscUtil.updateSyncState(reference);
        // SAVE IN SYNC LIST
        CompagnonRuntime.create(mContext).getSynchronizer().saveExp(reference);
        // REMOVE SERVICE NOTIFICATION BEFORE CANCELLING ACK
        removeServiceNotification();
        // --------------------------------------------------------------------------------------------
        // check if the process has been cancelled. If yeah, remove the ref from the synced narros.
        // --------------------------------------------------------------------------------------------
        if (this.shouldCancel(processId)) {
            // THE USER CANCELLED THE PROCESS
            // THE NARRATION NEEDS TO BE DESYNCED LATER ON THE MAIN THREAD
            Log.i(TAG, "onHandleIntent: successfully cancelled the syncing of reference " +
                    "[" + reference.url + "].");
            // Desync runs later on the main thread, after saveExp has already stored the
            // reference.
            mHandler.post(() -> synchronizer.desyncReference(reference.url));
            // NOTIFY THE USER
            notifyCancellation(reference);
        } else {
            // Only reached when no cancel is pending. Cancellation takes precedence over download
            // errors.
            if (errors) {
                // THE NARRATION HAS BEEN SENT TO SYNC REGARDLESS OF ERRORS
                Log.w(TAG, "onHandleIntent: the experience with the url \"" +
                        reference.getUrl() + "\" may not be fully synchronized (errors happened).");
                // Finished with some files ignored.
                notifySuccess(reference, ExperienceListener.SYNC_PARTIALLY_SUCCESSFUL);
            } else {
                // THE NARRATION HAS BEEN SUCCESSFULLY SYNCED WITHOUT ERROR
                notifySuccess(reference, ExperienceListener.SYNC_SUCCESSFUL);
            }
        }
        // Acknowledge cancellation
        ProcessCenter.acknowledgeCancelIfExists(processId);
        // Dispose of process.
        ProcessCenter.removeProcessIfExists(processId);
        // Do some cleaning
        synchronizer.cleanProcesses();
    }

    /**
     * Must run before handleIntent, because it sets the context and handler that every
     * notification and listener call uses.
     */
    public void create(Context context, Handler handler) {
        Log.d(TAG, "onCreate: CREATING SYNC INTENT SERVICE");
        mContext = context;
        mHandler = handler;
        // Create channel
        createNotifChannel();
        // Files to sync will be sent from Intents.
    }

    /**
     * Called when the service is being destroyed.
     */
    public void destroy() {
        // REMOVE THE SERVICE NOTIF
        mManager.cancel(NOTIF_SERVICE_TAG, NOTIF_SERVICE_ID);
        // mManager is set inside create() through createNotifChannel. destroy() therefore relies
        // on create() having run first.
        Log.d(TAG, "onDestroy: SERVICE DESTROYED!");
    }

    /**
     * Called when the device is running low in memory and the app is in the background.
     */
    public void onMemoryReduce() {
        // Only the ongoing progress notification is removed. Done notifications stay.
        removeServiceNotification();
    }

    /**
     * Notifies the listeners from the {@link SyncExecutor} about the start of a sync.
     * This implies processing everything necessary to ensure safe notification.
     *
     * @param reference The {@link ExperienceReference} to be passed to the listeners.
     */
    private void notifyStart(ExperienceReference reference) {
        // Listener callbacks always go through mHandler, so they run on the handler's thread,
        // never on the worker.
        mHandler.post(() -> CompagnonRuntime.getInstance().getExperienceListener().onSyncStarted(reference));
    }

    /**
     * Notifies the listeners that a synchronization is in progress.
     * This implies processing everything necessary to ensure safe notification.
     *
     * @param reference                The {@link ExperienceReference} to be passed to
     *                                 the listeners.
     * @param processId                The process that is syncing.
     * @param currentFileUrl           The URL of the current file being downloaded.
     * @param downloadedFilesCount     The number of files downloaded so far.
     * @param fileToDownloadCount      The number of files that are planned to be downloaded.
     * @param connectionIndeterminated set to true if the connection is not acceptable.
     */
    private void notifyUpdate(ExperienceReference reference, int processId, String currentFileUrl,
                              int downloadedFilesCount, int fileToDownloadCount,
                              boolean connectionIndeterminated) {
        // check if needs update
        long time = System.currentTimeMillis();
        // Publishes when the indeterminate flag changes, or when the file index changed and at
        // least 500 ms have passed. For example, calls at t=0 (i=0), t=200 (i=1) and t=600 (i=2)
        // publish at 0 and 600 only.
        if (mLastIndeterminate != connectionIndeterminated
                || (mLastProgress != downloadedFilesCount && time - mLastUpdated >= UPDATE_INTERVAL)) {
            // UPDATE SAFETY
            reference.setState(connectionIndeterminated ?
                    ExpSyncState.DL_AWAIT : ExpSyncState.DOWNLOADING);
            // Only the listener call is posted. The notification below is published from the
            // calling thread.
            mHandler.post(() -> {
                CompagnonRuntime.create(mContext).getExperienceListener().onSyncUpdate(reference,
                        downloadedFilesCount, fileToDownloadCount, connectionIndeterminated);
            });
            // The progress bar uses the file index as current and the array length as total. For
            // example, index 3 of 10 shows 3/10 while that file downloads.
            publishServiceNotification(reference.getUrl(), processId, reference.getTitle(),
                    currentFileUrl, downloadedFilesCount, fileToDownloadCount,
                    connectionIndeterminated);
            // update update time
            mLastUpdated = time;
        }
        // Stored even when nothing was published. A retry of the same index therefore never
        // triggers a new publish.
        mLastProgress = downloadedFilesCount;
        mLastIndeterminate = connectionIndeterminated;
    }

    /**
     * Notifies the listeners about the success of synchronization.
     *
     * @param reference  The {@link ExperienceReference} that has been synced.
     * @param completion The type of completion of the process.
     */
    private void notifySuccess(ExperienceReference reference, int completion) {
        // The listener call is posted, while the notification swap happens right away on the
        // calling thread.
        mHandler.post(() -> CompagnonRuntime.getInstance().getExperienceListener().onSyncSuccessful(reference, completion));
        // The progress notification is removed before the done notification is posted.
        removeServiceNotification();
        // Skipped silently when POST_NOTIFICATIONS is not granted. The listener is still called.
        publishDoneNotification(reference.getUrl(), reference.getTitle());
    }

    /**
     * Notifies the listeners about the cancellation of a synchronization.
     *
     * @param reference The {@link ExperienceReference} that was going to be synced.
     */
    private void notifyCancellation(ExperienceReference reference) {
        // Cancellation is reported through onSyncFailed.
        notifyFail(reference, ExperienceListener.SYNC_CANCELLED);
    }

    /**
     * Notifies the listeners about the failure of synchronization.
     *
     * @param reference The {@link ExperienceReference} that has been requested for update.
     */
    private void notifyFail(ExperienceReference reference, int cause) {
        // reference may be null here (SYNC_NO_URL and SYNC_REFERENCE_NOT_FOUND).
        mHandler.post(() -> CompagnonRuntime.getInstance().getExperienceListener().onSyncFailed(reference, cause));
        // Removing the progress notification also runs on early exits where none was ever
        // published.
        removeServiceNotification();
    }

    /**
     * Checks if the process with a matching ID is to be cancelled.
     *
     * @param processId The ID of the process to be checked
     * @return true if the process has been marked for cancellation in the
     * {@link ProcessCenter}. Else, returns false.
     */
    private boolean shouldCancel(int processId) {
        return ProcessCenter.shouldCancel(processId);
    }

    /**
     * Creates the notification channels for the {@link SyncExecutor}'s notifications.
     */
    private void createNotifChannel() {
        // Create the service channel.
        String severity = mContext.getString(R.string.title_syncing);
        // Low importance keeps the frequently updated progress notification from making sound.
        NotificationChannel channel = new NotificationChannel(NOTIF_SERVICE_CHANNEL, severity,
                NotificationManager.IMPORTANCE_LOW);
        getNotifMan().createNotificationChannel(channel);
        // Create the done channel.
        severity = mContext.getString(R.string.title_sync_done);
        // High importance lets the done notification alert the user.
        channel = new NotificationChannel(NOTIF_DONE_CHANNEL, severity,
                NotificationManager.IMPORTANCE_HIGH);
        getNotifMan().createNotificationChannel(channel);
    }

    /**
     * Removes the service notification.
     */
    private void removeServiceNotification() {
        // The tag and ID must match publishServiceNotification, or the progress notification stays
        // on screen.
        getNotifMan().cancel(NOTIF_SERVICE_TAG, NOTIF_SERVICE_ID);
    }

    /**
     * Publishes the notification to let the user know that the sync is done.
     */
    private void publishDoneNotification(String url, String title) {
        // The notification is built before the permission check. Without POST_NOTIFICATIONS,
        // nothing is shown and no error is raised.
        Notification doneNotification = getDoneNotification(url, title);
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // No tag is given, so every sync reuses ID 5973 and each done notification replaces the
        // previous one.
        getNotifMan().notify(NOTIF_DONE_ID, doneNotification);
    }

    /**
     * Publishes the notification that shows the progression of the background task.
     * Those notifications will "follow" the service on the user's screen and will be
     * updated during its processing.
     */
    private void publishServiceNotification(String url, int processId, String title,
                                            String fileUrl, int current, int total,
                                            boolean indeterminate) {
        // Every process shares one tag and ID pair, so only one progress notification exists at a
        // time.
        Notification serviceNotification = getServiceNotification(url, processId, title, fileUrl,
                current, total, indeterminate);
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        getNotifMan().notify(NOTIF_SERVICE_TAG, NOTIF_SERVICE_ID, serviceNotification);
    }

    /**
     * Gets the notification that informe the user that the sync has ended.
     *
     * @param url
     * @param title
     * @return The notification informing the user of the end of the sync that will be shown to the user.
     */
    private Notification getDoneNotification(String url, String title) {
        // Create Notification
        return new NotificationCompat.Builder(mContext, NOTIF_DONE_TAG)
                /* The channel for Android O and above . */
                .setChannelId(NOTIF_DONE_CHANNEL)
                /* The title is the start of the process. */
                .setContentTitle(mContext.getString(R.string.title_sync_done))
                /* The body is the name of the experience. */
                .setContentText(title)
                /* The icon of the notification. Should be a sync icon. */
                .setSmallIcon(R.drawable.bookmark_added)
                /* The icon of the app in the notification. */
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.logo_app))
                /* Vibrate and Set Tone. */
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Gets the notification that informe the user that the service is running.
     *
     * @param url
     * @param processId
     * @param title
     * @param fileUrl
     * @param current
     * @param total
     * @param indeterminate
     * @return The service notification that will be shown to the user.
     */
    private Notification getServiceNotification(String url, int processId, String title,
                                                String fileUrl, int current, int total,
                                                boolean indeterminate) {
        // URL is not used

        return new NotificationCompat.Builder(mContext, NOTIF_SERVICE_TAG)
                /* The title is the start of the process. */
                .setContentTitle(mContext.getString(R.string.title_syncing))
                /* Provide the user with the title of the narration being processed. */
                .setContentText(title)
                /* The icon of the notification. Should be a sync icon. */
                .setSmallIcon(R.drawable.bookmark_progress)
                /* The icon of the app in the notification. */
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.logo_app))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                /* The progress */
                .setProgress(total, current, indeterminate)
                /* The channel for Android O and above . */
                .setChannelId(NOTIF_SERVICE_CHANNEL)
                /* Add the cancel button action.*/
                .addAction(0, mContext.getString(R.string.general_cancel),
                        getCancelPI(processId))
                /* Get the notification. */
                .build();


    }

    /**
     * Gets the {@link NotificationManagerCompat} to push notifications to the OS.
     *
     * @return the notif man used for sending notifications.
     */
    private NotificationManagerCompat getNotifMan() {
        // Created lazily and reused for the executor's lifetime.
        if (mManager == null) {
            mManager = NotificationManagerCompat.from(mContext);
        }
        return mManager;
    }

    /**
     * Gets the {@link PendingIntent} for the click on notification.
     * This will always launch the main activity.
     *
     * @param processId The process ID to be given to the {@link PendingIntent}.
     * @return the pending intent to be attached ot the notification.
     */
    private PendingIntent getMainActPI(int processId) {
        // The process ID is the request code, so each process gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras.
        Intent actIntent = new Intent(mContext, CompagnonRuntime.create(mContext).getMainNotifClass());
        actIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(mContext, processId, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Gets the {@link Intent} for the cancellation sendable to the process.
     *
     * @param processId The process ID to cancel
     * @return the intent that, when executed, can terminate a process.
     */
    private PendingIntent getCancelPI(int processId) {
        Intent actIntent = new Intent(mContext, ProcessCancellationReceiver.class);
        // The receiver reads the process ID under its own key, not EXTRA_INT_PROCESS_ID.
        actIntent.putExtra(ProcessCancellationReceiver.EXTRA_INT_PROC_ID, processId);
        // The request code is the current time in milliseconds, cut down to an int. Each publish
        // therefore gets its own PendingIntent instead of reusing an earlier one.
        return PendingIntent.getBroadcast(mContext, (int) System.currentTimeMillis(),
                actIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Blocks the executing thread and waits until an acceptable connection is available.
     * This method will also look for the user sending a cancellation signal for the
     * process given in {@link SyncExecutor#EXTRA_INT_PROCESS_ID}.
     *
     * @param processId The ID of the process we want to look for during the waiting.
     * @return true if the connection is acceptable. false if the process was cancelled by user
     * or if the {@link Thread} was interrupted.
     */
    private boolean waitUntilAcceptable(int processId) {
        // Returns true at once if the connection is already acceptable. Otherwise it polls once
        // per second.
        while (!NetUtil.isAcceptable(mContext)) {
            // IF USER CANCELLATION OF PROCESS
            if (shouldCancel(processId)) {
                // ABORTION OF WAITING
                return false;
            }
            // HIBERNATE
            try {
                // A cancel is noticed within about one second of being requested.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt is reported the same way as a cancel: false.
                return false;
            }
        }
        // Returned only after a check of NetUtil.isAcceptable passed. The connection can still
        // drop again afterwards.
        return true;
    }

}
