/*
 * Builds the flexmark option set that turns on the tables, strikethrough, task list and autolink
 * extensions.
 */
package com.ixvara.mementofx.markdown.core;

import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.util.Arrays;

public class MarkdownExtensions {

    /**
     * Everything the editor actions write: tables, strikethrough, task lists and bare links.
     */
    public static DataHolder createFullConfiguration() {
        // The set is made immutable once the extension list is set, so the returned holder is
        // read-only and the same options go to every parser built from it.
        return new MutableDataSet()
                .set(Parser.EXTENSIONS, Arrays.asList(TablesExtension.create(), StrikethroughExtension.create(),
                        TaskListExtension.create(), AutolinkExtension.create()))
                .toImmutable();
    }
}
