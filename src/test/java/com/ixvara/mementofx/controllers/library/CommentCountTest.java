/*
 * Checks the comment counter built by IEntriesView.commentCounter: it counts the comments of one
 * entry and reports whether any of them is unread, with read ids taken from the database's
 * read-comment set for the library.
 */
package com.ixvara.mementofx.controllers.library;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.ui.EntriesListCell;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.reactfx.util.Tuple2;

class CommentCountTest {

    private static EntryCommentModel3 comment(long id, Entry entry) {
        EntryCommentModel3 comment = new EntryCommentModel3();
        comment.id = id;
        comment.entryId = entry.getUUID();
        return comment;
    }

    @Test
    void entryRowCountsItsCommentsAndTellsWhetherAnyIsUnread() throws Exception {
        // Gives the database a temporary app directory unless one is set already.
        if (System.getProperty(SystemUtils.APP_DIR_PROPERTY) == null)
            System.setProperty(SystemUtils.APP_DIR_PROPERTY, Files.createTempDirectory("comments").toString());
        // A database not yet opened throws on libraries(), and only then is it opened.
        try { Database.DB.libraries(); } catch (NullPointerException | IllegalAccessError e) { Database.DB.init(); }

        String libUUID = UUID.randomUUID().toString();
        Entry entry = Entry.createEmpty(List.of(), libUUID);
        Entry other = Entry.createEmpty(List.of(), libUUID);
        // Three comments: ids 1 and 2 on entry, id 3 on other.
        EntriesListCell.ICommentCountObserver counter = IEntriesView.commentCounter(
                List.of(comment(1, entry), comment(2, entry), comment(3, other)));

        // With only id 1 read, entry has 2 comments and one of them, id 2, is still unread.
        Database.DB.getReadCommentIds(libUUID).add(1L);
        Tuple2<Integer, Boolean> count = counter.getCountComments(entry);
        assertEquals(2, count.get1());
        assertTrue(count.get2());

        // Once id 2 is read too, nothing is unread; an entry with no comments counts 0.
        Database.DB.getReadCommentIds(libUUID).add(2L);
        assertFalse(counter.getCountComments(entry).get2());
        assertEquals(0, counter.getCountComments(Entry.createEmpty(List.of(), libUUID)).get1());
    }
}
