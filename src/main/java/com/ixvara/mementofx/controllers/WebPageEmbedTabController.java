/*
 * Shows an iframe snippet that embeds the page's URL in embed mode and copies that snippet to the
 * system clipboard. The snippet text is bound to the page URL, so it stays current if the URL
 * changes.
 */
package com.ixvara.mementofx.controllers;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.event.ActionEvent;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class WebPageEmbedTabController {
    public TextArea embedCode;

    /**
     * %% produces a literal percent in the formatted output (width="100%"), and \s keeps the space
     * after the tag name that a text block would otherwise strip.
     */
    public static final String EMBED_CODE = """
        <iframe\s
          src="%s?embed=true"
          width="100%%"
          height="600"
          style="border: none;">
        </iframe>""";

    public void init(WebPagesController webPagesController, WebPagesController.WebPageModelObservable page) {
        StringBinding pageUrl = page.url(webPagesController.getCloudDescriptor());
        // pageUrl is passed as the dependency, so the snippet is reformatted whenever the URL
        // binding changes.
        embedCode.textProperty().bind(
                Bindings.createStringBinding(
                        () -> String.format(EMBED_CODE, pageUrl.get()),
                        pageUrl
                )
        );
    }

    public void onCopyEmbedButton(ActionEvent actionEvent) {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(embedCode.getText());
        clipboard.setContent(content);
    }
}
