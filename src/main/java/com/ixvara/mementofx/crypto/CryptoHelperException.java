/*
 * Checked failure from CryptoHelper's encrypt or decrypt, with the cause.
 */
package com.ixvara.mementofx.crypto;

public class CryptoHelperException extends Exception {
    public CryptoHelperException(String message, Throwable cause) {
        super(message, cause);
    }
}
