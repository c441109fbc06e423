/*
 * Implements a text field type whose value is kept as a string in the field content. The value is
 * encrypted when LibraryCryptManager has an encryptor for the template's library, and every read
 * goes through getStringValue, which decrypts it. The single-line and autocomplete template
 * options are packed as bits in the template's int content and toggled from the property sheet.
 * createCardEdit chooses between a single-line CustomTextField, with autofill or stored-value
 * autocompletion, and an auto-growing TextArea. saveCardEdit re-encrypts the control's text on
 * save. Subclasses tune the behavior through the isHave*Options hooks and getEditFieldImage.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.autofill.AutofillCompletionTextBinding;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.crypto.CryptoHelper;
import com.ixvara.mementofx.crypto.CryptoHelperException;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.StringFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.StringFieldFilter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.control.textfield.TextFields;

public class StringFieldController extends FieldControllerBase
    implements IIndexField, ICalcValue, IImportedField {

    /**
     * This is the minimum row count for the multi-line editor.
     */
    private final static int DEFAULT_AREA_ROW_COUNT = 1;
    /**
     * These are bit indices into the BitSet built from the template's int content.
     */
    private final static int OPTIONS_BIT_AUTOFILL = 0;
    private final static int OPTIONS_BIT_SINGLELINE = 1;
    private final static int OPTIONS_BIT_CAP_SENTENCES = 2;
    private final static int OPTIONS_BIT_CAP_WORDS = 3;
    private final static int OPTIONS_BIT_CAP_ALL = 4;

    @Override
    public String getTitle() {
        return "field.type.string";
    }

    @Override
    public String getCode() {
        return "ft_string";
    }

    @Override
    public String getStringValue(EntryField entryField) {
        String str = entryField.getContent().getStringContent();
        CryptoHelper encryptor = getEncryptor(entryField);
        // Without an encryptor, the stored string is returned unchanged.
        return (encryptor == null ? str : encryptor.decryptSafe(str));
    }

    private CryptoHelper getEncryptor(EntryField entryField) {
        return getEncryptor(entryField.getTemplate());
    }

    private CryptoHelper getEncryptor(FieldTemplate fieldTemplate) {
        return LibraryCryptManager.INSTANCE.getEncryptor(fieldTemplate.getLibUUID());
    }

    @Override
    public boolean isEmptyValue(EntryField entryField) {
        // Checks the raw stored string without decrypting it.
        return StringUtils.isEmpty(entryField.getContent().getStringContent());
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField entryField) {
        String value = getStringValue(entryField);
        // Values longer than 65 characters put the title above the value, e.g. a 66-character
        // value moves its title from LEFT to ABOVE.
        return value != null && value.length() > 65 ? FieldTitlePosition.ABOVE : FieldTitlePosition.LEFT;
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate fieldTemplate) {
        FieldContent result = new FieldContent();
        // The template's default string is encrypted with the library encryptor, so it is stored
        // in the same form saveCardEdit writes. An encryption failure becomes an unchecked
        // exception.
        if (isHaveDefaultValueOptions()) {
            String defaultValue = fieldTemplate.getContent().getStringContent();
            try {
                CryptoHelper encryptor = getEncryptor(fieldTemplate);
                result.setStringContent(encryptor == null ? defaultValue : encryptor.encrypt(defaultValue));
            } catch (CryptoHelperException e) {
                throw new RuntimeException("Can't encrypt field", e);
            }
        }
        return result;
    }

    protected boolean isHaveSingleLineOptions(){
        return true;
    }

    protected boolean isHaveAutocompleteOptions(){
        return true;
    }

    protected boolean isHaveDefaultValueOptions(){
        return true;
    }

    @Override
    public Node createCardView(EntryField entryField, Pane parentContainer) {
        Label label = new Label(getStringValue(entryField));
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.JUSTIFY);
        label.setStyle("-fx-font-size:14;");
        return label;
    }

    protected Image getEditFieldImage(EntryField field) {
        return null;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parentContainer) {
        AutofillRules rules = AutofillRules.fromJson(field.getTemplate().getAutofillJson());
        String value = getStringValue(field);

        Control editControl;
        // Autofill rules force a single-line text field even when the single-line option is off,
        // since the completion binding attaches to a text field.
        if (isSingleLine(field.getTemplate()) || rules != null) {

            CustomTextField textField = new CustomTextField();
            textField.setText(value);
            editControl = textField;

            if (rules != null) {
                final DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(rules);
                if (source != null) {
                    DesktopAutoFillSourceBase.SourceExecutionContext executionContext = source.createExecutionContext(rules, Database.DB.libraries().get(field.getTemplate().getLibUUID()));
                    AutofillCompletionTextBinding completion = new AutofillCompletionTextBinding(textField, source, executionContext);
                    // When the user picks a completion, an AutoFillEvent is posted carrying the
                    // field, the chosen completion, the rules and the execution context.
                    completion.setOnAutoCompleted(event -> MementoApp.postEvent(new AutoFillEvent(field, event.getCompletion(), rules, executionContext)));
                }
            } else if (isWithAutocomplete(field.getTemplate())) {
                CryptoHelper encryptor = getEncryptor(field);
                Collection<String> stored = ModelUtils.listStringContentByTemplate(field.getTemplate());
                // Suggestions come from the values already stored for this template. They are
                // decrypted first so that prefix matching works on plain text. This branch only
                // runs when there are no autofill rules.
                TextFields.bindAutoCompletion(textField, new AutoCompletionSuggestionProvider(encryptor == null ? stored : stored.stream().map(encryptor::decryptSafe).collect(Collectors.toList())));
            }
            Image img = getEditFieldImage(field);
            if (img != null) {
                textField.setLeft(new ImageView(img));
            }
        } else {
            TextArea textArea = new TextArea(value);
            editControl = textArea;
            textArea.setWrapText(true);
            // The initial height is one row plus one row per 65 characters, e.g. 140 characters
            // gives 1 + 140/65 = 3 rows.
            textArea.setPrefRowCount(Math.max(DEFAULT_AREA_ROW_COUNT, DEFAULT_AREA_ROW_COUNT + (value != null ? value.length() : 0) / 65));

            // resize the text area to fit its wrapped text
            textArea.textProperty().addListener((observable, oldValue, newValue) -> {
                Text text = new Text();
                text.setFont(textArea.getFont());
                //TODO remove hardcoded insets
                text.setWrappingWidth(textArea.getWidth() - 7 - 7 - 4);
                // heightRef is the height of an empty Text at the area's font and wrap width. The
                // ratio of the full text's height to it becomes the row count, e.g. a text three
                // times that height gives 3 rows.
                Double heightRef = text.getLayoutBounds().getHeight();
                text.setText(textArea.getText());
                textArea.setPrefRowCount((int) Math.round(text.getLayoutBounds().getHeight() / heightRef));
            });

        }

        ((TextInputControl) editControl).setPromptText(field.getTemplate().getHint());

        setEditWidth(field, editControl);
        return editControl;
    }

    @Override
    public boolean bindEditValidator(Node editView, BooleanProperty validator) {
        // The validator tracks the text live and is true only while it is non-empty.
        validator.bind(((TextInputControl)editView).textProperty().isNotEmpty());
        return true;
    }

    @Override
    public IFieldParser getFieldParser() {
        return new StringFieldParser();
    }

    @Override
    public void saveCardEdit(Node view, EntryField entryField) {
        TextInputControl tf = (TextInputControl) view;
        // The text is encrypted here so the stored form matches what getStringValue decrypts.
        CryptoHelper encryptor = getEncryptor(entryField);
        if (encryptor == null) {
            entryField.getContent().setStringContent(tf.getText());
        } else {
            try {
                entryField.getContent().setStringContent(encryptor.encrypt(tf.getText()));
            } catch (CryptoHelperException e) {
                throw new RuntimeException("Can't encrypt field", e);
            }
        }
    }

    @Override
    public void setCardEditValue(EntryField entryField, Node view, Object value) {
        TextInputControl tf = (TextInputControl) view;
        // A null value clears the control to an empty string.
        tf.setText(Objects.toString(value, ""));
    }

    @Override
    public int compare(EntryField entryField1, EntryField entryField2) {
        // Compares the decrypted values, so the order follows the visible text.
        return TextUtils.compareWithCollator(getStringValue(entryField1), getStringValue(entryField2));
    }

    private BitSet getExOptionsBitSet(FieldTemplate fieldTemplate) {
        Integer value = fieldTemplate.getContent().getIntContent();
        // Missing int content is treated as all option bits clear.
        if (value == null)
            value = new Integer(0);


        return CommonUtils.integerToBitSet(value);
    }

    private void setExOptionsBitSet(FieldTemplate fieldTemplate, int index, boolean value) {
        // The read-modify-write keeps the other option bits stored in the same integer.
        BitSet bitSet = getExOptionsBitSet(fieldTemplate);
        bitSet.set(index, value);

        fieldTemplate.getContent().setIntContent(CommonUtils.bitSetToInt(bitSet));
    }

    protected boolean isSingleLine(FieldTemplate fieldTemplate) {
        return getExOptionsBitSet(fieldTemplate).get(OPTIONS_BIT_SINGLELINE);
    }

    private boolean isWithAutocomplete(FieldTemplate fieldTemplate) {
        return getExOptionsBitSet(fieldTemplate).get(OPTIONS_BIT_AUTOFILL);
    }

    @Override
    public IFieldFilter getFilter() {
        return new StringFieldFilter();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate fieldTemplate, ILibraryFieldsGetter library) {
        FieldPropertiesBuilder builder = new FieldPropertiesBuilder().addHint(fieldTemplate);

        if (isHaveDefaultValueOptions()) {
            builder.add("defaultValue", String.class, fieldTemplate.getContent().getStringContent(), f -> fieldTemplate.getContent().setStringContent(f));
        }

        if (isHaveSingleLineOptions()) {
            builder.add("single_line", Boolean.class, isSingleLine(fieldTemplate), f -> setExOptionsBitSet(fieldTemplate, OPTIONS_BIT_SINGLELINE, f));
        }

        if (isHaveAutocompleteOptions()) {
            builder.add("autocomplete", Boolean.class, isWithAutocomplete(fieldTemplate), b -> setExOptionsBitSet(fieldTemplate, OPTIONS_BIT_AUTOFILL, b));
        }

        builder.addRequired(fieldTemplate);

        return builder.build();
    }

    private static class AutoCompletionSuggestionProvider implements Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> {
        private Collection<String> values;

        public AutoCompletionSuggestionProvider(Collection<String> values) {
            // Copying into a HashSet drops duplicate stored values before suggestions are built.
            this.values = new HashSet<>(values);
        }

        @Override
        public Collection<String> call(AutoCompletionBinding.ISuggestionRequest param) {
            // Empty user text produces no suggestions.
            if (param.getUserText().length() == 0) {
                return Collections.emptyList();
            }
            // Matches case-insensitive prefixes and returns them sorted in natural string order.
            return values.stream().filter(value -> StringUtils.startsWithIgnoreCase(value, param.getUserText())).sorted().collect(Collectors.toList());
        }
    }
}
