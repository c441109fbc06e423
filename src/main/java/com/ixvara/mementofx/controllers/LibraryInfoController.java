/*
 * Fills a grid of labels with a library's owner, creation and update times, size, file count and
 * shareable address from a LibraryDescriptor3, and can copy that address to the system clipboard.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.LibraryDescriptor3;

import java.text.DateFormat;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class LibraryInfoController extends GridPane {

    @FXML Label address;
    @FXML Label author;
    @FXML Label created;
    @FXML Label modified;
    @FXML Label size;
    @FXML Label filesCount;

    //save data
    private LibraryDescriptor3 descriptor;

    /**
     * Must be called before copyLibraryAddress, which reads the descriptor stored here.
     */
    public void option(LibraryDescriptor3 descriptor) {
        this.descriptor = descriptor;
        author.setText(descriptor.mOwner);
        // The times are epoch milliseconds, formatted with a long date and medium time in the
        // default locale.
        created.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(new Date(descriptor.mCreateTime)));
        modified.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(new Date(descriptor.mUpdateTime)));
        // Sizes are rounded down to whole units; 1,572,864 bytes shows as "1 MB".
        size.setText(FileUtils.byteCountToDisplaySize(descriptor.mSize));
        filesCount.setText(String.valueOf(descriptor.mFilesCount));

        address.setText(getAddress(descriptor));
    }

    /**
     * An alias takes precedence over a short code; when both are empty, the address is null.
     */
    public String getAddress(LibraryDescriptor3 descriptor) {
        if (!StringUtils.isEmpty(descriptor.mModel.mAlias)){
            return "http://shared-catalog.example/"+descriptor.mOwner+"/"+descriptor.mModel.mAlias;
        }
        if (!StringUtils.isEmpty(descriptor.mModel.mShorter)){
            return "http://shared-catalog.example/s/"+descriptor.mModel.mShorter;
        }
        return null;
    }

    public void copyLibraryAddress(ActionEvent actionEvent) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(getAddress(descriptor));
        clipboard.setContent(content);
    }
}
