/*
 * Base class for desktop autofill sources. Subclasses declare fields by name with their allowed
 * controller classes, build a query URL and parse the response body; executeRequest runs the HTTP
 * GET between those two steps. A static registry, filled once at class load, maps each source's
 * code to one shared instance in registration order. getSource resolves rules to that instance,
 * and createExecutionContext builds the per-use context, currently just a language, that requests
 * carry.
 */
package com.ixvara.mementofx.autofill;

import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.autofill.google.GoogleBookSource;
import com.ixvara.mementofx.autofill.musicbrainz.MBAlbumsSource;
import com.ixvara.mementofx.autofill.musicbrainz.MBArtistsSource;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.autofill.themoviedb.DBMoviesSource;
import com.ixvara.mementofx.autofill.themoviedb.DBSerialsSource;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.URLFieldController;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public abstract class DesktopAutoFillSourceBase extends AutoFillSourceBase implements ITitledObject {
    private static final Logger log = Logger.getLogger(DesktopAutoFillSourceBase.class.getName());

    public abstract String getObjectTitleId();
    public abstract String getTitle();
    public abstract String getIconId();

    public String getEmptyProductIconImageId() {
        return null; //default don't need
    }

    /**
     * With delimiter " - ", a non-empty title id gives the localized string, then " - ", then the
     * title. An empty or null id gives the title alone.
     */
    public String getFullTitle(String delimiter) {
        if (StringUtils.isNotEmpty(getObjectTitleId()))
            return CommonStrings.getString(getObjectTitleId()) + delimiter + getTitle();
        else
            return getTitle();
    }


    /**
     * Each name is registered with StringFieldController only.
     */
    protected final void addTextFields(String ... names) {
        for(String name : names)
            addField(name, StringFieldController.class);
    }

    /**
     * Each name is registered with the int, int-list and string controller classes, in that order.
     */
    protected final void addIntFields(String ... names) {
        for(String name : names)
            addField(name, IntFieldController.class, IntListFieldController.class, StringFieldController.class);
    }

    protected final void addImageFields(String ... names) {
        for(String name : names)
            addField(name, ImageFieldController.class);
    }

    protected final void addLinkFields(String ... names) {
        for(String name : names)
            addField(name, URLFieldController.class);
    }

    //some source can make some extra request
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {

    }

    /**
     * Receives the whole response body as a string.
     */
    protected abstract List<SourceProduct> parseResult(String results);
    /**
     * The context may be null here, because executeRequest accepts a null context.
     */
    protected abstract String getQueryURL(String query, String requestMode, SourceExecutionContext executionContext);

    /**
     * A null or empty query returns an empty list without any network call. A non-success status
     * is logged and also gives an empty list. IOExceptions from the GET or from reading the body
     * propagate to the caller.
     */
    public List<SourceProduct> executeRequest(String query, String requestMode, @Nullable SourceExecutionContext executionContext) throws AutoFillSourceBase.ProductSearchException, IOException {
        if (StringUtils.isEmpty(query))
            return Collections.emptyList();

        String url = getQueryURL(query, requestMode, executionContext);
        log.log(Level.INFO, "Exec auto fill request: " + url);

        HttpResponse response = HttpClientHelper.get(url);

        if (response.isSuccessStatusCode()) {
            List<SourceProduct> result = parseResult(response.parseAsString());
            log.log(Level.INFO, "Receive auto fill " + result.size() + " results");
            return result;
        } else {
            log.log(Level.INFO, "Fail execute auto fill " + response.getStatusCode() + " " + response.getStatusMessage());
        }
        return Collections.emptyList();
    }

    public static DesktopAutoFillSourceBase getSource(AutofillRules rules) {
        // Null rules and an unregistered source code both give null.
        return rules != null ? sourcesMap.get(rules.getSourceCode()) : null;
    }

    /**
     * This field must stay above the static block, because static initializers run in textual
     * order; below it, register would find a null map. LinkedHashMap keeps registration order for
     * listSources.
     */
    private static final Map<String, DesktopAutoFillSourceBase> sourcesMap = new LinkedHashMap<>();

    static {
        register(
                new DBMoviesSource(),
                new DBSerialsSource(),
                new MBAlbumsSource(),
                new MBArtistsSource(),
                new GoogleBookSource(),
                new JavaScriptSource()
        );
    }

    public static Collection<DesktopAutoFillSourceBase> listSources() {
        // Returns the map's live values view, not a copy.
        return sourcesMap.values();
    }

    private static void register(DesktopAutoFillSourceBase ... sources) {
        for(DesktopAutoFillSourceBase source : sources) {
            // A later source with the same code replaces the earlier instance but keeps its
            // original position in the map.
            sourcesMap.put(source.getCode(), source);
        }
    }

    /**
     * The completion binding uses this value as the delay before a request.
     */
    public long getRequestDelay() {
        return 350;
    }

    /**
     * The default context carries the rules' language for sources that offer one.
     */
    public SourceExecutionContext createExecutionContext(AutofillRules rules, LocalLibrary library) {
        // Without the language option, lang stays null. With it, rules must not be null. The
        // library argument is not used by this default.
        SourceExecutionContext executionContext = new SourceExecutionContext();
        if (isSupportLangOption()) {
            executionContext.lang = rules.getLang(listLanguages());
        }
        return executionContext;
    }

    /**
     * A mutable holder that sources read when building their requests.
     */
    public static class SourceExecutionContext {
        public String lang;
    }
}
