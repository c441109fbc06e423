package com.ixvara.mementofx.search;

import com.ixvara.mementofx.db.models.EntryField;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexableField;

/**
 * field controller can implement this interface to force field value to be included into search index
 */
public interface IIndexField {
    /**
     * The Lucene field name is the template UUID, which SearchService uses as its query fields. A
     * null value is indexed as "". Store.NO keeps it searchable but not retrievable.
     */
    default IndexableField getIndex(EntryField field){
        String indexValue = getIndexValue(field);
        return new TextField(field.getTemplate().getUuid(), indexValue != null ? indexValue : "", Field.Store.NO);
    }

    default String getIndexValue(EntryField field){
        return field.getTemplate().getController().getRawStringValue(field);
    }
}
