/*
 * Loads each FXML view the program opens on the JavaFX thread, one at a time, with its strings
 * bundle and controllers made by reflection, and gathers every failure so they are reported
 * together. startProgram sets up the app folder, the toolkit and the objects views read before the
 * test runs. load records every controller it makes, so that after a load it can check every
 * injectable field got a node. When a load throws, the cause chain decides: a missing class of a
 * view in CONTROLLER_NOT_BUILT is skipped, an exception from a recorded controller's initialize is
 * tolerated unless it is a null pointer on an injectable field, and anything else fails.
 */
package com.ixvara.mementofx;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.resources.CommonStringResourcesProvider;
import com.ixvara.resources.CommonStrings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Loads every view the program opens, with its controller and the strings bundle: a missing fx:id,
 * handler, include or %key fails. A view listed in CONTROLLER_NOT_BUILT is reported as skipped.
 */
class ViewsLoadTest {

    /**
     * Package prefix for the controllers named in VIEWS; joined to a simple class name it gives
     * the name Class.forName loads.
     */
    private static final String C = "com.ixvara.mementofx.controllers.";

    /** View name and, where the code sets the controller itself, the controller class it sets. */
    private static final String[][] VIEWS = {
            {"login"}, {"create_account_dialog"}, {"main"}, {"welcome"}, {"recent_library_item"},
            {"library"}, {"library_list_cell", "com.ixvara.mementofx.ui.EntriesListCellView"},
            {"library_entry_grid_cell", "com.ixvara.mementofx.ui.EntriesGridCellView"},
            {"comment_list_cell", "com.ixvara.mementofx.ui.CommentsListCell$CommentsListCellView"},
            {"select_entry_list"}, {"edit_library"},
            {"edit_entry", C + "EditEntryController"}, {"edit_entry", C + "BulkEditEntriesController"},
            {"view_entry_stage"}, {"view_entry_scroll"}, {"view_entry_no_scroll"}, {"pages_option_button"},
            {"related_entries"}, {"download_library"}, {"library_info_grid"},
            {"add_autofill_data_source"}, {"add_autofill_source_field_dialog"}, {"add_dashboard_widget_dialog"},
            {"add_github_repository"}, {"add_permission_user"}, {"add_web_page_subdomain_dialog"},
            {"aggr_item_dialog"}, {"calc_field_properties", C + "CalcFieldPropertiesController"}, {"catalog"},
            {"template_list_cell"}, {"choice_items_list"}, {"choice_items_tree"},
            {"create_library_from_csv_dialog"}, {"csv_export_dialog"}, {"csv_import_dialog"},
            {"edit_autofill_options"}, {"edit_script_autofill_options"}, {"edit_field_aggregations"},
            {"edit_field_depends"}, {"edit_field_permissions"}, {"edit_script_argument_dialog"},
            {"edit_widget_dialog"}, {"shortcut_item_dialog"},
            {"embedded_object_edit_view", "com.ixvara.mementofx.ui.EmbeddedObjectEditView"},
            {"embedded_object_list_cell", "com.ixvara.mementofx.ui.EmbeddedObjectCellView"},
            {"library_filter_dialog"}, {"location_dialog"}, {"permissions"}, {"preview_entry_stage"},
            {"search"}, {"simple_field_templates_list"}, {"source_product_list_cell"}, {"triggers"},
            {"update_dialog"}, {"upgrade"}, {"users_manager"}, {"web_pages"}, {"web_site"},
            {"web_page_form_settings"}, {"web_page_view_settings"}, {"web_page_markdown_settings"},
            {"about_dialog"}, {"action_arguments_dialog"}, {"link_attributes_dialog"}, {"select_js_libraries"},
            {"share_template_dialog"}, {"select_web_page"}, {"add_depend_item_dialog"},
            {"library_filters_dialog"},
    };

    /** Views whose controller class is still left out of the build; any other missing class fails. */
    private static final Set<String> CONTROLLER_NOT_BUILT = Set.of();

    /** Views the program loads without the strings bundle. */
    private static final Set<String> NO_BUNDLE = Set.of("library_list_cell", "library_entry_grid_cell");

    /** Injectable fields a view leaves out on purpose: a markdown page has no fields chooser. */
    private static final Map<String, Set<String>> NOT_IN_VIEW = Map.of(
            "web_page_markdown_settings", Set.of("fieldSelectionController"),
            "edit_script_autofill_options", Set.of("languageChoice"));

    /**
     * Matches the JVM's detailed NullPointerException message, e.g. 'Cannot invoke ... because
     * "this.languageChoice" is null', capturing languageChoice as group 1.
     */
    private static final Pattern NULL_FIELD = Pattern.compile("because \"this\\.(\\w+)\" is null");

    @BeforeAll
    static void startProgram() throws Exception {
        // Sets the app folder property to a new temporary directory before the init calls below
        // run.
        System.setProperty("mementofx.appdir", Files.createTempDirectory("views-test").toString());
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM; that is ignored, so setup goes on either way.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        // The state MementoApp.start sets up before the first view opens.
        MementoApp.app = new MementoApp();
        MementoApp.app.getProperties().load(MementoApp.class.getResourceAsStream("/settings.properties"));
        Database.DB.init();
        Search.GET.init();
        CommonStrings.GET.init(new CommonStringResourcesProvider());
    }

    @Test
    void everyViewLoadsWithItsController() throws Exception {
        // English strings bundle: a %key a view uses that is not in it makes that view's load
        // throw, which is then reported as a failure.
        ResourceBundle bundle = ResourceBundle.getBundle("strings.strings", Locale.ENGLISH);
        List<String> failures = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (String[] view : VIEWS) {
            // The future is completed in finally, so the test thread is released as soon as a view
            // finishes, even one that threw. done.get also makes the FX thread's writes to
            // failures and skipped visible here. A stuck FX thread ends the test with a
            // TimeoutException after 30 seconds.
            CompletableFuture<Void> done = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    load(view, bundle, failures, skipped);
                } finally {
                    done.complete(null);
                }
            });
            done.get(30, TimeUnit.SECONDS);
        }
        // Skipped views are only printed; the assertion message lists every failure, one per line.
        skipped.forEach(s -> System.out.println("skipped: " + s));
        assertTrue(failures.isEmpty(), String.join("\n", failures));
    }

    private static void load(String[] view, ResourceBundle bundle, List<String> failures, List<String> skipped) {
        String name = view[0];
        // Views in NO_BUNDLE load with no resources, so a %key in them fails. getResource gives
        // null for a missing file, which shows as a null location.
        FXMLLoader loader = new FXMLLoader(ViewsLoadTest.class.getResource("/views/" + name + ".fxml"),
                NO_BUNDLE.contains(name) ? null : bundle);
        if (loader.getLocation() == null) {
            failures.add(name + ": no such view");
            return;
        }
        List<Object> controllers = new ArrayList<>();
        try {
            // When VIEWS names a class, that controller is set on the loader before loading. The
            // factory makes the controllers the view names itself and those of nested includes.
            // Every controller either path makes goes into controllers for the checks below.
            if (view.length > 1) {
                Object controller = newController(Class.forName(view[1]));
                controllers.add(controller);
                loader.setController(controller);
            }
            loader.setControllerFactory(type -> {
                Object controller = newController(type);
                controllers.add(controller);
                return controller;
            });
            loader.load();
        } catch (Throwable t) {
            // Walks to the deepest cause, stopping early at a ClassNotFoundException; e.g. a load
            // exception wrapping a reflection exception wrapping a NullPointerException yields the
            // NullPointerException.
            Throwable cause = t;
            while (cause.getCause() != null && !(cause instanceof ClassNotFoundException)) cause = cause.getCause();
            // While CONTROLLER_NOT_BUILT is empty, no view is ever skipped here.
            if (cause instanceof ClassNotFoundException && CONTROLLER_NOT_BUILT.contains(name)) {
                skipped.add(name + ": controller not in the build (" + cause.getMessage() + ")");
                return;
            }
            // The controller's initialize ran, so the view itself parsed; it may still need more of
            // the running program than this test sets up, unless it hit a field the view left out.
            if (!thrownByInitialize(cause, controllers) || nullField(cause, controllers)) {
                // Records both the outer throwable and the root cause, so the report shows where
                // loading stopped and why.
                failures.add(name + ": " + t + " / " + cause);
            }
            return;
        }
        // Reached only after a successful load. For each controller, walks up its superclasses
        // while the class name starts with com.ixvara, so library base classes are not checked.
        for (Object controller : controllers) {
            for (Class<?> c = controller.getClass(); c.getName().startsWith("com.ixvara"); c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Fields NOT_IN_VIEW lists for this view are not expected to be filled.
                    if (!isViewField(f) || NOT_IN_VIEW.getOrDefault(name, Set.of()).contains(f.getName())) continue;
                    try {
                        // Needed to read private @FXML fields. A view field still null after load
                        // counts as having no fx:id to fill it.
                        f.setAccessible(true);
                        if (f.get(controller) == null) failures.add(name + ": no fx:id for " + c.getSimpleName() + "." + f.getName());
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // A reflection or access failure on one field is reported and the
                        // remaining fields are still checked.
                        failures.add(name + ": " + e);
                    }
                }
            }
        }
    }

    /** A field FXMLLoader injects: @FXML, or a public javafx field, as the program's controllers use both. */
    private static boolean isViewField(Field f) {
        // Static fields are never injected, so they are never view fields.
        if (Modifier.isStatic(f.getModifiers())) return false;
        if (f.isAnnotationPresent(FXML.class)) return true;
        // A public, non-primitive field counts when its type name starts with one of these package
        // prefixes or ends in Controller, the type an included view's controller is injected as.
        // E.g. a public Button counts; a public String does not.
        return Modifier.isPublic(f.getModifiers()) && !f.getType().isPrimitive()
                && (f.getType().getName().startsWith("javafx.scene") || f.getType().getName().endsWith("Controller")
                || f.getType().getName().startsWith("org.controlsfx") || f.getType().getName().startsWith("atlantafx")
                || f.getType().getName().startsWith("org.fxmisc") || f.getType().getName().startsWith("com.lynden"));
    }

    /**
     * True when a stack frame is a method named initialize in a recorded controller's class or any
     * superclass, so an initialize inherited from a base class counts too.
     */
    private static boolean thrownByInitialize(Throwable t, List<Object> controllers) {
        for (StackTraceElement e : t.getStackTrace()) {
            if (!e.getMethodName().equals("initialize")) continue;
            for (Object c : controllers)
                for (Class<?> k = c.getClass(); k != null; k = k.getSuperclass())
                    if (k.getName().equals(e.getClassName())) return true;
        }
        return false;
    }

    private static boolean nullField(Throwable t, List<Object> controllers) {
        // String.valueOf turns a null message into "null", which never matches.
        Matcher m = NULL_FIELD.matcher(String.valueOf(t.getMessage()));
        // Only a NullPointerException whose message names a this.field can count.
        if (!(t instanceof NullPointerException) || !m.find()) return false;
        // True when that name is a view field declared in a recorded controller or one of its
        // com.ixvara superclasses.
        for (Object c : controllers)
            for (Class<?> k = c.getClass(); k.getName().startsWith("com.ixvara"); k = k.getSuperclass())
                for (Field f : k.getDeclaredFields())
                    if (f.getName().equals(m.group(1)) && isViewField(f)) return true;
        return false;
    }

    /** As FXMLLoader does; a controller the code builds with arguments is made without running them. */
    private static Object newController(Class<?> type) {
        // Tries the no-argument constructor first, made accessible so a private one works too.
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            try {
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                return unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), type);
            } catch (ReflectiveOperationException ex) {
                throw new RuntimeException(ex);
            }
        } catch (ReflectiveOperationException e) {
            // A constructor that throws arrives here as an InvocationTargetException. It is
            // rethrown unchecked, and load catches it and reports it as a failure.
            throw new RuntimeException(e);
        }
    }
}
