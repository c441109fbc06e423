/*
 * Shows and edits a field that holds a list of file URIs, drawing each one as a button labelled
 * with its file name. In edit mode each button gets a delete button beside it. Clicking a file
 * resolves its URI to a local or cloud copy, then opens it or downloads it. A chooser dialog adds
 * new files. Index values join the file names, and sorting is switched off.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;

import org.apache.commons.io.FilenameUtils;

public class FileFieldController extends FilesFieldControllerBase implements IIndexField
{
	private static final Logger log = Logger.getLogger(FileFieldController.class.getName());

	@Override
	public String getTitle() {
		return "field.type.file";
	}

	@Override
	protected Node createCardEditNode(EntryField field, URI uri, Pane parent, int index)
	{
		HBox hbox = new HBox(3);
		AnchorPane pane = new AnchorPane(hbox);
		hbox.setAlignment(Pos.CENTER_LEFT);
		// Reuses the view button, so clicking it in edit mode still opens the file.
		Node viewNode = createCardViewNode(field, uri, parent, index);
		hbox.getChildren().add(viewNode);

		Button deleteButton = new Button("", new ImageView("/images/toolbar/delete-16.png"));
		deleteButton.getStyleClass().add("transparent-button");
		deleteButton.setOnAction((event) -> deleteCardEditNode(parent, pane));
		hbox.getChildren().add(deleteButton);
		// The URI is stored as user data on the returned pane, and that same pane is handed to
		// deleteCardEditNode.
		pane.setUserData(uri);
		return pane;

	}

	@Override
	protected String getStringValue(URI uri) {
		// Keeps only the file name, so a path of "/docs/report.pdf" gives "report.pdf".
		return FilenameUtils.getName(getFilePath(uri));
	}

	@Override
	public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
		return FieldTitlePosition.LEFT_TOP;
	}

	@Override
	protected Node createCardViewNode(EntryField field, URI uri, Pane parent, int index)
	{
		Button button = new Button(FilenameUtils.getName(getFilePath(uri)), new ImageView("/images/toolbar/attach-16.png"));
		button.setAlignment(Pos.CENTER_LEFT);
		button.setMaxWidth(300);
		button.setOnAction((event) -> opeFile(field, uri));
		return button;
	}

	/**
	 * Resolves the URI in stages. A file URI is replaced by its cloud URI when getCloudUri returns
	 * one. A cloud URI opens its local copy, or downloads the file when that copy is absent. A
	 * local-storage URI opens its file, or falls back to the cloud URI and runs the whole
	 * resolution again. Any other URI does nothing.
	 */
	private void opeFile(EntryField field, URI uri)
	{
		if (isFileUri(uri)) {
			URI cloudUri = getCloudUri(field, uri);
			if (cloudUri != null) {
				uri = cloudUri;
			}
		}

		if (isCloudUri(uri)) {
			CloudURL cloudURL = new CloudURL(uri);
			File file = getCloudFileLocalCopy(field, cloudURL);
			if (file.exists()) {
				openFile(file);
			} else {
				downloadFile(field, cloudURL, file);
			}
		} else if (isLocalStorageUri(uri)) {

			File storageFile = getFileByLocalStorageUri(uri);
			if (storageFile.exists()) {
				openFile(storageFile);
			} else {
				URI cloudUri = getCloudUri(field, uri);
				if (cloudUri != null) {
					opeFile(field, cloudUri);
				}
			}
		}
	}

	/**
	 * Picks the path by URI kind: the path of the cloud URL, the path of the mapped local-storage
	 * file, or else the URI's own path.
	 */
	private String getFilePath(URI uri)
	{
		if (isCloudUri(uri)) {
			CloudURL cloudURL = new CloudURL(uri);
			return cloudURL.path;
		} else if (isLocalStorageUri(uri)) {
			return getFileByLocalStorageUri(uri).getPath();
		} else {
			return uri.getPath();
		}
	}

	@Override
	protected Node createCardEditNewNode(EntryField field, Pane parent)
	{
		Button choiceFileButton = new Button(CommonStrings.getString("file.choice_button"));
		choiceFileButton.setOnAction((event) -> openChoiceFileDialog(field, parent));
		choiceFileButton.setPrefWidth(140);
		return choiceFileButton;
	}

	private void openChoiceFileDialog(EntryField field, Pane parent)
	{
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(CommonStrings.getString("file.chooser_dialog_title"));
		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		customizeFileChooser(fileChooser);

		// The chooser returns null when closed without a selection, and then nothing is added.
		List<File> selectedFiles = fileChooser.showOpenMultipleDialog(parent.getScene().getWindow());
		if (selectedFiles == null) {
			return;
		}

		// New files go into the child container found under parent, not into parent itself.
		Pane childPane = findChildContainer(parent);
		for (File file : selectedFiles) {
			addFile(field, childPane, file);
		}
	}

	/**
	 * Hook for subclasses to set filters or other chooser options before the dialog is shown; it
	 * does nothing here.
	 */
	protected void customizeFileChooser(FileChooser fileChooser) {
		//override
	}

	@Override
	public String getCode() {
		return "ft_file";
	}

	@Override
	public boolean isSorted() {
		return false;
	}

	@Override
	public int compare(EntryField thisField, EntryField thatField) {
		return 0;
	}

	@Override
	public String getIndexValue(EntryField field)
	{
		List<URI> uris = getListURI(field);
		// Joins the file names with single spaces, so URIs for a.pdf and b.txt index as "a.pdf
		// b.txt".
		return uris.stream().map((u) -> FilenameUtils.getName(getFilePath(u))).collect(Collectors.joining(" "));
	}
}
