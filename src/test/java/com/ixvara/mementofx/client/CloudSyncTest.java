/*
 * Runs the cloud calls of the shared MementoAPI instance against a local server stub, covering
 * sign-in, library upload, model and entry sync, access rights and comments. The stub starts on a
 * free port before the tests, three users are registered, and the stub stops after the tests. All
 * tests share the one API object: each test signs in first and makes its own library, so no test
 * depends on another's data. Sync works on a pair of versions, model and data, which pushes raise
 * and which later calls must match.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.cloud.CloudServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The cloud jobs through MementoAPI against the replacement server.
 */
class CloudSyncTest {
    static CloudServer server;
    /**
     * One client instance is shared, and auth replaces its session, so each call runs as whoever
     * signed in last.
     */
    static final MementoAPI api = MementoAPI.GET;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port, which getUrl reports back.
        server = new CloudServer(0, null);
        api.init(server.getUrl());
        api.register("alice", "secret", "alice@example.org", false);
        api.register("bob", "secret2", "bob@example.org", false);
        // The third user is registered without an email address.
        api.register("carol", "secret3", null, false);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static String newLibrary() throws Exception {
        String lib = UUID.randomUUID().toString();
        // Each call makes a new library with a random id, and a new library starts at model
        // version 1 and data version 0.
        var created = api.uploadLibrary(new MementoUploadLibraryCommand3.UploadLibrary(lib, "Books", "ic_book", -13783129, 18));
        assertEquals(1, created.getModelVersion());
        assertEquals(0, created.getDataVersion());
        return lib;
    }

    static long pushEntry(String lib, long mv, long dv, String uuid, String content) throws Exception {
        EntryModel3 entry = new EntryModel3(uuid, 1, 2, EntryModel3.STATUS_NORMAL);
        entry.mFieldValues.add(new FieldValueModel3(1, content));
        // Pushes one entry holding a value for field 1 at the given versions, and returns the data
        // version the server then holds.
        return api.pushEntries(lib, mv, dv, List.of(entry)).getDataVersion();
    }

    static MementoAPI.MementoRequestException refused(org.junit.jupiter.api.function.Executable call) {
        // Fails the test unless the call throws a request exception, and returns that exception so
        // the caller can check the reason.
        return assertThrows(MementoAPI.MementoRequestException.class, call);
    }

    @Test
    void registerAndSignIn() throws Exception {
        assertNotNull(api.auth("alice", "secret").getSessionId());
        assertEquals("alice", api.getUserName());
        assertFalse(api.isCorporate());
        // The email address is accepted as the login too.
        assertEquals("alice", api.auth("alice@example.org", "secret").getUsername());
        // A wrong password is answered with response code 503.
        assertEquals(503, refused(() -> api.auth("alice", "wrong")).getResponseCode());
        refused(() -> api.register("alice", "x", null, false));

        UserStorageModel3 storage = api.getCloudLibraries().getUserStorage();
        assertEquals("FREE", storage.getPlan());
        assertEquals("lite", storage.getDesktopVersion());
    }

    @Test
    void uploadPushAndPullLibrary() throws Exception {
        api.auth("alice", "secret");
        String lib = newLibrary();
        LibraryDescriptor3 listed = api.getCloudLibraries().getByUUID(lib);
        assertEquals("alice", listed.mOwner);
        assertEquals("Books", listed.mModel.mTitle);

        var model = new MementoPushCommand3.PushAttr.LibraryModelContainer(18);
        model.setLibraryTitle("My books");
        model.addField(new FieldTemplateModel3("f1", "{\"u\":\"f1\",\"num\":1}"));
        // Pushing the model at versions 1 and 0 raises the model version to 2.
        assertEquals(2, api.pushModel(lib, 1, 0, model).getModelVersion());
        var pulledModel = api.pullModel(lib, 0, 0);
        assertEquals("My books", pulledModel.getTitle());
        // Each field's JSON comes back exactly as it was pushed.
        assertEquals("{\"u\":\"f1\",\"num\":1}", pulledModel.getFieldTemplates().get("f1").mJsonModel);

        assertEquals(1, pushEntry(lib, 2, 0, "e1", "Dune"));
        MementoPullEntriesCommand3.PullEntriesResult all = api.pullEntries(lib, 2, 0);
        assertEquals(1, all.getDataVersion());
        assertEquals("Dune", all.createMap().get("e1").getFieldByNumber(1).mContent);
        // Pulling from data version 1 returns only later changes, and there are none yet.
        assertTrue(api.pullEntries(lib, 2, 1).getEntries().isEmpty());

        // A stale model version is refused as model-not-equal, and a stale data version 0 (the
        // server holds 1) as data-not-equal.
        assertTrue(refused(() -> api.pullEntries(lib, 1, 0)).isModelNotEqual());
        assertTrue(refused(() -> pushEntry(lib, 2, 0, "e2", "Emma")).isDataNotEqual());
        assertEquals(2, pushEntry(lib, 2, 1, "e2", "Emma"));
        // Pulling from data version 1 now returns only the entry pushed at version 2.
        assertEquals(List.of("e2"), api.pullEntries(lib, 2, 1).getEntries().stream().map(EntryModel3::getUUID).toList());
    }

    @Test
    void setAndReadRight() throws Exception {
        api.auth("alice", "secret");
        String lib = newLibrary();
        LibraryRightModel3 right = new LibraryRightModel3();
        right.mUserLogin = "bob";
        right.mRead = 1;
        // Setting read to 1 grants read-only access.
        assertTrue(api.setRight(lib, right).getRight().isReadOnly());
        assertEquals("bob", api.getRights(lib).getRights().get(0).mUserLogin);

        api.auth("bob", "secret2");
        LibraryDescriptor3 shared = api.getCloudLibraries().getByUUID(lib);
        assertEquals("alice", shared.mOwner);
        assertTrue(shared.mRight.isReadOnly());
        // The read-only user's push does not throw; instead, the server reports update errors.
        assertFalse(api.pushEntries(lib, 1, 0, List.of(new EntryModel3("b1", 1, 1, 0))).getUpdateErrors().isEmpty());

        api.auth("alice", "secret");
        right.mRead = 0;
        // Setting read to 0 denies all access, after which the library vanishes from the second
        // user's list.
        assertTrue(api.setRight(lib, right).getRight().isAllDeny());
        api.auth("bob", "secret2");
        assertNull(api.getCloudLibraries().getByUUID(lib));
    }

    @Test
    void addAndListComments() throws Exception {
        api.auth("carol", "secret3");
        String lib = newLibrary();
        pushEntry(lib, 1, 0, "e1", "Dune");
        long id = api.addComment(lib, "e1", "Great book");
        List<EntryCommentModel3> comments = api.listComments(lib, 0);
        assertEquals(1, comments.size());
        assertEquals("Great book", comments.get(0).message);
        assertEquals("e1", comments.get(0).entryId);
        // The pull reports the time of the latest comment, which equals that comment's edit time.
        assertEquals(comments.get(0).editTime, api.pullEntries(lib, 1, 0).getLastCommentTime());

        assertEquals(id, api.updateComment(lib, id, "Great book!"));
        // Listing from the first edit time still returns the edited comment, now with its new
        // text.
        List<EntryCommentModel3> changed = api.listComments(lib, comments.get(0).editTime);
        assertEquals("Great book!", changed.get(0).message);
    }
}
