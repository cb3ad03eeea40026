/*
 * Fetches a URL with HTTP GET and streams the body into a sibling ".part" file, reporting byte
 * counts to a listener that can cancel at each report. The request first checks the status code
 * and the content type, then tells the listener the expected length before any data is read. When
 * the copy finishes, a final progress call can still cancel. Otherwise the part file is renamed to
 * the target, and a cancelled download deletes it instead.
 */
package com.ixlerel.dev16586.app790736;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file with HTTP GET, through a ".part" file that is renamed when complete.
 */
final class HttpDownloader {

    interface DownloadListener {
        /**
         * How many bytes pass between two progress reports.
         */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Throws for an HTTP error or a refused content type. A cancelled download leaves no file.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
            DownloadListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Any status outside 2xx, including redirects that were not followed, fails before any
            // file is created.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared, without parameters and in lower case:
                // "Audio/MPEG; charset=x" becomes "audio/mpeg".
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Refused content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength gives -1 when the length is unknown, so the listener gets 0 in that
            // case.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final File partFile = new File(toFile.getPath() + ".part");
            boolean cancelled = false;
            long bytes = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            try {
                final byte[] buffer = new byte[8192];
                // The report threshold moves with the bytes actually read: with a buffer size of
                // 65536, the first report comes once at least 65536 bytes are in, and the next
                // 65536 bytes past that point.
                long nextReport = listener.getBufferSize();
                // A read of 0 or -1 ends the copy, and a cancel from the last report stops it
                // before the next read.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        cancelled = listener.onProgress(bytes);
                        nextReport = bytes + listener.getBufferSize();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The final report passes the full count, so the listener can still reject a complete
            // download; the part file is then deleted and no error is thrown.
            if (cancelled || listener.onProgress(bytes)) {
                partFile.delete();
            } else if (!partFile.renameTo(toFile)) {
                toFile.delete();
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Unable to write " + toFile);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
