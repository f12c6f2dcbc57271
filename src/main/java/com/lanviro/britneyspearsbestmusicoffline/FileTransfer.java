package com.lanviro.britneyspearsbestmusicoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies what a URI points at into a file, chunk by chunk, telling a listener of its progress.
 */
final class FileTransfer {

    interface TransferListener {
        /** The size of one chunk, read after setTotalBytes. */
        int getBufferSize();

        /** Called after each chunk with the bytes written so far; true stops the transfer. */
        boolean onProgress(long progressBytes);

        /** The size the server announced, or -1 when it announced none. */
        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    /**
     * Throws an IOException when the server answers with anything but success, or with one of the
     * unacceptable MIME types (an error page instead of the file, say).
     */
    static void transfer(String fromUri, File to, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, TransferListener listener)
            throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(to)) {
                while (true) {
                    int filled = 0;
                    int read = 0;
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += read;
                    }
                    if (filled > 0) {
                        out.write(buffer, 0, filled);
                        done += filled;
                        if (listener.onProgress(done)) {
                            return;
                        }
                    }
                    if (read == -1) {
                        return;
                    }
                }
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
