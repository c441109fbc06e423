/*
 * Wraps a RichTextFX CodeArea in a BorderPane, with an optional toolbar on top and the text area
 * in a virtualized scroll pane in the centre. Every text change is copied into the markdown
 * property and passed to the configured change handler. Text edits also trigger a debounced full
 * re-parse through FlexmarkProcessor, whose AST the highlighter turns into styles. Toolbar
 * buttons, context-menu items and key shortcuts all run MarkdownAction.execute against this
 * editor, and those actions work back through insertText, insertTextAroundSelection, undo and
 * redo. The constructor order matters: the text area must exist before the context menu and
 * highlighter are built, and the toolbar before layout.
 */
package com.ixvara.mementofx.markdown.editor;

import com.ixvara.mementofx.markdown.actions.BasicMarkdownActions;
import com.ixvara.mementofx.markdown.actions.MarkdownAction;
import com.ixvara.mementofx.markdown.core.FlexmarkProcessor;
import com.ixvara.mementofx.script.CodeAreaContextMenu;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;
import com.vladsch.flexmark.util.ast.Node;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.util.UndoUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Markdown editor component with syntax highlighting
 */
public class MarkdownEditor extends BorderPane {

    private final CodeArea textArea;
    private final FlexmarkProcessor processor;
    private final MarkdownSyntaxHighlighter highlighter;

    /**
     * Mirrors the text area's content: the text listener and setMarkdown both write it, so
     * bindings see every edit.
     */
    private final StringProperty markdown = new SimpleStringProperty("");
    private MarkdownEditorConfiguration configuration;
    private MarkdownEditorToolbar toolbar;
    private VirtualizedScrollPane<CodeArea> scrollPane;

    public MarkdownEditor(FlexmarkProcessor processor, MarkdownEditorConfiguration configuration) {
        this.processor = processor;
        this.configuration = configuration;
        // The auto-height configuration picks the CodeAreaResizable subclass; every other setting
        // goes through the same CodeArea API.
        textArea = configuration.isAutoHeight() ? new CodeAreaResizable() : new CodeArea();
        // This must follow the text area assignment, because createContextMenu and subclass
        // overrides build the menu around getTextArea().
        textArea.setContextMenu(createContextMenu());
        highlighter = new MarkdownSyntaxHighlighter(textArea);

        setupTextArea();

        // Subclasses choose their toolbar through this overridable factory. It must run before
        // layoutComponents, which may place the toolbar on top.
        this.toolbar = createToolbar();
        layoutComponents();

        setupEventHandlers();
        // applyConfiguration lays out the components a second time and runs the first highlighting
        // pass over the initial text.
        applyConfiguration();
        setupShortcuts();
    }

    @NotNull
    protected MarkdownEditorToolbar createToolbar() {
        return new MarkdownEditorToolbar(this);
    }

    @NotNull
    protected CodeAreaContextMenu createContextMenu() {
        CodeAreaContextMenu menu = new CodeAreaContextMenu(textArea);

        //other action
        menu.getItems().addAll(
                new SeparatorMenuItem(),
                createActionMenuItem(BasicMarkdownActions.BOLD),
                createActionMenuItem(BasicMarkdownActions.ITALIC),
                createActionMenuItem(BasicMarkdownActions.STRIKETHROUGH),

                new SeparatorMenuItem(),
                createActionMenuItem(BasicMarkdownActions.UNORDERED_LIST),
                createActionMenuItem(BasicMarkdownActions.ORDERED_LIST),
                createActionMenuItem(BasicMarkdownActions.TASK_LIST),

                new SeparatorMenuItem(),
                createActionMenuItem(BasicMarkdownActions.LINK),
                createActionMenuItem(BasicMarkdownActions.LINK_ENTRY),
                createActionMenuItem(BasicMarkdownActions.CODE_BLOCK),
                createActionMenuItem(BasicMarkdownActions.TABLE)
        );

        return menu;
    }

    protected MenuItem createActionMenuItem(MarkdownAction action){
        // The tooltip is a resource key resolved through CommonStrings, and the item runs the
        // action against this editor.
        return UIUtils.createMenuItem(CommonStrings.getString(action.getTooltip()), action.getName(), action.getShortcut(), actionEvent -> action.execute(this));
    }

    /**
     * Only these actions get keyboard shortcuts; headings, LINK_ENTRY and BLOCKQUOTE can be
     * reached only from the toolbar or menus.
     */
    private static final List<MarkdownAction> shortcutsActions = Arrays.asList(BasicMarkdownActions.BOLD, BasicMarkdownActions.ITALIC, BasicMarkdownActions.STRIKETHROUGH,
            BasicMarkdownActions.CODE_BLOCK, BasicMarkdownActions.ORDERED_LIST, BasicMarkdownActions.UNORDERED_LIST,
            BasicMarkdownActions.REDO, BasicMarkdownActions.UNDO, BasicMarkdownActions.LINK, BasicMarkdownActions.TASK_LIST, BasicMarkdownActions.TABLE);
    private void setupShortcuts() {
        // An event filter sees key presses before the CodeArea's own handlers. The first action in
        // the list whose shortcut matches runs, and actions without a shortcut are skipped.
        getTextArea().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            shortcutsActions.stream().filter(a -> a.getShortcut() != null && a.getShortcut().match(e))
                    .findFirst().ifPresent(a -> a.execute(MarkdownEditor.this));
        });
    }

    /**
     * Null is stored as an empty string.
     */
    public void setMarkdown(String markdown) {
        this.markdown.set(markdown != null ? markdown : "");
        if (!textArea.getText().equals(this.markdown.get())) { //preserver undo position
            textArea.replaceText(this.markdown.get());
        }
    }

    /**
     * A plain-text undo manager records only text edits, so the style spans written by the
     * highlighter do not become undo steps. Callers must invoke this themselves; the constructor
     * does not.
     */
    public void initUndoManager(){
        textArea.setUndoManager(UndoUtils.plainTextUndoManager(textArea));
    }

    /**
     * Reads the text area directly, so the result is current even before the markdown property
     * listener has fired.
     */
    public String getMarkdown() {
        return textArea.getText();
    }

    public StringProperty markdownProperty() {
        return markdown;
    }
    public ObservableValue<String> textProperty() {
        return textArea.textProperty();
    }

    public MarkdownEditorConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Updates the shared configuration and rebuilds the layout. It does nothing when no
     * configuration is set.
     */
    public void setToolbarVisible(boolean visible) {
        if (configuration != null) {
            configuration.withToolbar(visible);
            layoutComponents();
        }
    }

    /**
     * Replaces any earlier handler. The text listener reads it from the configuration on each
     * change, so it applies from the next edit on.
     */
    public void setOnTextChanged(Consumer<String> handler) {
        if (configuration != null)
            configuration.withTextChangeHandler(handler);
    }

    /**
     * Inserts at the caret and leaves any selected text in place.
     */
    public void insertText(String text) {
        textArea.insertText(textArea.getCaretPosition(), text);
    }

    public void insertTextAroundSelection(String before, String after) {
        // Dobijanje granica trenutne selekcije
        var selection = textArea.getSelection();
        int start = selection.getStart();
        int end = selection.getEnd();
        String selectedText = textArea.getSelectedText();

        // Worked example: with text "abc", "b" selected (1..2), before "**" and after "**", the
        // result is "a**b**c" and the new selection is 3..4, which again covers "b". With an empty
        // selection, the caret ends up between the markers.
        String newText = before + selectedText + after;

        // Zamena trenutnog teksta u selekciji sa novim tekstom
        textArea.replaceSelection(newText);

        // Postavljanje nove selekcije koja uključuje umetnute tagove i originalni sadržaj
        textArea.selectRange(start + before.length(), start + before.length() + selectedText.length());
    }

    public CodeArea getTextArea() {
        return textArea;
    }

    public MarkdownEditorToolbar getToolbar() {
        return toolbar;
    }

    private void setupTextArea() {
        textArea.setPadding(new Insets(10));
        // The stylesheet is loaded from the classpath next to the editor's resources.
        textArea.getStylesheets().add(getClass().getResource("/com/ixvara/mementofx/markdown/markdown-editor.css").toExternalForm());
        textArea.getStyleClass().add("code-area");

        textArea.setAutoScrollOnDragDesired(true);
        // Highlighting itself produces style-only rich changes, so filtering them out prevents a
        // loop where each highlight triggers another one. successionEnds waits for 500 ms without
        // edits, so a burst of typing causes one re-parse.
        textArea.richChanges()
                .filter(ch -> !ch.getInserted().equals(ch.getRemoved())) // skip style-only changes
                .successionEnds(Duration.ofMillis(500))
                .subscribe(ignore -> updateSyntaxHighlighting());
    }

    private void setupEventHandlers() {
        // Fires for every text change, including replaceText from setMarkdown, which keeps the
        // markdown property and handler in step.
        textArea.textProperty().addListener((obs, oldText, newText) -> {
            markdown.set(newText);
            if (configuration != null && configuration.getTextChangeHandler() != null) {
                configuration.getTextChangeHandler().accept(newText);
            }
        });
    }

    private void layoutComponents() {
        // Each call clears the children and wraps the same text area in a new scroll pane.
        getChildren().clear();
        if (configuration.isShowToolbar()) {
            setTop(toolbar);
        }
        scrollPane = new VirtualizedScrollPane<>(textArea);

        setCenter(scrollPane);
    }

    private void applyConfiguration() {
        if (configuration == null) return;

        // For example, family "Consolas" and size 14 give "-fx-font-family: 'Consolas';
        // -fx-font-size: 14px;". %d needs an integral font size.
        String fontStyle = String.format("-fx-font-family: '%s'; -fx-font-size: %dpx;",
                configuration.getFontFamily(), configuration.getFontSize());
        String themeStyle = String.format("-fx-background-color: %s; -fx-text-fill: %s;",
                configuration.getTheme().backgroundColor(), configuration.getTheme().foregroundColor());

        textArea.setStyle(fontStyle + " " + themeStyle);
        // Both theme classes are removed first, so only the current theme's class stays on the
        // text area.
        textArea.getStyleClass().removeAll("light-theme", "dark-theme");
        textArea.getStyleClass().add(configuration.getTheme().cssClass());

        // LineNumberFactory draws a number beside each paragraph; a null factory removes the
        // graphic.
        if (configuration.isShowLineNumbers())
            textArea.setParagraphGraphicFactory(LineNumberFactory.get(textArea));
        else
            textArea.setParagraphGraphicFactory(null);

        textArea.setWrapText(configuration.isWrapText());

        layoutComponents();
        updateSyntaxHighlighting();
    }

    private void updateSyntaxHighlighting() {
        // Highlighting is skipped unless it is enabled and a processor exists. Otherwise the whole
        // text is re-parsed, and the highlighter receives the AST plus the text length to cover
        // the full document.
        if (configuration != null && configuration.isSyntaxHighlighting() && processor != null) {
            String text = textArea.getText();
            Node ast = processor.parseMarkdown(text);
            highlighter.highlight(ast, text.length());
        }
    }

    public void undo() {
        textArea.undo();
    }

    public void redo(){
        textArea.redo();
    }
}
