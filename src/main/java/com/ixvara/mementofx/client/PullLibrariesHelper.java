/*
 * Pulls several libraries one after another. Ids without a stored library are dropped; each run()
 * takes the next library and starts its pull. The callback fires once the queue is empty.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.stream.Collectors;

public class PullLibrariesHelper {
    private final Queue<LocalLibrary> libraries;
    private final Runnable callback;
    public PullLibrariesHelper(Collection<String> ids, Runnable callback) {
        this.libraries = ids.stream().map(Database.DB.libraries()::get).filter(Objects::nonNull).collect(Collectors.toCollection(LinkedList::new));
        this.callback = callback;
    }

    public void run(){
        LocalLibrary library = libraries.poll();
        if(library == null) {
            callback.run();
        }
        else{
            PullEntriesService pull = new PullEntriesService(library);
            // The next library starts only on success, so a failed pull stops the chain and the
            // callback never runs.
            pull.setOnSucceeded(event -> run());
            pull.restart();
        }
    }
}
