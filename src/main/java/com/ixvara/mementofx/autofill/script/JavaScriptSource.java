/*
 * Runs a user-defined trigger script as an autofill source and turns what the script returns into
 * suggestion products. createExecutionContext has to run first: it reads a Trigger from the
 * autofill rules' options JSON and creates a script scope for the library. executeRequest runs
 * that trigger with the search query and converts the scope's result through parse.
 * executeExtraRequest calls the scope's extra function with a product id and fills that product in
 * place. All script work goes through one shared single-thread executor, so calls wait for each
 * other.
 */
package com.ixvara.mementofx.autofill.script;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

public class JavaScriptSource extends DesktopAutoFillSourceBase {

    /**
     * A single worker thread means script runs from every instance happen one at a time, in
     * submission order.
     */
    public static ExecutorService executorService = Executors.newSingleThreadExecutor();
    private static final Logger log = Logger.getLogger(JavaScriptSource.class.getName());

    public static final String CODE = "java_script";

    @Override
    public String getObjectTitleId() {
        return CommonStrings.getString("autofill.script.source.hint");
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("autofill.script.source.title");
    }

    @Override
    public String getIconId() {
        return null;
    }

    //Just stub
    @Override
    protected String getQueryURL(String query, String format, SourceExecutionContext executionContext) {
        return null;
    }

    @Override
    protected List<SourceProduct> parseResult(String result) {
        return null;
    }

    @Override
    public List<SourceProduct> executeRequest(final String query, String lang, @Nullable SourceExecutionContext executionContext) throws AutoFillSourceBase.ProductSearchException, IOException {
        // The cast expects a context from createExecutionContext; any other subtype throws
        // ClassCastException here, outside the try block.
        JavaScriptExecutionContext jsExecutionContext = (JavaScriptExecutionContext)executionContext;
        if (jsExecutionContext == null || jsExecutionContext.trigger == null) {
            return Collections.emptyList();
        }

        // The script sees only one extra global, query, which holds the raw search text.
        HashMap<String, Object> globalVars = new HashMap<>();
        globalVars.put("query", query);
        try {
            // get() blocks the caller until the script finishes, so the request is still
            // synchronous for the caller.
            return executorService.submit(() -> {
                TriggersManager.INSTANCE.run(jsExecutionContext.scriptScope, jsExecutionContext.trigger, globalVars);
                // The result is read from the scope after the run, on the same thread, so it holds
                // what this run produced.
                return JavaScriptSource.parse(jsExecutionContext.scriptScope.getResult());
            }).get();
        } catch (InterruptedException e) {
            // A newer keystroke cancelled this request.
            Thread.currentThread().interrupt();
            return Collections.emptyList();
        } catch (Exception e) {
            // Script errors come here wrapped in ExecutionException; they are logged and the
            // caller gets no suggestions instead of an exception.
            log.log(Level.SEVERE, "Can't execute data source script: " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * A Rhino NativeArray gives one product per element, and any other value is treated as a
     * single product. Values for which JavaScriptSourceProduct.create returns null are dropped, so
     * an array of three where one element fails gives two products.
     */
    public static List<SourceProduct> parse(Object result) {
        List<SourceProduct> products = new ArrayList<>();
        if (result instanceof NativeArray) {
            for (Object obj : (NativeArray)result) {
                SourceProduct sp = JavaScriptSourceProduct.create(obj);
                if (sp != null) {
                    products.add(sp);
                }
            }
        } else {
            SourceProduct sp = JavaScriptSourceProduct.create(result);
            if (sp != null) {
                products.add(sp);
            }
        }
        return products;
    }

    /**
     * Holds the parsed trigger and its scope between the search call and later extra calls for the
     * same rules and library.
     */
    public static class JavaScriptExecutionContext extends SourceExecutionContext {
        private Trigger trigger;
        private DataSourceScriptScope scriptScope;
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public AutoFillSourceField getFieldByFullCode(String fullCode) {
        // Skips the source code plus one separator character: "java_script" has 11 characters, so
        // for a full code made of it, a separator and "title", the substring starts at index 12
        // and yields "title".
        int startIndex = getCode().length() + 1;
        String code = fullCode.substring(startIndex);
        return new AutoFillSourceField(code);
    }

    @Override
    public SourceExecutionContext createExecutionContext(AutofillRules rules, LocalLibrary library) {
        JavaScriptExecutionContext executionContext = new JavaScriptExecutionContext();
        // When the options JSON is null, Gson returns null, and executeRequest then returns an
        // empty list.
        executionContext.trigger = new Gson().fromJson(rules.getOptionsJson(), Trigger.class);
        executionContext.scriptScope = new DataSourceScriptScope(library);
        return executionContext;
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
        JavaScriptExecutionContext jsExecutionContext = (JavaScriptExecutionContext)executionContext;
        JavaScriptSourceProduct jsProduct = (JavaScriptSourceProduct)product;

        try {
            long start = System.currentTimeMillis();

            executorService.submit(() -> {
                // The extra function gets the product id as its only argument and is called with
                // the scope as both this and the scope chain's holder. It runs on the executor
                // thread used for triggers.
                Object obj = jsExecutionContext.scriptScope.getExtraFunction().call(Context.getCurrentContext(), jsExecutionContext.scriptScope, jsExecutionContext.scriptScope.getExtraFunction().getParentScope(), new String[]{jsProduct.getId()});
                // A null return leaves the product as the search step built it.
                if (obj != null) {
                    jsProduct.parse(obj);
                }
                return jsProduct;
            }).get();

            // The measured time includes any wait in the executor queue as well as the script
            // call.
            TriggerScriptScope.log.info("Successfully executed extra data source request for " + (System.currentTimeMillis() - start) + " ms");
        } catch (Exception e) {
            // Failures are logged and swallowed, so the product keeps its search-time data and no
            // IOException reaches the caller.
            TriggerScriptScope.log.log(Level.SEVERE, "Can't execute extra data source request: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isHaveExtraRequest(Object executionContext) {
        JavaScriptExecutionContext jsExecutionContext = (JavaScriptExecutionContext)executionContext;
        // True only when the script set an extra function in its scope. A non-null context is
        // assumed to carry a scope.
        return jsExecutionContext != null && jsExecutionContext.scriptScope.getExtraFunction() != null;
    }
}
