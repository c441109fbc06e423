package com.ixvara.mementofx.crypto;

import static org.junit.jupiter.api.Assertions.*;

import org.jasypt.util.password.StrongPasswordEncryptor;
import org.jasypt.util.text.AES256TextEncryptor;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class LibraryKeyItemTest {

    @Test
    void keyUnlocksWithItsPasswordOnly() throws Exception {
        AES256TextEncryptor byPass = new AES256TextEncryptor();
        byPass.setPassword("secret");
        String serverKey = new JSONObject().put("hash", new StrongPasswordEncryptor().encryptPassword("secret"))
                .put("key", byPass.encrypt("library-key-1")).toString();
        String stored = new CryptoHelper("library-key-1").encrypt("Private note");

        LibraryKeyItem locked = LibraryKeyItem.create(serverKey);
        assertFalse(locked.isRightCurrentPass());
        assertFalse(LibraryKeyItem.isRightPass(locked.getPassHash(), "wrong"));
        assertNull(locked.getLibraryKeyDecrypted("wrong"));
        assertNull(LibraryKeyItem.create(null));

        assertTrue(LibraryKeyItem.isRightPass(locked.getPassHash(), "secret"));
        LibraryKeyItem unlocked = LibraryKeyItem.create(locked.getLibraryKeyDecrypted("secret"));
        assertTrue(unlocked.isRightCurrentPass());
        assertEquals(locked.getPassHash(), unlocked.getPassHash());

        CryptoHelper helper = new CryptoHelper(unlocked.getPlainKey());
        assertEquals("Private note", helper.decrypt(stored));
        assertEquals("Private note", helper.decrypt(helper.encrypt("Private note")));
        // text saved before the library was encrypted reads as it is
        assertEquals("plain text", helper.decryptSafe("plain text"));
        assertThrows(CryptoHelperException.class, () -> new CryptoHelper("other-key").decrypt(stored));
    }
}
