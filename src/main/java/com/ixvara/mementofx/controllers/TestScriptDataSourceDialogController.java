/*
 * Provides a dialog pane for trying out an autofill data source. Typing in the query field asks
 * the source for suggestions. Each received batch of suggestions, each chosen suggestion and each
 * record logged by the trigger script scope is prepended to the output list. init must run after
 * queryField and outputList are set, because it builds the source and the execution context that
 * the suggestion provider and the completion handler share. The log handler stays registered on
 * the static log until removeLogHandler is called.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.AutofillCompletionTextBinding;
import com.ixvara.mementofx.autofill.AutofillExtraRequestService;
import com.ixvara.mementofx.autofill.AutofillSuggestionProvider;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.ui.controls.AutoCompletionTextBinding2;

import java.util.Collection;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.CustomTextField;

public class TestScriptDataSourceDialogController extends VBox {
    public CustomTextField queryField;
    public ListView<String> outputList;
    /**
     * New entries are inserted at index 0, so the list shows the latest output first; init binds
     * it to outputList.
     */
    private ObservableList<String> logs = FXCollections.observableArrayList();
    private DesktopAutoFillSourceBase source;
    private Object executionContext;

    private AutofillCompletionTextBinding binding;

    /**
     * Log records can be published from any thread, so formatting and insertion are deferred to
     * the JavaFX application thread with Platform.runLater.
     */
    private Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            Platform.runLater(() -> logs.add(0, TriggersController.logFormatter.format(record)));
        }

        @Override
        public void flush() {

        }

        @Override
        public void close() throws SecurityException {

        }
    };

    public void init(AutofillRules autofillRules, String libUUID){
        source = DesktopAutoFillSourceBase.getSource(autofillRules);
        // libUUID is looked up in the database's libraries; the resulting context is reused by
        // every suggestion request and every extra request.
        executionContext = source.createExecutionContext(autofillRules, Database.DB.libraries().get(libUUID));

        binding = new AutofillCompletionTextBinding(queryField, source, new SuggestionProvider(source, executionContext));
        binding.setOnAutoCompleted(completionEvent -> onCompletion(completionEvent));

        outputList.setItems(logs);

        // While registered, this handler keeps the controller reachable from the static log and
        // keeps receiving its records.
        TriggerScriptScope.log.addHandler(logHandler);
    }

    private void onCompletion(AutoCompletionTextBinding2.AutoCompletionEvent<SourceProduct> event) {
        // When the source needs an extra request, the selection is printed only after that service
        // succeeds; if it fails, nothing is printed.
        if(source.isHaveExtraRequest(executionContext)){
            AutofillExtraRequestService extraRequest = new AutofillExtraRequestService(source, event.getCompletion(), executionContext);
            extraRequest.setOnSucceeded(workerStateEvent -> {
                printProduct(event.getCompletion());
            });
            extraRequest.start();
        }else{
            printProduct(event.getCompletion());
        }
    }

    private void printProducts(Collection<SourceProduct> products){
        // An empty result logs a single "Received: empty" entry instead of a header with no lines.
        if(products.size() == 0){
            logs.add(0, "Received: empty");
        }else {
            StringBuilder str = new StringBuilder("Received:\n");
            for(SourceProduct p : products){
                // Each product becomes one line such as [name:Milk, price:2], built from its
                // values map in iteration order.
                str.append("[").append(p.getValues().entrySet().stream().map(e -> e.getKey() + ":" +e.getValue()).collect(Collectors.joining(", "))).append("]");
                str.append("\n");
            }
            logs.add(0, str.toString());
        }
    }

    private void printProduct(SourceProduct p){
        StringBuilder str = new StringBuilder("Selected: ");
        str.append("[").append(p.getValues().entrySet().stream().map(e -> e.getKey() + ":" +e.getValue()).collect(Collectors.joining(", "))).append("]");
        logs.add(0, str.toString());
    }

    public void onClearOutput(ActionEvent actionEvent) {
        logs.clear();
    }

    public void removeLogHandler(){
        TriggerScriptScope.log.removeHandler(logHandler);
    }

    private class SuggestionProvider extends AutofillSuggestionProvider{

        SuggestionProvider(DesktopAutoFillSourceBase source, Object executionContext) {
            super(source, executionContext);
        }

        @Override
        public Collection<SourceProduct> call(AutoCompletionBinding.ISuggestionRequest param) {
            Collection<SourceProduct> result = super.call(param);
            Platform.runLater(() -> printProducts(result));
            return result;
        }
    }
}
