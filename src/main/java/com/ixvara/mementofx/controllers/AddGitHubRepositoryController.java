/*
 * A form that takes a GitHub repository URL and hands it to a callback. The given service's
 * running state switches between the progress indicator and the OK button. When the service fails,
 * its exception message appears in the error label.
 */
package com.ixvara.mementofx.controllers;

import java.util.function.Consumer;

import javafx.concurrent.Service;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class AddGitHubRepositoryController extends VBox {
	public ProgressIndicator progress;
	public TextField repositoryURL;
	public Label errorMessageLabel;
	public Button okButton;

	private Consumer<String> findCallback;

	public void init(Consumer<String> findCallback, Service service) {
		this.findCallback = findCallback;
		progress.visibleProperty().bind(service.runningProperty());

		// OK and progress take turns, so a new request cannot be sent while one is running.
		okButton.visibleProperty().bind(service.runningProperty().not());

		// Setting the handler replaces any failure handler the service already had.
		service.setOnFailed((event -> {
			errorMessageLabel.setText(service.getException().getMessage());
		}));
	}

	public void onOk(ActionEvent actionEvent) {
		// Clears the previous error before the new attempt.
		errorMessageLabel.setText("");
		findCallback.accept(repositoryURL.getText());
	}

	public void setError(String message) {
		errorMessageLabel.setText(message);
	}
}
