/*
 * Drives a JavaFX toolbar that sends the prompt text to an AI chat service and passes parsed
 * results to a caller. init builds the request service and binds the button states and handlers,
 * and it must run before onGenerate or runningProperty. onGenerate then sends the prompt along
 * with the chat history built so far. Each successful reply is parsed by the supplied formatter,
 * sent to onResult and saved as a snapshot, so undo, redo and clear can restore or reset both the
 * shown results and the history. Request and parse failures go to onError.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.ai.AiChatChoice;
import com.ixvara.ai.AiChatException;
import com.ixvara.ai.AiChatMessage;
import com.ixvara.ai.AiChatResponse;
import com.ixvara.mementofx.ai.AiRequestService;
import com.ixvara.mementofx.ai.MementoAIAssistantEndpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;

import org.apache.commons.lang3.tuple.Pair;
import org.controlsfx.control.textfield.CustomTextField;

public class AiToolbarController {
    private static final Logger log = Logger.getLogger(AiToolbarController.class.getName());
    public CustomTextField promptField;
    public Button generateButton;
    public ProgressIndicator promptProgress;
    public Button clearButton;
    public Button undoButton;
    public Button redoButton;

    private AiRequestService requestService;

    private IPromptFormatter<?> promptFormatter;

    /**
     * Holds only the first choice's message from each reply; the user prompts are not added here.
     */
    private final ObservableList<AiChatMessage> history = FXCollections.observableArrayList();
    /**
     * Stack of result/history snapshots whose top entry is the state now shown.
     */
    private final ObservableList<Pair<List<?>, List<AiChatMessage>>> undoResults =
            FXCollections.observableArrayList();
    private final ObservableList<Pair<List<?>, List<AiChatMessage>>> redoResults =
            FXCollections.observableArrayList();

    /**
     * Sent with every request; nothing in this class changes it from 0.
     */
    private int attempt = 0;


    /**
     * The controls bound here must already be set when this is called.
     */
    @SuppressWarnings("unchecked")
    public <T> void init(IPromptFormatter<T> promptFormatter, Consumer<List<T>> onResult, Consumer<Throwable> onError) {
        this.promptFormatter = promptFormatter;

        requestService = new AiRequestService(new MementoAIAssistantEndpoint(), promptFormatter.systemMessage());

        requestService.setOnSucceeded(event -> {
            final AiChatResponse response = requestService.getValue();

            String lastAnswer = response.getLastChatMessage().getContent();
            // When this check fails, no result is produced, but the prompt field is still
            // refocused below.
            if (lastAnswer != null || response.getChoices().size() > 0) {
                try {
                    history.add(response.getChoices().get(0).getMessage());

                    var result = promptFormatter.parseAiResponse(lastAnswer);
                    onResult.accept(promptFormatter.parseAiResponse(lastAnswer));

                    // The history is copied so that later changes to the live list do not alter
                    // this snapshot.
                    undoResults.add(Pair.of(result, new ArrayList<>((history))));
                    // A new result starts a new branch, so any undone states can no longer be
                    // redone.
                    redoResults.clear();
                } catch (Exception e) {
                    log.log(Level.WARNING, "Can't parse AI response", e);
                    onError.accept(new AiChatException(e.getLocalizedMessage(), e, response.getChoices().get(0).getMessage()));
                }
            }
            // Puts the prompt back in focus and selects its text so the next prompt can be typed
            // over it.
            Platform.runLater(() -> {
                promptField.requestFocus();
                promptField.selectAll();
            });
        });
        requestService.setOnFailed(event -> onError.accept(requestService.getException()));

        // Blocks sending while the prompt is empty or while a request is still running.
        generateButton.disableProperty().bind(Bindings.or(
                promptField.textProperty().isEmpty(), requestService.runningProperty()));
        promptProgress.visibleProperty().bind(requestService.runningProperty());

        promptField.editableProperty().bind(requestService.runningProperty().not());

        clearButton.disableProperty().bind(Bindings.isEmpty(history));
        clearButton.setOnAction(event -> {
            promptField.clear();
            onResult.accept(Collections.emptyList());
            history.clear();
            undoResults.clear();
            redoResults.clear();
        });

        // Needs two entries because the top entry is the current state; after popping it, the
        // entry below is restored. For example, with three results, undo moves the third to redo
        // and shows the second.
        undoButton.disableProperty().bind(Bindings.size(undoResults).lessThan(2));
        undoButton.setOnAction(event -> {
            redoResults.add(undoResults.remove(undoResults.size() - 1));

            onResult.accept((List<T>) undoResults.get(undoResults.size() - 1).getLeft());
            history.setAll(undoResults.get(undoResults.size() - 1).getRight());
        });

        redoButton.disableProperty().bind(Bindings.isEmpty(redoResults));
        // Takes the most recently undone snapshot, shows it again and makes it the current undo
        // top.
        redoButton.setOnAction(event -> {
            var redo = redoResults.remove(redoResults.size() - 1);
            onResult.accept((List<T>) redo.getLeft());

            undoResults.add(redo);
            history.setAll(redo.getRight());
        });
    }


    public void onGenerate(ActionEvent actionEvent) {
        // The first message of a conversation uses the initial prompt format; later ones use the
        // follow-up format.
        AiChatMessage chatMessage = new AiChatMessage("user",
                history.isEmpty() ?
                        promptFormatter.formatInitPrompt(promptField.getText()) :
                        promptFormatter.formatPrompt(promptField.getText())
        );

        requestService.send(new AiRequestService.AIRequest(chatMessage, history, attempt));
    }

    public ReadOnlyBooleanProperty runningProperty() {
        return requestService.runningProperty();
    }

    public interface IPromptFormatter<T> {
        String formatPrompt(String text);

        String formatInitPrompt(String text);

        String systemMessage();

        List<T> parseAiResponse(String aiResponse) throws Exception;
    }
}
