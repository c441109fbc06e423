/*
 * Builds a JavaFX node tree from a script-defined JsUIView tree and connects it back to the
 * script. render walks the tree recursively and dispatches on view type to create a control and
 * apply its size and tag. For choice boxes, images, text editors and checkboxes it also attaches a
 * bridge to the view, so the script can reach the node. Change and click handlers submit the
 * script function to the script executor and block until it finishes; a true result posts a
 * library reload on the FX thread. While restoring is set, these handlers call nothing.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.ui.JsUIButton;
import com.ixvara.droidbase.script.js.ui.JsUICheckbox;
import com.ixvara.droidbase.script.js.ui.JsUIChoiceBox;
import com.ixvara.droidbase.script.js.ui.JsUIImage;
import com.ixvara.droidbase.script.js.ui.JsUILayout;
import com.ixvara.droidbase.script.js.ui.JsUIPages;
import com.ixvara.droidbase.script.js.ui.JsUIText;
import com.ixvara.droidbase.script.js.ui.JsUITextEditor;
import com.ixvara.droidbase.script.js.ui.JsUIView;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.events.ReloadCurrentLibraryEvent;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.bridges.UICheckboxBridge;
import com.ixvara.mementofx.script.bridges.UIChoiceBoxBridge;
import com.ixvara.mementofx.script.bridges.UIImageBridge;
import com.ixvara.mementofx.script.bridges.UITextBridge;
import com.ixvara.mementofx.ui.theme.FontOptions;
import javafx.scene.control.skin.PaginationSkin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ScriptUIRender {
  private static final Logger log = Logger.getLogger(ScriptHelper.class.getName());

  private final JsUIView root;
  private final ExecutorService scriptExecutor;
  private final Scriptable scriptScope;

  /**
   * When true, runJavaScriptFunction returns before calling the script, so control state changes
   * made during that time reach no script function.
   */
  private boolean restoring = false;

  public ScriptUIRender(JsUIView root, ExecutorService scriptExecutor, Scriptable scriptScope) {
    this.root = root;
    this.scriptExecutor = scriptExecutor;
    this.scriptScope = scriptScope;
  }

  public void setRestoring(boolean restoring) {
    this.restoring = restoring;
  }

  public Node render() {
    return render(root);
  }

  /**
   * An unrecognized view type yields null, which the layout and pages renderers filter out of
   * their children.
   */
  private Node render(JsUIView view) {
    if (view instanceof JsUILayout) {
      return renderLayout((JsUILayout) view);
    }
    if (view instanceof JsUICheckbox) {
      return renderCheckBox((JsUICheckbox) view);
    }
    if (view instanceof JsUIButton) {
      return renderButton((JsUIButton) view);
    }
    if (view instanceof JsUITextEditor) {
      return renderTextEditor((JsUITextEditor) view);
    }
    if (view instanceof JsUIText) {
      return renderText((JsUIText) view);
    }
    if (view instanceof JsUIImage) {
      return renderImage((JsUIImage) view);
    }
    if (view instanceof JsUIChoiceBox) {
      return renderChoiceBox((JsUIChoiceBox) view);
    }
    if (view instanceof JsUIPages) {
      return renderPages((JsUIPages) view);
    }
    return null;
  }

  private Node renderChoiceBox(JsUIChoiceBox view) {
    ComboBox<String> choiceBox = new ComboBox<>();
    choiceBox.setItems(FXCollections.observableList(view.getItems()));
    choiceBox.getSelectionModel().select(view.getSelected());
    choiceBox.setMaxWidth(Double.MAX_VALUE);

    if (view.getChangeAction() != null) {
      // The listener passes the new selected index to the script. It is added after the initial
      // selection, so setting the initial value does not call the script.
      choiceBox.getSelectionModel().selectedIndexProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
        runJavaScriptFunction(view.getChangeAction(), new Integer[]{newValue.intValue()});
      });
    }
    initNode(choiceBox, view);

    view.setBridge(new UIChoiceBoxBridge(choiceBox));

    return choiceBox;
  }

  private Node renderImage(JsUIImage view) {
    ImageView imageView = new ImageView();
    // A given width or height becomes the fit size, and the image keeps its aspect ratio; with
    // neither given, the height defaults to 200 pixels.
    if (view.getWidth() != null) {
      imageView.setFitWidth(view.getWidth().intValue());
    }
    if (view.getHeight() != null) {
      imageView.setFitHeight(view.getHeight().intValue());
    }
    if (view.getWidth() == null && view.getHeight() == null) {
      imageView.setFitHeight(200);
    }
    imageView.setPreserveRatio(true);
    UIImageBridge.setImage(imageView, view.getImage());
    view.setBridge(new UIImageBridge(imageView));
    return imageView;
  }

  private Node renderText(JsUIText view) {
    Label label = new Label(view.getText());
    initNode(label, view);
    if (view.getFont() != null) {
      applyTextFont(label, view.getFont());
    }
    return label;
  }

  private void applyTextFont(Label label, JsUIText.JsUITextFont font) {
    FontOptions fontOptions = new FontOptions();
    fontOptions.familyDesktop = font.getFamily();
    // Missing font parts default to size 14, style "Regular" and color 0xffffffff; the family is
    // passed on even when null.
    fontOptions.size = font.getSize()!= null ? font.getSize().intValue() : 14;
    fontOptions.setFontStyle(font.getStyle() != null ? font.getStyle() : "Regular");
    fontOptions.color = font.getColor() != null ? font.getColor().intValue() : 0xffffffff;
    fontOptions.apply(label);
  }

  private Node renderTextEditor(JsUITextEditor view) {
    TextField textField = new TextField(view.getText());
    initNode(textField, view);
    view.setBridge(new UITextBridge(textField));
    return textField;
  }

  private Node renderButton(JsUIButton view) {
    Button button = new Button(view.getText());
    // Buttons are at least 110 wide, and an icon-only button lowers that minimum to the 24 pixel
    // icon size. initNode runs afterwards and replaces the minimum when the script gives a width.
    button.setMinWidth(110);
    if (StringUtils.isNotEmpty(view.getIcon())) {
      button.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(view.getIcon(), 24)));
      if (StringUtils.isEmpty(button.getText())) button.setMinWidth(24);
    }
    initNode(button, view);
    if (view.getClickAction() != null) {
      button.setOnAction(event -> {
        runJavaScriptFunction(view.getClickAction(), new String[]{});
      });
    }
    return button;
  }

  /**
   * Runs the function on the script executor and waits on get(), so the calling FX thread blocks
   * until the script returns. Errors, including script exceptions wrapped by get, are logged
   * rather than rethrown. Because the function runs off the FX thread, a result of Boolean.TRUE
   * posts the reload event back through runLater.
   */
  private void runJavaScriptFunction(Function clickAction, Object[] args) {
    try {
      if (restoring) return;
      scriptExecutor.submit(() -> {
        Object result = clickAction.call(Context.getCurrentContext(), scriptScope, clickAction.getParentScope(), args);
        if (Boolean.TRUE.equals(result)) {
          Platform.runLater(() -> MementoApp.app.getEventBus().post(new ReloadCurrentLibraryEvent()).now());
        }
      }).get();
    } catch (Exception e) {
      log.log(Level.SEVERE, "Can't execute java script function", e);
    }
  }

  private Node renderCheckBox(JsUICheckbox view) {
    CheckBox checkBox = new CheckBox(view.getText());
    checkBox.setSelected(view.getChecked());
    if (view.getChangeAction() != null) {
      // The new checked state is passed to the script; as with the choice box, the listener is
      // added after the initial state is set, so that initial value calls nothing.
      checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
        runJavaScriptFunction(view.getChangeAction(), new Boolean[]{newValue});
      });
    }
    initNode(checkBox, view);
    view.setBridge(new UICheckboxBridge(checkBox));
    return checkBox;
  }

  private Node renderLayout(JsUILayout view) {
    // Orientation 0 gives a horizontal box and any other value a vertical one, both with 5 pixel
    // spacing.
    Pane layout = (view.getOrientation() == 0 ? new HBox(5) : new VBox(5));
    initNode(layout, view);
    // Children are rendered recursively in their script order, and unsupported ones are skipped.
    view.getChildren().stream()
      .map(this::render)
      .filter(Objects::nonNull).forEach(v -> {
      layout.getChildren().add(v);
    });
    return layout;
  }

  private Node renderPages(JsUIPages view) {
    // Every page is rendered up front, and the page factory returns the prebuilt node for each
    // index, so the page count equals the number of renderable children.
    List<Node> nodes = new ArrayList<>(view.getChildren().stream().map(this::render)
      .filter(Objects::nonNull).collect(Collectors.toList()));
    Pagination pagination = new Pagination(nodes.size());
    // The skin is set explicitly so it exists right away; page info and arrows are hidden through
    // the skin's CSS properties before display.
    pagination.setSkin(new PaginationSkin(pagination));
    pagination.setStyle("-fx-page-information-visible: false; -fx-arrows-visible: false;");
    pagination.setPageFactory(nodes::get);
    return pagination;
  }

  /**
   * A width sets both the preferred and the minimum width, so a layout cannot squeeze the control
   * below it; a height sets only the preferred height, and the tag becomes the node id.
   */
  private void initNode(Region node, JsUIView jsView) {
    if (jsView.getWidth() != null) {
      node.setPrefWidth(jsView.getWidth().intValue());
      node.setMinWidth(jsView.getWidth().intValue());
    }
    if (jsView.getHeight() != null) {
      node.setPrefHeight(jsView.getHeight().intValue());
    }
    if (jsView.getTag() != null) node.setId(jsView.getTag());
  }

}
