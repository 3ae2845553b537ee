/*
 * Read-only view of a list by position, with one slot for a change listener.
 */
package fr.lordenix.spherecompagnon.core.content;

public interface ContentProvider<T> {

    T get(int position);
    int indexOf(T object);
    int length();
    void setListChangeListener(ListChangeListener listener);
    ListChangeListener getListChangeListener();

}
