// A small working replacement for the program's cloud server, for this machine only: an HTTP
// server on 127.0.0.1 that keeps accounts, libraries (model and entries with model/data
// versions), files, comments, rights, team users and groups, catalog templates, workplace nodes
// and web pages, and answers the commands of the client in com.ixvara.memento.client(3) from
// what it stores. Every account is unpaid (plan FREE, desktop "lite", not corporate); only a test
// can make one paid, by writing its plan into the state file before the server starts. Start:
//   java -cp ~/.m2/repository/org/json/json/20240303/json-20240303.jar stubs/java/stubs/cloud/CloudServer.java [port [dataDir]]
// (default port 8765; with dataDir the state is kept in dataDir/state.json). The program uses it
// with private_server=true and private_server_host=127.0.0.1:<port> in its config.properties.
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServer {
    public static final int DEFAULT_PORT = 8765;
    static final String ALL_USERS = "_all_memento_users_";
    static final int PAGE_SIZE = 1000;

    private final HttpServer http;
    private final File dataDir;
    /** The whole state as JSON: users, sessions, groups, libs, files, blobs, templates, pages, domains, userFiles, counters. */
    private JSONObject state = new JSONObject();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        CloudServer server = new CloudServer(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Cloud server on " + server.getUrl());
    }

    public CloudServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        if (dataDir != null && new File(dataDir, "state.json").exists()) {
            state = new JSONObject(Files.readString(new File(dataDir, "state.json").toPath()));
        }
        for (String k : new String[]{"users", "sessions", "groups", "libs", "files", "blobs", "templates", "pages", "domains", "userFiles", "counters"}) {
            if (!state.has(k)) state.put(k, new JSONObject());
        }
        // Bound to the loopback address, so unlike the program's cloud server, this server answers
        // only clients on the same machine.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static class Reply extends RuntimeException {
        final int code;
        final Object body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    static Reply error(int code, String error) {
        return new Reply(code, new JSONObject().put("error", error));
    }

    static class Req {
        final Map<String, String> params = new HashMap<>();
        JSONObject body = new JSONObject();
        byte[] raw;
        String contentType;
        String login;

        String str(String key) {
            if (body.has(key) && !body.isNull(key)) return String.valueOf(body.get(key));
            return params.get(key);
        }

        long num(String key) {
            String v = str(key);
            return v == null ? 0 : Long.parseLong(v);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String p : query.split("&")) {
                    int i = p.indexOf('=');
                    if (i > 0) req.params.put(dec(p.substring(0, i)), dec(p.substring(i + 1)));
                }
            }
            req.raw = ex.getRequestBody().readAllBytes();
            req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (req.contentType != null && req.contentType.contains("json") && req.raw.length > 0) {
                req.body = new JSONObject(new String(req.raw, StandardCharsets.UTF_8));
            }
            String session = req.params.getOrDefault("session", ex.getRequestHeaders().getFirst("session"));
            synchronized (this) {
                if (session != null) req.login = state.getJSONObject("sessions").optString(session, null);
                reply = route(ex.getRequestURI().getPath(), req);
                save();
            }
        } catch (Reply r) {
            reply = r;
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        byte[] out;
        String type;
        if (reply.body instanceof byte[]) {
            out = (byte[]) reply.body;
            type = "application/octet-stream";
        } else if (reply.body instanceof String) {
            out = ((String) reply.body).getBytes(StandardCharsets.UTF_8);
            type = ((String) reply.body).startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
        } else {
            out = String.valueOf(reply.body).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.getResponseHeaders().set("content-type", type);
        ex.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void save() throws IOException {
        if (dataDir == null) return;
        dataDir.mkdirs();
        // Written beside and moved in, so a reader never sees half a file.
        File next = new File(dataDir, "state.json.next");
        Files.writeString(next.toPath(), state.toString());
        Files.move(next.toPath(), new File(dataDir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private Reply route(String path, Req req) {
        if (path.startsWith("/ms/")) return command(path.substring(4), req);
        switch (path) {
            case "/get_lib_uuid": return findLibraryByUrl(req.params.get("uri"));
            case "/blob/upload2": return uploadBlob(req);
            case "/blob/get": return getBlob(req);
            case "/user_file/upload": return uploadUserFile(req);
            case "/user_file/get": {
                String data = state.getJSONObject("userFiles").optString(req.params.get("id"), null);
                if (data == null) throw error(404, "not_found");
                return new Reply(200, Base64.getDecoder().decode(data));
            }
            case "/pricing/pricing.jsp":
            case "/pricing/pricing2.jsp":
            case "/pricing/pricing_teams.jsp": return pricingPage(req.params.get("user"));
            default: throw error(404, "not_found");
        }
    }

    private Reply command(String name, Req req) {
        switch (name) {
            case "auth": return auth(req);
            case "register": return register(req);
            case "reset_pass": {
                for (String login : state.getJSONObject("users").keySet()) {
                    if (req.str("email") != null && req.str("email").equalsIgnoreCase(user(login).optString("email"))) return ok(new JSONObject());
                }
                throw error(404, "email_not_found");
            }
            case "templ_list": return listTemplates(req.str("cat"), null);
            case "templ_get": return getTemplate(req.num("id"));
            default:
        }
        if (req.login == null) throw error(419, "session");
        switch (name) {
            case "get_slave_users": return slaveUsers(req.login);
            case "get_libs3": return libraries(req.login);
            case "get_plans3": return plans(req.login);
            case "get_storage3": return ok(new JSONObject().put("storage", storage(req.login)));
            case "set_slave_status": return setSlaveStatus(req);
            case "add_group3": return addGroup(req);
            case "set_user_groups3": return setUserGroups(req);
            case "upload_lib3": return uploadLibrary(req);
            case "delete_lib3": return deleteLibrary(req);
            case "pull_model3": return pullModel(req);
            case "pull3": return pullEntries(req);
            case "push3": return push(req);
            case "get_rights3": return getRights(req);
            case "set_rights3": return setRight(req);
            case "list_comments3": return listComments(req);
            case "add_comment3": return addComment(req);
            case "get_team3": return team(req);
            case "get_workplace3": return getWorkplace(req);
            case "set_workplace3": return setWorkplace(req);
            case "get_webhub3": return webHub(req.login);
            case "get_webpages3": return webPages(req);
            case "set_webpages3": return setWebPages(req);
            case "set_website3": return setWebSite(req);
            case "set_domain_pages3": return setDomainPages(req);
            case "take_domain3": return takeDomain(req);
            case "delete_domain3": return deleteDomain(req);
            case "templ_list_my": return listTemplates(null, req.login);
            case "templ_share": return shareTemplate(req);
            case "templ_delete": return deleteTemplate(req);
            case "templ_feature": return featureTemplate(req);
            case "ai_chat3": throw error(400, "no_ai_credits");
            default: throw error(404, "unknown_command");
        }
    }

    static Reply ok(JSONObject body) {
        return new Reply(200, body);
    }

    private long next(String counter) {
        JSONObject counters = state.getJSONObject("counters");
        long v = counters.optLong(counter) + 1;
        counters.put(counter, v);
        return v;
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject user(String login) {
        JSONObject u = state.getJSONObject("users").optJSONObject(login);
        if (u == null) throw error(404, "user_not_found");
        return u;
    }

    private Reply auth(Req req) {
        String login = req.str("login");
        if (req.str("email") != null) {
            for (String l : state.getJSONObject("users").keySet()) {
                if (req.str("email").equalsIgnoreCase(user(l).optString("email"))) login = l;
            }
        }
        JSONObject u = login == null ? null : state.getJSONObject("users").optJSONObject(login);
        if (u == null || !u.getString("pass").equals(req.str("pass"))) throw error(503, "wrong_login_or_password");
        if (u.optBoolean("deleted")) throw error(530, "user_blocked");
        String session = u.optString("session", null);
        if (session == null) {
            session = UUID.randomUUID().toString();
            u.put("session", session);
            state.getJSONObject("sessions").put(session, login);
        }
        Reply r = ok(new JSONObject());
        r.headers.put("session", session);
        r.headers.put("username", login);
        if (u.optBoolean("moderator")) r.headers.put("catalog_moderator", "true");
        return r;
    }

    private Reply register(Req req) {
        String login = req.str("login"), pass = req.str("pass"), email = req.str("email");
        if (login == null || login.isEmpty() || login.contains("@") || pass == null || pass.isEmpty()) throw error(400, "invalid_login");
        JSONObject users = state.getJSONObject("users");
        if (users.has(login)) throw error(400, "user_exists");
        for (String l : users.keySet()) {
            if (email != null && email.equalsIgnoreCase(user(l).optString("email"))) throw error(400, "email_exists");
        }
        JSONObject u = new JSONObject().put("pass", pass).put("email", email).put("plan", "FREE").put("seats", 0)
                .put("groups", new JSONArray());
        String master = req.str("master");
        if (master != null) {
            JSONObject m = user(master);
            long active = slaves(master).stream().filter(s -> !user(s).optBoolean("deleted")).count();
            if (active >= m.optInt("seats")) throw error(400, "no_licenses");
            u.put("master", master);
        }
        users.put(login, u);
        return ok(new JSONObject());
    }

    private List<String> slaves(String master) {
        List<String> result = new ArrayList<>();
        for (String l : state.getJSONObject("users").keySet()) {
            if (master.equals(user(l).optString("master", null))) result.add(l);
        }
        return result;
    }

    private boolean isPaid(String login) {
        return !"FREE".equals(user(login).getString("plan"));
    }

    private JSONObject storage(String login) {
        JSONObject u = user(login);
        boolean paid = isPaid(login);
        long used = 0;
        JSONObject files = state.getJSONObject("files");
        for (String uid : files.keySet()) {
            JSONObject f = files.getJSONObject(uid);
            JSONObject lib = state.getJSONObject("libs").optJSONObject(f.getString("lib"));
            if (lib != null && login.equals(lib.getString("owner")) && f.has("blob")) used += f.getLong("size");
        }
        return new JSONObject().put("used", used)
                .put("max", paid ? 10_000_000_000L : 100_000_000L)
                .put("quotas", new JSONArray())
                .put("slave_users", u.optInt("seats"))
                .put("plan", u.getString("plan"))
                .put("max_one_file_size", paid ? 1_000_000_000L : 10_000_000L)
                .put("desktop", paid ? "pro" : "lite")
                .put("features", paid ? 3 : 0)
                .put("corporate", false);
    }

    private Reply plans(String login) {
        String plan = user(login).getString("plan");
        JSONArray plans = new JSONArray(), teams = new JSONArray();
        plans.put(plan("FREE", 100_000_000L, 0, 3, 0, 0, plan));
        plans.put(plan("PRO", 10_000_000_000L, 499, 1000, 3, 0, plan));
        teams.put(plan("TEAMX", 10_000_000_000L, 999, 1000, 3, 1, plan));
        return ok(new JSONObject().put("plans", plans).put("plans_teams", teams)
                .put("plans_annual", new JSONArray()).put("plans_teams_annual", new JSONArray()));
    }

    private static JSONObject plan(String name, long size, int price, int libs, int features, int team, String current) {
        return new JSONObject().put("name", name).put("size", size).put("cur", name.equals(current)).put("price", price)
                .put("libs", libs).put("product", name.toLowerCase()).put("features", features).put("team", team);
    }

    private Reply pricingPage(String login) {
        JSONObject u = login == null ? null : state.getJSONObject("users").optJSONObject(login);
        String plan = u == null ? "FREE" : u.getString("plan");
        return new Reply(200, "<html><body><h2>Plans</h2><p>Current plan of " + login + ": " + plan
                + "</p><p>Plans can't be bought on this server.</p></body></html>");
    }

    private Reply slaveUsers(String login) {
        JSONArray users = new JSONArray();
        for (String s : slaves(login)) {
            JSONObject u = user(s);
            users.put(new JSONObject().put("l", s).put("e", u.opt("email")).put("d", u.optBoolean("deleted"))
                    .put("g", u.getJSONArray("groups")).put("p", profile(s)));
        }
        JSONArray groups = new JSONArray();
        JSONObject all = state.getJSONObject("groups");
        for (String id : all.keySet()) {
            if (login.equals(all.getJSONObject(id).getString("owner"))) groups.put(group(Long.parseLong(id)));
        }
        long active = slaves(login).stream().filter(s -> !user(s).optBoolean("deleted")).count();
        return ok(new JSONObject().put("users", users).put("groups", groups).put("storage", storage(login))
                .put("left_users", Math.max(0, user(login).optInt("seats") - active)));
    }

    private JSONObject profile(String login) {
        JSONObject u = user(login);
        return new JSONObject().put("username", login).put("name", login).put("email", u.opt("email"));
    }

    private JSONObject group(long id) {
        JSONObject g = state.getJSONObject("groups").getJSONObject(String.valueOf(id));
        return new JSONObject().put("id", id).put("title", g.getString("title"));
    }

    private JSONObject slaveOf(String master, String login) {
        JSONObject u = user(login);
        if (!master.equals(u.optString("master", null))) throw error(403, "not_your_user");
        return u;
    }

    private Reply setSlaveStatus(Req req) {
        slaveOf(req.login, req.str("login")).put("deleted", "1".equals(req.str("delete")));
        return ok(new JSONObject());
    }

    private Reply addGroup(Req req) {
        String title = req.str("title");
        if (title == null || title.isEmpty()) throw error(400, "empty_title");
        long id = next("group");
        state.getJSONObject("groups").put(String.valueOf(id), new JSONObject().put("title", title).put("owner", req.login));
        return ok(new JSONObject().put("group", group(id)));
    }

    private Reply setUserGroups(Req req) {
        JSONObject u = slaveOf(req.login, req.str("user"));
        JSONArray groups = req.body.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject g = state.getJSONObject("groups").optJSONObject(String.valueOf(groups.getLong(i)));
            if (g == null || !req.login.equals(g.getString("owner"))) throw error(400, "group_not_found");
        }
        u.put("groups", groups == null ? new JSONArray() : groups);
        return ok(new JSONObject());
    }

    // ---------------------------------------------------------------- libraries and rights

    private JSONObject lib(Req req) {
        JSONObject lib = state.getJSONObject("libs").optJSONObject(req.str("lib"));
        if (lib == null) throw error(404, "library_not_found");
        return lib;
    }

    private static JSONObject ownerRight(String login) {
        return new JSONObject().put("user", login).put("r", 1).put("w", 1).put("c", true).put("d", 1).put("m", true)
                .put("fields", new JSONArray());
    }

    /** The right of a user on a library: owner, own right, a group's right, the public right; null = none. */
    private JSONObject rightOf(JSONObject lib, String login) {
        if (login.equals(lib.getString("owner"))) return ownerRight(login);
        JSONObject rights = lib.getJSONObject("rights");
        if (rights.has(login)) return rights.getJSONObject(login);
        JSONArray groups = user(login).getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = state.getJSONObject("groups").optJSONObject(String.valueOf(groups.getLong(i)));
            if (g != null && rights.has("@" + g.getString("title"))) return rights.getJSONObject("@" + g.getString("title"));
        }
        return rights.optJSONObject(ALL_USERS);
    }

    private JSONObject access(JSONObject lib, String login) {
        JSONObject right = rightOf(lib, login);
        if (right == null || right.optInt("r") == 0) throw error(403, "access_denied");
        return right;
    }

    private JSONObject manage(JSONObject lib, String login) {
        JSONObject right = rightOf(lib, login);
        if (right == null || !right.optBoolean("m")) throw error(403, "access_denied");
        return right;
    }

    private JSONObject descriptor(JSONObject lib, String login) {
        long entries = 0, size = 0;
        int filesCount = 0;
        for (String uuid : lib.getJSONObject("entries").keySet()) {
            if (lib.getJSONObject("entries").getJSONObject(uuid).optInt("status") != 2) entries++;
        }
        JSONObject files = state.getJSONObject("files");
        for (String uid : files.keySet()) {
            JSONObject f = files.getJSONObject(uid);
            if (f.getString("lib").equals(lib.getString("uuid")) && f.has("blob")) {
                size += f.getLong("size");
                filesCount++;
            }
        }
        JSONObject model = new JSONObject().put("uuid", lib.getString("uuid")).put("title", lib.getString("title"))
                .put("icon", lib.getString("icon")).put("shorter", lib.getString("shorter"));
        return new JSONObject().put("model", model).put("owner", lib.getString("owner"))
                .put("create_time", lib.getLong("create_time")).put("update_time", lib.getLong("update_time"))
                .put("entries", entries).put("size", size).put("files_count", filesCount)
                .put("right", rightOf(lib, login)).put("custom_icon", lib.getJSONObject("options").opt("custom_icon"))
                .put("encrypted", false).put("frozen", false);
    }

    private Reply libraries(String login) {
        JSONArray libs = new JSONArray();
        JSONObject all = state.getJSONObject("libs");
        for (String uuid : all.keySet()) {
            JSONObject lib = all.getJSONObject(uuid);
            JSONObject right = rightOf(lib, login);
            // A library open to all users is found by its address, not listed.
            boolean listed = login.equals(lib.getString("owner")) || (right != null && !ALL_USERS.equals(right.optString("user")));
            if (listed && right.optInt("r") != 0) libs.put(descriptor(lib, login));
        }
        JSONObject body = new JSONObject().put("libraries", libs).put("storage", storage(login));
        String master = user(login).optString("master", null);
        if (master != null) body.put("master", master);
        return ok(body);
    }

    private Reply uploadLibrary(Req req) {
        String uuid = req.str("lib");
        JSONObject libs = state.getJSONObject("libs");
        if (uuid == null || libs.has(uuid)) throw error(400, "library_exists");
        long own = libs.keySet().stream().filter(k -> req.login.equals(libs.getJSONObject(k).getString("owner"))).count();
        if (!isPaid(req.login) && own >= 3) throw error(400, "libraries_limit");
        long now = System.currentTimeMillis();
        JSONObject lib = new JSONObject().put("uuid", uuid).put("owner", req.login)
                .put("title", req.str("title") == null ? "" : req.str("title"))
                .put("icon", req.str("icon") == null ? "" : req.str("icon"))
                .put("color", req.num("color")).put("engine", req.num("engine"))
                .put("shorter", Long.toString(next("shorter") + 1295, 36))
                .put("create_time", now).put("update_time", now)
                .put("model_version", 1).put("data_version", 0).put("team_version", 1).put("workplace_version", 0)
                .put("options", new JSONObject()).put("fields", new JSONObject())
                .put("entries", new JSONObject()).put("entry_versions", new JSONObject())
                .put("rights", new JSONObject()).put("comments", new JSONObject()).put("nodes", new JSONObject());
        libs.put(uuid, lib);
        return ok(new JSONObject().put("model_version", 1).put("data_version", 0));
    }

    private Reply deleteLibrary(Req req) {
        JSONObject lib = lib(req);
        if (!req.login.equals(lib.getString("owner"))) throw error(403, "access_denied");
        String uuid = lib.getString("uuid");
        state.getJSONObject("libs").remove(uuid);
        JSONObject files = state.getJSONObject("files");
        for (String uid : new ArrayList<>(files.keySet())) {
            if (uuid.equals(files.getJSONObject(uid).getString("lib"))) {
                state.getJSONObject("blobs").remove("b" + uid);
                files.remove(uid);
            }
        }
        JSONObject pages = state.getJSONObject("pages");
        for (String id : new ArrayList<>(pages.keySet())) {
            if (uuid.equals(pages.getJSONObject(id).optString("libraryId", null))) pages.remove(id);
        }
        return ok(new JSONObject());
    }

    private Reply pullModel(Req req) {
        JSONObject lib = lib(req);
        access(lib, req.login);
        if (lib.getLong("engine") > req.num("engine")) throw error(400, "template_engine_old");
        JSONArray fields = new JSONArray();
        JSONObject all = lib.getJSONObject("fields");
        for (String uuid : all.keySet()) fields.put(all.getJSONObject(uuid));
        return ok(new JSONObject().put("model_version", lib.getLong("model_version")).put("title", lib.getString("title"))
                .put("icon", lib.getString("icon")).put("options", lib.getJSONObject("options")).put("fields", fields));
    }

    private void checkModel(JSONObject lib, Req req) {
        if (req.num("model_version") != lib.getLong("model_version")) throw error(400, "model_not_equal");
    }

    private static long lastCommentTime(JSONObject lib) {
        long last = 0;
        JSONObject comments = lib.getJSONObject("comments");
        for (String id : comments.keySet()) last = Math.max(last, comments.getJSONObject(id).getLong("et"));
        return last;
    }

    private Reply pullEntries(Req req) {
        JSONObject lib = lib(req);
        JSONObject right = access(lib, req.login);
        checkModel(lib, req);
        long since = req.num("data_version");
        List<JSONObject> changed = new ArrayList<>();
        JSONObject entries = lib.getJSONObject("entries"), versions = lib.getJSONObject("entry_versions");
        for (String uuid : entries.keySet()) {
            JSONObject e = entries.getJSONObject(uuid);
            if (versions.getLong(uuid) <= since) continue;
            if (right.optInt("r") == 2 && !req.login.equals(e.optString("a"))) continue;
            changed.add(withoutHiddenFields(e, right));
        }
        int from = req.str("cursor") == null ? 0 : Integer.parseInt(req.str("cursor"));
        int to = Math.min(changed.size(), from + PAGE_SIZE);
        JSONObject body = new JSONObject().put("data_version", lib.getLong("data_version"))
                .put("entries", new JSONArray(changed.subList(from, to))).put("right", right)
                .put("last_comment_time", lastCommentTime(lib))
                .put("team_version", lib.getLong("team_version")).put("workplace_version", lib.getLong("workplace_version"));
        if (to < changed.size()) body.put("next", String.valueOf(to));
        return ok(body);
    }

    private static int fieldRight(JSONObject right, int number) {
        JSONArray fields = right.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            if (fields.getJSONObject(i).getInt("n") == number) return fields.getJSONObject(i).getInt("r");
        }
        return -1;
    }

    private static JSONObject withoutHiddenFields(JSONObject entry, JSONObject right) {
        JSONObject copy = new JSONObject(entry.toMap());
        JSONArray fields = new JSONArray();
        JSONArray all = entry.getJSONArray("fields");
        for (int i = 0; i < all.length(); i++) {
            if (fieldRight(right, all.getJSONObject(i).getInt("n")) != 0) fields.put(all.getJSONObject(i));
        }
        return copy.put("fields", fields);
    }

    private Reply push(Req req) {
        JSONObject lib = lib(req);
        JSONObject right = access(lib, req.login);
        checkModel(lib, req);
        JSONArray updateErrors = new JSONArray(), files = new JSONArray();
        JSONObject model = req.body.optJSONObject("model");
        if (model != null) {
            if (!right.optBoolean("m")) throw error(403, "access_denied");
            if (model.has("title")) lib.put("title", model.getString("title"));
            if (model.has("icon")) lib.put("icon", model.getString("icon"));
            if (model.has("options")) lib.put("options", model.getJSONObject("options"));
            JSONArray fields = model.optJSONArray("fields");
            for (int i = 0; fields != null && i < fields.length(); i++) {
                lib.getJSONObject("fields").put(fields.getJSONObject(i).getString("uuid"), fields.getJSONObject(i));
            }
            lib.put("engine", Math.max(lib.getLong("engine"), model.optLong("engine")));
            lib.put("model_version", lib.getLong("model_version") + 1);
        }
        JSONArray entries = req.body.optJSONArray("entries");
        if (entries != null && entries.length() > 0) {
            if (req.num("data_version") != lib.getLong("data_version")) throw error(400, "data_not_equal");
            checkFiles(lib, entries);
            long dv = lib.getLong("data_version") + 1;
            boolean changed = false;
            for (int i = 0; i < entries.length(); i++) {
                String error = pushEntry(lib, right, req.login, entries.getJSONObject(i), dv, files);
                if (error != null) updateErrors.put(entries.getJSONObject(i).optString("uuid") + " " + error);
                else changed = true;
            }
            if (changed) lib.put("data_version", dv);
        }
        lib.put("update_time", System.currentTimeMillis());
        return ok(new JSONObject().put("model_version", lib.getLong("model_version"))
                .put("data_version", lib.getLong("data_version")).put("update_errors", updateErrors).put("files", files));
    }

    /** Refuses a push whose new files don't fit the owner's storage. */
    private void checkFiles(JSONObject lib, JSONArray entries) {
        JSONObject storage = storage(lib.getString("owner"));
        Set<String> uploaded = new HashSet<>();
        JSONObject known = state.getJSONObject("files");
        for (String uid : known.keySet()) {
            JSONObject f = known.getJSONObject(uid);
            if (f.getString("lib").equals(lib.getString("uuid")) && f.has("blob")) uploaded.add(f.getString("path") + "|" + f.getString("hash"));
        }
        long added = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONArray fields = entries.getJSONObject(i).optJSONArray("fields");
            for (int j = 0; fields != null && j < fields.length(); j++) {
                JSONArray f = fields.getJSONObject(j).optJSONArray("f");
                for (int k = 0; f != null && k < f.length(); k++) {
                    if (uploaded.contains(f.getJSONObject(k).optString("path") + "|" + f.getJSONObject(k).optString("hash"))) continue;
                    long size = f.getJSONObject(k).optLong("size");
                    if (size > storage.getLong("max_one_file_size")) throw error(400, "too_big_file " + storage.getLong("max_one_file_size"));
                    added += size;
                }
            }
        }
        if (added > 0 && storage.getLong("used") + added > storage.getLong("max")) throw error(400, "full_storage");
    }

    private String pushEntry(JSONObject lib, JSONObject right, String login, JSONObject in, long dv, JSONArray files) {
        String uuid = in.getString("uuid");
        JSONObject entries = lib.getJSONObject("entries");
        JSONObject e = entries.optJSONObject(uuid);
        int status = in.optInt("status", e == null ? 0 : e.optInt("status"));
        if (e == null) {
            if (!right.optBoolean("c")) return "access_denied";
            e = new JSONObject().put("uuid", uuid).put("ct", in.optLong("ct")).put("a", in.optString("a", login))
                    .put("fields", new JSONArray());
        } else {
            boolean own = login.equals(e.optString("a"));
            int w = right.optInt("w"), d = right.optInt("d");
            if (!(w == 1 || (w == 2 && own))) return "access_denied";
            if (status != e.optInt("status") && status != 0 && !(d == 1 || (d == 2 && own))) return "access_denied";
        }
        e.put("status", status).put("et", in.optLong("et"));
        JSONArray fields = in.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            int n = f.getInt("n");
            int fr = fieldRight(right, n);
            if (fr == 0 || fr == 1) continue;
            JSONObject old = field(e, n);
            JSONObject stored = new JSONObject().put("n", n).put("c", f.getString("c"));
            if (f.has("t")) stored.put("t", f.get("t"));
            stored.put("a", f.optString("a", login));
            JSONArray rf = keepFiles(lib, uuid, n, f.optJSONArray("f") == null ? new JSONArray() : f.getJSONArray("f"), old, files);
            if (!rf.isEmpty()) stored.put("rf", rf);
            setField(e, stored);
        }
        entries.put(uuid, e);
        lib.getJSONObject("entry_versions").put(uuid, dv);
        return null;
    }

    private static JSONObject field(JSONObject entry, int n) {
        JSONArray fields = entry.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getInt("n") == n) return fields.getJSONObject(i);
        }
        return null;
    }

    private static void setField(JSONObject entry, JSONObject field) {
        JSONArray fields = entry.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getInt("n") == field.getInt("n")) {
                fields.put(i, field);
                return;
            }
        }
        fields.put(field);
    }

    /** Keeps the field's uploaded files; each named file not uploaded with that content gets a uid and is asked for. */
    private JSONArray keepFiles(JSONObject lib, String entry, int n, JSONArray local, JSONObject old, JSONArray toUpload) {
        JSONArray rf = old == null || !old.has("rf") ? new JSONArray() : old.getJSONArray("rf");
        for (int i = 0; i < local.length(); i++) {
            JSONObject lf = local.getJSONObject(i);
            boolean uploaded = false;
            for (int j = rf.length() - 1; j >= 0; j--) {
                JSONObject r = rf.getJSONObject(j);
                if (!r.getString("path").equals(lf.getString("path"))) continue;
                if (r.optString("hash").equals(lf.optString("hash"))) uploaded = true;
                else rf.remove(j);
            }
            if (uploaded) continue;
            long uid = next("file");
            state.getJSONObject("files").put(String.valueOf(uid), new JSONObject().put("lib", lib.getString("uuid"))
                    .put("entry", entry).put("n", n).put("path", lf.getString("path"))
                    .put("hash", lf.optString("hash")).put("size", lf.optLong("size")));
            toUpload.put(new JSONObject().put("uid", uid).put("path", lf.getString("path")).put("hash", lf.optString("hash"))
                    .put("size", lf.optLong("size")).put("item", entry).put("n", n));
        }
        return rf;
    }

    private Reply getRights(Req req) {
        JSONObject lib = lib(req);
        JSONObject right = access(lib, req.login);
        JSONObject body = new JSONObject().put("descriptor", descriptor(lib, req.login));
        if (right.optBoolean("m")) {
            JSONArray rights = new JSONArray();
            JSONObject all = lib.getJSONObject("rights");
            for (String key : all.keySet()) rights.put(all.getJSONObject(key));
            body.put("rights", rights);
        }
        return ok(body);
    }

    private Reply setRight(Req req) {
        JSONObject lib = lib(req);
        manage(lib, req.login);
        String user = req.str("user");
        if (user == null || user.equals(lib.getString("owner"))) throw error(400, "wrong_user");
        JSONObject right = new JSONObject().put("user", user).put("r", req.num("read")).put("w", req.num("write"))
                .put("c", req.body.optBoolean("create")).put("d", req.num("delete")).put("m", false)
                .put("fields", req.body.optJSONArray("fields") == null ? new JSONArray() : req.body.getJSONArray("fields"));
        if (user.startsWith("@")) {
            JSONObject all = state.getJSONObject("groups");
            String id = all.keySet().stream().filter(k -> all.getJSONObject(k).getString("owner").equals(lib.getString("owner"))
                    && ("@" + all.getJSONObject(k).getString("title")).equals(user)).findFirst().orElse(null);
            if (id == null) throw error(400, "group_not_found");
            right.put("group", group(Long.parseLong(id)));
        } else if (!ALL_USERS.equals(user)) {
            if (!state.getJSONObject("users").has(user)) throw error(400, "user_not_found");
            right.put("email", user(user).opt("email"));
        }
        boolean allDeny = right.getLong("r") == 0 && right.getLong("w") == 0 && right.getLong("d") == 0 && !right.getBoolean("c");
        if (allDeny) lib.getJSONObject("rights").remove(user);
        else lib.getJSONObject("rights").put(user, right);
        lib.put("team_version", lib.getLong("team_version") + 1);
        return ok(right);
    }

    private Reply listComments(Req req) {
        JSONObject lib = lib(req);
        access(lib, req.login);
        JSONArray result = new JSONArray();
        JSONObject comments = lib.getJSONObject("comments");
        for (String id : comments.keySet()) {
            if (comments.getJSONObject(id).getLong("et") > req.num("time")) result.put(comments.getJSONObject(id));
        }
        return ok(new JSONObject().put("comments", result));
    }

    private Reply addComment(Req req) {
        JSONObject lib = lib(req);
        access(lib, req.login);
        JSONObject comments = lib.getJSONObject("comments");
        long now = Math.max(System.currentTimeMillis(), lastCommentTime(lib) + 1);
        String message = req.str("message");
        if (req.str("id") != null) {
            JSONObject c = comments.optJSONObject(req.str("id"));
            if (c == null) throw error(404, "comment_not_found");
            if (!req.login.equals(c.getString("a"))) throw error(403, "access_denied");
            c.put("m", message).put("et", now);
            return ok(new JSONObject().put("id", c.getLong("id")));
        }
        if (req.str("entry") == null || !lib.getJSONObject("entries").has(req.str("entry"))) throw error(404, "entry_not_found");
        long id = next("comment");
        comments.put(String.valueOf(id), new JSONObject().put("id", id).put("ct", now).put("et", now)
                .put("entry", req.str("entry")).put("a", req.login).put("m", message));
        return ok(new JSONObject().put("id", id));
    }

    private Reply team(Req req) {
        JSONObject lib = lib(req);
        access(lib, req.login);
        List<String> logins = new ArrayList<>(List.of(lib.getString("owner")));
        JSONObject rights = lib.getJSONObject("rights");
        for (String key : rights.keySet()) {
            JSONObject g = rights.getJSONObject(key).optJSONObject("group");
            if (g != null) {
                for (String s : slaves(lib.getString("owner"))) {
                    JSONArray groups = user(s).getJSONArray("groups");
                    for (int i = 0; i < groups.length(); i++) {
                        if (groups.getLong(i) == g.getLong("id")) logins.add(s);
                    }
                }
            } else if (!ALL_USERS.equals(key)) logins.add(key);
        }
        JSONArray users = new JSONArray();
        logins.stream().distinct().forEach(l -> users.put(profile(l)));
        return ok(new JSONObject().put("users", users).put("team_version", lib.getLong("team_version")));
    }

    private Reply getWorkplace(Req req) {
        JSONObject lib = lib(req);
        access(lib, req.login);
        JSONObject nodes = new JSONObject(), shared = new JSONObject();
        JSONObject all = lib.getJSONObject("nodes");
        for (String key : all.keySet()) {
            JSONObject node = all.getJSONObject(key);
            if (node.getLong("version") <= req.num("workplace_version")) continue;
            String owner = node.getString("owner");
            String name = key.substring(owner.length() + 1);
            if (owner.equals(req.login)) nodes.put(name, node.getString("value"));
            else if (owner.equals(lib.getString("owner"))) shared.put(name, node.getString("value"));
        }
        return ok(new JSONObject().put("nodes", nodes).put("shared_nodes", shared));
    }

    private Reply setWorkplace(Req req) {
        JSONObject lib = lib(req);
        access(lib, req.login);
        long version = lib.getLong("workplace_version") + 1;
        JSONObject nodes = req.body.optJSONObject("nodes");
        for (String key : nodes == null ? List.<String>of() : nodes.keySet()) {
            lib.getJSONObject("nodes").put(req.login + "/" + key, new JSONObject().put("owner", req.login)
                    .put("value", nodes.getString(key)).put("version", version));
        }
        lib.put("workplace_version", version);
        return ok(new JSONObject().put("workplace_version", version));
    }

    // ---------------------------------------------------------------- files

    private Reply uploadBlob(Req req) {
        String uid = req.params.get("uid");
        JSONObject f = state.getJSONObject("files").optJSONObject(uid == null ? "" : uid);
        String libUUID = new String(Base64.getDecoder().decode(req.params.getOrDefault("lib", "")), StandardCharsets.UTF_8);
        if (f == null || !f.getString("lib").equals(libUUID)) throw error(404, "file_not_found");
        JSONObject lib = state.getJSONObject("libs").getJSONObject(libUUID);
        byte[] data = filePart(req);
        String blob = "b" + uid;
        state.getJSONObject("blobs").put(blob, Base64.getEncoder().encodeToString(data));
        f.put("blob", blob).put("size", data.length);
        JSONObject entry = lib.getJSONObject("entries").optJSONObject(f.getString("entry"));
        JSONObject field = entry == null ? null : field(entry, f.getInt("n"));
        if (field != null) {
            JSONArray rf = field.optJSONArray("rf") == null ? new JSONArray() : field.getJSONArray("rf");
            for (int i = rf.length() - 1; i >= 0; i--) {
                if (rf.getJSONObject(i).getString("path").equals(f.getString("path"))) rf.remove(i);
            }
            rf.put(new JSONObject().put("uid", Long.parseLong(uid)).put("path", f.getString("path"))
                    .put("hash", f.getString("hash")).put("blob", blob).put("size", data.length));
            field.put("rf", rf);
            long dv = lib.getLong("data_version") + 1;
            lib.put("data_version", dv);
            lib.getJSONObject("entry_versions").put(f.getString("entry"), dv);
        }
        return ok(new JSONObject());
    }

    private Reply getBlob(Req req) {
        String blob = req.params.get("blob");
        if (blob == null && req.params.get("uid") != null) {
            JSONObject f = state.getJSONObject("files").optJSONObject(req.params.get("uid"));
            String lib = req.params.getOrDefault("lib", "");
            lib = new String(Base64.getDecoder().decode(lib.startsWith("base64") ? lib.substring(6) : lib), StandardCharsets.UTF_8);
            if (f != null && f.getString("lib").equals(lib)) blob = f.optString("blob", null);
        }
        String data = blob == null ? null : state.getJSONObject("blobs").optString(blob, null);
        if (data == null) throw error(404, "not_found");
        return new Reply(200, Base64.getDecoder().decode(data));
    }

    private Reply uploadUserFile(Req req) {
        if (req.login == null) throw error(419, "session");
        String id = String.valueOf(next("user_file"));
        state.getJSONObject("userFiles").put(id, Base64.getEncoder().encodeToString(filePart(req)));
        return ok(new JSONObject().put("url", getUrl() + "/user_file/get?id=" + id));
    }

    /** The bytes of the multipart/form-data part named "file". */
    private static byte[] filePart(Req req) {
        String type = req.contentType == null ? "" : req.contentType;
        int b = type.indexOf("boundary=");
        if (b < 0) throw error(400, "no_file");
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] raw = req.raw;
        int pos = indexOf(raw, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length + 2;
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int nextPart = indexOf(raw, delimiter, headersStart);
            if (headersEnd < 0 || nextPart < 0) break;
            String headers = new String(raw, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1).toLowerCase();
            if (headers.contains("name=\"file\"")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(raw, headersEnd + 4, nextPart - 2 - (headersEnd + 4));
                return out.toByteArray();
            }
            pos = nextPart;
        }
        throw error(400, "no_file");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A library address ends with its short code or contains its UUID; the answer is the UUID as plain text. */
    private Reply findLibraryByUrl(String uri) {
        if (uri == null) throw error(400, "no_uri");
        List<String> candidates = new ArrayList<>(List.of(uri));
        try {
            candidates.add(new String(Base64.getUrlDecoder().decode(uri), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException notBase64) {
            // a plain, URL-decoded address
        }
        JSONObject libs = state.getJSONObject("libs");
        for (String candidate : candidates) {
            String last = candidate.replaceAll("/+$", "");
            last = last.substring(last.lastIndexOf('/') + 1);
            for (String uuid : libs.keySet()) {
                if (candidate.contains(uuid) || libs.getJSONObject(uuid).getString("shorter").equals(last)) return new Reply(200, uuid);
            }
        }
        throw error(404, "library_not_found");
    }

    // ---------------------------------------------------------------- web pages

    private int maxPages(String login) {
        return isPaid(login) ? 1000 : 1;
    }

    private int maxDomains(String login) {
        return isPaid(login) ? 1000 : 0;
    }

    private List<JSONObject> pagesOf(String login, String libUUID) {
        List<JSONObject> result = new ArrayList<>();
        JSONObject pages = state.getJSONObject("pages");
        for (String id : pages.keySet()) {
            JSONObject p = pages.getJSONObject(id);
            if (login.equals(p.optString("owner")) && (libUUID == null || libUUID.equals(p.optString("libraryId", null)))) result.add(p);
        }
        return result;
    }

    private Reply webHub(String login) {
        return ok(new JSONObject().put("pages", new JSONArray(pagesOf(login, null))).put("max_pages", maxPages(login))
                .put("max_domains", maxDomains(login)).put("domains", state.getJSONObject("domains").optJSONArray(login)));
    }

    private Reply webPages(Req req) {
        access(lib(req), req.login);
        return ok(new JSONObject().put("pages", new JSONArray(pagesOf(req.login, req.str("lib")))));
    }

    private void putPage(JSONObject page, String login, String libUUID) {
        JSONObject pages = state.getJSONObject("pages");
        String id = page.optString("id", "");
        if (id.isEmpty()) id = UUID.randomUUID().toString();
        JSONObject old = pages.optJSONObject(id);
        if (old != null && !login.equals(old.optString("owner"))) throw error(403, "access_denied");
        if (page.optInt("status") == 2) {
            pages.remove(id);
            return;
        }
        page.put("id", id).put("owner", login);
        if (!page.has("users")) page.put("users", new JSONArray());
        if (libUUID != null) page.put("libraryId", libUUID);
        pages.put(id, page);
    }

    private Reply setWebPages(Req req) {
        JSONObject lib = lib(req);
        manage(lib, req.login);
        JSONArray pages = req.body.optJSONArray("pages");
        int published = 0;
        for (JSONObject p : pagesOf(req.login, null)) {
            boolean sent = false;
            for (int i = 0; pages != null && i < pages.length(); i++) {
                if (p.getString("id").equals(pages.getJSONObject(i).optString("id"))) sent = true;
            }
            if (!sent && p.optInt("status") == 1) published++;
        }
        for (int i = 0; pages != null && i < pages.length(); i++) {
            if (pages.getJSONObject(i).optInt("status") == 1) published++;
        }
        if (published > maxPages(req.login)) throw error(400, "too many published web pages");
        for (int i = 0; pages != null && i < pages.length(); i++) putPage(pages.getJSONObject(i), req.login, lib.getString("uuid"));
        return ok(new JSONObject());
    }

    private Reply setWebSite(Req req) {
        JSONObject page = req.body.optJSONObject("page");
        if (page == null) throw error(400, "no_page");
        putPage(page, req.login, null);
        return ok(new JSONObject());
    }

    private Reply setDomainPages(Req req) {
        String domain = req.str("domain");
        JSONArray ids = req.body.optJSONArray("pages");
        List<Object> list = ids == null ? List.of() : ids.toList();
        for (JSONObject p : pagesOf(req.login, null)) {
            if (list.contains(p.getString("id"))) p.put("domain", domain);
            else if (domain.equals(p.optString("domain", null))) p.remove("domain");
        }
        return ok(new JSONObject());
    }

    private Reply takeDomain(Req req) {
        String domain = req.str("domain");
        if (domain == null || domain.length() <= 3) throw error(400, "short_domain");
        JSONObject domains = state.getJSONObject("domains");
        for (String login : domains.keySet()) {
            if (domains.getJSONArray(login).toList().contains(domain)) throw error(400, "domain_taken");
        }
        JSONArray own = domains.optJSONArray(req.login) == null ? new JSONArray() : domains.getJSONArray(req.login);
        if (own.length() >= maxDomains(req.login)) throw error(400, "limit_exceeded");
        domains.put(req.login, own.put(domain));
        return ok(new JSONObject().put("value", domain));
    }

    private Reply deleteDomain(Req req) {
        String domain = req.str("domain");
        JSONArray own = state.getJSONObject("domains").optJSONArray(req.login);
        for (int i = own == null ? -1 : own.length() - 1; i >= 0; i--) {
            if (own.getString(i).equals(domain)) own.remove(i);
        }
        for (JSONObject p : pagesOf(req.login, null)) {
            if (domain != null && domain.equals(p.optString("domain", null))) p.remove("domain");
        }
        return ok(new JSONObject());
    }

    // ---------------------------------------------------------------- catalog templates

    private Reply listTemplates(String category, String owner) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject all = state.getJSONObject("templates");
        for (String id : all.keySet()) {
            JSONObject t = all.getJSONObject(id);
            boolean match = owner != null ? owner.equals(t.getString("owner"))
                    : "features".equals(category) ? t.optBoolean("featured")
                    : "popular".equals(category) || "latest".equals(category) || t.getString("cat").equals(category);
            if (match) list.add(t);
        }
        if ("popular".equals(category)) list.sort((a, b) -> Long.compare(b.getLong("used"), a.getLong("used")));
        if ("latest".equals(category)) list.sort((a, b) -> Long.compare(b.getLong("create_time"), a.getLong("create_time")));
        JSONArray templates = new JSONArray();
        for (JSONObject t : list) {
            templates.put(new JSONObject().put("id", t.getLong("id")).put("title", t.getString("title")).put("desc", t.opt("desc"))
                    .put("icon", t.opt("icon")).put("create_time", t.getLong("create_time")).put("used", t.getLong("used"))
                    .put("featured", t.optBoolean("featured")));
        }
        return ok(new JSONObject().put("templates", templates));
    }

    private JSONObject template(long id) {
        JSONObject t = state.getJSONObject("templates").optJSONObject(String.valueOf(id));
        if (t == null) throw error(404, "template_not_found");
        return t;
    }

    private Reply getTemplate(long id) {
        JSONObject t = template(id);
        t.put("used", t.getLong("used") + 1);
        return ok(new JSONObject().put("body", t.getString("body")));
    }

    private Reply shareTemplate(Req req) {
        if (req.str("body") == null || req.str("title") == null) throw error(400, "empty_template");
        long id = next("template");
        state.getJSONObject("templates").put(String.valueOf(id), new JSONObject().put("id", id).put("owner", req.login)
                .put("body", req.str("body")).put("title", req.str("title")).put("desc", req.str("desc"))
                .put("cat", String.valueOf(req.str("cat"))).put("icon", req.str("icon")).put("lang", req.str("lang"))
                .put("create_time", System.currentTimeMillis()).put("used", 0).put("featured", false));
        return ok(new JSONObject().put("id", id));
    }

    private Reply deleteTemplate(Req req) {
        JSONObject t = template(req.num("id"));
        if (!req.login.equals(t.getString("owner")) && !user(req.login).optBoolean("moderator")) throw error(403, "access_denied");
        state.getJSONObject("templates").remove(String.valueOf(req.num("id")));
        return ok(new JSONObject());
    }

    private Reply featureTemplate(Req req) {
        if (!user(req.login).optBoolean("moderator")) throw error(403, "access_denied");
        template(req.num("id")).put("featured", "1".equals(req.str("featured")));
        return ok(new JSONObject());
    }
}
