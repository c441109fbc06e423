/*
 * Pulls one library's entries from the server on a background thread and, in the same task,
 * refreshes the stored comments, team and workplace nodes whenever the server reports newer
 * versions. The library versions and rights are written back only later, in succeeded(), on the FX
 * thread, together with the merged entries. After a success the service restarts a chained
 * follow-up service if one was given; otherwise it starts a push of pending entry commits or posts
 * sync completion. On failure, a model mismatch hands this service to PullModelService, while
 * other request errors reset the library's rights and post a localized sync error.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetLibraryTeamCommand3;
import com.ixvara.memento.client3.MementoGetLibraryWorkplaceCommand3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.events.PullEntriesEvent;
import com.ixvara.mementofx.workplace.WorkplaceHelper;
import com.ixvara.mementofx.workplace.WorkplaceLibraryNodeBase;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class PullEntriesService extends Service<MementoPullEntriesCommand3.PullEntriesResult> {
    private LocalLibrary library;
    /**
     * Optional follow-up service that succeeded() restarts in place of the push-or-complete step;
     * null when built with the one-argument constructor.
     */
    private Service nextService;

    public PullEntriesService(LocalLibrary library) {
        this.library = library;
    }

    public PullEntriesService(LocalLibrary library, Service nextService) {
        this.library = library;
        this.nextService = nextService;
    }

    @Override
    protected Task<MementoPullEntriesCommand3.PullEntriesResult> createTask() {
        return new Task<MementoPullEntriesCommand3.PullEntriesResult>() {
            @Override
            protected MementoPullEntriesCommand3.PullEntriesResult call() throws Exception {
                // Posts the syncing status for this library before the blocking request; any
                // exception thrown further down ends the task and is handled in failed().
                MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString("status_syncing_entries")));
                MementoPullEntriesCommand3.PullEntriesResult result = MementoAPI.GET.pullEntries(library.getUuid(), library.getModelVersion(), library.getDataVersion());
                // A last comment time of zero or less skips comment syncing entirely, without
                // reading the local comment time.
                if(result.getLastCommentTime() > 0) updateLocalComments(result);
                updateLibraryTeam(result);
                updateLibraryWorkplace(result);
                return result;
            }
        };
    }

    /**
     * Reads the newest locally stored comment time and, only when the server's is later, fetches
     * the comments since that time and merges them into the stored map by id, so a comment fetched
     * again replaces its old copy; duplicate ids within one response would make toMap throw and
     * fail the task.
     */
    private void updateLocalComments(MementoPullEntriesCommand3.PullEntriesResult result) throws IOException, MementoAPI.MementoRequestException{
        long localCommentsTime = Database.DB.getLastLibraryCommentTime(library.getUuid());
        if(localCommentsTime < result.getLastCommentTime()){
            List<EntryCommentModel3> comments = MementoAPI.GET.listComments(library.getUuid(), localCommentsTime);
            Map<Long, EntryCommentModel3> localComments = Database.DB.getLibraryComments(library.getUuid());
            localComments.putAll(comments.stream().collect(Collectors.toMap(o -> o.id, o -> o)));
            Database.DB.commit();
            // Refreshes the cache only after the commit, so the cache is rebuilt from the merged
            // comments.
            LibrariesCommentsCache.GET.refresh(library.getUuid());
        }
    }

    /**
     * Refetches the team when none is stored or the stored version is older, e.g. stored version 3
     * against server version 4; the stored team keeps usernames plus the version the team call
     * returned, and every member's profile is overwritten by username.
     */
    private void updateLibraryTeam(MementoPullEntriesCommand3.PullEntriesResult result) throws IOException, MementoAPI.MementoRequestException {
        Map<String, LibraryTeam> librariesUsers = Database.DB.librariesUsers();
        LibraryTeam team = librariesUsers.get(library.getUuid());
        if(team == null || team.getVersion() < result.getTeamVersion()){
            MementoGetLibraryTeamCommand3.GetLibraryTeamResult users = MementoAPI.GET.listLibraryUsers(library.getUuid());
            team = new LibraryTeam(users.getTeamUsers().stream().map(UserProfileModel3::getUsername).collect(Collectors.toSet()), users.getTeamVersion());
            librariesUsers.put(library.getUuid(), team);

            Map<String, UserProfileModel3> userProfiles = Database.DB.userProfiles();
            users.getTeamUsers().forEach(u -> userProfiles.put(u.getUsername(), u));

            Database.DB.commit();
        }
    }

    /**
     * Runs only when the local workplace version is behind; private nodes are applied before
     * shared ones, and the new workplace version itself is stored later in succeeded().
     */
    private void updateLibraryWorkplace(MementoPullEntriesCommand3.PullEntriesResult result) throws IOException, MementoAPI.MementoRequestException{
        if(library.getWorkplaceVersion() < result.getWorkplaceVersion()){
            MementoGetLibraryWorkplaceCommand3.GetWorkplaceResult workplace = MementoAPI.GET.pullWorkplace(library.getUuid(), library.getModelVersion(), library.getWorkplaceVersion());
            updateLibraryWorkplace(workplace.getNodes(), false);
            updateLibraryWorkplace(workplace.getSharedNodes(), true);
        }
    }

    /**
     * Each key is "type.subkey": key "a.b" splits into ["a", "b"] with subkey "b", and key "a"
     * gives a null subkey; segments after the second are ignored. Types missing from
     * WorkplaceHelper.nodes are passed over, a "ghost" value deletes the node, and any other value
     * is parsed and saved through a fresh no-argument instance.
     */
    protected void updateLibraryWorkplace(Map<String, String> nodes, boolean shared){
        for(Map.Entry<String, String> me : nodes.entrySet()){
            try {
                String keys[] = me.getKey().split("\\.");
                Class<? extends WorkplaceLibraryNodeBase> workplaceNodeClass = WorkplaceHelper.nodes.get(keys[0]);
                if (workplaceNodeClass != null) {
                    WorkplaceLibraryNodeBase workplaceNode = workplaceNodeClass.newInstance();
                    String secondKey = keys.length > 1 ? keys[1] : null;
                    if("ghost".equals(me.getValue())) workplaceNode.delete(secondKey);
                    else {
                        workplaceNode.parse(me.getValue(), secondKey, library.getUuid(), shared);
                        workplaceNode.save();
                    }
                }
            }
            catch (Exception e){
                // nodes that fail to load are skipped
            }
        }
    }

    @Override
    protected void failed() {
        // Request errors get handling here, and any other failure posts its own text as the sync
        // error.
        if(getException() instanceof MementoAPI.MementoRequestException){
            MementoAPI.MementoRequestException mre = ((MementoAPI.MementoRequestException) getException());
            // Passes this same service to PullModelService.
            if(mre.isModelNotEqual()){
                new PullModelService(library, this).start();
            }
            else{
                // Replaces the stored rights with a fresh default model and persists it before the
                // error is shown; the message key is built as "sync_error." plus the server's
                // error message.
                library.setRight(new LibraryRightModel3());
                library.persist();
                LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error." + mre.getErrorMessage()));
            }
        }
        else {
            LibraryOperationEvent.postSyncError(library.getUuid(), String.valueOf(getException()));
        }
    }

    @Override
    protected void succeeded() {
        // Runs on the FX thread, after call() has already saved comments, team and workplace
        // nodes.
        super.succeeded();
        //сохранение записей
        if (getValue().getEntries().size() > 0) {
            Database.DB.mergeEntries(library, getValue().getEntries());
        }
        //сохранение версий
        if (library.getDataVersion() != getValue().getDataVersion() ||
                library.getWorkplaceVersion() != getValue().getWorkplaceVersion()) {
            library.setDataVersion(getValue().getDataVersion());
            library.setWorkplaceVersion(getValue().getWorkplaceVersion());

            // Persists only when the data or workplace version actually changed.
            library.persist();
        }

        if(getValue().getRight() != null) {
            library.setRight(getValue().getRight());
            library.persist();
        }

        // restart() lets the chained service run again even if it has already run once.
        if (nextService != null) nextService.restart();

        MementoApp.postEvent(new PullEntriesEvent(library.getUuid(), getValue().getRight(), getValue().getLastCommentTime()));
        // Without a chained service this pull ends the sync: pending entry commits start a push,
        // otherwise completion is posted.
        if(nextService == null){
            if(Database.DB.isHaveEntriesCloudCommits(library.getUuid()))
                new PushEntriesService(library).start();
            else LibraryOperationEvent.postSyncComplete(library.getUuid());
        }
    }
}
