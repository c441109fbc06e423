/*
 * Shows and sends comments for the selected entry. The FXML loader calls initialize, which sets up
 * visibility, row sizing and a background AddCommentService; init is called afterwards with the
 * selected-entry property and the shared comment list. That list is narrowed to comments whose
 * entryId matches the selected entry's UUID. Opening the pane, or changing the selection while it
 * is expanded, marks the shown comments read. Sending runs off the UI thread; on success the
 * comment goes into the comments cache and a refresh event is posted.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.ui.CommentsListCell;
import com.ixvara.mementofx.utils.TextUtils;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class EntryCommentsController extends VBox implements Initializable {
    public Button openCommentsButton;
    public TitledPane commentsPane;
    public HBox commentsCollapsedToolbar;
    public TextArea commentTextArea;
    public ListView<EntryCommentModel3> commentsListView;
    public ProgressIndicator sendProgress;
    public Button sendButton;

    /**
     * Supplied by init; markCommentRead and onSendComment read it, so init must run before the
     * user can open or send comments.
     */
    private ReadOnlyObjectProperty<Entry> selectedEntry;
    /**
     * A filtered view over the shared comment list; it feeds both the list view and the comment
     * count on the open button.
     */
    private FilteredList<EntryCommentModel3> entryComments;

    private AddCommentService addCommentService;

    public EntryCommentsController() {
    }

    public void init(ReadOnlyObjectProperty<Entry> selectedEntry, ObservableList<EntryCommentModel3> comments) {
        this.selectedEntry = selectedEntry;

        // No predicate is set here, so until the selection first changes this view holds every
        // comment in the source list.
        entryComments = new FilteredList<EntryCommentModel3>(comments);
        selectedEntry.addListener((ChangeListener<Entry>) (observable, oldValue, newValue) -> {
            // The predicate reads selectedEntry when it is evaluated, so a null selection hides
            // all comments.
            entryComments.setPredicate(comment -> selectedEntry.get() != null && selectedEntry.get().getUUID().equals(comment.entryId));
            //update readed comments
            if (commentsPane.isExpanded()){
                markCommentRead();
            }
        });

        // Passing entryComments as the dependency makes the label recompute whenever the filtered
        // view changes size.
        openCommentsButton.textProperty().bind(Bindings.createStringBinding(() -> TextUtils.plural("comments.count", entryComments.size()), entryComments));
        commentsListView.setItems(entryComments);
        commentsListView.setCellFactory(listView -> new CommentsListCell());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Binding managed to visible means a hidden node takes no layout space, so only one of the
        // pane and the collapsed toolbar occupies the area.
        commentsPane.managedProperty().bind(commentsPane.visibleProperty());
        commentsCollapsedToolbar.managedProperty().bind(commentsCollapsedToolbar.visibleProperty());

        commentsCollapsedToolbar.visibleProperty().bind(commentsPane.visibleProperty().not());
        commentsPane.setVisible(false);
        // Visibility follows expansion: collapsing the pane hides it and reveals the collapsed
        // toolbar, whose button calls openComments to expand it again.
        commentsPane.visibleProperty().bind(commentsPane.expandedProperty());

        commentTextArea.textProperty().addListener((observable, oldValue, newValue) -> {
            Text text = new Text();
            text.setFont(commentTextArea.getFont());
            //substract padding size
            text.setWrappingWidth(commentTextArea.getWidth()-7-7-4);
            // Measured before any text is set, this is the height of one empty line and serves as
            // the row height.
            Double height = text.getLayoutBounds().getHeight();
            text.setText(commentTextArea.getText());
            // The wrapped text's height divided by one line's height gives the row count; text
            // that wraps to three lines gives about 3.0, so the area grows to 3 rows.
            commentTextArea.setPrefRowCount((int) Math.round(text.getLayoutBounds().getHeight() / height));
        });
        commentTextArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
             // Ctrl+Enter sends only when there is text, matching the rule that disables the send
             // button on empty text.
             if (commentTextArea.getText().length() > 0 && sendCommentKeyComb.match(event)) {
                 onSendComment(null);
            }
        });

        // While the service runs, the progress indicator replaces the send button and the text
        // area is locked, so the message cannot be edited mid-send.
        sendButton.visibleProperty().bind(sendProgress.visibleProperty().not());
        commentTextArea.disableProperty().bind(sendProgress.visibleProperty());
        sendButton.disableProperty().bind(commentTextArea.textProperty().isEmpty());

        addCommentService = new AddCommentService();
        addCommentService.setOnSucceeded(event -> onAddComment(event));
        // The error alert shows the exception message, or an empty text when the service reports
        // no exception.
        addCommentService.setOnFailed(event -> {
            Throwable error = addCommentService.getException();
            if (error != null) error.printStackTrace();
            new Alert(Alert.AlertType.ERROR, error == null ? "" : String.valueOf(error.getMessage())).show();
        });

        sendProgress.visibleProperty().bind(addCommentService.runningProperty());
    }

    /**
     * Uses the entry stored in the service at send time, not the current selection, because the
     * selection may have changed while the request ran.
     */
    private void onAddComment(WorkerStateEvent event) {
        Entry entry = addCommentService.entry;
        // Files the new comment under the entry's library UUID and clears the input, then posts an
        // event that carries the comment and only asks for a list refresh.
        LibrariesCommentsCache.GET.add(entry.getLibUUID(), addCommentService.getValue());
        commentTextArea.setText("");
        MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false).setOnlyRefreshList(true).setComment(addCommentService.getValue())).now();
    }

    public void openComments(ActionEvent actionEvent) {
        markCommentRead();
        commentsPane.setExpanded(true);
    }

    /**
     * Does nothing without a selected entry; the database commit and the refresh event happen only
     * when ModelUtils.markCommentReads returns true.
     */
    private void markCommentRead() {
        if (selectedEntry.get() == null) return;

        if (ModelUtils.markCommentReads(selectedEntry.get().getLibUUID(), entryComments)){
            Database.DB.commit();
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(selectedEntry.get(), false).setOnlyRefreshList(true)).now();
        }
    }

    /**
     * The action event is not read, which lets the Ctrl+Enter filter call this with null.
     */
    public void onSendComment(ActionEvent actionEvent) {
        addCommentService.send(selectedEntry.get(), commentTextArea.getText());
        MementoApp.app.gaEventHit("feature", "send_comment",  null);
    }

    static final KeyCombination sendCommentKeyComb = new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_DOWN);

    /**
     * Holds the entry and message as fields that its task reads. send sets them before restart(),
     * which cancels any running task and starts a fresh one, so the latest call wins.
     */
    private static class AddCommentService extends Service<EntryCommentModel3>{
        private Entry entry;
        private String message;

        public void send(Entry entry, String message) {
            this.entry = entry;
            this.message = message;
            restart();
        }

        @Override
        protected Task<EntryCommentModel3> createTask() {
            return new Task<EntryCommentModel3>() {
                @Override
                protected EntryCommentModel3 call() throws Exception {
                    // The server assigns the comment id; the rest of the model is built locally,
                    // with the current time as both create and edit time.
                    long commentId = MementoAPI.GET.addComment(entry.getLibUUID(), entry.getUUID(), message);
                    EntryCommentModel3 comment = new EntryCommentModel3();
                    comment.createTime = new Date().getTime();
                    comment.editTime = comment.createTime;
                    comment.entryId = entry.getUUID();
                    comment.author = MementoAPI.GET.getUserName();
                    comment.message = message;
                    comment.id = commentId;
                    // The new id is added to the library's read comment ids and committed, so the
                    // sender's own comment is stored as already read.
                    Database.DB.getReadCommentIds(entry.getLibUUID()).add(commentId);
                    Database.DB.commit();
                    return comment;
                }
            };
        }
    }
}
