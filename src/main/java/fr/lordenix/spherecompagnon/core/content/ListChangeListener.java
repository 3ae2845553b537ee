/*
 * Receives list inserts, removals and changes by position, or whole-list changes.
 */
package fr.lordenix.spherecompagnon.core.content;

public interface ListChangeListener {

    void itemInserted(int position);
    void itemRemoved(int position);
    void itemChanged(int position);
    void dataSetChanged();

}
