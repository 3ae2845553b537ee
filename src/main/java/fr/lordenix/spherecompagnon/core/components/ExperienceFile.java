package fr.lordenix.spherecompagnon.core.components;

import java.util.Objects;

/**
 * One file listed by an experience's manifest: HREF is its path relative to ATTACHED_URL, the
 * experience's URL. Two files are equal when both are, whatever their states.
 */
public class ExperienceFile {

    public final String ATTACHED_URL;
    public final String HREF;

    private ExpFileState state;

    public ExperienceFile(String attachedUrl, String href, ExpFileState state) {
        this.ATTACHED_URL = attachedUrl;
        this.HREF = href;
        this.state = state;
    }

    public ExpFileState getState() {
        return state;
    }

    public void setState(ExpFileState state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExperienceFile)) return false;
        ExperienceFile other = (ExperienceFile) o;
        return Objects.equals(ATTACHED_URL, other.ATTACHED_URL) && Objects.equals(HREF, other.HREF);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ATTACHED_URL, HREF);
    }

    @Override
    public String toString() {
        return HREF + " (" + state + ") of " + ATTACHED_URL;
    }
}
