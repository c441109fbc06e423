package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.table.URLTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

public class URLFieldController extends StringFieldAdvController {


    @Override
    public String getCode() { return "ft_web"; }

    @Override
    public String getTitle() { return "field.type.hyperlink"; }

    @Override
    protected boolean isSingleLine(FieldTemplate fieldTemplate) {
        return true;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        String value = getStringValue(field);
        String uri = value.startsWith("http:") || value.startsWith("https:") || value.startsWith("ftp:")
                ? value : "http://" + value;

        Hyperlink hyperlink = new Hyperlink(uri);
        hyperlink.setStyle("-fx-font-size:14;");

        hyperlink.setOnAction(event -> URIUtils.openURI(uri));
        return hyperlink;
    }

    @Override
    protected Image getEditFieldImage(EntryField field) {
        return new Image("/images/controls/link-16.png");
    }


    @Override
    protected TableCell<Entry, String> createTableCell(FieldTemplate field, AutoCompletionSuggestionProvider suggestionProvider) {
        // The suggestion provider is not used here.
        return new URLTableCell<>();
    }
}
