package fr.lordenix.spherecompagnon.core.components;

/**
 * State of one file of an experience. VALUE is the int FileLoader saves; SHOULD_IGNORE marks a
 * file that a sync skips (not found online, or given up after its retries).
 */
public enum ExpFileState {

    TO_DOWNLOAD(0, false),
    DOWNLOADED(1, false),
    ONLINE_NOT_FOUND(2, true),
    TO_IGNORE(3, true);

    public final int VALUE;
    public final boolean SHOULD_IGNORE;

    ExpFileState(int value, boolean shouldIgnore) {
        VALUE = value;
        SHOULD_IGNORE = shouldIgnore;
    }

    /**
     * Returns the state saved as value, or null when no state has that value.
     */
    public static ExpFileState get(int value) {
        for (ExpFileState state : values()) {
            if (state.VALUE == value) {
                return state;
            }
        }
        return null;
    }
}
