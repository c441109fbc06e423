/*
 * Defines a fixed set of Markdown editing actions as shared constants, each an anonymous
 * MarkdownAction that supplies a name string, a tooltip and an execute step that edits the
 * MarkdownEditor passed in, and in many cases a keyboard shortcut. Tooltips are resource keys,
 * except for the headings, which return text already resolved from a localized template. Inline
 * formatting wraps the selection through the editor's insertTextAroundSelection. Headings, lists
 * and blockquotes all go through insertLinePrefix, which inserts text at the start of the caret's
 * line. Both link actions end in insertLink, fed either by a web-link dialog or by the
 * application's entry picker. The actions keep no state of their own.
 */
package com.ixvara.mementofx.markdown.actions;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.dialogs.InsertWebLinkDialog;
import com.ixvara.mementofx.markdown.editor.MarkdownEditor;
import com.ixvara.resources.CommonStrings;

import java.util.List;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

/**
 * Базовые действия markdown
 */
public class BasicMarkdownActions {

    // ========== Базовые действия с текстом ==========

    public static final MarkdownAction UNDO = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdsmz-undo";
        }

        @Override
        public String getTooltip() {
            // The tooltip is the bare word "undo" rather than a dotted key like the formatting
            // actions use, so any lookup by the caller sees a different kind of string here.
            return "undo";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // Undo is handed entirely to the editor; this action changes no text itself.
            editor.undo();
        }

        @Override
        public KeyCodeCombination getShortcut() {
            // A new KeyCodeCombination is built on every call, so callers comparing shortcuts need
            // equals rather than identity.
            return new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN);
        }
    };

    public static final MarkdownAction REDO = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdsmz-redo";
        }

        @Override
        public String getTooltip() {
            return "redo";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // Redo is likewise delegated to the editor with no extra checks.
            editor.redo();
        }

        @Override
        public KeyCodeCombination getShortcut() {
            // Ctrl+Y, the partner of UNDO's Ctrl+Z.
            return new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN);
        }
    };

    // ========== Форматирование ==========

    public static final MarkdownAction BOLD = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-bold";
        }

        @Override
        public String getTooltip() {
            return "markdown.action.bold";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // The same marker is passed as opening and closing text, so bold differs from italic
            // and strikethrough only in the marker string. How an empty selection is handled is
            // left to insertTextAroundSelection.
            editor.insertTextAroundSelection("**", "**");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.B, KeyCombination.CONTROL_DOWN);
        }
    };

    public static final MarkdownAction ITALIC = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-italic";
        }

        @Override
        public String getTooltip() {
            return "markdown.action.italic";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // A single asterisk on each side; BOLD uses two, so the two actions differ only in
            // marker length.
            editor.insertTextAroundSelection("*", "*");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.I, KeyCombination.CONTROL_DOWN);
        }
    };

    public static final MarkdownAction STRIKETHROUGH = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-strikethrough";
        }

        @Override
        public String getTooltip() {
            return "markdown.action.strike";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // Double tildes on both sides, following the same wrapping path as BOLD and ITALIC.
            editor.insertTextAroundSelection("~~", "~~");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            // Unlike BOLD and ITALIC, this shortcut needs Shift as well as Ctrl.
            return new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    // ========== Заголовки (1-6 уровней) ==========

    public static final MarkdownAction HEADING_1 = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-header-1";
        }

        @Override
        public String getTooltip() {
            // The level fills the placeholder of a localized template, so this tooltip is
            // already-resolved text rather than a key.
            return String.format(CommonStrings.getString("markdown.action.heading_n"), 1);
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // The level goes to insertHeading, which turns it into that many '#' characters plus a
            // space. Heading actions override no getShortcut, so they get whatever MarkdownAction
            // supplies by default.
            insertHeading(editor, 1);
        }
    };

    public static final MarkdownAction HEADING_2 = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-header-2";
        }

        @Override
        public String getTooltip() {
            // The same template as the other headings, with level 2 filling the placeholder.
            return String.format(CommonStrings.getString("markdown.action.heading_n"), 2);
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // Produces "## " at the start of the caret's line.
            insertHeading(editor, 2);
        }
    };

    public static final MarkdownAction HEADING_3 = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-header-3";
        }

        @Override
        public String getTooltip() {
            return String.format(CommonStrings.getString("markdown.action.heading_n"), 3);
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // Produces "### " at the start of the caret's line.
            insertHeading(editor, 3);
        }
    };

    public static final MarkdownAction HEADING_4 = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-header-4";
        }

        @Override
        public String getTooltip() {
            return String.format(CommonStrings.getString("markdown.action.heading_n"), 4);
        }

        @Override
        public void execute(MarkdownEditor editor) {
            insertHeading(editor, 4);
        }
    };

    public static final MarkdownAction HEADING_5 = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-header-5";
        }

        @Override
        public String getTooltip() {
            return String.format(CommonStrings.getString("markdown.action.heading_n"), 5);
        }

        @Override
        public void execute(MarkdownEditor editor) {
            insertHeading(editor, 5);
        }
    };

    public static final MarkdownAction HEADING_6 = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-header-6";
        }

        @Override
        public String getTooltip() {
            return String.format(CommonStrings.getString("markdown.action.heading_n"), 6);
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // Level 6 is the highest level the heading actions use.
            insertHeading(editor, 6);
        }
    };

    // ========== Списки ==========

    public static final MarkdownAction UNORDERED_LIST = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-list-bulleted";
        }

        @Override
        public String getTooltip() {
            return "markdown.action.list.unordered";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // The marker is inserted literally at line start; an existing marker is neither
            // detected nor removed.
            insertListItem(editor, "- ");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            // Ctrl+Shift+U; the list shortcuts all pair Ctrl and Shift with a letter.
            return new KeyCodeCombination(KeyCode.U, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    public static final MarkdownAction ORDERED_LIST = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-list-numbered";
        }

        @Override
        public String getTooltip() {
            return "markdown.action.list.ordered";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // Always inserts "1. ". Earlier items are not counted, so every line made this way
            // starts with 1.
            insertListItem(editor, "1. ");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    public static final MarkdownAction TASK_LIST = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-list-checks";
        }

        @Override
        public String getTooltip() {
            return "markdown.action.list.task";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // Starts an unchecked task item.
            insertListItem(editor, "- [ ] ");
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.L, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    // ========== Ссылки ==========
    public static void insertLink(MarkdownEditor editor, String text, String url) {
        // getSelectedText gives an empty string, not null, when nothing is selected.
        String selectedText = editor.getTextArea().getSelectedText();
        if (selectedText.isEmpty()) {
            editor.insertText("[" + text + "](" + url + ")");
        } else {
            // The selection stays inside the brackets, followed by text. With selection "docs",
            // text "" and url "u", the result is "[docs](u)"; with text "x" it is "[docsx](u)".
            editor.insertTextAroundSelection("[", text + "](" + url + ")");
        }
    }
    public static final MarkdownAction LINK = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2l-link-variant";
        }

        @Override
        public String getTooltip() {
            return "markdown.action.link.web";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            InsertWebLinkDialog.showDialog("", "https://").ifPresent((result) -> insertLink(editor, result.getKey(), result.getValue()));
        }

        @Override
        public KeyCodeCombination getShortcut() {
            return new KeyCodeCombination(KeyCode.K, KeyCombination.CONTROL_DOWN);
        }
    };

    public static final MarkdownAction LINK_ENTRY = new MarkdownAction() {
        @Override
        public String getName() {
            // This is the same name string LINK returns, so anything keyed on getName alone cannot
            // tell the two link actions apart.
            return "mdi2l-link-variant";
        }

        @Override
        public String getTooltip() {
            return "markdown.action.link.entry";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // The picker is scoped to the editor's source library. A null or empty result means no
            // selection, and nothing is inserted.
            List<Entry> entries = MementoApp.app.openSelectEntry(editor.getConfiguration().getSourceLibraryId(), true,
                    editor.getScene().getWindow(), null, false);
            if (entries == null || entries.isEmpty()) return;
            // Only the first chosen entry is linked, as "[title](entry/<uuidBase64>)".
            insertLink(editor, entries.get(0).getTitle(),  "entry/" + entries.get(0).getUuidBase64());
        }
    };

    // ========== Блочные элементы ==========

    public static final MarkdownAction BLOCKQUOTE = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2f-format-quote-close-outline";
        }

        @Override
        public String getTooltip() {
            return "markdown.action.blockquote";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // Uses the shared line-prefix path, so the quote marker lands at the start of the
            // caret's line whatever the caret's column. No shortcut is defined for this action.
            insertLinePrefix(editor, "> ");
        }
    };

    public static final MarkdownAction CODE_BLOCK = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2c-code-tags";
        }

        @Override
        public String getTooltip() {
            return "markdown.action.code";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // With no selection, a placeholder block is inserted. Otherwise the fences wrap the
            // selection, with newlines so each fence sits on its own line.
            String selectedText = editor.getTextArea().getSelectedText();
            if (selectedText.isEmpty()) {
                // The placeholder "code here" is inserted as plain text; this code does not select
                // it afterwards.
                editor.insertText("```\ncode here\n```");
            } else {
                editor.insertTextAroundSelection("```\n", "\n```");
            }
        }

        @Override
        public KeyCodeCombination getShortcut() {
            // Ctrl+Shift+C, so the plain Ctrl+C used elsewhere for copying is left alone.
            return new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    // ========== Таблицы ==========

    public static final MarkdownAction TABLE = new MarkdownAction() {
        @Override
        public String getName() {
            return "mdi2t-table";
        }

        @Override
        public String getTooltip() {
            return "markdown.action.table";
        }

        @Override
        public void execute(MarkdownEditor editor) {
            // The table ends with a newline, so text after the insertion point starts on a new
            // line below it.
            String table = "| Header 1 | Header 2 | Header 3 |\n"
                    + "|----------|----------|----------|\n"
                    + "| Row 1    | Data     | Data     |\n"
                    + "| Row 2    | Data     | Data     |\n";
            // Unlike the line-prefix actions, no line start is computed here, so the table goes
            // wherever editor.insertText places it, even mid-line.
            editor.insertText(table);
        }

        @Override
        public KeyCodeCombination getShortcut() {
            // Ctrl+Shift+T, following the Ctrl+Shift pattern of the block and list actions.
            return new KeyCodeCombination(KeyCode.T, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        }
    };

    // ========== Вспомогательные методы ==========

    private static void insertHeading(MarkdownEditor editor, int level) {
        // Level 3 gives "### ". repeat throws IllegalArgumentException for a negative level, and 0
        // would give just " ". The callers only pass 1..6.
        String hashes = "#".repeat(level) + " ";
        insertLinePrefix(editor, hashes);
    }

    /**
     * The only step is to forward to insertLinePrefix, so list markers behave exactly like
     * headings and quotes, with no list-specific handling.
     */
    private static void insertListItem(MarkdownEditor editor, String marker) {
        insertLinePrefix(editor, marker);
    }

    /**
     * Prefixes the caret's current line, wherever the caret sits in it. Existing prefixes are not
     * replaced, so quoting twice gives "> > " and H1 on "## a" gives "# ## a".
     */
    private static void insertLinePrefix(MarkdownEditor editor, String prefix) {
        // The caret and the text are read from the same text area, so the offsets used below refer
        // to the same content the prefix is inserted into.
        int caretPosition = editor.getTextArea().getCaretPosition();
        // getText returns the whole content, and lineStart is an index into that string, which
        // matches the text area's own positions used by insertText.
        String text = editor.getTextArea().getText();

        // Находим начало текущей строки
        int lineStart = text.lastIndexOf('\n', caretPosition - 1) + 1;

        // lineStart comes from searching backwards from caret-1. For "ab\ncd" with the caret at 4,
        // the newline at 2 gives lineStart 3. With the caret at 0, lastIndexOf returns -1, so
        // lineStart is 0. With the caret just after a newline, lineStart equals the caret.
        editor.getTextArea().insertText(lineStart, prefix);
    }
}
