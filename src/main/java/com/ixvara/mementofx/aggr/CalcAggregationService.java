/*
 * Callers hand fields and entries to calc, which copies both and restarts the service. createTask
 * then reads those copies into locals, and the task runs AggrBuilder over whatever
 * accessManager.visibleFields returns for the fields, giving the string list that becomes the
 * service value.
 */
package com.ixvara.mementofx.aggr;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Calculates the library's aggregations over the shown entries in the background, for the fields
 * the user may see.
 */
public class CalcAggregationService extends Service<List<String>> {
    private final LibraryAccessManager accessManager;
    private Collection<FieldTemplate> fields;
    private List<Entry> entries;

    public CalcAggregationService(LibraryAccessManager accessManager) {
        this.accessManager = accessManager;
    }

    public void calc(Collection<FieldTemplate> fields, List<Entry> entries) {
        // Copies are taken so that later changes to the caller's collections can't reach a task
        // that is already running.
        this.fields = new ArrayList<>(fields);
        this.entries = new ArrayList<>(entries);
        restart();
    }

    @Override
    protected Task<List<String>> createTask() {
        // Read into locals before the task is built, so a later calc call that replaces the fields
        // can't change this task's inputs.
        final Collection<FieldTemplate> fields = this.fields;
        final List<Entry> entries = this.entries;
        return new Task<List<String>>() {
            @Override
            protected List<String> call() {
                return new AggrBuilder(accessManager.visibleFields(fields)).calc(entries);
            }
        };
    }
}
