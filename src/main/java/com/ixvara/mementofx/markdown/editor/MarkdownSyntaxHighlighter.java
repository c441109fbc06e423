/*
 * highlight applies the spans built by computeHighlighting. That method collects one range for
 * each node stylesOf knows, cuts the text at every range boundary and gives each piece the styles
 * of all ranges that cover it. Callers pass the length of the text the tree was parsed from, and
 * highlight compares it with the area's current length before applying.
 */
package com.ixvara.mementofx.markdown.editor;

import com.vladsch.flexmark.ast.AutoLink;
import com.vladsch.flexmark.ast.BlockQuote;
import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.Emphasis;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.IndentedCodeBlock;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.ListItem;
import com.vladsch.flexmark.ast.StrongEmphasis;
import com.vladsch.flexmark.ext.gfm.strikethrough.Strikethrough;
import com.vladsch.flexmark.ext.tables.TableBlock;
import com.vladsch.flexmark.util.ast.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Styles the text of a code area from its markdown syntax tree. Nested elements get the style
 * classes of all of them, e.g. bold text in a heading gets "md-heading md-heading-1 md-bold".
 */
public class MarkdownSyntaxHighlighter {
    private final CodeArea area;

    public MarkdownSyntaxHighlighter(CodeArea area) {
        this.area = area;
    }

    public void highlight(Node ast, int length) {
        // The text may have changed since it was parsed; a stale pass is dropped.
        if (area.getLength() != length) return;
        // The spans start at 0 and cover the whole text.
        area.setStyleSpans(0, computeHighlighting(ast, length));
    }

    private record StyledRange(int start, int end, List<String> styles) {}

    public static StyleSpans<Collection<String>> computeHighlighting(Node ast, int length) {
        List<StyledRange> ranges = new ArrayList<>();
        for (Node node : ast.getDescendants()) {
            List<String> styles = stylesOf(node);
            if (node instanceof ListItem item) {
                // Only the marker, so the item text keeps its own styles.
                ranges.add(new StyledRange(item.getOpeningMarker().getStartOffset(), Math.min(length, item.getOpeningMarker().getEndOffset()), styles));
            } else if (styles != null) {
                // Offsets are clamped to 0..length, so no range can reach past the end of the
                // text.
                ranges.add(new StyledRange(Math.max(0, node.getStartOffset()), Math.min(length, node.getEndOffset()), styles));
            }
        }

        // 0 and length are always boundaries, so the pieces cover text that no node styles.
        TreeSet<Integer> bounds = new TreeSet<>(List.of(0, length));
        ranges.forEach(r -> {
            bounds.add(r.start());
            bounds.add(r.end());
        });

        StyleSpansBuilder<Collection<String>> builder = new StyleSpansBuilder<>();
        Integer from = bounds.first();
        // Walks each pair of neighbouring boundaries. For a 10-character heading with bold at
        // 2..6, the bounds are {0, 2, 6, 10}: piece 0-2 gets the heading styles, 2-6 gets heading
        // and bold, and 6-10 gets the heading styles again.
        for (Integer to : bounds.tailSet(from, false)) {
            // Boundaries past the text length are skipped, so the spans never exceed the text.
            if (to > length) break;
            List<String> styles = new ArrayList<>();
            for (StyledRange r : ranges) {
                // Every range edge is a boundary, so each range either covers a whole piece or
                // misses it; the containment test is therefore enough.
                if (r.start() <= from && r.end() >= to) styles.addAll(r.styles());
            }
            builder.add(styles.isEmpty() ? Collections.emptyList() : styles, to - from);
            from = to;
        }
        // Empty text leaves the bounds as just {0}, so no piece is added; this zero-length span
        // gives the builder at least one span.
        if (length == 0) builder.add(Collections.emptyList(), 0);
        return builder.create();
    }

    private static List<String> stylesOf(Node node) {
        // The heading level is added as a class, so level 2 gives "md-heading-2".
        if (node instanceof Heading heading) return List.of("md-heading", "md-heading-" + heading.getLevel());
        if (node instanceof StrongEmphasis) return List.of("md-bold");
        if (node instanceof Emphasis) return List.of("md-italic");
        if (node instanceof Strikethrough) return List.of("md-strikethrough");
        if (node instanceof Code || node instanceof FencedCodeBlock || node instanceof IndentedCodeBlock) return List.of("md-code");
        if (node instanceof Link || node instanceof AutoLink) return List.of("md-link");
        if (node instanceof BlockQuote) return List.of("md-quote");
        if (node instanceof ListItem) return List.of("md-list");
        if (node instanceof TableBlock) return List.of("md-table");
        // null means the node adds no range. Its children are still visited, because
        // getDescendants covers every level.
        return null;
    }
}
