/*
 * Keeps a static registry of process IDs and a separate set of IDs that have a pending
 * cancellation request. A worker declares a process to get an ID, and others request cancellation
 * by that ID. The worker polls shouldCancel and acknowledges, and removeProcess clears the ID from
 * both sets. The strict methods throw BadProcessIDException for unknown IDs, while the IfExists
 * variants skip the ID or return a default.
 */
package fr.lordenix.spherecompagnon.core.process;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ProcessCenter {

    private final static Set<Integer> processes = new HashSet<>();
    private final static Set<Integer> cancellations = new HashSet<>();

    public static int declareProcess() {
        int id;
        Random random = new Random();

        // Redraws until the ID is not already registered, so two declared processes never share an
        // ID.
        do {
            id = Math.abs(random.nextInt());
        } while (processes.contains(id));

        processes.add(id);

        return id;
    }

    public static boolean doesProcessExists(int id) {
        return processes.contains(id);
    }

    public static void requestCancellation(int id) {
        if (!doesProcessExists(id)) throw new BadProcessIDException(id);

        cancellations.add(id);
    }

    public static void acknowledgeCancel(int id) {
        if (!doesProcessExists(id)) throw new BadProcessIDException(id);

        cancellations.remove(id);
    }

    public static boolean shouldCancel(int id) {
        if (!doesProcessExists(id)) throw new BadProcessIDException(id);

        return cancellations.contains(id);
    }

    public static void removeProcess(int id) {
        if (!doesProcessExists(id)) throw new BadProcessIDException(id);

        // Clearing any pending request first means a later process that draws the same ID starts
        // without a stale cancellation.
        ProcessCenter.acknowledgeCancel(id);
        processes.remove(id);
    }

    public static void requestCancellationIfExists(int id) {
        if (doesProcessExists(id)) cancellations.add(id);
    }

    public static void acknowledgeCancelIfExists(int id) {
        if (doesProcessExists(id)) cancellations.remove(id);
    }

    // Unlike shouldCancel(int), an unknown ID returns defaultsIfNotExists instead of throwing.
    public static boolean shouldCancel(int id, boolean defaultsIfNotExists) {
        if (doesProcessExists(id)) return cancellations.contains(id);
        else return defaultsIfNotExists;
    }

    public static void removeProcessIfExists(int id) {
        try {
            removeProcess(id);
        } catch (BadProcessIDException ignored) {}
    }
}
