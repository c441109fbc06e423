/*
 * Runs full-text searches against the Lucene index on a single daemon thread and returns up to 100
 * matching entries loaded from the database. search either starts a fresh run or, if one is
 * running, sets the canceled flag so that run returns an empty list after its Lucene search. The
 * query parser is built once, on first search, over every indexable field of every library,
 * weighted by field role. User text has control characters stripped and gains a trailing wildcard.
 * An optional library set narrows hits through library_uuid, and searchSync runs the same path on
 * the caller's thread.
 */
package com.ixvara.mementofx.search;

import com.google.common.cache.LoadingCache;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class SearchService extends Service<List<Entry>> {
    private static final Logger log = Logger.getLogger(SearchService.class.getName());

    /**
     * Written on the caller's thread and read by the task thread, hence volatile.
     */
    private volatile String query;
    private IndexSearcher searcher;
    private MultiFieldQueryParser queryParser;
    /**
     * null means all libraries are searched.
     */
    private Set<String> librariesUUIDs = null;
    /**
     * Set by search while a run is active and cleared by start.
     */
    private volatile boolean canceled;

    public SearchService() {
        super();
        // A single thread keeps runs from overlapping, and being a daemon it does not keep the JVM
        // alive.
        setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        // Created once here, so searches see the index as it was at construction.
        searcher = Search.GET.createIndexSearcher();
    }

    @Override
    protected Task<List<Entry>> createTask() {
        return new Task<List<Entry>>() {
            @Override
            protected List<Entry> call() throws Exception {
                // Copied once so the whole run uses one value even if search changes the field
                // meanwhile.
                String currentQuery = query;
                return doSearch(currentQuery, librariesUUIDs);
            }
        };
    }


    public void setFilterAll() {
        librariesUUIDs = null;
    }

    public void setFilter(Set<String> librariesUUIDs) {
        this.librariesUUIDs = librariesUUIDs;
    }

    @Override
    public void start() {
        canceled = false;
        super.start();
    }

    public void search(String query) {
        this.query = query;
        if (!isRunning()) {
            // JavaFX's start only works from the READY state, and reset returns a finished service
            // to READY.
            reset();
            start();
        } else {
            canceled = true;
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public List<Entry> searchSync(String query) {
        this.query = query;
        return doSearch(query, librariesUUIDs);
    }


    private List<Entry> doSearch(String query, Set<String> librariesUUIDs) {
        // A null or empty query returns an empty list without touching the index.
        if (StringUtils.isEmpty(query)) return Collections.emptyList();

        // Built only once, from the fields present at the first search.
        if (queryParser == null) {
            Map<String,Float> scoringMap = getSearchFieldNamesAndScoring();
            // The field names are field template uuids, and the same map supplies each field's
            // boost.
            queryParser = new MultiFieldQueryParser(scoringMap.keySet().toArray(new String[scoringMap.size()]), Search.GET.getAnalyzer(), scoringMap);
        }

        query = customizeQuery(query);

        try {
            log.info("Searching for '" + query + "'");
            Query q = queryParser.parse(query);
            // SHOULD clauses with a minimum of one match any listed library, and FILTER restricts
            // hits without changing the score; an empty set matches nothing.
            if (librariesUUIDs != null) {

                BooleanQuery.Builder libraryQuery = new BooleanQuery.Builder();
                librariesUUIDs.stream().forEach(
                        l -> libraryQuery.add(new TermQuery(new Term("library_uuid", l)), BooleanClause.Occur.SHOULD));
                libraryQuery.setMinimumNumberShouldMatch(1);

                BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
                finalQuery.add(q, BooleanClause.Occur.MUST);
                finalQuery.add(libraryQuery.build(), BooleanClause.Occur.FILTER);
                q = finalQuery.build();
            }

            TopDocs topDocs = searcher.search(q, 100);
            log.info("Number of hits: " + topDocs.scoreDocs.length);

            // Checked after the Lucene search but before loading entries.
            if (canceled) {
                log.info("Search cancelled");
                return Collections.emptyList();
            }

            return buildSearchResult(topDocs.scoreDocs);

        } catch (Exception e) {
            log.log(Level.WARNING, "Can't perform search " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Turns the last term into a prefix query: "memo" becomes "memo*", while "memo*" and "memo "
     * are left unchanged. Strips \p{C} characters first.
     */
    private String customizeQuery(String query) {
        query = query.replaceAll("\\p{C}", "");
        StringBuilder queryBuilder = new StringBuilder(query);
        if (!query.endsWith("*") && !query.endsWith(" ")) {
            queryBuilder.append("*");
        }
        return queryBuilder.toString();
    }

    private List<Entry> buildSearchResult(ScoreDoc[] scoreDocs) throws IOException, ExecutionException {
        // One cache serves every hit of this result, so each library's fields are fetched once.
        LoadingCache<String, Collection<FieldTemplate>> librariesFields = ModelUtils.createLibrariesFieldsCache();
        return Arrays.asList(scoreDocs).stream()
                .map(d -> createSearchResultItem(librariesFields, d.doc))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }


    private Entry createSearchResultItem(LoadingCache<String, Collection<FieldTemplate>> librariesFields, int docId) {
        try {
            Document doc = searcher.doc(docId);
            String libUUID = doc.get("library_uuid");
            String entryUUID = doc.get("uuid");

            return Entry.create(Database.DB.entries(libUUID).get(entryUUID), librariesFields.get(libUUID), libUUID);
        } catch (Exception e) {
            log.log(Level.WARNING,"Can't obtain entry from lucene doc",e);
            // A null here is filtered out, so the result can hold fewer entries than there were
            // hits.
            return null;
        }
    }

    private Map<String, Float> getSearchFieldNamesAndScoring() {
        return Database.DB.libraries().values().stream()
                .flatMap(l -> ModelUtils.fieldsFromModels(Database.DB.fields(l.getUuid()).values()).values().stream())
                .filter(f -> f.getController() instanceof IIndexField)
                .collect(Collectors.toMap(FieldTemplate::getUuid, this::getFieldScore));
    }

    /**
     * The first matching role wins: title 0.8, hint 0.7, status 0.6, any other 0.5. For example, a
     * field that is both title and hint gets 0.8.
     */
    private float getFieldScore(FieldTemplate t) {
        if (t.isTitle()) {
            return 0.8f;
        }
        if (t.isHint()) {
            return 0.7f;
        }
        if (t.isStatus()) {
            return 0.6f;
        }
        return 0.5f;
    }
}
