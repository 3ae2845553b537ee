/*
 * Callbacks for user actions on listed experiences, where every action except adding names its
 * item by list position and onPlay may fail with an IOException.
 */
package fr.lordenix.spherecompagnon.core.content;

import java.io.IOException;

public interface ExperienceActionHandler {

    void onExperienceAdd(String spaceName, String spaceURL);
    /**
     * Starts an add with no prefilled name or URL by passing null for both.
     */
    default void onExperienceAdd() {
        onExperienceAdd(null, null);
    }
    void onUpdate(int position);
    void onRename(int position);
    void onPlay(int position) throws IOException;
    void onSync(int position);
    void onCancel(int position);
    void onDesync(int position);
    void onDetails(int position);
    void onDelete(int position);

}
