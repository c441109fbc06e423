/*
 * Links a reader library to a book library through a link field that carries a string attribute
 * named "Note". It then fires a before-save trigger whose script writes that attribute on the
 * first linked entry. The test reads the attribute from the reader entry's link field, which shows
 * the script's write reached the entry in memory before any save.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A trigger script writes an attribute of a linked entry into the master entry's link field.
 */
class LinkAttributesScriptTest {

    @BeforeAll
    static void initDatabase() throws Exception {
        // Another test class in the same JVM may have set the app folder already; a new temporary
        // folder is used only when none is set.
        if (System.getProperty(SystemUtils.APP_DIR_PROPERTY) == null)
            System.setProperty(SystemUtils.APP_DIR_PROPERTY, Files.createTempDirectory("link-attr-test").toString());
        // If the libraries call fails with a NullPointerException or an IllegalAccessError, the
        // database is initialised here; otherwise the open one is reused.
        try { Database.DB.libraries(); } catch (NullPointerException | IllegalAccessError e) { Database.DB.init(); }
        // Real display strings come from the "strings.strings" bundle, not an identity lookup.
        CommonStrings.GET.init(ResourceBundle.getBundle("strings.strings")::getString);
    }

    /**
     * Builds the template without registering it; callers put it into the library's fields when it
     * should be stored.
     */
    private static FieldTemplate field(LocalLibrary library, String name, int number, com.ixvara.mementofx.fields.FieldControllerBase controller) {
        FieldTemplate t = new FieldTemplate(UUID.randomUUID().toString(), name, controller, library.getUuid());
        t.setNumber(number);
        return t;
    }

    @Test
    void scriptSetsLinkAttribute() {
        LocalLibrary books = new LocalLibrary(UUID.randomUUID().toString(), "me", null);
        books.setTitle("Books");
        FieldTemplate title = field(books, "Title", 1, new StringFieldController());
        Database.DB.fields(books.getUuid()).put(title.getUuid(), title.createModel());
        books.persist();
        Entry dune = Entry.createEmpty(ModelUtils.getFields(books.getUuid()), books.getUuid());
        dune.getFieldByName("Title").getContent().setStringContent("Dune");
        dune.persist();

        LocalLibrary readers = new LocalLibrary(UUID.randomUUID().toString(), "me", null);
        readers.setTitle("Readers");
        Trigger t = new Trigger();
        t.setName("link attr");
        t.setEvent(TriggerEvents.CREATE_ENTRY.name());
        t.setMoment(TriggerMoments.BEFORE_SAVE.name());
        // The script takes the first entry linked in the "Books" field and sets its "Note"
        // attribute to "signed".
        t.setScript("entry().field('Books')[0].setAttr('Note', 'signed')");
        readers.getOptions().mTriggers = Trigger.toJson(List.of(t));
        LinkToEntryFieldController linkController = new LinkToEntryFieldController();
        FieldTemplate link = field(readers, "Books", 1, linkController);
        // The link field points at the books library.
        linkController.setSlaveLibraryUUID(link, books);
        FieldTemplate note = field(readers, "Note", 0, new StringFieldController());
        // "Note" is stored as an attribute template of the link and is not put into the library's
        // own fields.
        linkController.saveAttributeTemplates(link, List.of(note));
        Database.DB.fields(readers.getUuid()).put(link.getUuid(), link.createModel());
        readers.persist();

        Entry reader = Entry.createEmpty(ModelUtils.getFields(readers.getUuid()), readers.getUuid());
        // The reader links to the saved book by its id.
        reader.getFieldByName("Books").getContent().setRefs(List.of(dune.getUUID()));
        // The trigger runs on an entry that has not been persisted.
        TriggersManager.INSTANCE.event(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE,
                new TriggerScriptScope(readers).setEntry(reader, false));

        LinkToEntryFieldController.RelationAttributes attributes =
                (LinkToEntryFieldController.RelationAttributes) reader.getFieldByName("Books").getAttribute();
        // Index 0 is the first link, the one the script changed.
        assertEquals("signed", attributes.getAttributeContent(0, note, null).getStringContent());
    }
}
