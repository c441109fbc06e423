/*
 * Finds the entries of a master library that link to one entry of a slave library, as a JavaFX
 * Service or synchronously through loadSync. The task picks the master library's link fields whose
 * target is the slave library, narrowed to one field when masterField is set. It scans master
 * entries with status 0 and keeps those where any chosen field links to the slave entry UUID. Only
 * those are turned into Entry objects, then passed through the optional filter and sorted. One
 * template map serves field selection, entry creation and the comparator.
 */
package com.ixvara.mementofx.db;

import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class LoadRelatedEntriesService extends Service<List<Entry>> {

    private String masterLibraryUUID;
    private String slaveLibraryUUID;
    private String slaveEntryUUID;
    private SortOptions sortOptions;
    private FieldTemplate masterField;
    private LibraryFilter filter;

    /**
     * Leaves masterField and filter null, so every link field aimed at the slave library counts
     * and nothing is filtered out.
     */
    public LoadRelatedEntriesService(String masterLibraryUUID, String slaveLibraryUUID, String slaveEntryUUID, SortOptions sortOptions){
        this.masterLibraryUUID = masterLibraryUUID;
        this.slaveLibraryUUID = slaveLibraryUUID;
        this.slaveEntryUUID = slaveEntryUUID;
        this.sortOptions = sortOptions;
    }

    /**
     * Only links made through masterField count; a filter, when given, narrows the result.
     */
    public LoadRelatedEntriesService(String masterLibraryUUID, FieldTemplate masterField, String slaveEntryUUID, SortOptions sortOptions, LibraryFilter filter){
        // The slave library is read from masterField's own settings rather than passed in.
        this(masterLibraryUUID, LinkToEntryFieldController.getSlaveLibraryUUID(masterField), slaveEntryUUID, sortOptions);
        this.masterField = masterField;
        this.filter = filter;
    }

    public LoadRelatedEntriesService(String masterLibraryUUID, FieldTemplate masterField, String slaveEntryUUID, SortOptions sortOptions){
        this(masterLibraryUUID, masterField, slaveEntryUUID, sortOptions, null);
    }

    /**
     * Loads on the calling thread.
     */
    public List<Entry> loadSync() throws Exception {
        // run executes call on this thread; get then returns its list or throws the failure
        // wrapped in an ExecutionException.
        Task<List<Entry>> task = createTask();
        task.run();
        return task.get();
    }

    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    @Override
    protected Task<List<Entry>> createTask() {
        return new Task<List<Entry>>() {
            @Override
            protected List<Entry> call() throws Exception {
                Map<String, FieldTemplate> templatesMap = ModelUtils.getFieldsMap(masterLibraryUUID);
                Collection<FieldTemplate> linkToSlaveFields = getLinkToEntryFields( templatesMap.values(), slaveLibraryUUID);
                // Entries are checked as raw models, so only status-0 entries with a matching link
                // are built into Entry objects.
                List<Entry> entries = Database.DB.entries( masterLibraryUUID ).values().stream()
                        .filter( e -> e.getStatus() == 0 && isHaveLink(e, linkToSlaveFields ))
                        .map( e -> Entry.create( e, templatesMap.values(), masterLibraryUUID))
                        .collect( Collectors.toList() );
                if( filter != null )
                    entries = filter.filter( entries );
                if( entries.size() > 0 ){
                    // The comparator comes from the first entry, hence the size check; when it is
                    // null the database order stays.
                    Comparator<Entry> comparator = sortOptions.createComparator( entries.get(0), templatesMap );
                    if( comparator != null )
                        Collections.sort( entries, comparator );
                }
                return entries;
            }

            private boolean isHaveLink( EntryModel3 entryModel, Collection<FieldTemplate> templates ) {
                for( FieldTemplate t : templates  ) {
                    // An entry with no value stored for this field number cannot link through it,
                    // so the next field is tried.
                    FieldValueModel3 fieldModel = entryModel.getFieldByNumber(t.getNumber());
                    if( fieldModel == null )
                        continue;
                    EntryField field = EntryField.create(t, fieldModel);
                    // The cast relies on getLinkToEntryFields keeping only templates whose
                    // controller is a LinkToEntryFieldController.
                    if( ((LinkToEntryFieldController)field.getTemplate().getController()).isHaveLink( field, slaveEntryUUID) )
                        return true;
                }
                return false;
            }

            private Collection<FieldTemplate> getLinkToEntryFields( Collection<FieldTemplate> templates, String slaveLibUUID ) {
                // With masterField null the middle filter passes everything, so a master library
                // with two link fields aimed at the slave library keeps both; with masterField
                // set, at most the one with its UUID stays.
                return templates.stream()
                        .filter( f -> f.getController() instanceof LinkToEntryFieldController )
                        .filter( f -> masterField == null || f.getUuid().equals(masterField.getUuid()) )
                        .filter( f -> slaveLibUUID.equals(LinkToEntryFieldController.getSlaveLibraryUUID(f) ))
                        .collect(Collectors.toList());
            }

        };
    }
}
