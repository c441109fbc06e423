/*
 * Builds the edit-entry form of a library that has two fields (a title string and a page count) on
 * one page, lays it out in a 400 by 300 window and checks how wide each field's editor comes out.
 * The @BeforeAll setup must finish before the test body runs: it points the app folder at a
 * temporary directory, gives string lookup an identity function, initialises the database and
 * starts the JavaFX toolkit. The field helper stores each field template in the database before
 * the entry is created from the stored fields. All node work happens on the JavaFX thread, and the
 * measured widths come back to the test thread through a CompletableFuture.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The entry form of a one-page library, laid out in a 400 wide window as the edit-entry window does.
 */
class EntryLayoutBuilderTest {
    @TempDir
    static Path appDir;

    @BeforeAll
    static void start() {
        // The property is set before Database.DB.init() runs, so anything that reads it during
        // initialisation sees the temporary folder.
        System.setProperty(SystemUtils.APP_DIR_PROPERTY, appDir.toString());
        // String lookups get a function that returns each key unchanged, so no resource bundle is
        // loaded.
        CommonStrings.GET.init(key -> key);
        Database.DB.init();
        MementoApp.app = new MementoApp();
        try {
            // Platform.startup throws IllegalStateException when the JavaFX toolkit is already
            // running, for example after another test class in the same JVM started it; that case
            // is ignored.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    @AfterAll
    static void closeDatabase() {
        // Closing the database and clearing the property keeps later test classes in the same JVM
        // from inheriting this folder.
        Database.DB.db().close();
        System.clearProperty(SystemUtils.APP_DIR_PROPERTY);
    }

    @Test
    void editorsFillTheWindowWidthBesideTheirTitles() throws Exception {
        LocalLibrary library = new LocalLibrary(MyUUIDGenerator.generate(), "ann", "flat:folder_blue.png");
        // Field numbers 1 and 2 are the numbers the default page lists below.
        FieldTemplate title = field(library, "Title", new StringFieldController(), 1, FieldUsage.USAGE_IN_TITLE);
        FieldTemplate pages = field(library, "Pages", new IntFieldController(), 2, FieldUsage.NOT_USAGE);
        EntryPages entryPages = new EntryPages();
        entryPages.addPage(EntryPages.createDefaultPage(List.of(1, 2)));
        // The entry is made from ModelUtils.getFields for the library, so both field() calls must
        // come before this line.
        Entry entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());

        CompletableFuture<double[]> widths = new CompletableFuture<>();
        // Nodes may only be built and laid out on the JavaFX application thread.
        Platform.runLater(() -> {
            try {
                EntryLayoutBuilder builder = new EntryLayoutBuilder(entryPages, library, new EntryLayoutBuilder.EditEntryFieldBuilder(), "edit_entry_layout_type");
                AnchorPane container = new AnchorPane(builder.build(entry));
                // The container gets a scene, so CSS can be applied to it.
                new Scene(container, 400, 300);
                // Applying CSS first gives the controls their styled sizes, and resize plus layout
                // then places the children, so the widths read afterwards are the laid-out ones.
                container.applyCss();
                container.resize(400, 300);
                container.layout();
                // If getFieldNode returns something that is not a Region, the cast fails and the
                // catch below hands that exception to the test thread.
                widths.complete(new double[]{((Region) builder.getFieldNode(title.getUuid())).getWidth(),
                        ((Region) builder.getFieldNode(pages.getUuid())).getWidth()});
            } catch (Throwable t) {
                // Any failure on the JavaFX thread, assertion errors included, completes the
                // future exceptionally, so get() rethrows it instead of waiting out the timeout.
                widths.completeExceptionally(t);
            }
        });
        // get throws TimeoutException if the JavaFX task has not finished within 30 seconds.
        for (double width : widths.get(30, TimeUnit.SECONDS)) {
            // The title column takes 120 of the 400; the editor gets the rest, never less than 100.
            assertTrue(width >= 100 && width <= 400 - 120, "editor width " + width);
        }
    }

    /**
     * Creates a template with the given number and usage and puts its model into
     * Database.DB.fields under the library's UUID.
     */
    private static FieldTemplate field(LocalLibrary library, String name, FieldControllerBase controller, int number, FieldUsage usage) {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), name, controller, library.getUuid());
        template.setNumber(number);
        template.setUsage(usage);
        Database.DB.fields(library.getUuid()).put(template.getUuid(), template.createModel());
        return template;
    }
}
