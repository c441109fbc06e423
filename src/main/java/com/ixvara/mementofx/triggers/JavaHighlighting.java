/*
 * Colours script text with RichTextFX style spans. One regular expression with named groups finds
 * the tokens, and computeHighlighting walks its matches in order. Each match adds an unstyled span
 * for the gap before it and a styled span for the token, and a final unstyled span covers the rest
 * of the text.
 */
package com.ixvara.mementofx.triggers;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Syntax colouring of the script editor: keywords, brackets, strings and comments get the style
 * classes keyword, paren, brace, bracket, semicolon, string and comment.
 */
public class JavaHighlighting {
    private static final String[] KEYWORDS = {
            "break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete",
            "do", "else", "export", "extends", "false", "finally", "for", "function", "if", "import",
            "in", "instanceof", "let", "new", "null", "return", "super", "switch", "this", "throw",
            "true", "try", "typeof", "undefined", "var", "void", "while", "with", "yield"
    };

    /**
     * Alternatives are tried left to right at each position, and find scans forward, so a token
     * that starts earlier wins: in "a//b" with quotes around it, the string match consumes the
     * slashes. The \b boundaries keep "for" from matching inside "format". Block comments are
     * lazy, so they end at the first closing marker.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "(?<KEYWORD>\\b(" + String.join("|", KEYWORDS) + ")\\b)"
                    + "|(?<PAREN>[()])"
                    + "|(?<BRACE>[{}])"
                    + "|(?<BRACKET>[\\[\\]])"
                    + "|(?<SEMICOLON>;)"
                    + "|(?<STRING>\"([^\"\\\\]|\\\\.)*\"|'([^'\\\\]|\\\\.)*')"
                    + "|(?<COMMENT>//[^\\n]*|/\\*(.|\\R)*?\\*/)");

    public static StyleSpans<Collection<String>> computeHighlighting(String text) {
        Matcher matcher = PATTERN.matcher(text);
        int lastEnd = 0;
        StyleSpansBuilder<Collection<String>> spans = new StyleSpansBuilder<>();
        while (matcher.find()) {
            // COMMENT is the only group left when every earlier group is null, so it is the
            // fallback.
            String styleClass =
                    matcher.group("KEYWORD") != null ? "keyword" :
                    matcher.group("PAREN") != null ? "paren" :
                    matcher.group("BRACE") != null ? "brace" :
                    matcher.group("BRACKET") != null ? "bracket" :
                    matcher.group("SEMICOLON") != null ? "semicolon" :
                    matcher.group("STRING") != null ? "string" : "comment";
            // Gap before the token. For "if (x)": "if" gives a gap of 0 and a keyword of 2, "(" a
            // gap of 1 and a paren of 1, and ")" a gap of 1 (the "x") and a paren of 1.
            spans.add(Collections.emptyList(), matcher.start() - lastEnd);
            spans.add(Collections.singleton(styleClass), matcher.end() - matcher.start());
            lastEnd = matcher.end();
        }
        // Unstyled tail so the spans add up to text.length(); it is 0 for "if (x)".
        spans.add(Collections.emptyList(), text.length() - lastEnd);
        return spans.create();
    }
}
