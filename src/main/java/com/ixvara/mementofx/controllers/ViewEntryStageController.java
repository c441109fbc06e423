/*
 * Shows one entry in its own window: the laid-out fields, an action toolbar and a comment list.
 * init must run first; it reads the favorite flag from the database, wires the layout builder and
 * toolbar, builds the layout and loads comments. Toolbar callbacks change the entry or its
 * favorite state, start a push of the library and post ChangeEntryEvent or RefreshLibraryEvent
 * through MementoApp. onChangeEntryEvent is an event-bus handler that swaps in the updated entry
 * when its UUID matches and rebuilds the layout, title and comments.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.events.RefreshLibraryEvent;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.EntryOperationUtils;

import java.util.Collections;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.engio.mbassy.listener.Handler;

public class ViewEntryStageController extends VBox {
  public AnchorPane entryContainer;
  public ToolBar entryActionToolbar;
  public VBox entryComments;
  @FXML
  public EntryCommentsController entryCommentsController;
  @FXML
  public EntryActionToolbarController entryActionToolbarController;
  private ObservableList<EntryCommentModel3> entryCommentsList;

  private Entry entry;
  private LocalLibrary library;
  private BooleanProperty favorite;
  private EntryLayoutBuilder layoutBuilder;
  /**
   * Shared with the toolbar, which observes which entry it acts on.
   */
  private SimpleObjectProperty entryProperty;

  public void init(LocalLibrary library, Entry entry, EntryLayoutBuilder layoutBuilder) {
    this.entry = entry;
    this.library = library;
    favorite = new SimpleBooleanProperty(Database.DB.favorites(library.getUuid()).contains(
            entry.getUUID()));
    this.layoutBuilder = layoutBuilder;
    // The listener reads this.entry when it fires, so after onChangeEntryEvent it rebuilds from
    // the updated entry.
    layoutBuilder.setChangeListener(() -> entryContainer.getChildren().setAll(layoutBuilder.build(this.entry)));
    initActionToolbar(library, entry, layoutBuilder);
    entryContainer.getChildren().setAll(layoutBuilder.build(entry));

    initComments(entry);
  }

  public void initActionToolbar(LocalLibrary library, Entry entry, EntryLayoutBuilder layoutBuilder) {
    LibraryAccessManager accessManager = new LibraryAccessManager(library, FXCollections.observableArrayList(entry));
    layoutBuilder.setActionToolbarController(entryActionToolbarController);
    entryProperty = new SimpleObjectProperty(entry);
    // The binding mirrors favorite, so favorite.set in the favorite callbacks updates the toolbar.
    entryActionToolbarController.init(accessManager, entryProperty, Bindings.<Boolean>createBooleanBinding(favorite::get, favorite));
    // Both callbacks read this.entry at click time, not the init parameter; the copy is built with
    // the library's field templates.
    entryActionToolbarController.setEditCallback((e) ->  MementoApp.app.openEditEntry(library, this.entry));
    entryActionToolbarController.setCopyCallback((e) -> MementoApp.app.openEditEntry(library, this.entry.copy(ModelUtils.getFields(library.getUuid()))));
    entryActionToolbarController.setAddToFavoriteCallback(this::onAddToFavorites);
    entryActionToolbarController.setRemoveFromFavoriteCallback(this::onRemoveFrmFavorites);
    entryActionToolbarController.setDeleteCallback(this::onDeleteEntry);
    entryActionToolbarController.setRestoreCallback(this::onRestoreEntry);
  }

  private void onRestoreEntry(ActionEvent actionEvent) {
    entry.changeStatus(0);
    // reset to force listeners to see the changed entry
    entryProperty.set(null);
    entryProperty.set(entry);
    pushEntry();
    MementoApp.postEvent(new ChangeEntryEvent(entry, false));
  }

  private void onDeleteEntry(ActionEvent actionEvent) {
    // The third argument is true when the status is 1; only if delete returns a non-empty list is
    // the library pushed, the change posted and the window closed.
    if (EntryOperationUtils.delete(Collections.singletonList(entry), library, entry.getStatus() == 1).size() > 0) {
      pushEntry();
      MementoApp.postEvent(new ChangeEntryEvent(entry, false));
      ((Stage) entryContainer.getScene().getWindow()).close();
    }
  }

  private void pushEntry() {
    // A new service object is created and started on each push.
    new PushEntriesService(library).start();
  }

  private void onAddToFavorites(ActionEvent actionEvent) {
    // The favorites set from the database is wrapped in an observable set before being passed
    // along.
    EntryOperationUtils.addToFavorites(Collections.singletonList(entry), library, FXCollections.observableSet(Database.DB.favorites(library.getUuid())));
    favorite.set(true);
    MementoApp.postEvent(new RefreshLibraryEvent(library));
  }

  private void onRemoveFrmFavorites(ActionEvent actionEvent) {
    EntryOperationUtils.removeFromFavorites(Collections.singletonList(entry), library, FXCollections.observableSet(Database.DB.favorites(library.getUuid())));
    favorite.set(false);
    MementoApp.postEvent(new RefreshLibraryEvent(library));
  }

  /**
   * Loads the entry's comments from the cache, then keeps the comments pane at least max(200, 40%
   * of the parent height): a parent of 800 gives 320, one of 400 gives 200.
   */
  private void initComments(Entry entry) {
    entryCommentsList = FXCollections.observableArrayList(LibrariesCommentsCache.GET.getEntryComments(
            entry.getLibUUID(), entry.getUUID()));
    entryCommentsController.init(new SimpleObjectProperty(entry), entryCommentsList);

    ((TitledPane)entryComments.lookup("#commentsPane")).minHeightProperty().bind(
            Bindings.max(200, ((Pane)entryComments.getParent()).heightProperty().multiply(0.4f)));
  }

  @Handler
  public void onChangeEntryEvent(ChangeEntryEvent e) {
    // Matched by UUID because the event carries its own Entry object; events for other entries are
    // ignored.
    if (entry.getUUID().equals(e.getEntry().getUUID())) {
      entry = e.getEntry();
      entryContainer.getChildren().setAll(layoutBuilder.build(entry));
      ((Stage)entryContainer.getScene().getWindow()).setTitle(entry.getTitle());

      if (e.getComment() != null) {
        // New comments go to index 0, so the newest is shown first.
        entryCommentsList.add(0, e.getComment());
      }
    }
  }
}
