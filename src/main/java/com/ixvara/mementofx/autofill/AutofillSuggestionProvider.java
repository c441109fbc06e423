/*
 * Adapts an autofill source to the ControlsFX suggestion callback. Each request's user text goes
 * to the source in "text" mode, and the product list is reported to an optional listener and then
 * returned. Any exception is logged and yields an empty list, so the popup shows no suggestions
 * and the error is not passed on.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.util.Callback;

import org.controlsfx.control.textfield.AutoCompletionBinding;

public class AutofillSuggestionProvider implements Callback<AutoCompletionBinding.ISuggestionRequest, Collection<SourceProduct>> {
    private static final Logger log = Logger.getLogger(AutofillSuggestionProvider.class.getName());

    private final DesktopAutoFillSourceBase source;
    /**
     * Held as Object and cast to SourceExecutionContext on each call, so a context of the wrong
     * type fails there and is caught as an ordinary request failure.
     */
    private Object executionContext;
    private Consumer<Collection<SourceProduct>> callListener;

    public AutofillSuggestionProvider(DesktopAutoFillSourceBase source, Object executionContext) {
        this.source = source;
        this.executionContext = executionContext;
    }

    @Override
    public Collection<SourceProduct> call(AutoCompletionBinding.ISuggestionRequest param) {
        try {
            List<SourceProduct> products = source.executeRequest(param.getUserText(), "text", (DesktopAutoFillSourceBase.SourceExecutionContext) executionContext);
            // The listener sees only successful results; on an exception it is skipped.
            if (callListener != null) callListener.accept(products);
            return products;
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't execute autofill request", e);
            return Collections.emptyList();
        }
    }

    /**
     * Replaces any earlier listener and returns this so that calls can be chained.
     */
    public AutofillSuggestionProvider setCallListener(Consumer<Collection<SourceProduct>> callListener) {
        this.callListener = callListener;
        return this;
    }
}
