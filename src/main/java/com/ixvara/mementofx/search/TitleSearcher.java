/*
 * Finds one entry of one library by exact title, using a searcher and field templates loaded once
 * in the constructor. The query requires both an exact __title__ term and this library's
 * library_uuid. Both fields are untokenized, so only the whole title with the same case matches.
 * The top hit is rebuilt as an Entry from the database, and null is returned when nothing matches
 * or the search throws IOException.
 */
package com.ixvara.mementofx.search;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class TitleSearcher {
    private String libUUID;
    private IndexSearcher searcher;
    private Collection<FieldTemplate> templates;

    public TitleSearcher(String libUUID) {
        this.libUUID = libUUID;

        searcher = Search.GET.createIndexSearcher();
        templates = ModelUtils.getFields(libUUID);
    }

    public Entry find(String title) {

        Query q = createQuery(title);

        try {
            // Only one hit is requested, so when titles repeat just the top-scored entry is
            // returned.
            TopDocs topDocs = searcher.search(q, 1);
            return topDocs.scoreDocs.length > 0 ? createSearchResultItem(topDocs.scoreDocs[0].doc): null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Entry createSearchResultItem(int docId) throws IOException {
        Document doc = searcher.doc(docId);
        return Entry.create(Database.DB.entries(libUUID).get(doc.get("uuid")), templates, libUUID);
    }

    private Query createQuery(String title) {
        BooleanQuery.Builder finalQuery = new BooleanQuery.Builder();
        finalQuery.add(new TermQuery(new Term("__title__", title)), BooleanClause.Occur.MUST);
        finalQuery.add(new TermQuery(new Term("library_uuid", libUUID)), BooleanClause.Occur.MUST);
        return finalQuery.build();

    }
}
