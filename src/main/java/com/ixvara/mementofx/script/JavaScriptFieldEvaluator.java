/*
 * Evaluates a calculated field's JavaScript expression with Rhino against one entry at a time, and
 * writes both a numeric and a text result into that field. The constructor enters a Rhino context
 * and builds one scope per evaluator. evaluate() then points the scope at the current entry, runs
 * each library named in the options that this evaluator has not yet run, and evaluates the
 * expression. Compiled library scripts are cached statically by name and shared by every
 * evaluator, while each evaluator tracks which libraries it has executed in its own scope.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.triggers.objects.JSContacts;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class JavaScriptFieldEvaluator implements IScriptEvaluator {
    private static final Logger log = Logger.getLogger(JavaScriptFieldEvaluator.class.getName());
    private FieldTemplate calcTemplate;
    private CalcOptions calcOptions;


    private Context jsContext;
    private HashSet<String> loadedLibraries;
    private ScriptScope entryScope;
    private Scriptable scope;

    public JavaScriptFieldEvaluator(FieldTemplate calcTemplate) {
        this.calcTemplate = calcTemplate;
        this.calcOptions = CalcOptions.fromTemplate(calcTemplate);
        this.jsContext = Context.enter();
        // Optimization level -1 makes Rhino interpret scripts instead of compiling them to Java
        // bytecode.
        this.jsContext.setOptimizationLevel(-1);
        createScope(jsContext);
    }

    protected void createScope(Context jsContext) {
        loadedLibraries = new HashSet<>();
        entryScope = new ScriptScope();
        // entryScope becomes the global object, so its functions are reachable from scripts
        // without qualification. scope is that same object once the standard objects have been
        // added to it.
        scope = jsContext.initStandardObjects(entryScope);
        // With primitive wrapping off, Java strings and numbers handed to scripts arrive as
        // JavaScript primitives, not as wrapper objects.
        jsContext.getWrapFactory().setJavaPrimitiveWrap(false);
        String[] names = { "field", "entry" };
        // Exposes ScriptScope.field and ScriptScope.entry as global functions that are hidden from
        // enumeration.
        entryScope.defineFunctionProperties(names, ScriptScope.class, ScriptableObject.DONTENUM);

        try {
            // Registers these classes with the scope so scripts can use them. Any failure is
            // rethrown unchecked and aborts the constructor.
            ScriptableObject.defineClass(scope, JSEntryReadOnly.class);
            ScriptableObject.defineClass(scope, JSContacts.class);
            ScriptableObject.defineClass(scope, JSGeolocations.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Global object of the script. field() and entry() read whatever entry option() set last, so
     * option must run before the expression does.
     */
    public static class ScriptScope extends  ScriptableObject {
        private JSEntryReadOnly jsEntry;

        public void option(Entry entry) {
            jsEntry = new JSEntryReadOnly();
            jsEntry.option(entry);
            // Gives the wrapper this scope as its parent and the scope's Object prototype, so it
            // behaves like an ordinary script object.
            ScriptRuntime.setObjectProtoAndParent(jsEntry, this);
        }

        @Override
        public String getClassName() {
            return "global";
        }

        public Object field(String name) {
            return jsEntry.field(name);
        }

        public JSEntryReadOnly entry() {
            return jsEntry;
        }
    }

    /**
     * Script view of one entry. attr() works only after setAttributesScriptSource has been called;
     * otherwise it throws a TypeError into the script.
     */
    public static class JSEntryReadOnly extends ScriptableObject {
        private Entry entry;
        private RelationAttributesScriptSource attributesScriptSource;

        public JSEntryReadOnly setAttributesScriptSource(RelationAttributesScriptSource attributesScriptSource) {
            this.attributesScriptSource = attributesScriptSource;
            return this;
        }

        public void option(Entry entry) {
            this.entry = entry;
        }

        @Override
        public String getClassName() {
            return "Entry";
        }

        @JSFunction
        public Object field(String name) {
            EntryField field = entry.getFieldByName(name);
            // A missing field yields text instead of undefined: field("Price") with no Price field
            // returns "Price not found". An existing field returns the value its controller
            // converts for scripts.
            return field != null ? field.getTemplate().getController().getJavaScriptValue(field, this) : name + " not found";
        }

        @JSFunction
        public Object attr(String name) {
            if (attributesScriptSource != null) {
                return attributesScriptSource.get(this, entry, name);
            }
            else {
                throw ScriptRuntime.typeError("This entry instance does not support attr method");
            }
        }
    }

    /**
     * Static and synchronized so the shared cache is filled once per name across evaluators. Names
     * starting with http are downloaded, and others are read from /js/ on the classpath. The
     * reader is closed even if compilation fails, and a failure leaves nothing cached.
     */
    private static synchronized Script getLibraryScript(String libFile, JavaScriptFieldEvaluator evaluator) throws IOException {
        Script script = libScriptCache.get(libFile);
        if (script == null) {
            InputStreamReader isr;
            if (libFile.startsWith("http")) {
                isr = new ScriptDownloader().getScriptReader(libFile);
            }
            else {
                isr = new InputStreamReader(evaluator.getClass().getResourceAsStream("/js/" + libFile));
            }
            try {
                script = evaluator.jsContext.compileReader(isr, libFile, 1, null);
            } finally {
                isr.close();
            }
            libScriptCache.put(libFile, script);
        }
        return script;
    }

    /**
     * Keyed by the library name exactly as written in the options, whether a URL or a resource
     * file name. An entry stays until clearScriptLibraryCache removes it.
     */
    private static Map<String, Script> libScriptCache = new HashMap<>();

    private void loadJSLibrary(String libFile) throws Exception {
        try {
            long t = System.currentTimeMillis();
            Script script = getLibraryScript(libFile, this);
            // Running the script defines its globals in this evaluator's scope. The file is
            // recorded only after success, so a failed load is tried again on the next evaluate.
            script.exec(jsContext, scope);
            loadedLibraries.add(libFile);
            log.log(Level.INFO, "js library " + libFile + " loaded for " + (System.currentTimeMillis() - t) + " ms");
        }
        catch (Throwable e) {
            log.log(Level.SEVERE, "Can't load " + libFile, e);
            // Any Throwable becomes a checked Exception carrying its text; evaluate catches it and
            // stores that text as the field result.
            throw new Exception("Can't load " + libFile + ": " + e.toString());
        }
    }

    /**
     * Only the compiled script is dropped; evaluators that already ran it keep its definitions in
     * their scopes.
     */
    public static synchronized void clearScriptLibraryCache(String libFile) {
        libScriptCache.remove(libFile);
    }

    /**
     * Uses JavaScript number conversion: "12.5" gives 12.5, true gives 1, and an error message
     * gives NaN and therefore null.
     */
    private Double tryParseAsDouble(Object res) {
        double number = Context.toNumber(res);
        return !Double.isNaN(number) ? Double.valueOf(number) : null;
    }

    @Override
    public void evaluate(Entry e) {
        // An empty expression clears both results of the field without touching the scope.
        if (StringUtils.isEmpty(calcOptions.getExpression())) {
            setEvaluateResult(e, null, null);
            return;
        }

        entryScope.option(e);

        Object res;
        try {
            for (String libFile : calcOptions.getLibs()) {
                if (!loadedLibraries.contains(libFile)) {
                    loadJSLibrary(libFile);
                }
            }

            // Runs in the same scope as earlier evaluations, so globals that the expression or a
            // library defines stay visible for later entries.
            res = jsContext.evaluateString(scope, calcOptions.getExpression(), "field.js", 1, null);
        }
        catch (Throwable ex) {
            log.log(Level.SEVERE, "Can't execute javascript:\n" + calcOptions.getExpression(), ex);
            // On failure the error text becomes the result, so the field shows the message. An
            // exception with no message falls back to its class name, such as
            // NullPointerException.
            res = ex.getLocalizedMessage();
            if (res == null) {
                res = ex.getClass().getSimpleName();
            }
        }

        // Both results come from one value: the number is null when the value is not numeric, and
        // the text is its JavaScript string form, so 3.0 gives 3.0 and "3".
        setEvaluateResult(e, tryParseAsDouble(res), Context.toString(res));
    }

    protected void setEvaluateResult(Entry entry, Double numberResult, String strResult) {
        EntryField field = entry.getField(calcTemplate.getNumber());
        field.getContent().setRealContent(numberResult);
        field.getContent().setStringContent(strResult);
    }
}
