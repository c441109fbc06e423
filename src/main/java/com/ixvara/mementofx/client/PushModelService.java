/*
 * Stores a library's model change as a pending cloud commit, then pushes every pending commit to
 * the server. start(container) writes the change and commits the database before the push runs, so
 * the change stays stored even if the push fails. The task reads the library's pending commits and
 * pushes each one with the library's current model and data versions. After each push it saves the
 * returned model version on the library, drops that entry and commits. Both a final result and a
 * null result post a sync-complete event.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.LibraryOperationEvent;

import java.util.ArrayList;
import java.util.Map;

import javafx.concurrent.Task;

/**
 * Sends the library's pending model changes in the order they were made, each one raising the
 * model version.
 */
public class PushModelService extends PushServiceBase {

    public PushModelService(LocalLibrary library) {
        super(library);
    }

    /**
     * Queues the change, then pushes everything pending.
     */
    public void start(MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer) {
        Database.DB.putModelCloudCommit(library.getUuid(), modelContainer);
        Database.DB.commit();
        start();
    }

    @Override
    protected Task<MementoPushCommand3.PushResult> createTask() {
        return new Task<MementoPushCommand3.PushResult>() {
            @Override
            protected MementoPushCommand3.PushResult call() throws Exception {
                // When nothing is pending, the task returns null and posts no status event.
                Map<Long, String> commits = Database.DB.modelCloudCommits(library.getUuid());
                if (commits.isEmpty()) return null;
                postOperationEvent("status_syncing_structure");

                MementoPushCommand3.PushResult result = null;
                // The loop runs over a copy of the entries because the body removes from commits,
                // and removing from a map while iterating its live entry set would fail.
                for (Map.Entry<Long, String> commit : new ArrayList<>(commits.entrySet())) {
                    MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer =
                            ModelUtils.gson.fromJson(commit.getValue(), MementoPushCommand3.PushAttr.LibraryModelContainer.class);
                    // Each push sends the model version stored by the previous iteration, so
                    // pushes chain: sent with 5, the server returns 6, and the next commit goes
                    // out with 6.
                    result = MementoAPI.GET.pushModel(library.getUuid(), library.getModelVersion(),
                            library.getDataVersion(), modelContainer);
                    // The new version is persisted before the entry is dropped. If a later push
                    // throws, the remaining entries stay in the map and later pushes start from
                    // the last saved version.
                    library.setModelVersion(result.getModelVersion());
                    library.persist();
                    commits.remove(commit.getKey());
                    Database.DB.commit();
                }
                // Only the last push's result is returned.
                return result;
            }
        };
    }

    @Override
    protected void onPushSuccess() {
        LibraryOperationEvent.postSyncComplete(library.getUuid());
    }

    @Override
    protected void onPushNull() {
        LibraryOperationEvent.postSyncComplete(library.getUuid());
    }
}
