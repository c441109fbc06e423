/*
 * Fills the welcome screen: the Android how-to appears only when there are no libraries, up to
 * five recently opened libraries are listed as loaded items, and the lite banner follows the app's
 * lite flag. addRecent hands each item the current mainController, so setMainController needs to
 * run before init for those items to get it.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

@SuppressWarnings("ALL")
public class WelcomeController extends AnchorPane implements MainController.IMainControllerChildren {
  public HBox fromAndroidHowTo;
  public Hyperlink fromAndroidHowToLink;
  public VBox recentContentLayout;
  public HBox recent;
  public HBox liteVersion;

  private MainController mainController;

  public void init(boolean isHaveLibraries) {
    fromAndroidHowTo.setVisible(!isHaveLibraries);
    fromAndroidHowTo.setManaged(!isHaveLibraries);

    // The recent section shows only when it holds items, and managed follows visible so a hidden
    // section takes no space.
    recent.visibleProperty().bind(Bindings.isNotEmpty(recentContentLayout.getChildren()));
    recent.managedProperty().bind(recent.visibleProperty());

    // Libraries no longer in the database are filtered out before the limit, so deleted ones do
    // not count toward the five.
    if (isHaveLibraries) {
      // most recently accessed libraries first
      Database.DB.librariesAccessTime().
              entrySet().stream().
              sorted((o1, o2) -> Long.compare(o2.getValue(), o1.getValue())).
              filter(e -> Database.DB.libraries().containsKey(e.getKey())).
              limit(5).
              forEach(e -> this.addRecent(e.getKey()));
    }
    liteVersion.setVisible(MementoApp.app.isLite());
    liteVersion.setManaged(liteVersion.isVisible());
  }

  private void addRecent(String libUUID) {
    FXMLLoaderHelper<RecentLibraryItemController> loader = new FXMLLoaderHelper<>("/views/recent_library_item.fxml");
    loader.getController().init(Database.DB.libraries().get(libUUID), mainController);
    recentContentLayout.getChildren().add(loader.getLayout());
  }

  public void onCreateNewLibrary(ActionEvent actionEvent) {
    mainController.onNewLibrary(actionEvent);
  }

  public void onHowUploadToCloud(ActionEvent actionEvent) {
    // The image pops over anchored to the how-to link.
    ImageView image = new ImageView("/images/ui/how_upload_to_cloud.png");
    PopOver popOver = new PopOver(image);
    popOver.show(fromAndroidHowToLink);
  }

  @Override
  public void setMainController(MainController mainController) {
    this.mainController = mainController;
  }

  public void onFullVersion(ActionEvent actionEvent) {
    mainController.openUpgrade();
  }
}
