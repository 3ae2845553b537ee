/*
 * Holds one immutable guide page entry: every value is set once in the constructor and only read
 * back through getters. It stores resource ids rather than resolved strings or drawables, so the
 * code that displays it resolves them against its own context.
 */
package fr.lordenix.spherecompagnon.ui;

import android.content.res.ColorStateList;

// Describes one guide page: title and details string ids, illustration drawable id,
// whether the illustration is the little one, and its tint.

public class GuideInfo {

    private final int STRING_TITLE_ID;
    private final int STRING_DETAILS_ID;
    private final int DRAWABLE_ILLUSTRATION_ID;
    private final boolean LITTLE_ILLUSTRATION;
    private final ColorStateList TINT;



    /**
     * The tint comes before the little-illustration flag in the argument list, the reverse of the
     * field order.
     */
    public GuideInfo(int STRING_TITLE_ID, int STRING_DETAILS_ID, int DRAWABLE_ILLUSTRATION_ID, ColorStateList TINT, boolean LITTLE_ILLUSTRATION) {
        this.STRING_TITLE_ID = STRING_TITLE_ID;
        this.STRING_DETAILS_ID = STRING_DETAILS_ID;
        this.DRAWABLE_ILLUSTRATION_ID = DRAWABLE_ILLUSTRATION_ID;
        this.LITTLE_ILLUSTRATION = LITTLE_ILLUSTRATION;
        this.TINT = TINT;
    }

    public int getTitleId() {
        return STRING_TITLE_ID;
    }

    public int getDetailsId() {
        return STRING_DETAILS_ID;
    }

    public int getIllustrationId() {
        return DRAWABLE_ILLUSTRATION_ID;
    }

    public boolean hasLittleIllustration() {
        return LITTLE_ILLUSTRATION;
    }

    /**
     * Nothing checks the tint, so this returns whatever the constructor got, null included.
     */
    public ColorStateList getTint() {
        return TINT;
    }
}
