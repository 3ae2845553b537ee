package fr.lordenix.spherecompagnon.core.net;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import fr.lordenix.spherecompagnon.BaseMainActivity;
import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExpFileState;
import fr.lordenix.spherecompagnon.core.components.ExpSyncState;
import fr.lordenix.spherecompagnon.core.components.ExperienceFile;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.content.ExperienceListener;
import fr.lordenix.spherecompagnon.core.process.BadProcessIDException;
import fr.lordenix.spherecompagnon.core.process.ProcessCenter;
import fr.lordenix.spherecompagnon.core.tasks.DeleteExpTask;
import fr.lordenix.spherecompagnon.core.tasks.ExpAddTask;
import fr.lordenix.spherecompagnon.core.tasks.ThumbExpTask;
import fr.lordenix.spherecompagnon.core.tasks.UpdateExpTask;
import fr.lordenix.spherecompagnon.core.utils.ExperienceFileUtil;
import fr.lordenix.spherecompagnon.core.utils.ExperienceMiscUtil;
import fr.lordenix.spherecompagnon.core.utils.FileUtil;
import fr.lordenix.spherecompagnon.core.utils.NetUtil;
import fr.lordenix.spherecompagnon.core.worker.DeletionWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds the library of references twice: refsDict maps each url to its reference, and refsOrder
 * keeps the urls in list order. Every add or remove touches both. refsLock is taken around these
 * two, procLock around syncProcesses, and deltLock around the two scheduled-deletion maps.
 */
public class Synchronizer {

    private final String TAG = "Synchronizer";

    /**
     * ATTRIBUTES
     */
    private ExperienceListener experienceListener;
    /**
     * Keyed by url; a url is present here exactly when push() or load() put it in and no remove
     * has taken it out.
     */
    private HashMap<String, ExperienceReference> refsDict;
    /**
     * List order of the urls; indexes given to listeners and to get(int) refer to this list.
     */
    private List<String> refsOrder;
    /**
     * Url to ProcessCenter id of the sync running for that url; entries whose process no longer
     * exists are dropped by cleanProcesses().
     */
    private HashMap<String, Integer> syncProcesses; //TODO optimiser
    /**
     * References hidden from the list while a delayed deletion is pending, kept so
     * cancelDeletion() can restore them.
     */
    private HashMap<String, ExperienceReference> scheduledDeletionRefs;
    /**
     * Index each pending reference had in refsOrder before it was hidden.
     */
    private HashMap<String, Integer> scheduledDeletionPos;

    private final Object refsLock = new Object();
    private final Object procLock = new Object();
    private final Object deltLock = new Object();

    private final Context appContext;

    /**
     * CONSTRUCTORS
     */
    //TODO : add full synchro load on app start

    public Synchronizer(Context context){
        // The application context is kept rather than the given one, so the synchronizer does not
        // hold on to an activity.
        this.appContext = context.getApplicationContext();
        init();
    }

    /**
     * Reset & re-init the synchroniser
     */
    public void reset(){
        // The maps are emptied and dropped under refsLock; init() then replaces every collection
        // with a fresh one before loading again.
        synchronized (refsLock){
            refsDict.clear();
            refsDict = null;

            scheduledDeletionRefs.clear();
            scheduledDeletionRefs = null;

            scheduledDeletionPos.clear();
            scheduledDeletionPos = null;
        }

        FileUtil.resetFiles();

        init();
    }

    /**
     * Initiate context, todo...
     */
    private void init(){
        Log.d(TAG, "init() called (synchronizer initialisation)");
        // All collections are recreated here, so anything still holding the old ones no longer
        // sees the synchronizer's state.
        synchronized (refsLock){
            refsOrder = new ArrayList<>();
            refsDict = new HashMap<>();
            syncProcesses = new HashMap<>();

            scheduledDeletionRefs = new HashMap<>();
            scheduledDeletionPos = new HashMap<>();
        }

        FileUtil.initAppFiles(appContext);

        // Loading runs from the constructor, so the list is filled as soon as the synchronizer
        // exists.
        load();
    }

    /**
     * LOAD CODE
     */

    public void load() {
        load(false);
    }

    /**
     * Load the list file, sync & update data if outdated
     */
    public void load(boolean full){
        synchronized (refsLock){
            //Load data from list file
            ExperienceReference[] loadedRefs = ExperienceFileUtil.loadSync(appContext, refsDict.values().toArray(new ExperienceReference[0]), full);
            BaseMainActivity.checkEmpty(loadedRefs.length);

            //Refs waiting for a download, synced once the loop is done
            final List<String> onDL = new ArrayList<>();

            // Lock order here is refsLock then deltLock. Urls pending deletion are skipped so a
            // reload does not bring a hidden reference back.
            synchronized (deltLock){
                for(ExperienceReference xp : loadedRefs){
                    if(!scheduledDeletionRefs.containsKey(xp.url)){
                        if(xp.getState() == ExpSyncState.TO_CHECK){
                            ExperienceMiscUtil.updateSyncState(xp);
                        }

                        //Push reference in list
                        push(xp);

                        // DOWNLOADING refs restart right away; DL_AWAIT refs are only restarted
                        // after every loaded ref has been pushed.
                        if(xp.getState() == ExpSyncState.DOWNLOADING){
                            syncReference(xp.getUrl());
                        }else if(xp.getState() == ExpSyncState.DL_AWAIT){
                            onDL.add(xp.getUrl());
                        }
                    }
                }
            }

            // Runs outside deltLock but still inside refsLock; the nested get() calls work because
            // Java monitors are reentrant.
            for(String url : onDL){
                syncReference(url);
            }
        }
    }

    /**
     * SYNC CODE
     */

    /**
     * Add reference using NetUtil
     *
     * @param usrUrl : url to add
     * @param usrTitle : provided title
     * @param delExistent : if true : remove existent references
     */
    public boolean add(String usrUrl, String usrTitle, boolean delExistent){
        Log.d(TAG, "add() called with: usrUrl = [" + usrUrl + "], usrTitle = [" + usrTitle + "], delExistent = [" + delExistent + "] (adding a reference)");

        // Returns false only when the network check fails, reporting ADD_NO_CONNECTION. A true
        // result means the add task was started, not that it succeeded.
        if(!NetUtil.isAcceptable(appContext)){
            Log.d("URL Synchroniser add", "netutil not acceptable");
            experienceListener.onAddFailed(usrUrl, usrTitle, ExperienceListener.ADD_NO_CONNECTION);
            return false;
        }

        // The boolean goes to the task as the string "true" or "false".
        new ExpAddTask(experienceListener).execute(usrUrl, usrTitle, delExistent+"");

        return true;
    }

    /**
     * Saves the global refs list
     */
    public void save(){
        synchronized (refsLock) {
            ExperienceFileUtil.saveSync(appContext, values());
        }
    }

    /**
     * Saves the given ref
     */
    public void saveExp(ExperienceReference exp){
        synchronized (refsLock){
            ExperienceFileUtil.saveExp(appContext, exp);
        }
    }

    /**
     * Removes the stored sync data on the references that are listed
     */

    public boolean desyncAll(){
        fullDeletion(true);
        return true;
    }

    public boolean deleteAll(){
        fullDeletion(false);
        return true;
    }

    public void fullDeletion(boolean jsonDesync){
        // The snapshot is taken before any clearing, so the deletion task still receives every
        // reference even when the list is emptied.
        final ExperienceReference[] todelete = values();

        // Running syncs are cancelled first so no download keeps writing files that are about to
        // be deleted.
        synchronized (procLock) {
            for(Integer pid : syncProcesses.values()){ //On interrompt chaque synchro en cours
                try {
                    ProcessCenter.requestCancellation(pid);
                }catch(BadProcessIDException ex){
                    Log.w(TAG, "fullDeletion: an non-existent process was registered in syncProcesses!", ex);
                }
            }
            syncProcesses.clear();
        }

        DeleteExpTask task = new DeleteExpTask(jsonDesync);
        // With jsonDesync false the whole library is emptied; with true the refs stay listed and
        // go back to TO_DOWNLOAD.
        if(!jsonDesync){
            synchronized (refsLock) {
                refsOrder.clear();
                refsDict.clear();
            }
        }else {
            synchronized (refsLock) {
                for (ExperienceReference toDelete : todelete) {
                    toDelete.setState(ExpSyncState.TO_DOWNLOAD);

                    if(experienceListener != null){
                        experienceListener.onGlobalChange();
                    }
                }
            }
        }

        task.execute(todelete);
    }

    /**
     * Removes the stored sync data on that reference
     */
    public boolean desyncReference(String url){
        ExperienceReference xp = get(url);

        if(xp == null){
            return false;
        }

        if(syncProcesses.containsKey(url)){
            cancelSync(url);
        }

        //Launching DeleteExpTask
        DeleteExpTask task = new DeleteExpTask(true);

        // The state and the listener are updated before the task starts, so the UI shows
        // TO_DOWNLOAD while files are still being removed. Passing true keeps the reference
        // itself; deleteReference() passes false.
        xp.setState(ExpSyncState.TO_DOWNLOAD);
        if(experienceListener != null)
            experienceListener.onChange(xp);

        task.execute(xp);
        return true;
    }

    /**
     * Deletes every sync data provided on that reference
     */
    public boolean deleteReference(String url){
        ExperienceReference xp = get(url);

        if(xp == null){
            return false;
        }

        if(syncProcesses.containsKey(url)){
            cancelSync(url);
        }

        // Must be read before the url leaves refsOrder, because the listener is told the index the
        // row had.
        int pos = CompagnonRuntime.getInstance().getRefContentProvider().indexOf(xp); //Save previous position

        synchronized (refsLock){
            refsOrder.remove(url);
            refsDict.remove(url);
            // save() takes refsLock again; this is allowed because the lock is reentrant.
            save();
        }

        CompagnonRuntime.getInstance().getRefContentProvider().refresh();

        if(experienceListener != null)
            experienceListener.onRemoveSuccessful(xp, pos);

        //Launching DeleteExpTask
        executeDeletion(xp);

        return true;
    }


    private void executeDeletion(ExperienceReference xp){
        DeleteExpTask task = new DeleteExpTask(false);
        task.execute(xp);
    }

    /**
     * Forces a synchronization of reference, even if it has been ignored
     */
    public void retrySync(String url){
        Log.d(TAG, "resyncReference: changing all files states...");

        ExperienceReference xp = get(url);
        if(xp == null) {
            Log.e(TAG, "retrySync: tried to resync a non-existent reference [\""+url+"\"]");
            return;
        }

        // Only files whose state is flagged SHOULD_IGNORE are reset; files in other states keep
        // their state.
        for(ExperienceFile e : xp.getFiles()){
            if(e.getState().SHOULD_IGNORE){
                e.setState(ExpFileState.TO_DOWNLOAD);
            }
        }

        syncReference(url);
    }

    /**
     * Syncs the reference whose is gave in parameters
     */
    public void syncReference(String url){
        ExperienceReference xp = get(url);

        if(xp == null){
            Log.e(TAG, "syncReference: tried to sync a non-existent reference [\""+ url + "\"]");
            CompagnonRuntime.getInstance().getExperienceListener().onSyncFailed(null, ExperienceListener.SYNC_NO_REF);
            return;
        }

        // Dead process entries are removed first, so the containsKey check below only sees
        // processes that still exist.
        cleanProcesses();

        int pid;
        synchronized (procLock){
            if(syncProcesses.containsKey(url)) {
                //Vérification de si la synchro tourne réellement
                Integer oldpid = syncProcesses.get(url);

                // A live process that is not being cancelled means a sync is already running, and
                // the call returns. A process that is being cancelled has its cancellation
                // acknowledged, and its id is reused for the new sync.
                if (oldpid != null && ProcessCenter.doesProcessExists(oldpid)) {
                    if(!ProcessCenter.shouldCancel(oldpid)){ //On vérifie qu'elle n'est pas en train de se terminer
                        Log.w(TAG, "syncReference: already synchronizing [" + url + "]");
                        return;
                    }

                    ProcessCenter.acknowledgeCancel(oldpid);
                    pid = oldpid;
                }else{
                    syncProcesses.remove(url);
                    pid = -1;
                }
            }else{
                pid = ProcessCenter.declareProcess();
            }
        }

        // Set before the work is enqueued, so the listener below reports the waiting state.
        xp.setState(ExpSyncState.DL_AWAIT);

        //Intent creation
        Intent intent = new Intent(appContext, SyncIntentService.class);

        synchronized (procLock) {
            // Registered before enqueueing, so a cancelSync() arriving meanwhile finds the process
            // id.
            syncProcesses.put(url, pid);
        }

        intent.putExtra(SyncExecutor.EXTRA_STR_URL, url);
        intent.putExtra(SyncExecutor.EXTRA_INT_PROCESS_ID, pid);

        //Launching SyncIntentService
        SyncIntentService.enqueueWork(appContext, intent);

        if(CompagnonRuntime.getInstance() != null)
            CompagnonRuntime.getInstance().getListChangeListener().itemChanged(CompagnonRuntime.getInstance().getRefContentProvider().indexOf(xp));
    }

    /**
     * Update every saved references states
     */
    public void updateRefs(){
        ExperienceReference curr;
        // length() is evaluated again on every pass, so the loop follows removals made inside it.
        for(int i = 0; i < length(); i++){
            curr = get(i);
            if(curr != null){
                if((experienceListener != null) && ExperienceMiscUtil.updateSyncState(curr)){ //Mise a jour si l'etat change d'un check a un autre
                    experienceListener.onChange(curr);
                }
            }else{
                // After removing index i, the next entry shifts into i; decrementing makes the
                // loop visit it instead of skipping it.
                remove(i);
                i--;
            }
        }
    }

    /**
     * Stops the synchronization of the given reference with the URL provided
     */
    public void cancelSync(ExperienceReference xp){
        cancelSync(xp.getUrl());
    }

    /**
     * Stops the synchronization of the given reference with the URL provided
     */
    public void cancelSync(String url){
        // Nothing happens unless a live process is registered for the url. In that case
        // cancellation is requested, the ref goes back to TO_DOWNLOAD, and onSyncFailed is
        // reported with SYNC_CANCELLED.
        if(url == null)
            return;

        synchronized (procLock) {
            if (!syncProcesses.containsKey(url)) {
                Log.e(TAG, "cancelSync: no sync processes found for URL [" + url + "]");
                return;
            }

            Integer pid = syncProcesses.get(url);
            if (pid == null)
                return;

            if (!ProcessCenter.doesProcessExists(pid)) {
                Log.e(TAG, "cancelSync: the provided process ID ( " + pid + " )is not corresponding to any process.");
                return;
            }

            ProcessCenter.requestCancellationIfExists(pid);
        }

        // Taken after procLock has been released; the two locks are never held together here.
        synchronized (refsLock){ //Reset de l'etat
            if(refsDict.containsKey(url)) {
                ExperienceReference xp = refsDict.get(url);

                if(xp == null)
                    return;

                xp.setState(ExpSyncState.TO_DOWNLOAD);

                if(experienceListener != null)
                    experienceListener.onSyncFailed(xp, ExperienceListener.SYNC_CANCELLED);
            }
        }
    }

    /**
     * Cleans the processes registered in the sync file
     */
    public void cleanProcesses(){
        synchronized (procLock) {
            // Removal goes through the iterator; removing through the map inside this loop would
            // throw ConcurrentModificationException.
            Iterator<Map.Entry<String, Integer>> iter = syncProcesses.entrySet().iterator();

            while (iter.hasNext()) {
                if (!ProcessCenter.doesProcessExists(iter.next().getValue())) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * TODO: display async prog bar : 1 / x
     * Remakes every thumbnails
     */
    public void remakeThumbs(){
        new ThumbExpTask(experienceListener).execute(urls());
    }

    /**
     * Changes the title of a reference
     *
     * @param url : reference to be renamed
     * @param newTitle : new title
     */
    public void renameRef(String url, String newTitle){
        renameRef(get(url), newTitle);
    }

    /**
     * Same thing, but with ExpRef
     */
    public void renameRef(ExperienceReference xp, String newTitle){
        synchronized (refsLock){
            xp.setTitle(newTitle);

            if(experienceListener != null)
                experienceListener.onChange(xp);

            saveExp(xp);
        }
    }

    /**
     * NetUtil CODE
     */

    /**
     * Updates an ExperienceReference, by re-downloading the manifest.json file from the internet
     *
     * @param exp : reference to be updated
     */
    public void updateManifest(ExperienceReference exp){
        // The running sync is cancelled before the state becomes UPDATING. Otherwise cancelSync()
        // would overwrite UPDATING with TO_DOWNLOAD.
        if(exp == null){
            return;
        }

        cancelSync(exp);
        exp.setState(ExpSyncState.UPDATING);

        if(experienceListener != null) {
            experienceListener.onChange(exp);
        }

        new UpdateExpTask(experienceListener).execute(exp);
    }

    /**
     * Planifies the deletion of a reference : if in less than 5 seconds, user cancels the deletion, the task gets cancelled. Else, the listing is deleted from the application's library.
     */
    public void scheduleDeletion(String url){
        if(url == null){
            Log.e(TAG, "scheduleDeletion: tried to schedule a deletion with a null url");
            return;
        }

        String workerName = ExperienceMiscUtil.makeUniqueWorkerNameForDeletion(url);

        // A second request for a url already pending is ignored, so the first recorded position is
        // kept.
        if(scheduledDeletionRefs.containsKey(url))
            return;

        ExperienceReference xp = get(url);
        // The position is read before remove(), since afterwards indexOf would return -1.
        int pos = indexOf(url);

        remove(url);

        if(xp == null){
            Log.e(TAG, "scheduleDeletion: found no ref corresponding to given url ["+url+"]");
            return;
        }

        synchronized (deltLock) {
            // The reference is moved out of the list at once but kept here, so the row disappears
            // while the deletion can still be undone.
            scheduledDeletionRefs.put(url, xp);
            scheduledDeletionPos.put(url, pos);
        }

        if (syncProcesses.containsKey(url)) {
            cancelSync(url);
        }

        Data data = new Data.Builder()
                .putString(DeletionWorker.KEY_STRING_REF_URI, url)
                .build();

        // The worker only receives the url under KEY_STRING_REF_URI; the reference itself stays in
        // scheduledDeletionRefs.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DeletionWorker.class)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .setInputData(data)
                .build();

        // With KEEP, WorkManager ignores a new request under the same unique name while one is
        // still pending or running.
        WorkManager.getInstance(CompagnonRuntime.getInstance().getAppContext()).enqueueUniqueWork(workerName,ExistingWorkPolicy.KEEP, workRequest);

        CompagnonRuntime.getInstance().getRefContentProvider().refresh();

        if(experienceListener != null)
            experienceListener.onRemoveScheduled(xp, pos);
    }

    /**
     * Cancels a deletion that has been previously planned for a reference
     */
    public void cancelDeletion(String url){
        //Cancel worker
        WorkManager.getInstance(CompagnonRuntime.getInstance().getAppContext()).cancelUniqueWork(ExperienceMiscUtil.makeUniqueWorkerNameForDeletion(url));

        ExperienceReference xp;
        Integer pos;

        synchronized (deltLock) { //Remove ref & pop it back in
            // The worker is cancelled first, then the pending entry is removed, so doneDeleting()
            // can no longer find it.
            xp = scheduledDeletionRefs.remove(url);
            pos = scheduledDeletionPos.remove(url);
        }

        if(xp == null){
            Log.w(TAG, "cancelDeletion: tried to cancel a non-existent deletion ["+url+"]");
            return;
        }

        // Without a stored index the ref is appended at the end, and the listener receives -1.
        if(pos == null){
            Log.w(TAG, "cancelDeletion: no index found for deletion ["+url+"]");
            push(xp);
            pos = -1;
        }else {
            // A position past the end, as left when a row before it was deleted later, becomes the
            // end.
            pos = Math.min(pos, length());
            push(pos, xp); //Pushing at it original position
        }

        CompagnonRuntime.getInstance().getRefContentProvider().refresh();

        //Listener stuff
        experienceListener.onRemoveCancelled(xp, pos);
    }


    public void doneDeleting(String url){
        ExperienceReference xp;
        Integer pos;

        synchronized (deltLock){
            xp = scheduledDeletionRefs.remove(url);
            pos = scheduledDeletionPos.remove(url);
        }

        if(xp == null){
            Log.w(TAG, "doneDeleting: tried to done a non-existent deletion ["+url+"]");
        }

        // The listener is called even when no pending entry was found, with -1 for the position
        // when none was stored.
        if(pos == null){
            pos = -1;
        }

        CompagnonRuntime.getInstance().getExperienceListener().onRemoveSuccessful(xp, pos);
    }

    /**
     * STRUCT CODE
     */

    /**
     * Binds an ExperienceListener to the synchronizer
     * @param el the ExperienceListener to be binded
     */
    public void setExperienceListener(ExperienceListener el){
        experienceListener = el;
    }

    /**
     * @return true if there is an ExperienceListener bound to the synchronizer
     */
    public boolean hasExperienceListener(){
        return (experienceListener != null);
    }

    /**
     * Gets the reference of the associated URL
     * @param url : reference's url
     * @return the reference associated with the given url. null if not
     */
    public ExperienceReference get(String url){
        synchronized (refsLock){
            return refsDict.get(url);
        }
    }

    /**
     * Gets the reference at the given position
     * @param pos : position of the ref
     * @return the reference at that position. null if not
     */
    public ExperienceReference get(int pos){
        synchronized (refsLock){
            // Only indexes past the end return null; a negative pos throws from ArrayList.get.
            if(pos >= refsOrder.size()){
                return null;
            }

            return refsDict.get(refsOrder.get(pos));
        }
    }

    /**
     * Gets the URL of the reference of position {pos}
     * @param pos : reference's position
     * @return the url at that position. null if not
     */
    public String getURL(int pos){
        synchronized (refsLock){
            if(pos >= refsOrder.size()){
                return null;
            }

            return refsOrder.get(pos);
        }
    }

    public ExperienceReference getDeleting(String url){
        if(url == null)
            return null;

        synchronized (deltLock){
            return scheduledDeletionRefs.get(url);
        }
    }

    /**
     * Returns the index of given ref
     */
    public int indexOf(ExperienceReference xp){
        return indexOf(xp.getUrl());
    }

    /**
     * Returns index of ref stored at url, -1 if absent
     */
    public int indexOf(String url){
        // Linear scan over refsOrder, so the cost grows with the size of the library.
        synchronized (refsLock){
            for(int i = 0; i < refsOrder.size(); i++){
                if(refsOrder.get(i) != null){ //Safeguarding others
                    if(refsOrder.get(i).equals(url)){
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Returns all the references associated with their urls in the synchronizer
     * @return a copy of the all the synchronizer's values
     */
    public ExperienceReference[] values(){
        // The array follows refsOrder; a url with no dict entry would add a null element.
        List<ExperienceReference> sorted = new ArrayList<>();

        synchronized (refsLock){
            for(String u : refsOrder){
                sorted.add(refsDict.get(u));
            }
        }

        return sorted.toArray(new ExperienceReference[0]);
    }


    /**
     * Returns all the urls in the synchronizer
     * @return a copy of the all the synchronizer's urls
     */
    public String[] urls(){
        synchronized (refsLock) {
            return refsOrder.toArray(new String[0]);
        }
    }

    /**
     * Returns the amount of references stored in the sync
     * @return int, the length of the sync
     */
    public int length(){
        // Copies the whole url list on each call.
        return urls().length;
    }

    /**
     * Adds the given reference in the list & the sync (at {pos})
     */
    public void push(int pos, ExperienceReference xp){
        if(xp == null || xp.url == null)
            return;

        synchronized (refsLock) {
            refsDict.put(xp.getUrl(), xp);
        }

        // A new url notifies onPush with PUSH_ADD, an existing one with PUSH_UPDATE. An existing
        // url is moved to pos only when a listener is bound.
        if(!refsOrder.contains(xp.url)) {
            refsOrder.add(pos, xp.url);

            if(experienceListener != null)
                experienceListener.onPush(xp, ExperienceListener.PUSH_ADD);
        }else{
            if(experienceListener != null){ //Move to given index
                refsOrder.remove(xp.url);
                refsOrder.add(pos, xp.url);

                experienceListener.onPush(xp, ExperienceListener.PUSH_UPDATE);
            }
        }

        // Both the single reference file and the full list are written on every push.
        saveExp(xp);
        save();
    }

    /**
     * Adds the given reference in the list & the sync
     */
    public void push(ExperienceReference xp){
        if(xp == null || xp.url == null)
            return;

        synchronized (refsLock) {
            refsDict.put(xp.url, xp);
        }

        if(!refsOrder.contains(xp.url)) {
            refsOrder.add(xp.url);

            if(experienceListener != null)
                experienceListener.onPush(xp, ExperienceListener.PUSH_ADD);
        }else{
            if(experienceListener != null)
                experienceListener.onPush(xp, ExperienceListener.PUSH_UPDATE);
        }

        saveExp(xp);
        save();
    }

    /**
     * Removes the reference & the associated url at the given index
     *
     * @param i index of the ref
     * @return the reference removed
     */
    private ExperienceReference remove(int i){
        synchronized (refsLock){
            String url = refsOrder.get(i);
            refsOrder.remove(i);

            return refsDict.remove(url);
        }
    }

    /**
     * Removes the associated reference at the given url (if it exists)
     *
     * @param u said url
     * @return the reference removed
     */
    private ExperienceReference remove(String u){
        synchronized (refsLock){
            // indexOf takes refsLock again; the lock is reentrant, so this nested call does not
            // block.
            int ix = indexOf(u);

            if(ix >= 0){
                refsOrder.remove(ix);
            }

            return refsDict.remove(u);
        }
    }

    public boolean exists(String url){
        synchronized (refsLock) {
            return refsDict.containsKey(url);
        }
    }
}
