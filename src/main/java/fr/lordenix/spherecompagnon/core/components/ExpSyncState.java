package fr.lordenix.spherecompagnon.core.components;

/**
 * Sync state of an ExperienceReference. VALUE is the int FileLoader saves; BLOCKING means the
 * experience cannot be played from the device; SHOULD_KEEP marks work in progress, whose state in
 * memory is neither recomputed nor reloaded.
 */
public enum ExpSyncState {

    TO_CHECK(0, true, false),
    TO_DOWNLOAD(1, true, false),
    DOWNLOADING(2, true, true),
    DL_AWAIT(3, true, true),
    UPDATING(4, true, true),
    PLAYABLE(5, false, false),
    MAYBE_PLAYABLE(6, false, false);

    public final int VALUE;
    public final boolean BLOCKING;
    public final boolean SHOULD_KEEP;

    ExpSyncState(int value, boolean blocking, boolean shouldKeep) {
        VALUE = value;
        BLOCKING = blocking;
        SHOULD_KEEP = shouldKeep;
    }

    /**
     * Returns the state saved as value, or null when no state has that value.
     */
    public static ExpSyncState get(int value) {
        for (ExpSyncState state : values()) {
            if (state.VALUE == value) {
                return state;
            }
        }
        return null;
    }
}
