/*
 * Drives a dialog that reserves a web page subdomain. take() sends the lowercased, trimmed text to
 * a background service, and a successful result goes to the listener given to init().
 * getDisableOK() combines the service's running flag with the text length. Failures become a
 * message in errorLabel, which init() makes visible only while it has text.
 */
package com.ixvara.mementofx.controllers;

import atlantafx.base.controls.CustomTextField;

import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.TakeWebPageSubdomainService;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class AddWebPageSubdomainDialogController implements Initializable {
    public CustomTextField subdomain;
    public Label errorLabel;

    private Consumer<String> listener;
    private final TakeWebPageSubdomainService service = new TakeWebPageSubdomainService();

    public void take() {
        // Clearing the old message hides errorLabel through the visibility binding from init(), so
        // an old error does not stay on screen during a new request.
        errorLabel.setText(null);
        service.take(subdomain.getText().toLowerCase().trim());
    }

    public BooleanBinding getDisableOK() {
        // OK is disabled while a request runs or the raw text has 3 or fewer characters. For
        // example, "abc" disables it and "abcd" enables it. Spaces count here, although take()
        // trims them.
        return Bindings.or(service.runningProperty(),Bindings.createBooleanBinding(() -> subdomain.getText().length() <= 3, subdomain.textProperty()));
    }

    public void init(Consumer<String> listener) {
        this.listener = listener;
        errorLabel.visibleProperty().bind(errorLabel.textProperty().isNotEmpty());
        subdomain.requestFocus();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        service.setOnSucceeded(workerStateEvent -> {
            // The listener stays null until init() runs, so a result that arrives before then is
            // dropped.
            if (listener != null)  {
                listener.accept(service.getValue());
            }
        });
        service.setOnFailed(workerStateEvent -> {
            var t = service.getException();
            // Only a request error whose message is "limit_exceeded" gets its own text. Every
            // other failure, including other exception types, falls through to the generic
            // message.
            if (t instanceof MementoAPI.MementoRequestException e) {
                if ("limit_exceeded".equals(e.getErrorMessage())) {
                    errorLabel.setText(CommonStrings.getString("web.page.subdomain.limit_exceeded"));
                    return;
                }
            }
            errorLabel.setText(CommonStrings.getString("web.page.subdomain.error"));
        });
    }
}
