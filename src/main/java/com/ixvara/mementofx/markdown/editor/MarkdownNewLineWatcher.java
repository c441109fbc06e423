package com.ixvara.mementofx.markdown.editor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.fxmisc.richtext.CodeArea;

/**
 * Continues lists and quotes on Enter: the new line gets the marker of the current one ("- ",
 * "- [ ] ", "> ", or the next number of "1. "). Enter on a line holding only a marker removes it.
 */
public class MarkdownNewLineWatcher {
    private static final Pattern MARKER = Pattern.compile("^(\\s*)([-*+] \\[[ xX]\\] |[-*+] |(\\d+)([.)]) |> )");

    public MarkdownNewLineWatcher(CodeArea area) {
        area.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() != KeyCode.ENTER || e.isShiftDown() || e.isControlDown() || e.isAltDown()) return;
            int paragraph = area.getCurrentParagraph();
            String line = area.getParagraph(paragraph).getText();
            int column = area.getCaretColumn();
            Matcher m = MARKER.matcher(line);
            if (!m.find() || column < m.end()) return;

            e.consume();
            if (line.substring(m.end()).isBlank()) {
                area.replaceText(paragraph, 0, paragraph, line.length(), "");
                return;
            }
            String marker;
            if (m.group(3) != null) {
                marker = (Integer.parseInt(m.group(3)) + 1) + m.group(4) + " ";
            } else {
                marker = m.group(2).replaceAll("\\[[xX]\\]", "[ ]");
            }
            area.insertText(area.getCaretPosition(), "\n" + m.group(1) + marker);
        });
    }
}
