/*
 * Case-insensitive substring search over the strings held by SearchDescriptor objects.
 */
package fr.lordenix.spherecompagnon.core.content.search;

import java.util.ArrayList;
import java.util.List;

public class Searcher {

    /**
     * Returns true at the first string that contains the request, with both lowercased, and false
     * when no string does or the array is empty.
     */
    public static <T> boolean match(String request, SearchDescriptor<T> object) {
        for (String data : object.data) {
            if (data.toLowerCase().contains(request.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the matching descriptors in their input order.
     */
    public static <T> SearchDescriptor[] search(String request, SearchDescriptor<T>[] list) {
        List<SearchDescriptor> results = new ArrayList<>();
        for (SearchDescriptor<T> experience : list) {
            if (match(request, experience)) {
                results.add(experience);
            }
        }
        return results.toArray(new SearchDescriptor[0]);
    }

}
