/*
 * Defines the field type for a section header. It stores no value of its own and shows the
 * template title as a collapsible pane. It reports itself as never empty, never sorted or grouped,
 * and shown without a field title. Whether the pane starts collapsed is read from the template's
 * first content entry.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class SubheaderFieldController extends FieldControllerBase {
  public SubheaderFieldController() {
  }

  @Override
  public String getCode() {
    return "ft_subheader";
  }

  @Override
  public String getStringValue(EntryField field) {
    return field.getTemplate().getTitle();
  }

  @Override
  public boolean isEmptyValue(EntryField field) {
    return false;
  }

  @Override
  public Node createCardView(EntryField field, Pane parent) {
    TitledPane titledPane = new TitledPane();
    titledPane.setText(field.getTemplate().getTitle());
    VBox content = new VBox(5);
    titledPane.setContent(content);
    titledPane.setCollapsible(true);
    titledPane.setMaxWidth(Double.MAX_VALUE);
    // The pane starts expanded unless the template's first content holds the integer 1.
    titledPane.setExpanded(!isCollapsedByDefault(field.getTemplate()));
    return titledPane;
  }

  @Override
  public int compare(EntryField field1, EntryField field2) {
    // Every pair of subheaders compares equal, so sorting keeps their relative order unchanged.
    return 0;
  }

  @Override
  public String getTitle() {
    return "field.type.subheader";
  }

  public boolean isCollapsedByDefault(FieldTemplate template) {
    // Objects.equals handles a null integer content without unboxing, and null or any value other
    // than 1 means expanded; get(0) throws if the template has no contents.
    return Objects.equals(template.getContents().get(0).getIntContent(), 1);
  }

  @Override
  public boolean isSorted() {
    return false;
  }

  @Override
  public boolean isGrouped() {
    return false;
  }

  @Override
  public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
    return FieldTitlePosition.NONE;
  }

  @Override
  public FieldUsage[] listRoles() {
    return new FieldUsage[]{FieldUsage.NOT_USAGE};
  }
}
