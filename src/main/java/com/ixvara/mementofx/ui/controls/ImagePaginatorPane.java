package com.ixvara.mementofx.ui.controls;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Pagination;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

/**
 * Shows a list of image nodes one page at a time. The nodes live in getPageNodesList, not in
 * getChildren; an added node becomes the current page.
 */
public class ImagePaginatorPane extends BorderPane {
    private final ObservableList<Node> pageNodes = FXCollections.observableArrayList();
    private final Pagination pagination = new Pagination(1);
    private final Callback<Integer, Node> pageFactory = index -> index < pageNodes.size() ? pageNodes.get(index) : null;

    public ImagePaginatorPane() {
        pagination.setPageFactory(pageFactory);
        pageNodes.addListener((ListChangeListener<Node>) change -> {
            int current = pagination.getCurrentPageIndex();
            while (change.next()) {
                if (change.wasAdded()) current = change.getFrom();
            }
            pagination.setPageCount(Math.max(1, pageNodes.size()));
            // The factory is set again so the shown page is rebuilt even when its index stays.
            pagination.setPageFactory(null);
            pagination.setPageFactory(pageFactory);
            pagination.setCurrentPageIndex(Math.min(current, Math.max(0, pageNodes.size() - 1)));
        });
        setCenter(pagination);
    }

    public ObservableList<Node> getPageNodesList() {
        return pageNodes;
    }
}
