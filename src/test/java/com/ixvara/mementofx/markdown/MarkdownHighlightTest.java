package com.ixvara.mementofx.markdown;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.mementofx.markdown.core.FlexmarkProcessor;
import com.ixvara.mementofx.markdown.core.MarkdownExtensions;
import com.ixvara.mementofx.markdown.editor.MarkdownSyntaxHighlighter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fxmisc.richtext.model.StyleSpan;
import org.fxmisc.richtext.model.StyleSpans;
import org.junit.jupiter.api.Test;

class MarkdownHighlightTest {

    @Test
    void markdownTextIsStyledBySyntax() {
        String text = "# Title\n\nSome **bold**, ~~gone~~ and `code`.\n\n- [ ] task\n";
        FlexmarkProcessor processor = new FlexmarkProcessor(MarkdownExtensions.createFullConfiguration());
        StyleSpans<Collection<String>> spans = MarkdownSyntaxHighlighter.computeHighlighting(processor.parseMarkdown(text), text.length());

        List<Collection<String>> styleAt = new ArrayList<>();
        for (StyleSpan<Collection<String>> span : spans)
            for (int i = 0; i < span.getLength(); ++i) styleAt.add(span.getStyle());
        assertEquals(text.length(), styleAt.size());

        assertTrue(styleAt.get(2).containsAll(List.of("md-heading", "md-heading-1")));
        assertTrue(styleAt.get(text.indexOf("bold")).contains("md-bold"));
        assertTrue(styleAt.get(text.indexOf("gone")).contains("md-strikethrough"));
        assertTrue(styleAt.get(text.indexOf("code")).contains("md-code"));
        assertTrue(styleAt.get(text.indexOf("- [ ]")).contains("md-list"));
        assertTrue(styleAt.get(text.indexOf("Some")).isEmpty());
    }
}
