/*
 * Renders a string field as an image, either a linear barcode or a QR code, chosen by the
 * barcodeType stored in the template's JSON options. createCardView reads that option and builds
 * the image. When generation yields null, it falls back to the parent's text view.
 * getFieldProperties offers a single choice between the two types and writes the choice back
 * through saveJsonOptions.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

import net.glxn.qrgen.javase.QRCode;

import org.controlsfx.control.PropertySheet;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import org.krysalis.barcode4j.impl.upcean.UPCABean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

public class BarcodeFieldController extends StringFieldAdvController {
    public static final int TYPE_BARCODE = 0;
    public static final int TYPE_QRCODE = 1;

    @Override
    public String getTitle() {
        return "field.type.barcode";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField entryField) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public String getCode() {
        return "ft_barcode";
    }

    @Override
    protected Image getEditFieldImage(EntryField entryField) {
        // The same option picks the edit icon. Any type other than TYPE_BARCODE gets the QR icon.
        int type = getBarcodeJsonOptions(entryField.getTemplate()).barcodeType;
        return new Image(type == TYPE_BARCODE?"/images/controls/barcode-16.png":"/images/controls/ic_qrcode_black_18dp.png");
    }

    @Override
    protected boolean isSingleLine(FieldTemplate fieldTemplate) {
        return true;
    }

    @Override
    public Node createCardView(EntryField entryField, final Pane container) {
        int type = getBarcodeJsonOptions(entryField.getTemplate()).barcodeType;
        ImageView barcodeImage = null;
        // Barcode text is trimmed before its length picks a symbology, while QR text is used as
        // is. An unknown type leaves barcodeImage null, so the parent's text view is shown.
        if (type == TYPE_BARCODE) {
            barcodeImage = generateBarcode(getStringValue(entryField).trim());
        }
        else if (type == TYPE_QRCODE) {
            barcodeImage = generateQRCode(getStringValue(entryField));
        }
        return barcodeImage != null?barcodeImage:super.createCardView(entryField, container);
    }

    private ImageView generateQRCode(String value) {
        try {
            // The QR library encodes the text into image bytes, which JavaFX decodes. Any
            // exception is printed and null is returned, so the card falls back to text.
            byte[] byteArray = QRCode.from(value).stream().toByteArray();
            return new ImageView(new Image(new ByteArrayInputStream(byteArray)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private ImageView generateBarcode(String barcodeText) {
        try {
            BitmapCanvasProvider canvas = new BitmapCanvasProvider(100, 2, false, 0);
            final AbstractBarcodeBean bean;
            // The symbology is chosen by text length alone: 8 characters give EAN-8, 12 give UPC-A
            // and 13 give EAN-13. For example, "4006381333931" has 13 characters and becomes
            // EAN-13. Any other length returns null, and content the bean rejects throws and is
            // caught below.
            switch (barcodeText.length()) {
                case 8:
                    bean = new EAN8Bean();
                    break;
                case 12:
                    bean = new UPCABean();
                    break;
                case 13:
                    bean = new EAN13Bean();
                    break;
                default: return null;
            }

            bean.generateBarcode(canvas, barcodeText);

            // finish must run before getBufferedImage is read. SwingFXUtils then converts the AWT
            // image into a JavaFX image.
            canvas.finish();
            return new ImageView(SwingFXUtils.toFXImage(canvas.getBufferedImage(),null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected boolean isHaveDefaultValueOptions() {
        return false;
    }

    public static class BarcodeJsonOptions extends FieldJsonOptionBase {
        /**
         * The linear barcode is the default type.
         */
        public int barcodeType = TYPE_BARCODE;

        public BarcodeJsonOptions setType(int type) {
            barcodeType = type;
            return this;
        }
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return BarcodeJsonOptions.class;
    }

    public BarcodeJsonOptions getBarcodeJsonOptions(FieldTemplate field) {
        // The cast matches getJsonOptionsClass, which returns BarcodeJsonOptions.
        return (BarcodeJsonOptions) getJsonOptions(field);
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter typedLibraryFieldsGetter) {
        // The setter rereads the current options, changes only the type and saves them, so other
        // option fields are kept. Choice labels come from the keys "field.property.barcode_type.0"
        // and "field.property.barcode_type.1".
        return new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem<>("barcode_type", Integer.TYPE, getBarcodeJsonOptions(template).barcodeType, v ->
                        saveJsonOptions(template, getBarcodeJsonOptions(template).setType(v)),
                        Arrays.asList(TYPE_BARCODE, TYPE_QRCODE), TextUtils.creteStringConverter(fld->
                                CommonStrings.getString("field.property.barcode_type." + fld))))
                .build();
    }
}
