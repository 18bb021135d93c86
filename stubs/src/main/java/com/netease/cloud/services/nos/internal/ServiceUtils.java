// Stand-in for the NOS SDK (not served by any registry): key URL-encoding and chunked copy with progress.
package com.netease.cloud.services.nos.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.LongConsumer;

public final class ServiceUtils {

    private static final int CHUNK = 64 * 1024;

    private ServiceUtils() {
    }

    /** URL-encodes a key (UTF-8, spaces as %20) but keeps '/' unescaped. */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("%2F", "/");
    }

    /** Copies in 64 KiB chunks, reporting each chunk; stops if the thread is interrupted. */
    public static long copy(InputStream in, OutputStream out, LongConsumer progress) throws IOException {
        byte[] buffer = new byte[CHUNK];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Transfer interrupted");
            }
            out.write(buffer, 0, n);
            total += n;
            if (progress != null) {
                progress.accept(n);
            }
        }
        return total;
    }
}
