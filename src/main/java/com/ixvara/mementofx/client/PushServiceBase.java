/*
 * Shared base for services that push local library changes; subclasses supply the task and
 * onPushSuccess. When the server rejects a push because the model or data differs, a pull service
 * is started with this push as its next service, so the push restarts once the pull has succeeded.
 * Other request errors, and other exceptions, are posted as sync errors. A successful run either
 * reports update errors, calls onPushSuccess, or calls onPushNull for a null result.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.FullStorageEvent;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;

import org.apache.commons.io.FileUtils;

public abstract class PushServiceBase extends Service<MementoPushCommand3.PushResult>  {
    /**
     * Protected so subclasses can use the library when they build their tasks.
     */
    protected LocalLibrary library;

    public PushServiceBase(LocalLibrary library){
        this.library = library;
    }

    /**
     * The argument is a resource key, not display text.
     */
    protected void postOperationEvent(String message) {
        MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString(message)));
    }

    @Override
    protected void failed() {
        if (getException() instanceof MementoAPI.MementoRequestException){
            MementoAPI.MementoRequestException mre = (MementoAPI.MementoRequestException)getException();
            if (mre.isModelNotEqual()){
                new PullModelService(library, this).start();
            }
            else if (mre.isDataNotEqual()){
                new PullEntriesService(library, this).start();
            }
            else if (mre.getErrorMessage().startsWith("too_big_file")){
                // The message has the form "too_big_file <bytes>": the second space-separated
                // token is the limit, e.g. "too_big_file 10485760" is shown as "10 MB".
                long maxFileSize = Long.parseLong(mre.getErrorMessage().split(" ")[1]);
                LibraryOperationEvent.postSyncError(library.getUuid(),
                        String.format(CommonStrings.getString("sync_error.big_file"),
                                FileUtils.byteCountToDisplaySize(maxFileSize)));
            }
            else {
                LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error."+mre.getErrorMessage()));
                // Storage-full errors also post a FullStorageEvent after the error event.
                if ("full_storage".equals(mre.getErrorMessage())){
                    MementoApp.postEvent(new FullStorageEvent());
                }
            }
        }
        else {
            LibraryOperationEvent.postSyncError(library.getUuid(), String.valueOf(getException()));
        }
    }

    @Override
    protected void succeeded() {
        // A null result skips onPushSuccess and goes to onPushNull.
        if (getValue() == null) {
            onPushNull();
            return;
        }

        // Any update error replaces the success callback; the errors are reported and
        // onPushSuccess is not called.
        if (getValue().getUpdateErrors().size() > 0){
            LibraryOperationEvent.postHaveSyncUpdateErrors(library.getUuid(), getValue().getUpdateErrors());
        }
        else
            onPushSuccess();
    }

    /**
     * Called when the task had nothing to push.
     */
    protected void onPushNull() {
    }

    protected abstract void onPushSuccess();
}
