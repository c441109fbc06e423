package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.List;

/**
 * Gives field property editors the fields of the library being edited.
 */
public interface ILibraryFieldsGetter {
    List<FieldTemplate> getFields();

    default LocalLibrary getLibrary() {
        return null;
    }

    /**
     * False where the fields are not yet a library's, as when a library is made from a CSV file.
     */
    default boolean isLibraryFields() {
        return true;
    }
}
