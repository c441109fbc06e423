/*
 * Holds the state of one library script run and exposes it to Rhino as global functions. Callers
 * fill it through setEntry, setLinkedEntry, setPermissions and addArgs. init must then run on the
 * script's scope before the script calls any function, because init defines those functions and
 * the host classes. Each script call such as entry() or lib() wraps the stored entry or library in
 * a new JS object parented to this scope. The script's cancel() sets a flag that callers read
 * through isCancel.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.objects.JSContacts;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.triggers.objects.JSLibrary;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Global scope of a library script. Scripts call entry(), lib(), libByName(name), arg(name),
 * linkedEntry(), cancel(), exit() and log(text). Access to other libraries follows the library's
 * script permissions.
 */
public class TriggerScriptScope extends ScriptableObject {
    /** Shared script log; the script editor and the data-source test dialog show its records. */
    public static final Logger log = Logger.getLogger(TriggerScriptScope.class.getName());

    /** Thrown by exit(): ends the script without an error. */
    public static class ExitError extends Error {
    }

    /**
     * The scope's own library; libByName always lets the script reach it, whatever the
     * permissions.
     */
    protected final LocalLibrary library;
    private Entry entry;
    /**
     * Copied into every JSEntry made after it is set, so setEntry should come before the script
     * asks for entries.
     */
    private boolean persist = true;
    private Entry linkedEntry;
    /**
     * Keyed by field template title; a later field with the same title replaces the earlier one,
     * and insertion order is kept.
     */
    private final Map<String, EntryField> args = new LinkedHashMap<>();
    private TriggersPermissions permissions;
    private boolean cancel;
    private boolean needPush;
    protected Scriptable scope;

    public TriggerScriptScope(LocalLibrary library) {
        this.library = library;
    }

    @Override
    public String getClassName() {
        return "global";
    }

    public void init(Scriptable scope) {
        this.scope = scope;
        // Reset here so a scope initialised again starts uncancelled.
        cancel = false;
        try {
            ScriptableObject.defineClass(scope, JSEntry.class);
            ScriptableObject.defineClass(scope, JSLibrary.class);
            ScriptableObject.defineClass(scope, JSContacts.class);
            ScriptableObject.defineClass(scope, JSGeolocations.class);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Rhino finds these public methods by name on this class; DONTENUM hides them from for-in
        // enumeration of the global object.
        defineFunctionProperties(new String[]{"entry", "linkedEntry", "lib", "libByName", "arg", "cancel", "exit", "log"},
                TriggerScriptScope.class, ScriptableObject.DONTENUM);
    }

    public TriggerScriptScope setEntry(Entry entry) {
        return setEntry(entry, true);
    }

    /**
     * With persist off, the script's changes stay in the entry and the caller saves it.
     */
    public TriggerScriptScope setEntry(Entry entry, boolean persist) {
        this.entry = entry;
        this.persist = persist;
        return this;
    }

    public TriggerScriptScope setLinkedEntry(Entry linkedEntry) {
        this.linkedEntry = linkedEntry;
        return this;
    }

    public LocalLibrary getLibrary() {
        return library;
    }

    public TriggersPermissions getPermissions() {
        return permissions;
    }

    public TriggerScriptScope setPermissions(TriggersPermissions permissions) {
        this.permissions = permissions;
        return this;
    }

    public void addArgs(Collection<EntryField> fields) {
        for (EntryField f : fields) {
            args.put(f.getTemplate().getTitle(), f);
        }
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isNeedPush() {
        return needPush;
    }

    public void setNeedPush(boolean needPush) {
        this.needPush = needPush;
    }

    protected JSEntry createJSEntry(Entry e) {
        JSEntry jsEntry = new JSEntry();
        // Parents the wrapper to this scope so it takes the prototype of the class defined during
        // init.
        ScriptRuntime.setObjectProtoAndParent(jsEntry, this);
        jsEntry.init(e);
        jsEntry.setPersist(persist);
        return jsEntry;
    }

    protected JSLibrary createJSLibrary(LocalLibrary l) {
        JSLibrary jsLibrary = new JSLibrary();
        ScriptRuntime.setObjectProtoAndParent(jsLibrary, this);
        jsLibrary.init(l);
        return jsLibrary;
    }

    // script functions

    public JSEntry entry() {
        // Builds a new wrapper on every call, so two calls give two distinct objects; null when no
        // entry was set.
        return entry != null ? createJSEntry(entry) : null;
    }

    public JSEntry linkedEntry() {
        return linkedEntry != null ? createJSEntry(linkedEntry) : null;
    }

    public JSLibrary lib() {
        return createJSLibrary(library);
    }

    public JSLibrary libByName(String name) {
        // Case-insensitive title match; if titles repeat, the first library in the map's iteration
        // order is used.
        LocalLibrary found = Database.DB.libraries().values().stream()
                .filter(l -> l.getTitle().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (found == null) {
            return null;
        }
        // Another library needs non-null permissions that allow its UUID; with permissions null,
        // every other library is refused.
        if (!found.getUuid().equals(library.getUuid())
                && (permissions == null || !permissions.isLibraryAllowed(found.getUuid()))) {
            // constructError builds a script error of that name, which is thrown into the running
            // script.
            throw ScriptRuntime.constructError("PermissionError", "Can't access to " + found.getTitle());
        }
        return createJSLibrary(found);
    }

    public Object arg(String name) {
        EntryField field = args.get(name);
        if (field == null) {
            return null;
        }
        // The field's controller decides how its value looks to the script.
        return field.getTemplate().getController().getJavaScriptValue(field, this);
    }

    public void cancel() {
        // Only sets the flag; the script keeps running.
        cancel = true;
    }

    public void exit() {
        // An Error subclass, so catch blocks for Exception do not stop it.
        throw new ExitError();
    }

    public void log(String text) {
        log.info(text);
    }
}
