/*
 * Handles broadcast intents that carry an action code and a process ID. It checks that both extras
 * are present and that the ID is registered in ProcessCenter, then applies the action. The only
 * handled action is cancellation, which flags the process so that its owner sees the request
 * through shouldCancel. Missing or unmatched data is logged and dropped.
 */
package fr.lordenix.spherecompagnon.core.process;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ProcessBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ProcessBroadcastReceiver";

    public static final String EXTRA_INT_ACTION = "ACTION";
    public static final String EXTRA_INT_PROCESS = "PROCESS";

    public static final int ACTION_CANCEL = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!intent.hasExtra(EXTRA_INT_ACTION)) {
            Log.e(TAG, "onReceive: no action has been provided!");
            return;
        }

        if (!intent.hasExtra(EXTRA_INT_PROCESS)) {
            Log.e(TAG, "onReceive: no process ID has been provided!");
            return;
        }

        final int processId = intent.getIntExtra(EXTRA_INT_PROCESS, -1);

        // Checking that the process exists first means requestCancellation below cannot throw
        // BadProcessIDException.
        if (!ProcessCenter.doesProcessExists(processId)) {
            Log.e(TAG, "onReceive: the process ID provided is not corresponding to any process.");
            return;
        }

        final int action = intent.getIntExtra(EXTRA_INT_ACTION, -1);

        switch (action) {
            case ACTION_CANCEL:
                ProcessCenter.requestCancellation(processId);
                break;

            default:
                Log.e(TAG, "onReceive: given action (" + action +")");

        }
    }
}
