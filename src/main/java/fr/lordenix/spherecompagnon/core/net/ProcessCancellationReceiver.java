/*
 * Broadcast receiver that turns a cancellation intent into a ProcessCenter.requestCancellation
 * call for the id in EXTRA_INT_PROC_ID. An intent without that extra is logged and ignored, and an
 * id that ProcessCenter rejects only logs a warning.
 */
package fr.lordenix.spherecompagnon.core.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.lordenix.spherecompagnon.core.process.BadProcessIDException;
import fr.lordenix.spherecompagnon.core.process.ProcessCenter;

public class ProcessCancellationReceiver extends BroadcastReceiver {

    private static final String TAG = "ProcessCancellationReceiver";

    public static final String ACTION = "fr.lordenix.spherecompagnon.core" +
            ".broadcast.PROCESS_CANCELLATION";

    public static final String EXTRA_INT_PROC_ID = "fr.lordenix.spherecompagnon.core" +
            ".net.EXTRA_INT_PROC_ID";

    @Override
    public void onReceive(Context context, Intent intent) {

        // -1 is the default for a missing extra, so a real process id of -1 can't be cancelled
        // this way.
        int processId = intent.getIntExtra(EXTRA_INT_PROC_ID, -1);

        if (processId == -1) {
            Log.w(TAG, "onReceive: NO PROCESS ID PROVIDED IN THE INTENT FOR CANCELLATION!");
            return;
        }

        Log.d(TAG, "onReceive: Received a broadcast to cancel process with ID " + processId);

        try {
            ProcessCenter.requestCancellation(processId);
        } catch (BadProcessIDException e) {
            Log.w(TAG, "onReceive: NO PROCESS CORRESPOND TO ID " + " " + processId + "!", e);
        }

    }

}
