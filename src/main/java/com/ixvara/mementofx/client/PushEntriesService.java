/*
 * Pushes a library's pending entry commits to the cloud. The task sends a trimmed copy of each
 * entry those commits touch, together with the library's model and data versions. It then removes
 * the sent commits, stores the returned data version and commits the database. Files named by the
 * server are queued for upload, and both a finished push and a null result post a sync-complete
 * event.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.LibraryOperationEvent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javafx.concurrent.Task;

/**
 * Sends the entries changed locally since the last push: for each, the fields its pending
 * commits name. The commits sent are dropped once the server took them.
 */
public class PushEntriesService extends PushServiceBase {

    public PushEntriesService(LocalLibrary library) {
        super(library);
    }

    public PushEntriesService(String libUUID) {
        this(Database.DB.libraries().get(libUUID));
    }

    @Override
    protected Task<MementoPushCommand3.PushResult> createTask() {
        return new Task<MementoPushCommand3.PushResult>() {
            @Override
            protected MementoPushCommand3.PushResult call() throws Exception {
                // With no pending commits the task returns null before any event or request, and
                // the service handles that case through onPushNull.
                Map<Long, EntryCommitItem> commits = Database.DB.entriesCloudCommits(library.getUuid());
                if (commits.isEmpty()) return null;
                postOperationEvent("status_syncing_entries");

                // This sorted copy fixes which commits go out. Only its keys are removed after the
                // server answers.
                Map<Long, EntryCommitItem> sent = new TreeMap<>(commits);
                // An entry with several commits is listed once, in the order its lowest commit id
                // appears.
                Set<String> entryUUIDs = new LinkedHashSet<>();
                sent.values().forEach(c -> entryUUIDs.add(c.getEntryUUID()));

                Map<String, EntryModel3> localEntries = Database.DB.entries(library.getUuid());
                List<EntryModel3> entries = new ArrayList<>();
                for (String uuid : entryUUIDs) {
                    EntryModel3 local = localEntries.get(uuid);
                    // An entry that has commits but no local row is not sent, yet its commits are
                    // in sent and are dropped after the push.
                    if (local == null) continue;
                    var entryCommits = ModelUtils.findEntryCommits(uuid, sent);
                    // The copy carries the id, times, status and author, but only the field values
                    // that some commit names. For example, with fields 1, 2 and 3 and commits
                    // naming field 2 only, only field 2 is sent.
                    EntryModel3 model = new EntryModel3(local.mUUID, local.mCreateTime, local.mEditTime);
                    model.mStatus = local.mStatus;
                    model.mAuthor = local.mAuthor;
                    local.mFieldValues.stream()
                            .filter(f -> !ModelUtils.findEntryCommitsByField(entryCommits, f.mNumber).isEmpty())
                            .forEach(model.mFieldValues::add);
                    entries.add(model);
                }

                // If this call throws, the steps below do not run, so the commits stay pending and
                // the data version stays unchanged for the next push.
                MementoPushCommand3.PushResult result = MementoAPI.GET.pushEntries(library.getUuid(),
                        library.getModelVersion(), library.getDataVersion(), entries);
                // Removal waits until the server has answered, and persist and commit follow so
                // the new data version is saved with it.
                sent.keySet().forEach(commits::remove);
                library.setDataVersion(result.getDataVersion());
                library.persist();
                Database.DB.commit();

                if (!result.getFiles().isEmpty()) {
                    CloudFilesManager.GET.needUpload(library.getUuid(), result.getFiles());
                }
                return result;
            }
        };
    }

    @Override
    protected void onPushSuccess() {
        LibraryOperationEvent.postSyncComplete(library.getUuid());
    }

    /**
     * An empty push also ends the sync, so listeners get the same completion event as after a real
     * push.
     */
    @Override
    protected void onPushNull() {
        LibraryOperationEvent.postSyncComplete(library.getUuid());
    }
}
