/*
 * Pulls a library's structure from the server in a JavaFX background task and applies it to the
 * local library record. The task posts a "syncing structure" status and requests the model using
 * the library's uuid, model version and data version. On success, cached data is dropped, field
 * templates are stored, the library's version, options, title, icon and encryption key are updated
 * and persisted, and then either the chained service is restarted or sync completion is posted. A
 * failure posts a sync error instead, so the chain stops there.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class PullModelService extends Service<MementoPullModelCommand3.PullModelResult>{
    private LocalLibrary library;
    /**
     * Raw Service restarted after a successful pull; when null, the pull itself ends the sync and
     * posts completion.
     */
    private Service nextService;

    public PullModelService(LocalLibrary library, Service pullEntriesService) {
        this.library = library;
        nextService = pullEntriesService;
    }

    @Override
    protected Task<MementoPullModelCommand3.PullModelResult> createTask() {
        return new Task<MementoPullModelCommand3.PullModelResult>() {
            @Override
            protected MementoPullModelCommand3.PullModelResult call() throws Exception {
                // Posted before the request so the status is visible while the call is in
                // progress.
                MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString("status_syncing_structure")));
                return MementoAPI.GET.pullModel(library.getUuid(), library.getModelVersion(), library.getDataVersion());
            }
        };
    }

    @Override
    protected void failed() {
        // Request errors post a localized sync error, and other exceptions post their own text.
        if (getException() instanceof MementoAPI.MementoRequestException){
            MementoAPI.MementoRequestException mre = (MementoAPI.MementoRequestException)getException();
            // The server's error message is used as a resource key suffix, so a message "X" is
            // shown as the text of "sync_error.X".
            LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error."+mre.getErrorMessage()));
        }
        else {
            LibraryOperationEvent.postSyncError(library.getUuid(), String.valueOf(getException()));
        }
    }

    @Override
    protected void succeeded() {
        super.succeeded();

        // Both caches are cleared first because they may hold data built from the old model.
        LibraryCommonCache.GET.clear(library.getUuid());
        TriggersManager.INSTANCE.clearCache(library.getUuid());

        // Templates are merged with putAll and committed before the library record itself is
        // changed.
        Database.DB.fields(library.getUuid()).putAll(getValue().getFieldTemplates());
        Database.DB.commit();

        library.setModelVersion(getValue().getModelVersion());
        library.setOptions(getValue().getLibraryOptions());
        library.setTitle(getValue().getTitle());
        library.setIconId(getValue().getIcon());

        //убираем или добавляем ключ
        if (getValue().getAESKey() != null && !library.isEncrypted()){
            library.setLibKey(LibraryKeyItem.create(getValue().getAESKey()));
            LibraryCryptManager.INSTANCE.setEncryptor(library);
        }
        else if (getValue().getAESKey() == null && library.isEncrypted()){
            library.setLibKey(null);
            LibraryCryptManager.INSTANCE.removeEncryptor(library.getUuid());
        }

        // One persist after all setters stores the version, options, title, icon and key together.
        library.persist();

        // PushServiceBase passes itself here, so a push rejected for a model mismatch runs again
        // after this pull succeeds.
        if (nextService != null)
            nextService.restart();
        else
            LibraryOperationEvent.postSyncComplete(library.getUuid());

        // Posted on every success, whether the chain continues or completion was posted.
        MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, false)).now();

    }
}
