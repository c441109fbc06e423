package com.ixvara.mementofx.ui.controls;

import javafx.concurrent.Worker;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.web.WebView;

/**
 * Shows HTML in a web view whose height follows the height of the loaded document, so the card
 * scrolls instead of the view.
 */
public class WebViewFitContent extends Region {
    private final WebView webView = new WebView();

    public WebViewFitContent(String content) {
        // No height until the document is loaded and measured.
        setPrefHeight(0);
        webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
            if (state == Worker.State.SUCCEEDED) fitHeight();
        });
        webView.widthProperty().addListener((observable, oldWidth, width) -> {
            if (webView.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED) fitHeight();
        });
        webView.getEngine().loadContent(content != null ? content : "");
        getChildren().add(webView);
    }

    private void fitHeight() {
        Object height = webView.getEngine().executeScript("document.documentElement.scrollHeight");
        if (height instanceof Number) {
            setPrefHeight(((Number) height).doubleValue() + 20);
            requestLayout();
        }
    }

    @Override
    protected void layoutChildren() {
        layoutInArea(webView, 0, 0, getWidth(), getHeight(), 0, HPos.CENTER, VPos.CENTER);
    }
}
