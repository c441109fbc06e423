/*
 * Stores string input in the field's string content, encrypting it when the library crypt manager
 * returns an encryptor for the template's library.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.crypto.CryptoHelper;
import com.ixvara.mementofx.crypto.CryptoHelperException;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;

/**
 * Stores the text as is (encrypted in an encrypted library, as the text editor saves it).
 */
public class StringFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        CryptoHelper encryptor = LibraryCryptManager.INSTANCE.getEncryptor(field.getTemplate().getLibUUID());
        try {
            // Null input is stored as null even in an encrypted library, and with no encryptor the
            // text is stored as given. An encryption failure leaves the content unchanged and is
            // raised as a FieldParseException carrying the crypto message.
            field.getContent().setStringContent(encryptor == null || value == null ? value : encryptor.encrypt(value));
        } catch (CryptoHelperException e) {
            throw new FieldParseException(e.getLocalizedMessage(), e);
        }
    }
}
