/*
 * Drives the entry editor and card through the running program for file, image and link fields.
 * The setup signs in a fresh account and builds an Authors library with one entry. It then builds
 * a Shelf library whose link field points at Authors. The upload test drops files onto the editor
 * and checks the bytes in the cloud server's stored state; it then deletes the local copies and
 * checks that the card and the blob address still serve them. The link test creates Shelf entries
 * from an author's card, sorts them there and checks that each stored entry refers to the author.
 */
package com.ixvara.mementofx.controllers;

import static com.ixvara.mementofx.RunningProgram.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldControllerURIBase.CloudURL;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Entry windows with files and links: an "Authors" library with one author, and a "Shelf" library (Title, a link
 * to Authors, a photo and a document) made in the edit library window.
 */
class EntryFilesAndLinksTest {
    /**
     * Main stage of the running program, set once in the setup and shared by every test in the
     * class.
     */
    static Stage main;

    /**
     * Authors has to be saved before Shelf's link field can point at it: the lookup by title
     * throws and fails the whole class if Authors is not in the local database yet.
     */
    @BeforeAll
    static void authorsAndShelf() throws Exception {
        start();
        register("omar", "secret");
        signIn("omar", "secret");
        main = mainStage();
        fire(find(newLibrary("Authors"), "saveButton"));
        openLibrary("Authors");
        addEntry("Authors", "Title", "Herbert");
        // The arguments after the library title come in pairs of field type and field name, giving
        // Shelf a link, an image and a file field besides Title.
        Window editor = newLibrary("Shelf", "Link to entry", "Author", "Image", "Photo", "File", "Document");
        fx(() -> {
            // The field template is changed on the JavaFX thread inside the open editor, so the
            // choice of linked library is saved with the library by the save that follows.
            FieldTemplate author = field(editor, "Author");
            ((LinkToEntryFieldController) author.getController()).setSlaveLibraryUUID(author, Database.DB.libraries().values()
                    .stream().filter(l -> l.getTitle().equals("Authors")).findFirst().orElseThrow());
            return null;
        });
        fire(find(editor, "saveButton"));
    }

    /** Drops the file on a field's editor, as a drag from the file manager does. */
    static void drop(Window window, String label, Path file) throws Exception {
        // The drop target is the first sibling of the field's Label that has a drag-dropped
        // handler; if the label has no such sibling, orElseThrow fails the test here rather than
        // dropping nowhere.
        fx(() -> {
            Node title = all(window, label).stream().filter(n -> n instanceof Label).findFirst().orElseThrow();
            Node target = title.getParent().getChildrenUnmodifiable().stream().filter(n -> n.getOnDragDropped() != null).findFirst().orElseThrow();
            // A local clipboard gives a dragboard without a real drag gesture; it carries only the
            // FILES format, holding the one file.
            Dragboard files = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            files.setContent(Map.of(DataFormat.FILES, List.of(file.toFile())));
            target.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, files, 0, 0, 0, 0, TransferMode.LINK, null, null, null));
            return null;
        });
    }

    /** The bytes the cloud replacement keeps for the uploaded file of that name, null if none. */
    static byte[] blob(String name) throws Exception {
        // Files in the stored state map an id to a record with a path and, once uploaded, a blob
        // id; the blob's base64 text sits under blobs by that id.
        JSONObject state = stored(), files = state.optJSONObject("files");
        for (String uid : files == null ? List.<String>of() : files.keySet()) {
            JSONObject file = files.getJSONObject(uid);
            // Matching on the slash plus the name keeps a longer name such as xcover.png from
            // counting as cover.png; the first uploaded match wins, and a record without a blob is
            // skipped, so polling waits for the upload.
            if (file.getString("path").endsWith("/" + name) && file.has("blob"))
                return Base64.getDecoder().decode(state.getJSONObject("blobs").getString(file.getString("blob")));
        }
        return null;
    }

    @Test
    void fileAndImageAreUploadedAndReadBack() throws Exception {
        Path dir = Files.createTempDirectory("attachments");
        Path picture = dir.resolve("cover.png"), notes = dir.resolve("notes.txt");
        // A 7 by 5 image, so the card can later be told apart by its 1.4 width-to-height ratio.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
        Files.writeString(notes, "chapter one\n");
        openLibrary("Shelf");
        fire(find(main, "createButton"));
        Window editor = window("Shelf");
        put(editor, "Title", "Dune");
        drop(editor, "Photo", picture);
        drop(editor, "Document", notes);
        fire(find(editor, "saveButton"));

        // Saving returns before the upload, so both blobs are polled for before their bytes are
        // compared.
        waitFor("both files on the server", () -> blob("cover.png") != null && blob("notes.txt") != null);
        assertArrayEquals(Files.readAllBytes(picture), blob("cover.png"));
        assertArrayEquals(Files.readAllBytes(notes), blob("notes.txt"));

        // Without the local copies, the card shows the photo from the cloud and the document's cloud address gives it back.
        FileUtils.deleteDirectory(FilesFieldControllerBase.getLocalFilesRootDir());
        // Refresh pulls the entries back from the server, and document() stays null until the list
        // holds Dune with its document known on the server.
        menu(main, "Refresh");
        waitFor("the uploaded files pulled", () -> document() != null);
        // Clearing the selection and then choosing Dune again makes the card build its photo anew,
        // now without the deleted local files.
        select();
        select("Dune");
        // From /blob/get, or once shown from the program's disk cache of it; not from the deleted local copy.
        String local = FilesFieldControllerBase.getLocalFilesRootDir().toURI().toString();
        // The photo counts only once fully loaded, without error, from an address outside the
        // local files root, and with the 7 by 5 shape of the uploaded picture.
        waitFor("the photo from the cloud", () -> all(main, ".ImageView").stream().map(n -> ((ImageView) n).getImage()).anyMatch(i ->
                i != null && i.getUrl() != null && !i.getUrl().startsWith(local) && i.getProgress() == 1 && !i.isError() && Math.abs(i.getWidth() / i.getHeight() - 1.4) < 0.01));
        // Reading the blob address over the network must give back the exact bytes written to
        // notes.txt.
        try (var in = new URL(document()).openStream()) {
            assertArrayEquals(Files.readAllBytes(notes), in.readAllBytes());
        }
    }

    /** The cloud address the listed Dune keeps for its document, null until the list shows it with the uploaded file. */
    static String document() throws Exception {
        // The cast relies on the entries list holding Entry items; a missing Dune gives null, so
        // callers keep polling.
        Entry dune = ((ListView<Entry>) entries()).getItems().stream().filter(e -> e.getTitle().equals("Dune")).findFirst().orElse(null);
        if (dune == null) return null;
        EntryField field = dune.getFieldByName("Document");
        // The field's content is a URI whose path names the file; findRemoteFile gives null until
        // the entry records an uploaded copy of it.
        var remote = field.findRemoteFile(URI.create(field.getContent().getStringContent()).getPath());
        return remote == null ? null : new CloudURL(remote).getBlobURL(dune.getLibUUID());
    }

    @Test
    void relatedEntriesAreListedSortedAndCreatedInTheLinkedCard() throws Exception {
        // Create in an Authors card opens a Shelf editor whose link list already holds Herbert, as
        // the assertion in the loop checks.
        openLibrary("Authors");
        select("Herbert");
        // The titles are made out of order, so the ascending and descending checks below can only
        // pass if the card really sorts them.
        for (String title : List.of("Beta", "Alpha", "Gamma")) {
            fire(find(main, "Create"));
            Window editor = window("Shelf");
            assertEquals(List.of("Herbert"), rows(find(editor, "list")));
            put(editor, "Title", title);
            fire(find(editor, "saveButton"));
            waitFor(title + " in Herbert's card", () -> rows(find(main, "list")).contains(title));
        }
        // The first sort moves Title from the available list into the sort order; the second only
        // picks it in the sort order and changes the direction.
        sortRelated("source-list-view", "Ascending");
        waitFor("the related entries by title", () -> rows(find(main, "list")).equals(List.of("Alpha", "Beta", "Gamma")));
        sortRelated("target-list-view", "Descending");
        waitFor("the related entries by title, descending", () -> rows(find(main, "list")).equals(List.of("Gamma", "Beta", "Alpha")));

        JSONObject libs = stored().getJSONObject("libs");
        String herbert = null, shelf = null;
        for (String id : libs.keySet()) {
            // Authors holds only the one entry from the setup, so the first key of its entries is
            // that author's id.
            if (libs.getJSONObject(id).getString("title").equals("Authors")) herbert = libs.getJSONObject(id).getJSONObject("entries").keys().next();
            if (libs.getJSONObject(id).getString("title").equals("Shelf")) shelf = id;
        }
        JSONObject linked = libs.getJSONObject(shelf).getJSONObject("entries");
        // The id is copied into a variable that is never reassigned, since the lambda below needs
        // one and herbert is assigned inside the loop.
        String author = herbert;
        // Stored Shelf entries are matched by their JSON text containing the author's id; Dune
        // from the other test has no author, so exactly the three created here count.
        assertEquals(3, linked.keySet().stream().filter(e -> linked.getJSONObject(e).toString().contains(author)).count());
    }

    /** The card's Sort dialog: picks Title from the given list, into the sort order, with the given direction. */
    static void sortRelated(String list, String direction) throws Exception {
        // The sort button is looked up in the same container as the card's related list, found
        // through the list's parent.
        fire(((Parent) find(main, "list").getParent()).lookup("#sortButton"));
        Window dialog = window("Sort");
        fx(() -> {
            ListView<FieldTemplate> fields = (ListView<FieldTemplate>) find(dialog, list);
            fields.getSelectionModel().select(fields.getItems().stream().filter(f -> f.getTitle().equals("Title")).findFirst().orElseThrow());
            return null;
        });
        // Only when starting from the available list is the first button of the selection view
        // fired, which moves the selected field into the sort order.
        if (list.startsWith("source")) fire(fx(() -> ((Parent) find(dialog, ".ListSelectionView")).lookupAll(".button").iterator().next()));
        // The direction is a radio button in the dialog found by its text, such as Ascending or
        // Descending.
        fx(() -> {
            ((RadioButton) find(dialog, direction)).fire();
            return null;
        });
        fire(find(dialog, "OK"));
    }
}
