package com.ixvara.mementofx.client;

/**
 * Limits of the signed-in account, from the storage answered with the library list.
 */
public class MementoServerProfile {
    public long maxOneFileSize;

    public void setMaxOneFileSize(long maxOneFileSize) {
        this.maxOneFileSize = maxOneFileSize;
    }
}
