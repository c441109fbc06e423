/*
 * Streams a file as an HTTP body and calls the progress consumer with the running byte total after
 * each chunk written. Retries are allowed because getInputStream opens a new stream on the file
 * each time, and the length comes from the file size.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.AbstractInputStreamContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.LongConsumer;

/**
 * A file body that reports how many bytes were written so far.
 */
public class FileUploadContent extends AbstractInputStreamContent {
    private final File file;
    /**
     * Optional. When it is null, writeTo reports nothing.
     */
    private LongConsumer uploadProgress;

    public FileUploadContent(String type, File file) {
        super(type);
        this.file = file;
    }

    public void setUploadProgress(LongConsumer uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    @Override
    public long getLength() {
        return file.length();
    }

    @Override
    public boolean retrySupported() {
        return true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Each read adds its byte count to the total, so the last report equals the bytes sent,
        // normally getLength(). For example, a 100000-byte file sent in full chunks reports 65536
        // and then 100000.
        byte[] buffer = new byte[64 * 1024];
        long written = 0;
        // Only the input stream is closed here. The output stream is flushed but left open for the
        // caller.
        try (InputStream in = getInputStream()) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                written += n;
                if (uploadProgress != null) uploadProgress.accept(written);
            }
        }
        out.flush();
    }
}
