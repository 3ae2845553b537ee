/*
 * Callbacks for the life of an experience: adding, syncing with progress, updating, removing,
 * pushes and thumbnails, plus the int codes passed as resultCode or errorCode. Within each group,
 * success codes are negative (-1, and -2 for a partial sync) and failure codes are zero or above.
 * The same number means different things across groups, for example 4 is ADD_NO_PROTOCOL,
 * SYNC_NO_PROCESS_ID and UPDATE_NO_REF, so a code only makes sense together with the callback that
 * carried it.
 */
package fr.lordenix.spherecompagnon.core.content;

import fr.lordenix.spherecompagnon.core.components.ExperienceReference;

public interface ExperienceListener {

    /**
     * Values for the type argument of onPush.
     */
    int PUSH_ADD = 0;
    int PUSH_UPDATE = 1;

    int ADD_SUCCESSFUL = -1;
    int ADD_UNKNOWN_ERROR = 0;
    int ADD_NO_CONNECTION = 1;
    int ADD_NOT_SPHERE = 2;
    int ADD_IO_ERROR = 3;
    int ADD_NO_PROTOCOL = 4;
    int ADD_ALREADY_EXISTS = 5;
    int ADD_BAD_URL = 6;

    int SYNC_SUCCESSFUL = -1;
    int SYNC_PARTIALLY_SUCCESSFUL = -2;
    int SYNC_UNKNOWN_ERROR = 0;
    int SYNC_CANCELLED = 1;
    int SYNC_NO_URL = 2;
    int SYNC_REFERENCE_NOT_FOUND = 3;
    int SYNC_NO_PROCESS_ID = 4;
    int SYNC_REF_MALFORMED_FILES_NULL = 5;
    int SYNC_NO_REF = 6;

    int UPDATE_DONE = -1;
    int UPDATE_NO_REF = 4;
    int UPDATE_UNKNOWN_ERROR = 0;
    int UPDATE_NO_CONNECTION = 1;
    int UPDATE_NO_MORE_AVAILABLE = 2;
    int UPDATE_IO_ERROR = 3;

    void onAddSuccessful(ExperienceReference reference, int resultCode);
    void onAddFailed(String url, String title, int errorCode);

    void onSyncStarted(ExperienceReference ref);
    void onSyncSuccessful(ExperienceReference ref, int resultCode);
    void onSyncFailed(ExperienceReference ref, int errorCode);

    void onSyncUpdate(ExperienceReference ref, int current, int total, boolean indeterminate);

    void onUpdateSuccessful(ExperienceReference ref, int resultCode);
    void onUpdateFailed(ExperienceReference ref, int errorCode);

    void onRemoveSuccessful(ExperienceReference ref, int position);
    /**
     * These have empty defaults, so implementers only override them when they care about scheduled
     * or cancelled removals.
     */
    default void onRemoveScheduled(ExperienceReference ref, int position) {}
    default void onRemoveCancelled(ExperienceReference ref, int position) {}

    void onChange(ExperienceReference ref);
    void onGlobalChange();

    void onPush(ExperienceReference ref, int type);

    void onThumbCreated(String url);

    /**
     * Returns a listener that ignores every callback; onRemoveCancelled is left to its interface
     * default, which is also empty.
     */
    static ExperienceListener getDefault() {
        return new ExperienceListener() {
            @Override
            public void onAddSuccessful(ExperienceReference reference, int resultCode) { }

            @Override
            public void onAddFailed(String url, String title, int errorCode) { }

            @Override
            public void onSyncStarted(ExperienceReference ref) { }

            @Override
            public void onSyncSuccessful(ExperienceReference ref, int resultCode) { }

            @Override
            public void onSyncFailed(ExperienceReference ref, int errorCode) { }

            @Override
            public void onSyncUpdate(ExperienceReference ref, int current, int total, boolean indeterminate) { }

            @Override
            public void onUpdateSuccessful(ExperienceReference ref, int resultCode) { }

            @Override
            public void onUpdateFailed(ExperienceReference ref, int errorCode) { }

            @Override
            public void onRemoveSuccessful(ExperienceReference ref, int position) { }

            @Override
            public void onRemoveScheduled(ExperienceReference ref, int position) { }

            @Override
            public void onChange(ExperienceReference ref) { }

            @Override
            public void onGlobalChange() { }

            @Override
            public void onPush(ExperienceReference ref, int type) { }

            @Override
            public void onThumbCreated(String url) { }
        };
    }

}
