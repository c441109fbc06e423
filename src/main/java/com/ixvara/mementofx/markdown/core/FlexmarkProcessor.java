/*
 * Holds one flexmark Parser, built once from the given options and reused for every call; null
 * markdown is parsed as empty text.
 */
package com.ixvara.mementofx.markdown.core;

import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.DataHolder;

public class FlexmarkProcessor {
    private final Parser parser;

    public FlexmarkProcessor(DataHolder options) {
        parser = Parser.builder(options).build();
    }

    public Node parseMarkdown(String markdown) {
        return parser.parse(markdown != null ? markdown : "");
    }
}
