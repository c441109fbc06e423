/*
 * Runs the dialog for claiming a web page subdomain through a background service. take clears any
 * earlier error and starts the service with the lowercased, trimmed text. On success, the
 * service's value goes to the listener set by init. On failure, a message goes into errorLabel,
 * which init makes visible only while it has text. initialize registers both handlers, so it must
 * run before take.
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

    public void take(){
        errorLabel.setText(null);
        service.take(subdomain.getText().toLowerCase().trim());
    }

    public BooleanBinding getDisableOK(){
        // OK stays disabled while a request runs or while the text has 3 characters or fewer. For
        // example, "abcd" (4 characters) enables it. The length is measured before trimming.
        return Bindings.or(service.runningProperty(),
                Bindings.createBooleanBinding(() -> subdomain.getText().length() <= 3, subdomain.textProperty()));
    }

    public void init(Consumer<String> listener){
        this.listener = listener;
        errorLabel.visibleProperty().bind(errorLabel.textProperty().isNotEmpty());
        subdomain.requestFocus();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
            service.setOnSucceeded(workerStateEvent -> {
                if (listener != null) listener.accept(service.getValue());
            });
            service.setOnFailed(workerStateEvent -> {
                Throwable exception = service.getException();
                if (exception instanceof MementoAPI.MementoRequestException mementoRequestException && "limit_exceeded".equals(mementoRequestException.getErrorMessage())) {
                    errorLabel.setText(CommonStrings.getString("web.page.subdomain.limit_exceeded"));
                } else {
                    errorLabel.setText(CommonStrings.getString("web.page.subdomain.error"));
                }
            });
    }
}
