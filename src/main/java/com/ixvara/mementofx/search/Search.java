/*
 * A singleton enum wrapping a Lucene index kept in the app directory's "index" folder. init must
 * run first, since it opens the directory and creates the StandardAnalyzer that every writer and
 * query parser uses. Each write opens its own IndexWriter and closes it in finally, so no writer
 * is held between calls, and IOExceptions are rethrown as RuntimeException. Documents are keyed by
 * an untokenized uuid field, and updates delete by that uuid before adding again.
 */
package com.ixvara.mementofx.search;

import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

public enum Search {
    GET;

    private FSDirectory indexDir;
    private Analyzer analyzer;


    public void init() {
        try {
            indexDir = FSDirectory.open(Paths.get(new File(SystemUtils.getAppDir(), "index").getPath()));
            analyzer = new StandardAnalyzer();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lucene allows only one open writer per directory, so every caller closes the returned writer
     * in finally.
     */
    private IndexWriter openWrite() throws IOException {
        return new IndexWriter(indexDir, new IndexWriterConfig(analyzer)) ;
    }

    public void deleteAll() {
        IndexWriter writer = null;
        try {
            writer = openWrite();
            // The deletion is committed when the writer is closed in finally.
            writer.deleteAll();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally{
            IOUtils.closeQuietly(writer);
        }
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * A reader is a point-in-time view, so the returned searcher does not see later writes.
     */
    public IndexSearcher createIndexSearcher() {
        try {
            return new IndexSearcher(DirectoryReader.open(indexDir));
        } catch (IndexNotFoundException inf){
            try {
                openWrite().close();
                return new IndexSearcher(DirectoryReader.open(indexDir));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } catch (IOException e){
            throw new RuntimeException(e);
        }
    }

    public void index(String libUUID, Collection<EntryModel3> entries) {
        IndexWriter writer = null;
        try {
            writer = openWrite();

            // Field templates are loaded once and reused for every entry written through this one
            // writer.
            Collection<FieldTemplate> fields = ModelUtils.fieldsFromModels(Database.DB.fields(libUUID).values()).values();
            for(EntryModel3 e : entries) {
                indexModel(libUUID, writer, fields, e);
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally{
            IOUtils.closeQuietly(writer);
        }

    }

    private void indexModel(String libUUID, IndexWriter writer, Collection<FieldTemplate> fields, EntryModel3 entry) {
        try {
            // Deleting by uuid first makes re-indexing replace a document rather than duplicate
            // it.
            writer.deleteDocuments(new Term("uuid", entry.getUUID()));
            // Entries with status 2 are only removed, never added back.
            if (entry.getStatus() != 2) {
                writer.addDocument(createDocument(libUUID, Entry.create(entry, fields, libUUID), new LibraryAccessManager(libUUID)));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void index(String libUUID, Entry entry) {
        IndexWriter writer = null;
        try {

            writer = openWrite();

            Document doc = createDocument(libUUID, entry, new LibraryAccessManager(libUUID));
            writer.deleteDocuments(new Term("uuid", entry.getUUID()));
            writer.addDocument(doc);

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally{
            IOUtils.closeQuietly(writer);
        }

    }

    /**
     * Like index(libUUID, entry), one writer for all entries: bulk edit passes entries already in
     * the index, so each is deleted by uuid before it is added again.
     */
    public void batchIndex(String libUUID, Collection<Entry> entries) {
        // One access manager is shared by all entries of the batch.
        LibraryAccessManager lam = new LibraryAccessManager(libUUID);
        IndexWriter writer = null;
        try {

            writer = openWrite();
            for (Entry e : entries) {
                writer.deleteDocuments(new Term("uuid", e.getUUID()));
                writer.addDocument(createDocument(libUUID, e, lam));
            }


        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally{
            IOUtils.closeQuietly(writer);
        }

    }

    public void delete(List<Entry> entries) {
        IndexWriter writer = null;
        try {
            writer = openWrite();
            // All uuids are deleted in a single call; an empty list passes an empty array.
            writer.deleteDocuments(entries.stream().map(e->new Term("uuid", e.getUUID())).toArray(Term[]::new));

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally{
            IOUtils.closeQuietly(writer);
        }

    }

    /**
     * StringField is not tokenized, so uuid, library_uuid and __title__ match only exact whole
     * values. Other fields are added only if their controller implements IIndexField, the value is
     * non-empty, and the access manager reports the field visible.
     */
    private  Document createDocument(String libUUID, Entry entry, LibraryAccessManager lam) {
        Document doc = new Document();
        doc.add(new StringField("uuid", entry.getUUID(), Field.Store.YES));
        doc.add(new StringField("library_uuid", libUUID, Field.Store.YES));
        doc.add(new StringField("__title__", entry.getTitle(), Field.Store.YES));
        entry.getFields().stream()
                .filter(f-> (f.getTemplate().getController() instanceof IIndexField) && !f.isEmptyValue() && lam.isFieldVisible(f))
                .forEach(f-> doc.add(((IIndexField)f.getTemplate().getController()).getIndex(f)));
        return doc;
    }

}
