/*
 * Singleton that uploads local files to the server. needUpload records one task per file in the
 * database map keyed by file UID, then run queues a ManagerTask on a single daemon thread. Each
 * ManagerTask walks the stored tasks in QUEUE state and uploads each file as multipart form data.
 * It posts progress and sync events, removes the task on success or marks it ERROR on failure, and
 * finally starts a GetStorageService. Because tasks live in the database, run can resume queued
 * work after a restart.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.ExponentialBackOff;
import com.google.common.net.UrlEscapers;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.CloudFileTaskItem;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;

public enum  CloudFilesManager
{
    GET;
    private static final Logger log = Logger.getLogger(CloudFilesManager.class.getName());
    /**
     * One transport shared by all uploads, as the Google HTTP client expects.
     */
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    /**
     * A single thread means ManagerTasks run one after another, never in parallel. As a daemon, it
     * does not keep the JVM alive on exit.
     */
    private ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cloud-files-manager");
        t.setDaemon(true);
        return t;
    });

    /**
     * A later call for the same mUID overwrites the earlier task. The local file path is the files
     * root joined with the model's relative mPath.
     */
    public void needUpload(String libUUID, List<FieldValueModel3.LocalFileModel3> localFileModels)
    {
        localFileModels.stream().forEach(lf -> {
            CloudFileTaskItem item =  Database.DB.cloudFilesTasks()
                    .put(lf.mUID, new CloudFileTaskItem(libUUID, lf, new File(FilesFieldControllerBase.getLocalFilesRootDir().getPath()+File.separator+lf.mPath)));
        });
        run();
    }

    /**
     * Each call with pending tasks queues another ManagerTask. Extra runs find nothing left in
     * QUEUE state once earlier runs have handled it.
     */
    public void run()
    {
        if (!Database.DB.cloudFilesTasks().isEmpty()){
            exec.submit(new ManagerTask());
        }
    }

    /**
     * After shutdown, the queued tasks still finish, but a later run throws
     * RejectedExecutionException from submit.
     */
    public void stop(){
        exec.shutdown();
    }

    private static class ManagerTask extends Task
    {
        /**
         * The last percentage posted for the current upload. It is reset to -1 per file so the 0%
         * status is always sent.
         */
        private long lastSendStatusPercent;

        @Override
        protected Object call() throws Exception
        {
            // Only QUEUE tasks are handled; RUNNING and ERROR entries are left as stored.
            Database.DB.cloudFilesTasks().values().stream()
                .filter(t -> t.getState() == CloudFileTaskItem.TaskState.QUEUE)
                .forEach(t -> {
                    if (t.getType() == CloudFileTaskItem.TaskType.UPLOAD)
                        uploadFileTask(t);
                    else
                        downloadFileTask(t);
                });
            new GetStorageService().start();
            return null;
        }

        private void downloadFileTask(CloudFileTaskItem taskItem) {
            //TODO implement me
        }


        /**
         * Posts a status event only when the whole-number percentage changes. For example, 512 of
         * 2048 bytes gives 25, and later callbacks still at 25% post nothing.
         */
        private boolean sendFileUploadingStatus(CloudFileTaskItem taskItem, long transferred, long size){
            long percent = (transferred * 100)/size;

            if (percent != lastSendStatusPercent){
                String text = CommonStrings.getString("status.uploading_file")
                        +" "+taskItem.getFile().getName()+" "+percent+"% ( "+ FileUtils.byteCountToDisplaySize(transferred)+" / "+FileUtils.byteCountToDisplaySize(size)+" )";
                lastSendStatusPercent = percent;
                MementoApp.postEvent(new LibraryOperationEvent(taskItem.getLibUUID(), true, text));
                return true;
            }
            return false;
        }

        private void uploadFileTask(CloudFileTaskItem taskItem){

            File file = taskItem.getFile();
            // File.length returns 0 for an empty or missing file. Forcing at least 1 keeps the
            // percentage division from dividing by zero.
            long fileSize = Math.max(taskItem.getFile().length(), 1);
            lastSendStatusPercent = -1;
            log.info("Began upload file ("+taskItem.getLocalFileModel().mUID+"): "+file.getPath()+" size "+fileSize);
            sendFileUploadingStatus(taskItem, 0, fileSize);

            // The stored item is replaced with a RUNNING copy. The local taskItem stays unchanged
            // and is used for the later state changes.
            changeTaskState(taskItem, CloudFileTaskItem.TaskState.RUNNING);

            FileUploadContent fileContent = new FileUploadContent(
                    URLConnection.guessContentTypeFromName(file.getName()), file);

            fileContent.setUploadProgress(bytes -> sendFileUploadingStatus(taskItem, bytes, fileSize));

            HttpResponse response = null;
            MultipartFormDataContent multipart = new MultipartFormDataContent();
            multipart.addPart(new MultipartContent.Part(fileContent), "file", file.getName());
            HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory();

            try {
                // The library UUID is sent Base64-encoded and then form-escaped, so characters
                // such as +, / and = survive in the query string.
                String uploadURL = MementoAPI.GET.getMementoServerUrl()+"/blob/upload2?uid="+taskItem.getLocalFileModel().mUID.toString()
                        +"&lib="+ UrlEscapers.urlFormParameterEscaper()
                        .escape(Base64.getEncoder().encodeToString(taskItem.getLibUUID().getBytes()));
                HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(uploadURL), multipart);

                // Failed responses and I/O errors are retried with exponential back-off, up to 5
                // retries. A read timeout of 60 seconds applies to each attempt.
                request.setUnsuccessfulResponseHandler(
                        new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff()));
                request.setIOExceptionHandler(
                        new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
                request.setReadTimeout(60*1000);
                request.setNumberOfRetries(5);


                // The Google client's execute throws HttpResponseException on a non-success status
                // by default. Reaching the next line therefore means the upload was accepted.
                response = request.execute();
                int statusCode = response.getStatusCode();
                log.info("File upload successfully");

                // On success the task is deleted from the database, so it will not be picked up
                // again.
                removeTask(taskItem);
                LibraryOperationEvent.postSyncComplete(taskItem.getLibUUID());
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't upload file", e);
                // On failure the task stays in the database as ERROR, and the sync shows the error.
                changeTaskState(taskItem, CloudFileTaskItem.TaskState.ERROR);
                LibraryOperationEvent.postSyncError(taskItem.getLibUUID(), String.valueOf(e));
            }
            finally {
                // The response is released whether or not the upload succeeded; an error while
                // disconnecting is ignored.
                if (response != null)
                    try {response.disconnect();}catch (IOException ignore){}
            }
        }

        /**
         * Items are replaced by a copy carrying the new state, rather than changed in place.
         */
        private void changeTaskState(CloudFileTaskItem taskItem, CloudFileTaskItem.TaskState taskState)
        {
            Database.DB.cloudFilesTasks().put(taskItem.getLocalFileModel().mUID,
                    new CloudFileTaskItem(taskItem, taskState));
        }

        private void removeTask(CloudFileTaskItem taskItem)
        {
            Database.DB.cloudFilesTasks().remove(taskItem.getLocalFileModel().mUID);
        }
    }
}
