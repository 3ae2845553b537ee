/*
 * Maps an experience's sync state to display resources: a string resource ID naming the state and
 * a color resource ID grouping states by status. The ExperienceReference overloads read the
 * reference's state and delegate to the state-based versions.
 */
package fr.lordenix.spherecompagnon.utils;

import fr.lordenix.spherecompagnon.R;
import fr.lordenix.spherecompagnon.core.components.ExpSyncState;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;

public class ExperienceUtil {

    /**
     * Any state not listed falls back to general_error, and a null state throws
     * NullPointerException from the switch.
     */
    public static int getStateStringID(ExpSyncState state){
        switch(state) {
            case TO_DOWNLOAD:
                return R.string.state_sync_todownload;
            case DOWNLOADING:
                return R.string.state_sync_dling;
            case PLAYABLE:
                return R.string.state_sync_playable;
            case MAYBE_PLAYABLE:
                return R.string.state_sync_maybe_playable;
            case UPDATING:
                return R.string.state_sync_updating;
            case DL_AWAIT:
                return R.string.state_sync_dl_awaiting;
            default:
                return R.string.general_error;
        }
    }

    /**
     * Blue marks states in progress and green marks playable states; everything else, such as
     * TO_DOWNLOAD, is red.
     */
    public static int getStateColorID(ExpSyncState state){
        switch(state) {
            case DOWNLOADING:
            case UPDATING:
            case DL_AWAIT:
                return R.color.state_blue;
            case PLAYABLE:
            case MAYBE_PLAYABLE:
                return R.color.state_green;
            default:
                return R.color.state_red;
        }
    }

    public static int getStateStringID(ExperienceReference xp){
        return getStateStringID(xp.getState());
    }

    public static int getStateColorID(ExperienceReference xp){
        return getStateColorID(xp.getState());
    }

}
