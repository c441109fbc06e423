/*
 * Runs a source's extra request for one product on a JavaFX Service background task. The task
 * returns nothing, so any effect comes from executeExtraRequest itself, which does nothing in the
 * base class.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class AutofillExtraRequestService extends Service<Void> {
    private DesktopAutoFillSourceBase source;
    private SourceProduct product;
    private Object executionContext;

    public AutofillExtraRequestService(DesktopAutoFillSourceBase source, SourceProduct product, Object executionContext) {
        this.source = source;
        this.product = product;
        this.executionContext = executionContext;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // If the context is not a SourceExecutionContext, the cast throws and the task
                // fails, as it does on an IOException.
                source.executeExtraRequest(product, (DesktopAutoFillSourceBase.SourceExecutionContext) executionContext);
                return null;
            }
        };
    }

}
