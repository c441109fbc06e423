package com.ixvara.mementofx.crypto;

import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the encryptor of every encrypted library whose key is unlocked, by library UUID.
 */
public enum LibraryCryptManager {
    INSTANCE;

    private final Map<String, CryptoHelper> encryptors = new ConcurrentHashMap<>();

    /**
     * A library whose key is still locked gets no encryptor until its password is entered.
     */
    public void setEncryptor(LocalLibrary library) {
        LibraryKeyItem key = library.getLibKey();
        if (key != null && key.isRightCurrentPass()) {
            encryptors.put(library.getUuid(), new CryptoHelper(key.getPlainKey()));
        } else {
            encryptors.remove(library.getUuid());
        }
    }

    public void removeEncryptor(String libUUID) {
        encryptors.remove(libUUID);
    }

    public CryptoHelper getEncryptor(String libUUID) {
        return libUUID == null ? null : encryptors.get(libUUID);
    }
}
