package com.ixvara.mementofx.crypto;

import java.io.Serializable;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.util.password.StrongPasswordEncryptor;
import org.jasypt.util.text.AES256TextEncryptor;
import org.json.JSONObject;

/**
 * The key of an encrypted library, as the cloud sends it in the model ("aes_key"): a JSON object
 * with "hash", the digest of the library password, and "key", the library key encrypted with that
 * password. Once the password is entered, the local copy also holds the decrypted key as "plain".
 */
public class LibraryKeyItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String passHash;
    private String encryptedKey;
    private String plainKey;

    /**
     * A null or empty key gives null: the library is not encrypted.
     */
    public static LibraryKeyItem create(String aesKey) {
        if (aesKey == null || aesKey.isEmpty()) return null;
        JSONObject json = new JSONObject(aesKey);
        LibraryKeyItem item = new LibraryKeyItem();
        item.passHash = json.getString("hash");
        item.encryptedKey = json.getString("key");
        item.plainKey = json.optString("plain", null);
        return item;
    }

    public String getPassHash() {
        return passHash;
    }

    public static boolean isRightPass(String passHash, String pass) {
        return pass != null && new StrongPasswordEncryptor().checkPassword(pass, passHash);
    }

    /**
     * True once the key was decrypted with the right password, so the library can be read.
     */
    public boolean isRightCurrentPass() {
        return plainKey != null;
    }

    /**
     * The key with its decrypted library key added, for create(); null when the password is wrong.
     */
    public String getLibraryKeyDecrypted(String pass) {
        if (!isRightPass(passHash, pass)) return null;
        AES256TextEncryptor encryptor = new AES256TextEncryptor();
        encryptor.setPassword(pass);
        try {
            return new JSONObject().put("hash", passHash).put("key", encryptedKey)
                    .put("plain", encryptor.decrypt(encryptedKey)).toString();
        } catch (EncryptionOperationNotPossibleException e) {
            return null;
        }
    }

    String getPlainKey() {
        return plainKey;
    }
}
