/*
 * Loads each library's triggers, picks the ones that match an event, moment or action context, and
 * runs their scripts in Rhino, either on the calling thread or on a shared single-thread executor.
 * Trigger lists and permissions are cached per library UUID, and compiled script libraries are
 * cached per library name, all in concurrent maps that stay filled until the clear or save methods
 * change them. For each trigger, run builds a scope from the TriggerScriptScope, adds global
 * variables, fills in permissions, runs the script libraries and then the trigger script, and may
 * start an entry push.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ActionArgumentsDialog;
import com.ixvara.mementofx.script.ActionScriptAttributes;
import com.ixvara.mementofx.script.ScriptDownloader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public enum TriggersManager {
    INSTANCE;

    private static final Logger log = Logger.getLogger( MementoApp.class.getName() );


    /**
     * Filled lazily by getLibraryTriggers and emptied only by clearCache, so changed trigger
     * options are not seen until the library's entry is removed.
     */
    private Map<String, List<Trigger>> triggersCache = new ConcurrentHashMap<>();
    /**
     * Holds only permissions found in the database or saved here; the deny-all fallback is never
     * cached, so the database is read again on the next call.
     */
    private Map<String, TriggersPermissions> permissionsMap = new ConcurrentHashMap<>();
    private ScriptDownloader scriptDownloader = new ScriptDownloader();


    public List<Trigger> getLibraryTriggers(String libUUID){
        List<Trigger> triggers = triggersCache.get(libUUID);
        if (triggers == null){
            // The check and the put are not atomic, so two threads may both parse this list; the
            // later put replaces the earlier one.
            triggers = Trigger.fromJson(Database.DB.libraries().get(libUUID).getOptions().mTriggers);
            triggersCache.put(libUUID, triggers);
        }
        return triggers;
    }

    /**
     * Moments are matched by exact enum constant name against the trigger's stored moment string.
     */
    public List<Trigger> getLibraryActions(String libUUID, TriggerMoments context){
        return getLibraryTriggers(libUUID)
                .stream()
                .filter(Trigger::isEnabled)
                .filter(Trigger::isAction)
                .filter(t->context.name().equals(t.getMoment()))
                .collect(Collectors.toList());
    }

    /**
     * Actions of the context whose entry filter (if any) the entry matches.
     */
    public List<Trigger> getLibraryActions(String libUUID, TriggerMoments context, Entry entry){
        return getLibraryActions(libUUID, context)
                .stream()
                .filter(t -> {
                    // A filter is built for each trigger on every call; a null filter means the
                    // action applies to any entry.
                    LibraryFilter filter = LibraryFilter.scriptFilter(t, ModelUtils.getFieldsMap(libUUID));
                    return filter == null || filter.createPredicate().test(entry);
                })
                .collect(Collectors.toList());
    }

    public void clearCache(String libUUID){
        triggersCache.remove(libUUID);
    }

    /**
     * Every matching trigger runs in list order, even after an earlier one cancels; the result is
     * false if the scope reports cancel after any of them.
     */
    public boolean event(TriggerEvents event, TriggerMoments moment, TriggerScriptScope eventScope){
        List<Trigger> triggers = getLibraryTriggers(eventScope.getLibrary().getUuid());
        boolean cancel = false;

        for (Trigger trigger : triggers) {
            if (trigger.isEnabled() && moment.name().equals(trigger.getMoment()) && event.name().equals(trigger.getEvent())){
                run(eventScope, trigger);
                if (eventScope.isCancel()){
                    cancel = true;
                }
            }
        }
        return !cancel;
    }

    public void eventAsync(TriggerEvents event, TriggerMoments moment, TriggerScriptScope eventScope){
        // The single thread runs queued events one at a time in submission order, and the boolean
        // result is discarded.
        triggerExecutor.execute(() -> {
            event(event, moment, eventScope);
        });
    }

    /**
     * After stop shuts this down, the standard executor rejects any further eventAsync
     * submissions.
     */
    public ExecutorService triggerExecutor = Executors.newSingleThreadExecutor();

    public void run(TriggerScriptScope eventScope, final Trigger trigger){
        run(eventScope, trigger, null);
    }

    public void run(TriggerScriptScope eventScope, final Trigger trigger, Map<String, Object> globalVars){
        final long start = System.currentTimeMillis();
        final Context jsContext = Context.enter();
        // Level -1 makes Rhino interpret scripts instead of compiling them to bytecode.
        jsContext.setOptimizationLevel(-1);

        try {
            //init
            Scriptable scope = jsContext.initStandardObjects(eventScope);
            // Java strings and numbers returned to scripts then appear as JavaScript primitives
            // instead of wrapped objects.
            jsContext.getWrapFactory().setJavaPrimitiveWrap(false);

            eventScope.init(scope);

            // These are put after init, so they replace any same-named values that init defined.
            if (globalVars != null){
                for (Map.Entry<String, Object> e : globalVars.entrySet()) {
                    scope.put(e.getKey(), scope, e.getValue());
                }
            }

            // Permissions set in advance are kept; otherwise stored ones are used, or deny-all
            // when none exist.
            if (eventScope.getPermissions() == null) {
                eventScope.setPermissions(getPermissions(eventScope.getLibrary().getUuid()));
            }

            // load script libraries
            ArrayList<String> jsLibs = trigger.getJsLibs();
            // Libraries run before the trigger script and in list order, so later libraries and
            // the script can use earlier definitions.
            if (jsLibs != null){
                for (String lib : jsLibs) {
                    evaluateLibrary(jsContext, scope, lib);
                }
            }

            evaluateScript(trigger, jsContext, scope);

            // This is reached only when the script did not throw, so a failed script never starts
            // a push.
            if (eventScope.isNeedPush()){
                new PushEntriesService(eventScope.getLibrary().getUuid()).start();
            }

            TriggerScriptScope.log.info("Successfully executed script " + trigger.getName() + " for " + (System.currentTimeMillis() - start) +" ms");
        }catch (Throwable err) {
            TriggerScriptScope.log.log(Level.WARNING, "Can't execute script " + trigger.getName(), err);
        }
    }

    private void evaluateScript(Trigger trigger, Context jsContext, Scriptable scope) {
        try {
            jsContext.evaluateString(scope, trigger.getScript(), trigger.getName() + ".js", 1, null);
        } catch (TriggerScriptScope.ExitError ignore){
            // script requested exit
        }
    }

    public void stop() {
        triggerExecutor.shutdown();
    }

    private Map<String, Script> libScriptCache = new ConcurrentHashMap<>();

    protected void evaluateLibrary(Context jsContext, Scriptable scope, String lib) throws IOException {
        Script script = libScriptCache.get(lib);
        if (script == null){
            InputStreamReader isr;
            // Names starting with "http" are downloaded; all other names are read from the
            // classpath under /js/.
            if (lib.startsWith("http")){
                isr = scriptDownloader.getScriptReader(lib);
            }else{
                isr = new InputStreamReader(getClass().getResourceAsStream("/js/" + lib));
            }
            try {
                script = jsContext.compileReader(isr, lib, 1, null);
            } finally {
                // The reader is closed even when compiling fails, and nothing is cached in that
                // case.
                isr.close();
            }
            libScriptCache.put(lib, script);
        }
        // Each library is compiled once but executed again into every run's fresh scope.
        script.exec(jsContext, scope);
    }

    public TriggersPermissions getPermissions(String libUUID) {
        TriggersPermissions permission = permissionsMap.get(libUUID);
        if (permission != null){
            return permission;
        }

        permission = TriggersPermissions.fromJson(Database.DB.triggerPermissions().get(libUUID));
        if (permission != null){
            permissionsMap.put(libUUID, permission);
            return permission;
        }

        return TriggersPermissions.createDenyAll();
    }

    public void savePermissions(String libUUID, TriggersPermissions permissions) {
        permissionsMap.put(libUUID, permissions);
        // Both the cache and the stored JSON are updated, then committed at once.
        Database.DB.triggerPermissions().put(libUUID, permissions.toJson());
        Database.DB.commit();
    }

    public Optional<Task> createScriptActionTask(final TriggerScriptScope scriptScope, final Trigger action) {
        ActionScriptAttributes attr = ActionScriptAttributes.get(action);
        // The dialog blocks until closed; if it returns no fields, no task is created and the
        // action does not run.
        if (attr.isHaveArguments()){
            Optional<Collection<EntryField>> argumentFields =
                    new ActionArgumentsDialog(scriptScope.getLibrary(), action, attr.getArgumentsTemplates()).showAndWait();

            if (!argumentFields.isPresent()) {
                return Optional.empty();
            }
            scriptScope.addArgs(argumentFields.get());
        }

        // The caller must start the task; its call runs the action on whatever thread executes it.
        return Optional.of(new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                TriggersManager.INSTANCE.run(scriptScope, action);
                return null;
            }
        });
    }

    public void clearScriptLibraryCache(String lib) {
        // Removing the entry makes the next use download or load the library again and recompile
        // it.
        libScriptCache.remove(lib);
    }
}
