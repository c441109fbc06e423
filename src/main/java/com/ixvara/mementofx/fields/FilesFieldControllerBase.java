package com.ixvara.mementofx.fields;

import com.google.common.net.UrlEscapers;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.droidbase.utils.MD5;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.FileFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.dialog.ProgressDialog;
import org.mozilla.javascript.Scriptable;

public abstract class FilesFieldControllerBase extends FieldControllerURIBase implements IImportedField {
    public static final String LOCAL_STORAGE_FILE_SCHEME = "ms";
    private final static Logger log = Logger.getLogger(ImageFieldController.class.getName());

    //virtual schema to identify files stored in application directory

    public static File getLocalFilesRootDir() {
        return new File(SystemUtils.getAppDir(), "files");
    }

    /**
     * Each field template gets its own folder, root/<library hash>/<template hash>. The folder is
     * created on demand so callers can write into it straight away.
     */
    protected File getLocalFieldFilesDir(EntryField field) {
        File dir = new File(getLocalFilesRootDir().getPath() + File.separator + getLocalFieldFilesPathEndpoint(field, File.separator));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private String getLocalFieldFilesPathEndpoint(EntryField field, String separator) {
        // Both segments are the decimal form of int hash codes, so either one can start with a
        // minus sign.
        return String.valueOf(field.getTemplate().getLibUUID().hashCode()) + separator +
                String.valueOf(field.getTemplate().getUuid().hashCode());
    }

    protected URI copyFileToLocalStorage(EntryField field, File file) throws IOException {
        File dir = getLocalFieldFilesDir(field);
        File destFile = new File(dir, file.getName());
        // If a file with the same name and identical content already exists, it is reused without
        // copying. Otherwise a free numbered name is chosen: for example, if report.pdf differs,
        // the copy becomes report.1.pdf, or report.2.pdf when that name is also taken.
        if (destFile.exists()) { //we have file with same name
            if (FileUtils.contentEquals(file, destFile)) {
                return createLocalStorageUri(field, destFile);
            }
            destFile = getAlternativeFileName(dir, destFile.getName(), 1);
        }

        // The true flag keeps the source file's last-modified date on the copy.
        FileUtils.copyFile(file, destFile, true);
        return createLocalStorageUri(field, destFile);
    }

    @Override
    public URI customizeURIForSave(EntryField field, URI uri) {
        //if it is local file - copy it to local storage and set it instead
        if (isFileUri(uri)) {
            File file = new File(uri.getPath());
            // Missing files and files the field already tracks as remote keep their original URI.
            // If the copy fails, a warning is logged and the file: URI is returned unchanged.
            if (file.exists() && field.findRemoteFile(uri.getPath()) == null) {
                try {
                    return copyFileToLocalStorage(field, file);
                } catch (IOException e) {
                    log.log(Level.WARNING, "Can't copy file " + uri.getPath() + " to local storage", e);
                }
            }
        }
        return uri;
    }

    protected URI createLocalStorageUri(EntryField field, File file) {
        return URI.create(LOCAL_STORAGE_FILE_SCHEME + ":///" +  getLocalFieldFilesPathEndpoint(field, "/") + "/" +
                UrlEscapers.urlPathSegmentEscaper().escape(file.getName()));
    }

    protected boolean isFileUri(URI uri) {
        return StringUtils.equals(uri.getScheme(), "file");
    }

    protected boolean isLocalStorageUri(URI uri) {
        return StringUtils.equals(uri.getScheme(), LOCAL_STORAGE_FILE_SCHEME);
    }

    protected File getFileByLocalStorageUri(URI uri) {
        File root = getLocalFilesRootDir();
        File file = new File(root.getPath() + File.separator + uri.getPath());
        // After normalization, a path such as "/../x" falls outside the root and is rejected. The
        // exception propagates through createLocalFileModels, the exporter and the script value.
        Path rootPath = root.toPath().toAbsolutePath().normalize();
        if (!file.toPath().toAbsolutePath().normalize().startsWith(rootPath)) {
            throw new IllegalArgumentException("Local storage path is outside of files directory: " + uri);
        }
        return file;
    }

    protected File getCloudFileLocalCopy(EntryField field, CloudURL cloudURL) {
        return new File(getLocalFieldFilesDir(field), FilenameUtils.getName(cloudURL.path));
    }

    private File getAlternativeFileName(File dir, String originalFileName, int index) {
        String newFileName = FilenameUtils.removeExtension(originalFileName) + "." + index + "." +
                FilenameUtils.getExtension(originalFileName);
        File fileDest = new File(dir, newFileName);
        if (fileDest.exists()) {
            // Recurses with the next index until it finds a name that does not exist yet.
            return getAlternativeFileName(dir, originalFileName, index + 1);
        }
        return fileDest;
    }

    public List<FieldValueModel3.LocalFileModel3> createLocalFileModels(EntryField field) {
        // Keeps only ms URIs whose file still exists. Each one becomes a model holding the decoded
        // URI path, the file's MD5 sum and its length.
        return getListURI(field).stream().filter((u) -> isLocalStorageUri(u) && getFileByLocalStorageUri(u).exists()).map((u) -> {
            FieldValueModel3.LocalFileModel3 lf = new FieldValueModel3.LocalFileModel3(u.getPath());
            File file = getFileByLocalStorageUri(u);
            lf.prepare(MD5.getInstance().md5sum(file), file.length());
            return lf;
        }).collect(Collectors.toList());
    }

    protected void openFile(File file) {
        try {
            // If the desktop cannot open the file, the fallback selects it in Windows Explorer. On
            // other systems nothing happens, and any exception is swallowed.
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            tryShowFileInExplorer(file);
        }
    }

    private void tryShowFileInExplorer(File file) {
        try {
            if(System.getProperty("os.name").startsWith("Windows"))
            {
                Runtime.getRuntime().exec("explorer.exe /select,\"" + file.getPath() + "\"");
            }
        } catch (Exception e) {
        }
    }

    protected void downloadFile(EntryField field,  CloudURL cloudURL, File toFile) {
        // The blob URL is built for the field's library, and the cloud URL's recorded size
        // supplies the progress total.
        downloadFile(cloudURL.getBlobURL(field.getTemplate().getLibUUID()), cloudURL.getSize(), toFile);
    }

    protected void downloadFile(String fileUrl, long size, File toFile) {
        // A new Service is built on every call. Its task streams the download on a background
        // thread, while the handlers set below run on the JavaFX application thread.
        Service<Void> service = new Service<>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<>() {
                    @Override
                    protected Void call() throws Exception {
                        updateMessage(CommonStrings.getString("please_wait"));

                        URL url = new URL(fileUrl);
                        try (BufferedInputStream bis = new BufferedInputStream(url.openStream())) {
                            try (FileOutputStream fis = new FileOutputStream(toFile)) {
                                try (BufferedOutputStream bos = new BufferedOutputStream(fis, 1024)) {
                                    byte[] data = new byte[1024];
                                    int read = 0, totalRead = 0;
                                    long contentLength = size;
                                    // Copies in 1 KB chunks until end of stream or cancellation,
                                    // and reports progress against the expected size rather than
                                    // the actual stream length.
                                    while ((read = bis.read(data, 0, 1024)) > 0 && !isCancelled()) {
                                        totalRead += read;
                                        bos.write(data, 0, read);
                                        updateProgress(totalRead, contentLength);
                                        updateMessage(FileUtils.byteCountToDisplaySize(totalRead) +
                                                " / " + FileUtils.byteCountToDisplaySize(contentLength));
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // A failed download leaves no partial file. Rethrowing moves the
                            // service to the failed state, which triggers the error alert.
                            toFile.delete();
                            throw e;
                        }
                        // A cancelled download also removes its partial file. A cancelled service
                        // does not reach the succeeded state, so the file is not opened.
                        if (isCancelled()) {
                            toFile.delete();
                        }
                        return null;
                    }
                };
            }
        };
        ProgressDialog progress = new ProgressDialog(service);
        progress.setTitle(CommonStrings.getString("file.downloading"));
        progress.setHeaderText(toFile.getName());
        progress.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        // Closing the progress dialog, including with its Cancel button, cancels the running
        // download.
        progress.setOnCloseRequest((event) -> service.cancel());
        service.setOnSucceeded((event) -> openFile(toFile));
        service.setOnFailed((event) -> {
            Throwable error = service.getException();
            log.log(Level.WARNING, "Can't download file " + toFile.getName(), error);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(toFile.getName());
            // Shows the exception message, or just the file name when the service recorded no
            // exception.
            alert.setContentText(error != null ? String.valueOf(error.getMessage()) : toFile.getName());
            alert.showAndWait();
        });
        service.start();
    }

    protected void showBigFileLimitDialog(File file, long maxFileLength) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setContentText(String.format(CommonStrings.getString("file.max_size_limit_message"),
                file.getName() + " (" + FileUtils.byteCountToDisplaySize(file.length()) + ")", FileUtils.byteCountToDisplaySize(maxFileLength)));
        alert.setTitle(file.getName());
        alert.showAndWait();
    }

    protected void addFile(EntryField field, Pane childPane, File file) {
        // A file exactly at the limit is accepted; only strictly larger files get the warning
        // dialog.
        if (file.length() > MementoApp.app.getMementoServerProfile().maxOneFileSize) {
            showBigFileLimitDialog(file, MementoApp.app.getMementoServerProfile().maxOneFileSize);
        } else {
            addFileToChildPane(field, childPane, file);
        }
    }

    protected void addFileToChildPane(EntryField field, Pane childPane, File file) {
        ObservableList<Node> nodes = getChildContainerNodes(childPane);
        // The new card is appended with its index equal to the current node count.
        nodes.add(createCardEditNode(field, file.toURI(), childPane, nodes.size()));
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Node node = super.createCardEdit(field, parent);
        optionFilesDrag(field, node);
        return node;
    }

    private void optionFilesDrag(EntryField field, Node node) {
        // Drag over surface
        node.setOnDragOver((event) -> {
            Dragboard db = event.getDragboard();
            // Offers a link transfer only when the dragboard holds files the subclass accepts, so
            // a drop reaches this node only after that check.
            if (db.hasFiles() && isFilesSupported(db.getFiles())) {
                event.acceptTransferModes(TransferMode.LINK);
            } else {
                event.consume();
            }
        });

        // Dropping over surface
        node.setOnDragDropped((event) -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasFiles()) {
                // The drop reports success even when some files are refused by the size check in
                // addFile.
                success = true;
                for (File file : db.getFiles()) {
                    addFile(field, findChildContainer(node), file);
                }
            }
            event.setDropCompleted(success);
            event.consume();
        });
    }

    protected boolean isFilesSupported(List<File> files) {
        return true;
    }

    protected String getFileContentType(File file) {
        try {
            // Returns null both when the type cannot be determined and when probing fails.
            return Files.probeContentType(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public IFieldExporter getExporter() {
        return (field, options) -> {
            // Joins one export value per URI with commas, so a field with no URIs exports an empty
            // string.
            return getListURI(field).stream().map(uri -> getExportValue(field, uri)).collect(Collectors.joining(","));

        };
    }

    private String getExportValue(EntryField field, URI uri) {
        // Cloud URIs expand to a URL for the field's library, ms URIs become local file paths, and
        // any other URI is exported verbatim.
        if (isCloudUri(uri)) {
            return new CloudURL(uri).getURL(null, field.getTemplate().getLibUUID());
        } else if (isLocalStorageUri(uri)) {
            return getFileByLocalStorageUri(uri).getPath();
        } else {
            return uri.toString();
        }
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Exposes the same values as the CSV export, as a list in the script scope.
        return new ScriptableList(scope, getListURI(field).stream()
                .map(uri -> getExportValue(field, uri)).collect(Collectors.toList()));
    }

    @Override
    public IFieldParser getFieldParser() {
        return new FileFieldParser();
    }
}
