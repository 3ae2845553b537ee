/*
 * Runs a task in the style of Android's AsyncTask. execute posts onPreExecute to the main looper,
 * hands doInBackground to a background thread, and posts onPostExecute with its result back to the
 * main thread. publishProgress likewise posts onProgressUpdate to the main thread. Each instance
 * owns one single-thread executor, so its executions run one after another. shutDown stops that
 * executor for good.
 */
package fr.lordenix.spherecompagnon.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskExecutorService<Params, Progress, Result> {

    private final ExecutorService executor;
    private Handler handler;

    protected AsyncTaskExecutorService() {
        // The thread is a daemon, so a pending task does not keep the process's JVM alive on exit.
        executor = Executors.newSingleThreadExecutor(r -> {
            final Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Handler getHandler() {
        if (handler == null) {
            synchronized (AsyncTaskExecutorService.class) {
                handler = new Handler(Looper.getMainLooper());
            }
        }

        return handler;
    }

    protected void onPreExecute() {}

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress progress) {}

    public void publishProgress(Progress progress) {
        getHandler().post(() -> onProgressUpdate(progress));
    }

    protected abstract void onPostExecute(Result result);

    public void execute(Params... params) {
        getHandler().post(() -> {
            onPreExecute();
            // A task that shut its executor down in onPreExecute ends here with its own result.
            if (isCancelled()) {
                // Both calls run on the main thread here, because a shut-down executor would
                // reject the work.
                onPostExecute(doInBackground(params));
                return;
            }
            executor.execute(() -> {
                final Result r = doInBackground(params);
                getHandler().post(() -> onPostExecute(r));
            });
        });
    }

    public void shutDown() {
        if (executor != null) executor.shutdownNow();
    }

    public boolean isCancelled() {
        // The executor is final and set in the constructor, so in practice this turns true once
        // shutDown has been called.
        return executor == null || executor.isTerminated() || executor.isShutdown();
    }
}
