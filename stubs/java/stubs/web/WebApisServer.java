// A small working replacement for the third-party web APIs the autofill sources and the script
// library download use (Google Books, TMDb, MusicBrainz, GitHub contents), and for the update file
// that Help > Check for updates reads: an HTTP server on 127.0.0.1 that answers their requests from
// the handful of items below; search really filters them. Start:
//   java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar stubs/java/stubs/web/WebApisServer.java [port]
// (default port 8095) and run the program with these system properties (e.g. mvn exec:java -D...):
//   autofill.googlebooks.url=http://127.0.0.1:8095/  autofill.tmdb.url=http://127.0.0.1:8095/3/
//   autofill.musicbrainz.url=http://127.0.0.1:8095/ws/2/  autofill.coverart.url=http://127.0.0.1:8095/
//   scripts.github.api.url=http://127.0.0.1:8095/   (then add the repository https://github.com/demo/scripts/lib)
//   update.url=http://127.0.0.1:8095/desktop/update.properties
package stubs.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Answers Google Books, TMDb, MusicBrainz and GitHub contents requests, plus the update file, from
 * the fixed tables below. handle routes on the request path, and the builders turn matching rows
 * into JSON shaped like each service's replies. Unlike the real services, it needs no API key or
 * token and reads none, and each search is only a case-insensitive substring test over two
 * columns.
 */
public class WebApisServer {
    private static final Gson gson = new Gson();

    // id, title, authors, publisher, date, pages, isbn13, isbn10, categories, description
    private static final String[][] BOOKS = {
            {"bk1", "Dune", "Frank Herbert", "Chilton Books", "1965", "412", "9780441172719", "0441172717", "Fiction", "A desert planet and its spice."},
            {"bk2", "Dune Messiah", "Frank Herbert", "Putnam", "1969", "256", "9780593098233", "0593098234", "Fiction", "The emperor's burden."},
            {"bk3", "The Hobbit", "J. R. R. Tolkien", "Allen & Unwin", "1937", "310", "9780547928227", "054792822X", "Fantasy", "There and back again."},
            {"bk4", "Foundation", "Isaac Asimov", "Gnome Press", "1951", "255", "9780553293357", "0553293354", "Science Fiction", "The fall of an empire foreseen."},
    };
    // id, type, title, original title, date, overview, genres, director, cast
    private static final String[][] FILMS = {
            {"101", "movie", "Alien", "Alien", "1979-05-25", "A crew meets a deadly creature.", "Horror, Science Fiction", "Ridley Scott", "Sigourney Weaver, Tom Skerritt"},
            {"102", "movie", "Aliens", "Aliens", "1986-07-18", "The survivor returns with marines.", "Action, Science Fiction", "James Cameron", "Sigourney Weaver, Michael Biehn"},
            {"103", "movie", "Amelie", "Le Fabuleux Destin d'Amelie Poulain", "2001-04-25", "A shy waitress helps others.", "Comedy, Romance", "Jean-Pierre Jeunet", "Audrey Tautou"},
            {"201", "tv", "Twin Peaks", "Twin Peaks", "1990-04-08", "An agent investigates a murder.", "Drama, Mystery", "", "Kyle MacLachlan"},
            {"202", "tv", "The Wire", "The Wire", "2002-06-02", "Baltimore seen from both sides.", "Crime, Drama", "", "Dominic West"},
    };
    // id, title, artist, date, country, barcode, label, tracks (title:ms;...)
    private static final String[][] ALBUMS = {
            {"rel-1", "OK Computer", "Radiohead", "1997-05-21", "GB", "724385522925", "Parlophone", "Airbag:284000;Paranoid Android:383000;Karma Police:261000"},
            {"rel-2", "Kid A", "Radiohead", "2000-10-02", "GB", "724352775326", "Parlophone", "Everything in Its Right Place:251000;Kid A:284000"},
            {"rel-3", "Blue Train", "John Coltrane", "1957-09-01", "US", "077774632727", "Blue Note", "Blue Train:643000;Moment's Notice:551000"},
    };
    // id, name, sort name, type, country, begin, end, disambiguation, tags
    private static final String[][] ARTISTS = {
            {"art-1", "Radiohead", "Radiohead", "Group", "GB", "1991", "", "English rock band", "rock, alternative"},
            {"art-2", "John Coltrane", "Coltrane, John", "Person", "US", "1926-09-23", "1967-07-17", "jazz saxophonist", "jazz"},
            {"art-3", "Johnny Cash", "Cash, Johnny", "Person", "US", "1932-02-26", "2003-09-12", "country singer", "country"},
    };
    // owner/repo/dir file name and content
    private static final Map<String, String> SCRIPTS = new LinkedHashMap<>();
    static {
        SCRIPTS.put("demo/scripts/lib/greeting.js", "function greeting(name) { return 'Hello, ' + name; }\n");
        SCRIPTS.put("demo/scripts/lib/sum.js", "function sum(a, b) { return a + b; }\n");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WebApisServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        start(port);
        System.out.println("Web APIs replacement on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        Object body = null;
        String text = null;
        String[] p = path.substring(1).split("/");
        if (path.startsWith("/books/v1/volumes")) {
            body = books(q.getOrDefault("q", ""));
        } else if (path.startsWith("/3/search/") && p.length == 3) {
            body = filmsSearch(p[2], q.getOrDefault("query", ""));
        } else if (path.startsWith("/3/") && p.length == 3) {
            body = filmDetails(p[1], p[2]);
        } else if (path.startsWith("/ws/2/release/") && p.length == 4) {
            body = albumDetails(p[3]);
        } else if (path.startsWith("/ws/2/release")) {
            body = albumsSearch(q.getOrDefault("query", ""));
        } else if (path.startsWith("/ws/2/artist")) {
            body = artistsSearch(q.getOrDefault("query", ""));
        } else if (path.startsWith("/repos/") && p.length >= 4 && "contents".equals(p[3])) {
            body = repoContents(p[1] + "/" + p[2] + "/" + String.join("/", List.of(p).subList(4, p.length)), base);
        } else if (path.startsWith("/raw/")) {
            text = SCRIPTS.get(path.substring("/raw/".length()));
        } else if (path.equals("/desktop/update.properties")) {
            // a newer build than the program's own (settings.properties: version 4.0, build_number 1)
            text = "version=4.1\nbuild_number=2\nbuild_time=2027-01-20\n"
                    + "download=" + base + "desktop/download\nchangelog=" + base + "desktop/changelog\n";
        } else if (path.equals("/desktop/changelog") || path.equals("/desktop/download")) {
            text = "4.1 (build 2): the replacement server's stand-in release; it holds no installer.\n";
        }
        byte[] out = text != null ? text.getBytes(StandardCharsets.UTF_8) : body != null ? gson.toJson(body).getBytes(StandardCharsets.UTF_8) : null;
        ex.getResponseHeaders().add("Content-Type", text == null ? "application/json; charset=UTF-8"
                : path.startsWith("/desktop/") ? "text/plain; charset=UTF-8" : "application/javascript");
        // Unmatched paths and unknown ids get a 404 with no body, whereas TMDb and GitHub return a
        // JSON error object with their 404s.
        ex.sendResponseHeaders(out != null ? 200 : 404, out != null ? out.length : -1);
        if (out != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Every word of the query must occur in one of the texts. */
    private static Predicate<String[]> matches(String query, int... columns) {
        // An empty query splits to one empty word, which every row contains, so it returns the
        // whole table. The real services do not answer an empty search with their whole catalogue.
        // Search operators are not parsed either: quotes and parentheses are dropped, and a field
        // prefix stays part of its word.
        String[] words = query.toLowerCase(Locale.ROOT).replaceAll("[\"()]", " ").trim().split("\\s+");
        return row -> {
            for (String w : words) {
                boolean found = false;
                for (int c : columns) found |= row[c].toLowerCase(Locale.ROOT).contains(w);
                if (!found) return false;
            }
            return true;
        };
    }

    private static JsonObject books(String q) {
        // Only this isbn: prefix is understood. Any other Google Books operator, such as intitle:,
        // is matched as literal text, while the real service filters on the field.
        List<String[]> found = q.startsWith("isbn:")
                ? List.of(BOOKS).stream().filter(b -> b[6].equals(q.substring(5)) || b[7].equals(q.substring(5))).collect(Collectors.toList())
                : List.of(BOOKS).stream().filter(matches(q, 1, 2)).collect(Collectors.toList());
        JsonArray items = new JsonArray();
        for (String[] b : found) {
            JsonObject info = new JsonObject();
            info.addProperty("title", b[1]);
            info.add("authors", array(b[2]));
            info.addProperty("publisher", b[3]);
            info.addProperty("publishedDate", b[4]);
            info.addProperty("pageCount", Integer.parseInt(b[5]));
            info.add("categories", array(b[8]));
            info.addProperty("description", b[9]);
            info.addProperty("language", "en");
            JsonArray ids = new JsonArray();
            ids.add(identifier("ISBN_13", b[6]));
            ids.add(identifier("ISBN_10", b[7]));
            info.add("industryIdentifiers", ids);
            JsonObject volume = new JsonObject();
            volume.addProperty("kind", "books#volume");
            volume.addProperty("id", b[0]);
            volume.add("volumeInfo", info);
            items.add(volume);
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "books#volumes");
        result.addProperty("totalItems", found.size());
        if (found.size() > 0) result.add("items", items);
        return result;
    }

    private static JsonObject identifier(String type, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("identifier", value);
        return o;
    }

    private static JsonArray array(String commaList) {
        JsonArray a = new JsonArray();
        for (String s : commaList.split(",\\s*")) if (!s.isEmpty()) a.add(s);
        return a;
    }

    private static JsonArray named(String commaList, String job) {
        JsonArray a = new JsonArray();
        for (String s : commaList.split(",\\s*")) {
            if (s.isEmpty()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("name", s);
            if (job != null) o.addProperty("job", job);
            a.add(o);
        }
        return a;
    }

    private static JsonObject film(String[] f) {
        JsonObject o = new JsonObject();
        boolean movie = "movie".equals(f[1]);
        o.addProperty("id", Integer.parseInt(f[0]));
        o.addProperty(movie ? "title" : "name", f[2]);
        o.addProperty(movie ? "original_title" : "original_name", f[3]);
        o.addProperty(movie ? "release_date" : "first_air_date", f[4]);
        o.addProperty("overview", f[5]);
        o.addProperty("poster_path", "/poster" + f[0] + ".jpg");
        return o;
    }

    private static JsonObject filmsSearch(String type, String query) {
        JsonArray results = new JsonArray();
        List.of(FILMS).stream().filter(f -> f[1].equals(type)).filter(matches(query, 2, 3)).forEach(f -> results.add(film(f)));
        JsonObject o = new JsonObject();
        o.add("results", results);
        o.addProperty("total_results", results.size());
        return o;
    }

    private static JsonObject filmDetails(String type, String id) {
        String[] f = List.of(FILMS).stream().filter(x -> x[1].equals(type) && x[0].equals(id)).findFirst().orElse(null);
        if (f == null) return null;
        JsonObject o = film(f);
        o.add("genres", named(f[6], null));
        // Every title gets a runtime of 117 and an empty tagline, and TV rows get it too. TMDb
        // gives each movie its own runtime.
        o.addProperty("runtime", 117);
        o.addProperty("tagline", "");
        JsonObject credits = new JsonObject();
        credits.add("cast", named(f[8], null));
        credits.add("crew", named(f[7], "Director"));
        // Credits are always embedded, whereas TMDb adds them only when append_to_response=credits
        // is requested.
        o.add("credits", credits);
        return o;
    }

    private static JsonObject release(String[] a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a[0]);
        o.addProperty("title", a[1]);
        o.addProperty("date", a[3]);
        o.addProperty("country", a[4]);
        o.addProperty("barcode", a[5]);
        o.addProperty("status", "Official");
        o.add("artist-credit", named(a[2], null));
        JsonArray labels = new JsonArray();
        JsonObject label = new JsonObject();
        JsonObject labelName = new JsonObject();
        labelName.addProperty("name", a[6]);
        label.add("label", labelName);
        labels.add(label);
        o.add("label-info", labels);
        return o;
    }

    private static JsonObject albumsSearch(String query) {
        JsonArray releases = new JsonArray();
        // Results carry no relevance score and keep table order, while MusicBrainz search scores
        // and ranks its matches.
        List.of(ALBUMS).stream().filter(matches(query, 1, 2)).forEach(a -> releases.add(release(a)));
        JsonObject o = new JsonObject();
        o.addProperty("count", releases.size());
        o.add("releases", releases);
        return o;
    }

    private static JsonObject albumDetails(String id) {
        String[] a = List.of(ALBUMS).stream().filter(x -> x[0].equals(id)).findFirst().orElse(null);
        if (a == null) return null;
        JsonObject o = release(a);
        JsonArray tracks = new JsonArray();
        int n = 1;
        // Every release gets exactly one CD medium and an empty relations list, whatever inc
        // parameters the request names.
        for (String t : a[7].split(";")) {
            String[] parts = t.split(":");
            JsonObject track = new JsonObject();
            track.addProperty("number", String.valueOf(n++));
            track.addProperty("title", parts[0]);
            track.addProperty("length", Long.parseLong(parts[1]));
            tracks.add(track);
        }
        JsonObject medium = new JsonObject();
        medium.addProperty("format", "CD");
        medium.add("tracks", tracks);
        JsonArray media = new JsonArray();
        media.add(medium);
        o.add("media", media);
        o.add("relations", new JsonArray());
        return o;
    }

    private static JsonObject artistsSearch(String query) {
        JsonArray artists = new JsonArray();
        List.of(ARTISTS).stream().filter(matches(query, 1, 2)).forEach(a -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", a[0]);
            o.addProperty("name", a[1]);
            o.addProperty("sort-name", a[2]);
            o.addProperty("type", a[3]);
            o.addProperty("country", a[4]);
            o.addProperty("disambiguation", a[7]);
            JsonObject life = new JsonObject();
            life.addProperty("begin", a[5]);
            if (!a[6].isEmpty()) life.addProperty("end", a[6]);
            o.add("life-span", life);
            o.add("tags", named(a[8], null));
            artists.add(o);
        });
        JsonObject o = new JsonObject();
        o.addProperty("count", artists.size());
        o.add("artists", artists);
        return o;
    }

    /**
     * Lists only the files directly in the directory. Subdirectories are left out, and a file path
     * or empty listing gives 404, while GitHub returns one object for a file and lists directories
     * as type dir.
     */
    private static JsonArray repoContents(String dir, String base) {
        String prefix = dir.endsWith("/") || dir.isEmpty() ? dir : dir + "/";
        List<String> files = SCRIPTS.keySet().stream().filter(k -> k.startsWith(prefix) && k.indexOf('/', prefix.length()) < 0).collect(Collectors.toList());
        if (files.isEmpty()) return null;
        JsonArray a = new JsonArray();
        for (String f : files) {
            JsonObject o = new JsonObject();
            o.addProperty("name", f.substring(f.lastIndexOf('/') + 1));
            o.addProperty("type", "file");
            o.addProperty("html_url", base + "view/" + f);
            o.addProperty("download_url", base + "raw/" + f);
            a.add(o);
        }
        return a;
    }
}
