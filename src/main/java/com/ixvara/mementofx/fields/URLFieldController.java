/*
 * Handles a hyperlink field as a single-line string field. Its card view shows the value as a
 * clickable link that opens through the application's host services. Its edit field shows a link
 * icon.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import javafx.application.HostServices;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import org.controlsfx.control.HyperlinkLabel;

public class URLFieldController extends StringFieldAdvController {

  public URLFieldController() {
  }

  @Override
  public String getCode() {
    return "ft_web";
  }

  @Override
  public String getTitle() {
    return "field.type.hyperlink";
  }

  @Override
  protected boolean isSingleLine(FieldTemplate template) {
    return true;
  }

  @Override
  public Node createCardView(EntryField field, Pane parent) {
    final String value = getStringValue(field);
    String url = value;
    // values without a known scheme are opened as http links
    if (!url.startsWith("http:") && !url.startsWith("https:") && !url.startsWith("ftp:")) {
      url = "http://" + value;
    }
    // HyperlinkLabel renders bracketed text as a link, so the whole URL becomes one clickable
    // span.
    HyperlinkLabel label = new HyperlinkLabel("["+url+"]");
    // The lambda needs an effectively final copy, because url may be reassigned above.
    final String finalUrl = url;
    label.setOnAction(event -> {
      HostServices hostServices = MementoApp.app.getHostServices();
      hostServices.showDocument(finalUrl);
    });
    return label;
  }

  @Override
  protected Image getEditFieldImage(EntryField field) {
    return new Image("/images/controls/link-16.png");
  }
}
