/*
 * Shows the synchronizer's experiences to a list, either whole or narrowed by a text search. In
 * search mode, lastSearchResult holds the URLs of the matches in display order and positions index
 * into it; otherwise positions go straight to the synchronizer. search edits the narrowed list in
 * place and reports each insertion or removal from its matching pass to the change listener, so a
 * listener must be set before searching. disableSearch reports the differences back to the full
 * list and drops the narrowed list, and refresh reruns the last request only while a search is on.
 */
package fr.lordenix.spherecompagnon.core.content;

import android.util.Log;

import fr.lordenix.spherecompagnon.core.CompagnonRuntime;
import fr.lordenix.spherecompagnon.core.components.ExperienceReference;
import fr.lordenix.spherecompagnon.core.content.search.Searcher;
import fr.lordenix.spherecompagnon.core.net.Synchronizer;
import fr.lordenix.spherecompagnon.core.utils.ExperienceMiscUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperienceContentProvider implements ContentProvider<ExperienceReference> {

    private static final String TAG = "ExperienceContentProvider";

    /**
     * Decides whether positions are read through lastSearchResult or straight from the
     * synchronizer.
     */
    private boolean isInSearch;
    /**
     * Null before the first search and after disableSearch.
     */
    private List<String> lastSearchResult;
    private ListChangeListener changeListener;
    private String lastSearchRequest;

    public ExperienceContentProvider() {
        isInSearch = false;
        lastSearchRequest = null;
    }

    @Override
    public ExperienceReference get(int position) {
        // In search mode the stored URL is looked up again, so each get reflects the
        // synchronizer's current entry.
        return isInSearch
                ? CompagnonRuntime.getInstance().getSynchronizer().get(lastSearchResult.get(position))
                : CompagnonRuntime.getInstance().getSynchronizer().get(position);
    }

    @Override
    public int indexOf(ExperienceReference object) {
        // Linear scan over the current view, calling get for each position; returns -1 if the
        // object is absent.
        for (int i=0 ; i<length() ; ++i) {
            if (get(i).equals(object)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int length() {
        return isInSearch
                ? lastSearchResult.size()
                : CompagnonRuntime.getInstance().getSynchronizer().length();
    }

    @Override
    public void setListChangeListener(ListChangeListener listener) {
        changeListener = listener;
    }

    @Override
    public ListChangeListener getListChangeListener() {
        return changeListener;
    }

    public void search(String request) {

        Log.d(TAG, "search: SEARCHING \"" + request + "\"");

        isInSearch = true;
        // The first search starts from every URL, matching what the list was showing, so the pass
        // below only reports removals against it.
        if (lastSearchResult == null) {
            initResults();
        }
        Synchronizer sync = CompagnonRuntime.getInstance().getSynchronizer();

        // The copy-on-write list iterates over a snapshot, so removing during this loop does not
        // throw ConcurrentModificationException.
        for (String url : lastSearchResult) {
            if (sync.indexOf(url) == -1) {
                lastSearchResult.remove(url);
            }
        }

        int index;
        // Example: shown [a, b, c] and only b matches; a is removed at 0 (list [b, c]), b stays, c
        // is removed at 1, giving [b].
        for (int i=0 ; i<sync.length() ; i++) {
            ExperienceReference experience = sync.get(i);
            if (Searcher.match(request, ExperienceMiscUtil.getSearchDescriptor(experience))) {
                // The new URL is appended at index == current size and reported at once, so each
                // notice matches the list as it stands after the edits before it.
                if (!lastSearchResult.contains(experience.getUrl())) {
                    lastSearchResult.add(experience.getUrl());
                    changeListener.itemInserted(lastSearchResult.size() - 1);
                }
            } else {
                // This mirrors the branch above: the removal is reported at the index it had.
                if (lastSearchResult.contains(experience.getUrl())) {
                    index = lastSearchResult.indexOf(experience.getUrl());
                    lastSearchResult.remove(experience.getUrl());
                    changeListener.itemRemoved(index);
                }
            }
        }

        // Kept so refresh can rerun the same request.
        lastSearchRequest = request;

    }

    private void initResults() {
        lastSearchResult = new CopyOnWriteArrayList<>();
        for (int i=0 ; i<CompagnonRuntime.getInstance().getSynchronizer().length() ; ++i) {
            lastSearchResult.add(i,
                    CompagnonRuntime.getInstance().getSynchronizer().get(i).getUrl());
        }
    }

    public void disableSearch() {

        Log.d(TAG, "disableSearch: DISABLING SEARCH!");

        // Returns early when no search is on, so a second call sends no notices.
        if (!isInSearch) {
            return;
        }

        isInSearch = false;
        // Each full-list position is compared with the URL the narrowed list shows there; e.g.
        // narrowed [b], full [a, b, c] gives changed(0), inserted(1), inserted(2).
        if (lastSearchResult != null) {
            for (int i=0 ; i<CompagnonRuntime.getInstance().getSynchronizer().length() ; ++i) {
                ExperienceReference experience = CompagnonRuntime.getInstance().getSynchronizer().get(i);
                if (i < lastSearchResult.size()) {
                    if (!lastSearchResult.get(i).equals(experience.url)) {
                        changeListener.itemChanged(i);
                    }
                } else {
                    changeListener.itemInserted(i);
                }
            }
        } else {
            for (int i=0 ; i<CompagnonRuntime.getInstance().getSynchronizer().length() ; ++i) {
                changeListener.itemInserted(i);
            }
        }

        // Dropping the list makes the next search seed itself from the full list again.
        resetSearch();
    }

    public void refresh() {
        // Outside search mode the view already reads the synchronizer directly, so nothing is
        // redone.
        if (isInSearch) {
            search(lastSearchRequest);
        }
    }

    private void resetSearch() {
        lastSearchResult = null;
    }

}
