/*
 * Computes the MD5 of a file's bytes through one shared stateless instance by streaming the file
 * into DigestUtils.md5Hex. The stream is closed in every case, and an IOException, such as for a
 * missing file, surfaces as UncheckedIOException.
 */
package com.ixvara.droidbase.utils;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class MD5 {
    private static final MD5 INSTANCE = new MD5();

    public static MD5 getInstance() {
        return INSTANCE;
    }

    /**
     * Lower-case hex MD5 of the file's content.
     */
    public String md5sum(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return DigestUtils.md5Hex(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
