/*
 * Decides what the current user may do in one library, from the library's owner and its rights
 * model. The owner gets every right at once; anyone else is checked against a replaceable rights
 * property and, for edit and delete, the entries passed in. Read, create, edit and delete are
 * exposed as JavaFX bindings so that UI state follows changes to the rights or the entry list.
 * Field checks use the per-field rights found by template number, and `visibleFields` filters
 * whole collections or maps with them.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Управление правами доступа в библиотеке.
 */
public class LibraryAccessManager {
    /**
     * Held in a property so the non-owner bindings recompute when `setRight` replaces the model; a
     * null value means no rights model is loaded.
     */
    private SimpleObjectProperty<LibraryRightModel3> right;
    /**
     * Captured once at construction and compared with `owner` and with entry authors.
     */
    private String user;
    /**
     * Entries whose author decides the "own entries only" rights; edit and delete bindings observe
     * this list.
     */
    private ObservableList<Entry> entries;
    private String owner;

    public LibraryAccessManager(String libUUID) {
        this(Database.DB.libraries().get(libUUID));
    }

    public LibraryAccessManager(LocalLibrary library) {
        // With an empty list, edit and delete rights of value 2 can never become true.
        this(library, FXCollections.<Entry>emptyObservableList());
    }

    public LibraryAccessManager(LocalLibrary library, ObservableList<Entry> entries) {
        owner = library.getOwner();
        this.right = new SimpleObjectProperty<>(library.getRight());
        this.user = MementoAPI.GET.getUserName();
        this.entries = entries;
    }

    public void setRight(LibraryRightModel3 right) {
        this.right.setValue(right);
    }

    public boolean isOwner() {
        return owner.equals(user);
    }

    public BooleanBinding canRead() {
        if (isOwner()) {
            // The owner and user never change, so a constant binding that observes nothing is
            // enough.
            return Bindings.createBooleanBinding(() -> true);
        }

        return Bindings.createBooleanBinding(
                () -> right.getValue() != null
                            && right.getValue().mRead != 0,
                right);
    }

    public BooleanBinding canCreate() {
        if (isOwner()) {
            return Bindings.createBooleanBinding(() -> true);
        }

        return Bindings.createBooleanBinding(() -> right.getValue() != null
                        && right.getValue().mCreate,
                right);
    }

    public BooleanBinding canEdit() {
        if (isOwner()) {
            return Bindings.createBooleanBinding(() -> true);
        }

        // `mWrite` of 1 allows editing any entry, 2 allows it only when every listed entry is the
        // user's own, and any other value denies it.
        return Bindings.createBooleanBinding(() -> {
            if (right.getValue() != null) {
                if (right.getValue().mWrite == 1) {
                    return true;
                }
                if (right.getValue().mWrite == 2
                        && entries.size() > 0 && isMyItems()) {
                    return true;
                }
            }

            return false;
        }, right, entries);
    }

    private boolean isMyItems() {
        // Stops at the first entry with a missing or different author; for entries by the user and
        // by someone else the result is false.
        for (Entry i : entries) {
            if (i.getAuthor() == null || !i.getAuthor().equals(user)) {
                return false;
            }
        }
        return true;
    }

    public BooleanBinding canDelete() {
        if (isOwner()) {
            return Bindings.createBooleanBinding(() -> true);
        }

        return Bindings.createBooleanBinding(() -> {
            if (right.getValue() != null) {
                if (right.getValue().mDelete == 1) {
                    return true;
                }
                if (right.getValue().mDelete == 2
                        && entries.size() > 0 && isMyItems()) {
                    return true;
                }
            }

            return false;
        }, right, entries);
    }

    public boolean isFieldVisible(FieldTemplate field) {
        // With no rights model loaded, every field is treated as visible.
        if (isOwner() || right.getValue() == null) {
            return true;
        }
        FieldRightModel3 fieldPemission = right.getValue().findFieldByNumber(field.getNumber());
        // Only an explicit right of 1 shows a field that has a per-field entry; any other value
        // hides it.
        return fieldPemission == null
                || fieldPemission.getRight() == 1;
    }

    public boolean isFieldVisible(EntryField field) {
        return isFieldVisible(field.getTemplate());
    }

    /**
     * withHidden also counts fields of the hidden role as visible.
     */
    public boolean isFieldVisible(FieldTemplate field, boolean withHidden) {
        return (withHidden || !field.isHidden()) && isFieldVisible(field);
    }

    public boolean isFieldEditable(FieldTemplate field) {
        if (isOwner() || right.getValue() == null) {
            return true;
        }
        FieldRightModel3 fieldPemission = right.getValue().findFieldByNumber(field.getNumber());
        // Any per-field entry, even one with right 1, makes the field read-only, so such a field
        // can be visible yet not editable.
        return fieldPemission == null;
    }

    public boolean isFieldEditable(EntryField field) {
        return isFieldEditable(field.getTemplate());
    }

    public static LibraryAccessManager get(String libUUID) {
        LocalLibrary library = Database.DB.libraries().get(libUUID);
        return new LibraryAccessManager(library);
    }

    public Collection<FieldTemplate> visibleFields(Collection<FieldTemplate> fields) {
        if (isOwner()) {
            // Returns the caller's own collection instead of a copy.
            return fields;
        }

        return fields.stream()
                .filter(this::isFieldVisible)
                .collect(Collectors.toList());
    }

    public Map<String, FieldTemplate> visibleFields(Map<String, FieldTemplate> fields) {
        if (isOwner()) {
            return fields;
        }

        // Builds a new map, so the input's iteration order may not be kept; keys come from a map
        // and so cannot clash in `toMap`.
        return fields
                .entrySet().stream()
                .filter(f -> isFieldVisible(f.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
