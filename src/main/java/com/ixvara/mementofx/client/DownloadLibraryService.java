/*
 * Downloads a cloud library into the local database on a background task, then does the same for
 * its slave libraries that are not stored locally yet. For each library, it pulls the model first,
 * stores the field templates and library record, and commits. Only then does it pull the entries,
 * update the access right and data version, and persist. Progress text is published through
 * updateMessage for a bound UI.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetLibraryRightCommand3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;

public class DownloadLibraryService extends Service<Void>
{
    private static final Logger log = Logger.getLogger(DownloadLibraryService.class.getName());

    private LibraryDescriptor3 cloudDescriptor;

    public DownloadLibraryService(LibraryDescriptor3 cloudDescriptor) {
        this.cloudDescriptor = cloudDescriptor;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception
            {
                downloadLibrary(cloudDescriptor);
                // Slave UUIDs come from the model just stored. Those already present in the local
                // libraries map are skipped.
                ModelUtils.listSlaveLibrariesUUIDs(cloudDescriptor.mModel.mUUID)
                        .stream()
                        .filter(uuid -> !Database.DB.libraries().containsKey(uuid))
                        .forEach(this::downloadSlaveLibrary);
                return null;
            }

            private void downloadLibrary(LibraryDescriptor3 descriptor)
                    throws IOException, MementoAPI.MementoRequestException
            {
                String libUUID = descriptor.mModel.mUUID;

                updateMessage("Downloading structure of library...");

                // The model is pulled from version 0, so the full structure is fetched.
                MementoPullModelCommand3.PullModelResult modelResult =
                        MementoAPI.GET.pullModel(libUUID, 0, 0);

                Database.DB.fields(libUUID).putAll(modelResult.getFieldTemplates());
                LocalLibrary library = new LocalLibrary(libUUID, modelResult, descriptor.mOwner);
                library.setRight(descriptor.mRight);
                // An encryption key is set only when the server returns a non-empty AES key.
                if (StringUtils.isNotEmpty(modelResult.getAESKey())){
                    library.setLibKey(LibraryKeyItem.create(modelResult.getAESKey()));
                }
                // The library is stored and committed before entries are pulled, so it already
                // exists when putEntries writes its entries.
                Database.DB.libraries().put(libUUID, library);
                Database.DB.commit();

                updateMessage("Downloading entries...");

                MementoPullEntriesCommand3.PullEntriesResult entriesResult =
                        MementoAPI.GET.pullEntries(libUUID, modelResult.getModelVersion(), 0);
                Database.DB.putEntries(library, entriesResult.getEntries());

                // A right returned with the entries replaces the one from the descriptor; a null
                // right leaves the descriptor's right in place.
                if (entriesResult.getRight() != null) {
                    library.setRight(entriesResult.getRight());
                }
                library.setDataVersion(entriesResult.getDataVersion());
                library.persist();
            }

            private void downloadSlaveLibrary(String libUUID) {
                try
                {
                    MementoGetLibraryRightCommand3.GetLibraryRightResult slaveRight =
                            MementoAPI.GET.getRights(libUUID);
                    downloadLibrary(slaveRight.getDescriptor());
                }catch (Exception re){
                    log.log(Level.WARNING,"Can't download slave library "+libUUID, re);
                }
            }
        };
    }
}
