/*
 * Enum singleton that keeps each library's comments in memory, loading them from the database on
 * first access sorted newest-edit first. init must be called before any other method, because the
 * cache is built there. add puts a new comment at the front of the cached list, refresh reloads a
 * library from the database, and getEntryComments filters one entry's comments.
 */
package com.ixvara.mementofx.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.db.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public enum LibrariesCommentsCache {
    GET;

    private CacheLoader<String, List<EntryCommentModel3>> commentsLoader = new CacheLoader<String, List<EntryCommentModel3>>() {
        @Override
        public List<EntryCommentModel3> load(String key) throws Exception {
            // Negating editTime sorts in descending order, so edit times 5 and 9 come out as 9,
            // then 5. The copy into an ArrayList keeps the list mutable for add.
            return new ArrayList<>(Database.DB.getLibraryComments(key).values().stream().sorted(Comparator.comparingLong(value -> -value.editTime)).collect(Collectors.toList()));
        }
    };


    private LoadingCache<String, List<EntryCommentModel3>> commentsCache;

    public void init() {
        // No size limit or expiry is set, so loaded libraries stay until refreshed.
        commentsCache = CacheBuilder.newBuilder().build(commentsLoader);
    }

    public List<EntryCommentModel3> getLibraryComments(String libUUID) {
        // The first call for a library runs the loader. Checked loader exceptions come back
        // unchecked.
        return commentsCache.getUnchecked(libUUID);
    }

    public void add(String libUUID, EntryCommentModel3 commentModel3) {
        // Inserting at index 0 keeps the newest-first order without a reload. This changes only
        // the cached list, not the database.
        getLibraryComments(libUUID).add(0, commentModel3);
    }

    public void refresh(String libUUID) {
        commentsCache.refresh(libUUID);
    }

    public List<EntryCommentModel3> getEntryComments(String libUUID, String entryUUID) {
        List<EntryCommentModel3> libraryComments = getLibraryComments(libUUID);
        if (libraryComments.isEmpty()) {
            return Collections.emptyList();
        }

        // Matches on entryId and orders by creation time, newest first, whatever the library
        // list's edit-time order.
        return libraryComments.stream().filter(c -> entryUUID.equals(c.entryId)).sorted(Comparator.comparingLong(value -> -value.createTime)).collect(Collectors.toList());
    }

}
