/*
 * Runs the desktop autofill sources against a local HTTP server that answers in place of their web
 * APIs, and runs a script-based source over a stored library. Before any test, the server starts
 * on a free port and system properties point each web source's base URL at it; the server stops
 * after all tests. Each source comes from the factory by its code alone. A search returns products
 * in order, and a second, extra request fills details into a chosen product.
 */
package com.ixvara.mementofx.autofill;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.SystemUtils;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.web.WebApisServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Autofill sources search their (replaced) web APIs, and a script source runs its script.
 */
class AutofillSourcesTest {
    private static HttpServer server;

    @BeforeAll
    static void startReplacement() throws Exception {
        // The property is kept if already set, so tests sharing the JVM use one data directory;
        // otherwise a new temporary directory is made.
        if (System.getProperty(SystemUtils.APP_DIR_PROPERTY) == null)
            System.setProperty(SystemUtils.APP_DIR_PROPERTY, Files.createTempDirectory("autofill-test").toString());
        // Port 0 lets the system pick a free port, and the real port is read back for the base
        // URL.
        server = WebApisServer.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("autofill.googlebooks.url", base);
        System.setProperty("autofill.tmdb.url", base + "3/");
        System.setProperty("autofill.musicbrainz.url", base + "ws/2/");
        System.setProperty("autofill.coverart.url", base);
    }

    @AfterAll
    static void stopReplacement() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private static DesktopAutoFillSourceBase source(String code) {
        AutofillRules rules = new AutofillRules();
        rules._sourceCode = code;
        // Only the source code is set, and the factory picks the implementation from it alone.
        return DesktopAutoFillSourceBase.getSource(rules);
    }

    private static List<String> titles(List<SourceProduct> products) {
        return products.stream().map(SourceProduct::getTitle).collect(Collectors.toList());
    }

    @Test
    void webSourcesFindProductsAndTheirDetails() throws Exception {
        DesktopAutoFillSourceBase movies = source("themoviedb_movies");
        AutofillRules rules = new AutofillRules();
        rules.lang = "en-US";
        // The movie source gets a context carrying the language, while the other web sources here
        // are called with a null context.
        DesktopAutoFillSourceBase.SourceExecutionContext context = movies.createExecutionContext(rules, null);
        List<SourceProduct> films = movies.executeRequest("alien", "text", context);
        assertEquals(List.of("Alien", "Aliens"), titles(films));
        // The extra request fetches details for the first film and writes them into its values
        // map.
        movies.executeExtraRequest(films.get(0), context);
        assertEquals("Ridley Scott", films.get(0).getValues().get("Director"));
        assertEquals("1979", films.get(0).getValues().get("Year"));

        DesktopAutoFillSourceBase books = source("google_books");
        assertEquals(List.of("Dune", "Dune Messiah"), titles(books.executeRequest("dune herbert", "text", null)));
        // The same book source answers a barcode query with a single book.
        assertEquals(List.of("The Hobbit"), titles(books.executeRequest("9780547928227", "barcode", null)));

        DesktopAutoFillSourceBase albums = source("musicbrainz_albums");
        List<SourceProduct> found = albums.executeRequest("kid a", "text", null);
        assertEquals(List.of("Kid A"), titles(found));
        albums.executeExtraRequest(found.get(0), null);
        // Tracks come back as one text value holding a numbered list that starts at 1.
        assertTrue(((String) found.get(0).getValues().get("Tracks")).startsWith("1. Everything in Its Right Place"));

        assertEquals(List.of("John Coltrane", "Johnny Cash"), titles(source("musicbrainz_artists").executeRequest("john", "text", null)));
    }

    @Test
    void scriptSourceReturnsWhatTheScriptFinds() throws Exception {
        // The database is initialized only if probing it fails, so it is set up once, whichever
        // test touches it first.
        try { Database.DB.libraries(); } catch (NullPointerException | IllegalAccessError e) { Database.DB.init(); }
        LocalLibrary library = new LocalLibrary(UUID.randomUUID().toString(), "me", null);
        library.setTitle("Games");
        // A random id keeps this library apart from any other stored in the same data directory.
        library.persist();
        Trigger script = new Trigger();
        script.setEvent(TriggerEvents.DATA_SOURCE.name());
        script.setName("games");
        // The script passes result a list of products, plus a function that returns details for a
        // product id.
        script.setScript("result([{id: 'g1', title: query + ' I'}, {id: 'g2', title: query + ' II', year: 1999}],"
                + " function(id) { return {desc: 'details of ' + id}; });");
        AutofillRules rules = new AutofillRules();
        rules._sourceCode = "java_script";
        // The trigger itself, serialized by Gson, becomes the options of the java_script source.
        rules.setOptionsJson(new Gson().toJson(script));

        DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(rules);
        DesktopAutoFillSourceBase.SourceExecutionContext context = source.createExecutionContext(rules, library);
        List<SourceProduct> games = source.executeRequest("Quake", "text", context);
        assertEquals(List.of("Quake I", "Quake II"), titles(games));
        // A number set by the script is read back as text.
        assertEquals("1999", games.get(1).getValues().get("year"));
        assertTrue(source.isHaveExtraRequest(context));
        source.executeExtraRequest(games.get(0), context);
        // The callback's desc for g1 becomes the hint of that product.
        assertEquals("details of g1", games.get(0).getHint());
    }
}
