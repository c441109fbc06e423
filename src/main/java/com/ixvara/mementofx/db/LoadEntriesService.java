/*
 * Loads one library's entries as a JavaFX Service and hands back a result holding entries, field
 * templates, an index map and comments. The background task reads the field templates first, then
 * builds entries for the status chosen by the status filter and, for favorites, keeps only
 * favorite UUIDs. If the first entry has a script field it runs calculations, then applies the
 * library filter, sorts and builds the index from the final order. The sort options, filter and
 * status filter are instance fields that the task reads when it runs. An entry UUID to select can
 * be stored and later taken once.
 */
package com.ixvara.mementofx.db;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.ScriptHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class LoadEntriesService extends Service<LoadEntriesService.LoadEntriesResult> {
    private static final Logger log = Logger.getLogger( LoadEntriesService.class.getName() );

    private String libUUID;
    private SortOptions sortOptions;
    private LibraryFilter filter;
    /**
     * A pending entry UUID to select; the atomic getAndSet lets one caller take it and reset it to
     * null in one step.
     */
    private AtomicReference<String> selectEntryUUID = new AtomicReference<>(null);

    /**
     * NORMAL is the default, which passes status 0 to entry loading and applies no favorites
     * filter.
     */
    private LibraryController.EntriesStatusFilter statusFilter = LibraryController.EntriesStatusFilter.NORMAL;

    /**
     * Filled only by the task, so every field is null until a run finishes.
     */
    public static class LoadEntriesResult {
        private List<Entry> entries;
        private Map<String, FieldTemplate> fields;
        /**
         * Built from the entries after filtering and sorting, so it matches the order of
         * getEntries.
         */
        private Map<String, Integer> entriesIndex;
        /**
         * The library's comments, newest first.
         */
        private List<EntryCommentModel3> comments;

        public List<Entry> getEntries(){
            return entries;
        }

        public Map<String, FieldTemplate> getFields(){
            return fields;
        }

        public Map<String, Integer> getEntriesIndex(){
            return entriesIndex;
        }

        public List<EntryCommentModel3> getComments(){
            return comments;
        }
    }

    public LoadEntriesService( String libUUID, SortOptions sortOptions, LibraryFilter filter ){
        this.libUUID = libUUID;
        this.sortOptions = sortOptions;
        this.filter = filter;
    }

    public void setStatusFilter(LibraryController.EntriesStatusFilter statusFilter) {
        this.statusFilter = statusFilter;
    }

    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public void setFilter(LibraryFilter filter) {
        this.filter = filter;
    }

    public void setSelectEntryUUID(String selectEntryUUID) {
        this.selectEntryUUID.set( selectEntryUUID );
    }

    /**
     * A second call returns null until setSelectEntryUUID is called again.
     */
    public String getAndClearSelectEntryUUID(){
        return selectEntryUUID.getAndSet(null);
    }

    @Override
    protected Task<LoadEntriesResult> createTask() {
        return new Task<LoadEntriesResult>() {
            @Override
            protected LoadEntriesResult call() throws Exception {
                long start = System.currentTimeMillis();
                LoadEntriesResult result = new LoadEntriesResult();
                // Templates are loaded first because entry building and the comparator both take
                // them.
                result.fields = ModelUtils.fieldsFromModels( Database.DB.fields(libUUID).values() );
                // The trash view passes 1 and every other view, favorites included, passes 0.
                result.entries = ModelUtils.entriesFromModels( Database.DB.entries( libUUID).values(),
                        result.fields.values(),
                        statusFilter == LibraryController.EntriesStatusFilter.TRASH? 1 : 0,
                        libUUID );

                // Favorites are narrowed after the status selection, keeping entries whose UUID is
                // in the library's favorites set.
                if( statusFilter == LibraryController.EntriesStatusFilter.FAVORITES ){
                    Set<String> favorites  = Database.DB.favorites(libUUID);
                    result.entries = result.entries.stream().filter( e -> favorites.contains( e.getUUID() ) )
                            .collect(Collectors.toList());
                }

                // Only the first entry's fields are checked for a script controller; when it has
                // one, calc runs over the whole list. This happens before the filter and sort, so
                // both work on the entries as calc leaves them.
                if( result.entries.size() > 0 && isHaveCalc(result.entries.get(0) ) ) {
                    long calcStart = System.currentTimeMillis();
                    new ScriptHelper().calc(result.entries);
                    log.info("Calc expressions for " + (System.currentTimeMillis() - calcStart) + " ms");
                }

                if( filter != null )
                    result.entries = filter.filter( result.entries );

                // The empty case is skipped because the comparator is built from the first entry;
                // a null comparator keeps the loaded order.
                if( result.entries.size() > 0 ){
                    Comparator<Entry> comparator = sortOptions.createComparator( result.entries.get( 0 ), result.fields );
                    if( comparator != null )
                        Collections.sort( result.entries, comparator );
                }
                result.entriesIndex = ModelUtils.createIndexMap( result.entries );
                // Sorted by editTime descending, so a comment edited at 200 comes before one
                // edited at 100.
                result.comments = Database.DB.getLibraryComments( libUUID ).values().stream()
                        .sorted( Comparator.comparingLong( (EntryCommentModel3 c) -> c.editTime ).reversed() )
                        .collect( Collectors.toList() );
                log.info( "Records been loaded from database for " + (System.currentTimeMillis() - start) + " ms" );
                return result;
            }
        };
    }

    /**
     * Returns true as soon as any field's controller is a ScriptFieldControllerBase, and false for
     * an entry with no fields.
     */
    private boolean isHaveCalc( Entry entry) {
        for( EntryField f : entry.getFields() )
            if( f.getTemplate().getController() instanceof ScriptFieldControllerBase )
                return true;
        return false;
    }
}
