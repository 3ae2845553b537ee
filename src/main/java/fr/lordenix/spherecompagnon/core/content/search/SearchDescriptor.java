/*
 * Pairs an object with the strings a text search checks, and treats two pairs as equal when both
 * the objects and the strings, in order, are equal.
 */
package fr.lordenix.spherecompagnon.core.content.search;

import java.util.Arrays;

public class SearchDescriptor<T> {

    public final T obj;
    public final String[] data;

    public SearchDescriptor(T obj, String[] data) {
        this.obj = obj;
        this.data = data;
    }

    public boolean equals(SearchDescriptor<T> obj) {
        return obj.obj.equals(this.obj) && Arrays.equals(data, obj.data);
    }

}
