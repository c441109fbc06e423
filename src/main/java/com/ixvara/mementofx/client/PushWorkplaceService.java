/*
 * Pushes locally recorded workplace changes for one library. The task reads the pending workplace
 * commits and returns null right away when there are none. Otherwise it sends them together with
 * the model and workplace versions. When the server reports no error, it stores the returned
 * workplace version, empties the pending commits and commits the database. On error the commits
 * and version stay as they were. The task returns null in every path. onPushNull adds a
 * sync-complete event after the base handling.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoSetLibraryWorkplaceCommand3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.LibraryOperationEvent;

import java.util.Map;

import javafx.concurrent.Task;

public class PushWorkplaceService extends PushServiceBase {
    public PushWorkplaceService(LocalLibrary library) {
        super(library);
    }

    @Override
    protected void onPushSuccess() {

    }

    @Override
    protected void onPushNull() {
        super.onPushNull();
        LibraryOperationEvent.postSyncComplete(library.getUuid());
    }

    @Override
    protected Task<MementoPushCommand3.PushResult> createTask() {
        return new Task<MementoPushCommand3.PushResult>() {
            @Override
            protected MementoPushCommand3.PushResult call() throws Exception {
                postOperationEvent("status_syncing_structure");
                Map<String, String> commits = Database.DB.workplaceCloudCommits(library.getUuid());
                if(commits.isEmpty()) return null;
                MementoSetLibraryWorkplaceCommand3.SetWorkplaceResult result = MementoAPI.GET.pushWorkplace(library.getUuid(), library.getModelVersion(), library.getWorkplaceVersion(), commits);
                if(!result.isHaveError()){
                    library.setWorkplaceVersion(result.getWorkplaceVersion());
                    library.persist();
                    // Clears the map read from the database and then commits it.
                    commits.clear();
                    Database.DB.commit();
                }
                return null;
            }
        };
    }
}
