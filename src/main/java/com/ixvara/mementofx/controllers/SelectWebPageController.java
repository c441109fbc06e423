/*
 * Dialog controller that loads web pages on a background service and lists them, with a
 * case-insensitive name filter. A double-click or the select action stores the chosen page and
 * closes the window. Cancel only closes it, so getSelectedPage stays null. Callers read the choice
 * after the window closes.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.GetWebHubService;
import com.ixvara.web.WebPageModel;

import java.net.URL;
import java.util.Comparator;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class SelectWebPageController implements Initializable {
	public ListView<WebPageModel> pagesList;
	public TextField queryField;
	public Button okButton;

	private final GetWebHubService getWebHubService = new GetWebHubService();

	public ProgressIndicator progress;

	private WebPageModel selectedPage;

	private FilteredList<WebPageModel> filteredData;
	private final ObservableList<WebPageModel> webPages = FXCollections.observableArrayList();


	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		getWebHubService.setOnSucceeded(this::onWebHubLoaded);
		pagesList.setCellFactory(lv -> new WebPageItemCell());

		// A filtered view over webPages; changing the predicate leaves the source list untouched,
		// and loaded pages appear through it.
		filteredData = new FilteredList<>(webPages, p -> true);
		pagesList.setItems(filteredData);

		pagesList.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2 && pagesList.getSelectionModel().getSelectedItem() != null) {
				selectedPage = pagesList.getSelectionModel().getSelectedItem();
				close();
			}
		});
		// Loading starts at initialization; the list stays hidden until the service stops running.
		getWebHubService.start();

		queryField.textProperty().addListener(
			(observable, oldValue, newValue) -> filteredData.setPredicate(item -> {
				// A null or empty query shows every page. Otherwise the name must contain the
				// query ignoring case, so "doc" matches "My Docs".
				if (newValue == null || newValue.isEmpty())
					return true;

				String lowerCaseFilter = newValue.toLowerCase();
				return item.getName().toLowerCase().contains(lowerCaseFilter);
			}));

		progress.visibleProperty().bind(getWebHubService.runningProperty());
		// OK stays disabled while nothing is selected, so onSelect normally stores a non-null
		// page.
		okButton.disableProperty().bind(pagesList.getSelectionModel().selectedItemProperty().isNull());
		pagesList.visibleProperty().bind(getWebHubService.runningProperty().not());
	}

	private void onWebHubLoaded(WorkerStateEvent workerStateEvent) {
		// Pages of type 2 are left out, and the rest are sorted by ascending position.
		webPages.setAll(getWebHubService.getValue().pages.stream()
				.filter(p -> p.getType() != 2)
				.sorted(Comparator.comparingInt(WebPageModel::getPosition)).toList());
	}

	public void onSelect(ActionEvent actionEvent) {
		selectedPage = pagesList.getSelectionModel().getSelectedItem();
		close();
	}

	public void onCancel(ActionEvent actionEvent) {
		close();
	}

	private void close() {
		((Stage)pagesList.getScene().getWindow()).close();
	}

	public WebPageModel getSelectedPage() {
		return selectedPage;
	}

	public static class WebPageItemCell extends ListCell<WebPageModel> {

		@Override
		protected void updateItem(WebPageModel item, boolean empty) {
			super.updateItem(item, empty);
			if (empty) {
				setText(null);
				setGraphic(null);
			}
			else {
				setText(item.getName());
				// The icon depends only on the page type.
				setGraphic(WebPagesController.createWebPageIcon(item.getType()));
			}
		}
	}
}
