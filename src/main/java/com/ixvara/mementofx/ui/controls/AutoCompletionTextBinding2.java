/*
 * Text field auto-completion that shows suggestions in its own popup instead of the ControlsFX
 * one. Typing in the focused field passes the text to setUserInput; the base class fetches
 * suggestions and calls showPopup, which copies them into this popup. Picking a suggestion writes
 * its converter text into the field, fires the completion event and hides the popup.
 * ignoreInputChanges keeps that write from starting a new request. dispose detaches both field
 * listeners.
 */
package com.ixvara.mementofx.ui.controls;

import impl.org.controlsfx.skin.AutoCompletePopup;
import impl.org.controlsfx.skin.AutoCompletePopupSkin;

import java.util.Collection;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;

/**
 * Text field auto-completion whose popup subclasses can replace (createAutoCompletePopup) and which
 * shows a progress indicator while suggestions are being fetched. Suggestions come from the
 * provider as in the library's binding; a picked one is written into the field as converter text.
 */
public class AutoCompletionTextBinding2<T> extends AutoCompletionBinding<T> {
    private final AutoCompletePopup<T> popup;
    private final StringConverter<T> converter;
    private ProgressIndicator progressIndicator;
    private boolean ignoreInputChanges;

    private final ChangeListener<String> textChangeListener = (observable, oldText, newText) -> {
        // Only typing in a focused field asks for suggestions, so setting the text from code while
        // unfocused does not.
        if (getCompletionTarget().isFocused() && !ignoreInputChanges) {
            // Typing "a" shows the spinner and clearing the field hides it; showPopup and
            // hidePopup hide it once results arrive or the popup closes.
            if (progressIndicator != null) progressIndicator.setVisible(newText != null && !newText.isEmpty());
            setUserInput(newText);
        }
    };

    private final ChangeListener<Boolean> focusChangedListener = (observable, oldFocused, focused) -> {
        if (!focused) hidePopup();
    };

    public AutoCompletionTextBinding2(TextField completionTarget, Callback<ISuggestionRequest, Collection<T>> suggestionProvider, StringConverter<T> converter) {
        super(completionTarget, suggestionProvider, converter);
        this.converter = converter;
        // Called from the constructor, so an override runs before the subclass's own fields are
        // set.
        popup = createAutoCompletePopup();
        popup.setConverter(converter);
        popup.setOnSuggestion(event -> {
            // completeUserInput calls setText, which fires textChangeListener; the flag makes the
            // listener skip it, and finally clears the flag even if the handler throws.
            ignoreInputChanges = true;
            try {
                completeUserInput(event.getSuggestion());
                fireAutoCompletion(event.getSuggestion());
                hidePopup();
            } finally {
                ignoreInputChanges = false;
            }
        });
        completionTarget.textProperty().addListener(textChangeListener);
        completionTarget.focusedProperty().addListener(focusChangedListener);
    }

    protected AutoCompletePopup<T> createAutoCompletePopup() {
        return new AutoCompletePopup<>();
    }

    public void setProgressIndicator(ProgressIndicator progressIndicator) {
        this.progressIndicator = progressIndicator;
    }

    @Override
    public TextField getCompletionTarget() {
        return (TextField) super.getCompletionTarget();
    }

    @Override
    protected void showPopup() {
        if (progressIndicator != null) progressIndicator.setVisible(false);
        // The library's binding fills its own popup; its suggestions are shown in this one.
        popup.getSuggestions().setAll(getAutoCompletionPopup().getSuggestions());
        if (!popup.isShowing()) popup.show(getCompletionTarget());
        // Only this skin's node is known to be the ListView, so only then is the first suggestion
        // preselected.
        if (popup.getSkin() instanceof AutoCompletePopupSkin) {
            ((ListView<?>) popup.getSkin().getNode()).getSelectionModel().selectFirst();
        }
    }

    @Override
    protected void hidePopup() {
        if (progressIndicator != null) progressIndicator.setVisible(false);
        popup.hide();
    }

    @Override
    protected void completeUserInput(T completion) {
        String newText = converter.toString(completion);
        getCompletionTarget().setText(newText);
        // Moves the caret to the end of the new text, or to 0 when the converter gives null.
        getCompletionTarget().positionCaret(newText != null ? newText.length() : 0);
    }

    @Override
    public void dispose() {
        getCompletionTarget().textProperty().removeListener(textChangeListener);
        getCompletionTarget().focusedProperty().removeListener(focusChangedListener);
    }
}
