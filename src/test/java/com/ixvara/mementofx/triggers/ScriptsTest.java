/*
 * Runs library scripts through TriggersManager against a database in an app folder. It covers
 * before-save triggers, list actions, computed JavaScript fields, permissions to read other
 * libraries, and error reporting. A library helper creates each library with string fields Title
 * and Status and the given triggers. Each test captures the script scope's log, so warnings and
 * exceptions raised by scripts can be asserted.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.JavaScriptFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Library scripts run through TriggersManager on Rhino against a real database.
 */
class ScriptsTest {
    /**
     * Records collect whatever the script scope logs while a test runs.
     */
    private final List<LogRecord> log = new ArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    /**
     * The app folder, database and JavaFX toolkit may already be set up by another test class in
     * the same JVM; each step skips or reuses what exists.
     */
    @BeforeAll
    static void initDatabase() throws Exception {
        if (System.getProperty(SystemUtils.APP_DIR_PROPERTY) == null)
            System.setProperty(SystemUtils.APP_DIR_PROPERTY, Files.createTempDirectory("scripts-test").toString());
        try { Database.DB.libraries(); } catch (NullPointerException | IllegalAccessError e) { Database.DB.init(); }
        try { Platform.startup(() -> {}); } catch (IllegalStateException alreadyStarted) { }
        CommonStrings.GET.init(ResourceBundle.getBundle("strings.strings")::getString);
    }

    @BeforeEach
    void captureLog() {
        // The handler is attached before each test and removed after it, so records from one test
        // don't land in another test's list.
        TriggerScriptScope.log.addHandler(handler);
    }

    @AfterEach
    void releaseLog() {
        TriggerScriptScope.log.removeHandler(handler);
    }

    /** A library "title" with string fields Title and Status and the given scripts. */
    private static LocalLibrary library(String title, Trigger... triggers) {
        // Title gets number 1 and Status number 2; a field numbered 3 added later comes after
        // both.
        LocalLibrary library = new LocalLibrary(UUID.randomUUID().toString(), "me", null);
        library.setTitle(title);
        library.getOptions().mTriggers = Trigger.toJson(List.of(triggers));
        int n = 1;
        for (String name : new String[]{"Title", "Status"}) {
            FieldTemplate t = new FieldTemplate(UUID.randomUUID().toString(), name, new StringFieldController(), library.getUuid());
            t.setNumber(n++);
            Database.DB.fields(library.getUuid()).put(t.getUuid(), t.createModel());
        }
        library.persist();
        return library;
    }

    private static Entry entry(LocalLibrary library, String title) {
        Entry e = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        e.getFieldByName("Title").getContent().setStringContent(title);
        e.persist();
        return e;
    }

    /**
     * Rebuilds the entry from its stored model, so the result shows what was saved, not the
     * in-memory object.
     */
    private static String stored(LocalLibrary library, Entry e, String field) {
        return Entry.create(Database.DB.entries(library.getUuid()).get(e.getUUID()), ModelUtils.getFields(library.getUuid()), library.getUuid())
                .getFieldByName(field).getContent().getStringContent();
    }

    private static Trigger trigger(TriggerEvents event, TriggerMoments moment, String script) {
        Trigger t = new Trigger();
        // The name is the event and moment joined by a space, such as "CREATE_ENTRY BEFORE_SAVE";
        // the error test looks for it in a log message.
        t.setName(event + " " + moment);
        t.setEvent(event.name());
        t.setMoment(moment.name());
        t.setScript(script);
        return t;
    }

    @Test
    void beforeSaveTriggerChangesTheEntryOrCancelsTheSave() {
        Trigger disabled = trigger(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE, "entry().set('Status', 'disabled')");
        // If the disabled trigger ran, it would set Status to "disabled"; the expected "new: Dune"
        // shows it was skipped.
        disabled.setEnabled(false);
        LocalLibrary library = library("Books",
                trigger(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE, "entry().set('Status', 'new: ' + entry().field('Title'))"),
                disabled,
                trigger(TriggerEvents.MODIFY_ENTRY, TriggerMoments.BEFORE_SAVE, "if (entry().field('Title') == '') cancel()"));

        Entry e = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        e.getFieldByName("Title").getContent().setStringContent("Dune");
        assertTrue(TriggersManager.INSTANCE.event(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE,
                new TriggerScriptScope(library).setEntry(e, false)));
        assertEquals("new: Dune", e.getFieldByName("Status").getContent().getStringContent());
        // The trigger changes the entry in memory but doesn't persist it.
        assertFalse(Database.DB.entries(library.getUuid()).containsKey(e.getUUID()), "the caller saves, not the script");

        // The title is still "Dune", so the cancel branch is not taken and the event returns true.
        assertTrue(TriggersManager.INSTANCE.event(TriggerEvents.MODIFY_ENTRY, TriggerMoments.BEFORE_SAVE,
                new TriggerScriptScope(library).setEntry(e, false)));
        e.getFieldByName("Title").getContent().setStringContent("");
        // With an empty title the script calls cancel(), and the event returns false.
        assertFalse(TriggersManager.INSTANCE.event(TriggerEvents.MODIFY_ENTRY, TriggerMoments.BEFORE_SAVE,
                new TriggerScriptScope(library).setEntry(e, false)));
    }

    @Test
    void actionRunsOverSelectedEntriesAndSavesThem() throws Exception {
        Trigger action = trigger(TriggerEvents.ACTION, TriggerMoments.LIST_ITEM_ENTRY_CONTEXT,
                "selectedEntries().forEach(function(e) { e.set('Status', 'read ' + e.field('Title')); });");
        LocalLibrary library = library("Reading", action);
        Entry a = entry(library, "Dune");
        Entry b = entry(library, "Emma");
        Entry untouched = entry(library, "Ulysses");

        // The library has one action for this list context.
        assertEquals(1, TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.LIST_ITEM_ENTRY_CONTEXT).size());
        ActionScriptScope scope = new ActionScriptScope(library).setSelectedEntries(List.of(a, b));
        // orElseThrow makes the test fail if no task is created for the action.
        TriggersManager.INSTANCE.createScriptActionTask(scope, action).orElseThrow().run();

        assertEquals("read Dune", stored(library, a, "Status"));
        assertEquals("read Emma", stored(library, b, "Status"));
        // Only the selected entries are changed and saved; the third keeps no Status.
        assertNull(stored(library, untouched, "Status"));
        // Saving entries from an action marks the scope as needing a push.
        assertTrue(scope.isNeedPush());
    }

    @Test
    void javaScriptFieldComputesItsValue() {
        LocalLibrary library = library("Films");
        FieldTemplate js = new FieldTemplate(UUID.randomUUID().toString(), "Label", new JavaScriptFieldController(), library.getUuid());
        // Number 3 places the computed field after Title and Status.
        js.setNumber(3);
        // The expression uses both entry().field and field: for "Alien" it gives "ALIEN" plus the
        // length 5, so "ALIEN (5)".
        js.getContent().setStringContent(ModelUtils.gson.toJson(new CalcOptions()
                .setExpression("entry().field('Title').toUpperCase() + ' (' + field('Title').length + ')'")
                .setResultType(CalcOptions.RESULT_STRING)));
        Database.DB.fields(library.getUuid()).put(js.getUuid(), js.createModel());

        Entry e = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        e.getFieldByName("Title").getContent().setStringContent("Alien");
        new ScriptHelper().calc(e);
        assertEquals("ALIEN (5)", e.getFieldByName("Label").getContent().getStringContent());
    }

    @Test
    void otherLibrariesNeedPermission() {
        LocalLibrary other = library("Authors");
        entry(other, "Herbert");
        entry(other, "Austen");
        LocalLibrary library = library("Novels",
                trigger(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE, "entry().set('Status', 'authors: ' + libByName('Authors').entries().length)"));
        Entry e = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());

        TriggersManager.INSTANCE.event(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE, new TriggerScriptScope(library).setEntry(e, false));
        // Without permission the script fails, Status stays unset, and a logged exception mentions
        // PermissionError.
        assertNull(e.getFieldByName("Status").getContent().getStringContent());
        assertTrue(log.stream().anyMatch(r -> r.getThrown() != null && r.getThrown().getMessage().contains("PermissionError")));

        TriggersPermissions permissions = new TriggersPermissions();
        permissions.getLibrariesIds().add(other.getUuid());
        // Once the Authors library is in the saved permissions, the same script counts its two
        // entries.
        TriggersManager.INSTANCE.savePermissions(library.getUuid(), permissions);
        TriggersManager.INSTANCE.event(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE, new TriggerScriptScope(library).setEntry(e, false));
        assertEquals("authors: 2", e.getFieldByName("Status").getContent().getStringContent());
    }

    @Test
    void scriptErrorsAreReported() {
        // The first script has a syntax error and the second calls a method that does not exist,
        // so each event logs one warning.
        LocalLibrary library = library("Broken",
                trigger(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE, "entry().set('Status', ;"),
                trigger(TriggerEvents.MODIFY_ENTRY, TriggerMoments.BEFORE_SAVE, "entry().nosuch()"));
        Entry e = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());

        TriggersManager.INSTANCE.event(TriggerEvents.CREATE_ENTRY, TriggerMoments.BEFORE_SAVE, new TriggerScriptScope(library).setEntry(e, false));
        TriggersManager.INSTANCE.event(TriggerEvents.MODIFY_ENTRY, TriggerMoments.BEFORE_SAVE, new TriggerScriptScope(library).setEntry(e, false));
        List<LogRecord> errors = log.stream().filter(r -> r.getLevel() == Level.WARNING && r.getThrown() != null).toList();
        assertEquals(2, errors.size());
        // The first warning comes from the create event and its message holds the trigger name;
        // the second warning's exception names the missing method.
        assertTrue(errors.get(0).getMessage().contains("CREATE_ENTRY BEFORE_SAVE"));
        assertTrue(errors.get(1).getThrown().getMessage().contains("nosuch"));
    }
}
