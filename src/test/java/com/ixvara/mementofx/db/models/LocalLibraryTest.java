/*
 * Checks that sorting local libraries and converting them to strings both go by title, ignoring
 * letter case.
 */
package com.ixvara.mementofx.db.models;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The search view and the script permissions list local libraries in their natural order.
 */
class LocalLibraryTest {

    @Test
    void librariesSortAndShowByTitle() {
        List<LocalLibrary> libraries = List.of(library("Movies"), library("books"), library("Music"));

        List<String> shown = libraries.stream().sorted().map(String::valueOf).collect(Collectors.toList());

        // "books" comes before "Movies" even though it is lower case, so the comparison ignores
        // case; String.valueOf shows each library as its title.
        assertEquals(List.of("books", "Movies", "Music"), shown);
    }

    private static LocalLibrary library(String title) {
        LocalLibrary library = new LocalLibrary(title + "-uuid", "ann", "flat:folder_blue.png");
        library.setTitle(title);
        return library;
    }
}
