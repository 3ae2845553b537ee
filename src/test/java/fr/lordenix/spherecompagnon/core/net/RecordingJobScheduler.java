package fr.lordenix.spherecompagnon.core.net;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Robolectric's JobScheduler keeps an enqueued job but drops its work item: this one keeps the
 * intents, so a test can hand them to the service as Android would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    public static final List<Intent> enqueued = new ArrayList<>();

    /** Android's part: the service handles, on a thread of its own, the next intent enqueued */
    public static Thread startNextWork() {
        Intent work = enqueued.remove(0);
        SyncIntentService service = Robolectric.buildService(SyncIntentService.class).create().get();
        Thread thread = new Thread(() -> service.onHandleWork(work));
        thread.start();
        return thread;
    }

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        enqueued.add(work.getIntent());
        return super.enqueue(job, work);
    }
}
