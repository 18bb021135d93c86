// Stand-in for the NOS SDK (not served by any registry): a client whose objects are plain files,
// <store>/<bucket>/<key> with <store> = system property "nos.store" (default ${java.io.tmpdir}/nos-store);
// copied parts go to <store>/.multipart/<bucket>/<uploadId>/<partNumber>. Every operation builds a
// Request, signs it via createSigner(...), and is refused when no "Authorization" header results.
package com.netease.cloud.services.nos;

import com.netease.cloud.ClientConfiguration;
import com.netease.cloud.ClientException;
import com.netease.cloud.Request;
import com.netease.cloud.ServiceException;
import com.netease.cloud.auth.Credentials;
import com.netease.cloud.auth.Signer;
import com.netease.cloud.http.HttpMethodName;
import com.netease.cloud.services.nos.internal.ServiceUtils;
import com.netease.cloud.services.nos.model.*;
import com.netease.cloud.services.nos.transfer.model.UploadResult;

import java.io.*;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongConsumer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NosClient implements Nos {

    private static final DateTimeFormatter RFC_1123 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private final Credentials credentials;
    private volatile String endpoint;

    public NosClient(Credentials credentials) { this.credentials = credentials; }

    /** The configuration (subdomain style) makes no difference to the file store. */
    public NosClient(Credentials credentials, ClientConfiguration configuration) { this(credentials); }

    /** Kept for callers; the file store does not use it. */
    public void setEndpoint(String endpoint) { this.endpoint = endpoint; }

    /** Default signer: HmacSHA256 of a canonical string; adds nothing when the secret is empty. */
    protected Signer createSigner(Request<?> request, String bucketName, String key) {
        String resource = "/" + (bucketName != null ? bucketName + "/" : "")
                + (key != null ? ServiceUtils.urlEncode(key) : "");
        return (req, creds) -> {
            String secret = creds == null ? null : creds.getSecretKey();
            if (secret == null || secret.isEmpty()) {
                return;
            }
            Map<String, String> h = req.getHeaders();
            String canonical = req.getHttpMethod() + "\n" + h.getOrDefault("Content-MD5", "") + "\n"
                    + h.getOrDefault("Content-Type", "") + "\n" + h.getOrDefault("Date", "") + "\n"
                    + resource;
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                String signature = Base64.getEncoder()
                        .encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
                req.addHeader("Authorization", "NOS " + creds.getAccessKeyId() + ":" + signature);
            } catch (GeneralSecurityException e) {
                throw new ClientException("Unable to sign request", e);
            }
        };
    }

    public ObjectMetadata getObjectMetadata(String bucketName, String key) {
        Path file = objectPath(bucketName, key);
        sign(newRequest(HttpMethodName.HEAD), bucketName, key);
        return new ObjectMetadata(sizeOf(file, bucketName, key));
    }

    public NOSObject getObject(GetObjectRequest getObjectRequest) {
        String bucketName = getObjectRequest.getBucketName();
        String key = getObjectRequest.getKey();
        Path file = objectPath(bucketName, key);
        long[] range = getObjectRequest.getRange();
        Request<Void> request = newRequest(HttpMethodName.GET);
        if (range != null) {
            request.addHeader("Range", "bytes=" + range[0] + "-" + range[1]);
        }
        sign(request, bucketName, key);
        long[] bytes = clamp(range == null ? null : range[0], range == null ? null : range[1],
                sizeOf(file, bucketName, key), bucketName, key);
        return new NOSObject(key, new ObjectMetadata(bytes[1] - bytes[0] + 1), openRange(file, bytes));
    }

    public UploadResult putObject(String bucketName, String key, File file) {
        return putObject(bucketName, key, file, null);
    }

    /** putObject that reports each copied chunk (its size in bytes) to {@code progress}. */
    public UploadResult putObject(String bucketName, String key, File file, LongConsumer progress) {
        Path target = objectPath(bucketName, key);
        if (file == null) {
            throw new ClientException("No file given for " + bucketName + "/" + key);
        }
        Request<Void> request = newRequest(HttpMethodName.PUT);
        request.addHeader("Content-Type", "application/octet-stream");
        request.addHeader("Content-Length", String.valueOf(file.length()));
        sign(request, bucketName, key);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return new UploadResult(bucketName, key, writeAtomically(target, in, progress));
        } catch (IOException e) {
            throw new ClientException("Unable to upload " + file + " to " + bucketName + "/" + key, e);
        }
    }

    @Override
    public CopyPartResult copyPart(CopyPartRequest copyPartRequest) {
        String srcBucket = copyPartRequest.getSourceBucketName();
        String srcKey = copyPartRequest.getSourceKey();
        String bucketName = copyPartRequest.getDestinationBucketName();
        String key = copyPartRequest.getDestinationKey();
        Path source = objectPath(srcBucket, srcKey);
        objectPath(bucketName, key);
        Path uploads = inside(storeRoot().resolve(".multipart"), bucketName);
        Path part = inside(inside(uploads, copyPartRequest.getUploadId()),
                String.valueOf(copyPartRequest.getPartNumber()));
        Request<Void> request = newRequest(HttpMethodName.PUT);
        request.addHeader("x-nos-copy-source", "/" + srcBucket + "/" + ServiceUtils.urlEncode(srcKey));
        sign(request, bucketName, key);
        long[] bytes = clamp(copyPartRequest.getFirstByte(), copyPartRequest.getLastByte(),
                sizeOf(source, srcBucket, srcKey), srcBucket, srcKey);
        try (InputStream in = openRange(source, bytes)) {
            String eTag = writeAtomically(part, in, null);
            return new CopyPartResult(new PartETag(copyPartRequest.getPartNumber(), eTag));
        } catch (IOException e) {
            throw new ClientException("Unable to copy a part of " + srcBucket + "/" + srcKey, e);
        }
    }

    private static Request<Void> newRequest(HttpMethodName method) {
        Request<Void> request = new Request<>(method);
        request.addHeader("Date", RFC_1123.format(ZonedDateTime.now(ZoneOffset.UTC)));
        return request;
    }

    private void sign(Request<?> request, String bucketName, String key) {
        Signer signer = createSigner(request, bucketName, key);
        if (signer != null) {
            signer.sign(request, credentials);
        }
        String authorization = request.getHeaders().get("Authorization");
        if (authorization == null || authorization.isBlank()) {
            throw new ServiceException("Request refused: no signature for " + request.getHttpMethod() + " /"
                    + bucketName + "/" + key);
        }
    }

    private static Path storeRoot() {
        String defaultDir = System.getProperty("java.io.tmpdir") + File.separator + "nos-store";
        return Paths.get(System.getProperty("nos.store", defaultDir)).toAbsolutePath().normalize();
    }

    private static Path objectPath(String bucketName, String key) {
        Path bucket = inside(storeRoot(), bucketName);
        if (!bucket.getParent().equals(storeRoot())) {
            throw new ClientException("Invalid bucket name: " + bucketName);
        }
        return inside(bucket, key);
    }

    /** base/name (leading '/' dropped), refusing names that are empty or leave base. */
    private static Path inside(Path base, String name) {
        Path path = base.resolve(name == null ? "" : name.replaceFirst("^/+", "")).normalize();
        if (!path.startsWith(base) || path.equals(base)) {
            throw new ClientException("Invalid name under " + base + ": " + name);
        }
        return path;
    }

    private static long sizeOf(Path file, String bucketName, String key) {
        if (!Files.isRegularFile(file)) {
            throw new NOSException("NoSuchKey: " + bucketName + "/" + key);
        }
        return file.toFile().length();
    }

    /** Inclusive [first, last] with first defaulting to 0 and last clamped to size - 1. */
    private static long[] clamp(Long first, Long last, long size, String bucketName, String key) {
        long start = first == null ? 0 : first;
        long end = last == null ? size - 1 : Math.min(last, size - 1);
        if (start < 0 || start > end) {
            throw new NOSException("InvalidRange: " + bucketName + "/" + key + " has " + size + " bytes");
        }
        return new long[] {start, end};
    }

    private static InputStream openRange(Path file, long[] bytes) {
        try {
            FileChannel channel = FileChannel.open(file, StandardOpenOption.READ);
            channel.position(bytes[0]);
            return new RangeInputStream(Channels.newInputStream(channel), bytes[1] - bytes[0] + 1);
        } catch (IOException e) {
            throw new ClientException("Unable to open " + file, e);
        }
    }

    /** Writes to a hidden sibling file, then renames it over target; returns the MD5 hex. */
    private static String writeAtomically(Path target, InputStream in, LongConsumer progress)
            throws IOException {
        Files.createDirectories(target.getParent());
        Path tmp = target.resolveSibling("." + target.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (OutputStream out = new DigestOutputStream(
                    Files.newOutputStream(tmp, StandardOpenOption.CREATE_NEW), md5)) {
                ServiceUtils.copy(in, out, progress);
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return HexFormat.of().formatHex(md5.digest());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** Yields at most {@code left} bytes of the wrapped stream. */
    private static final class RangeInputStream extends InputStream {

        private final InputStream in;
        private long left;

        RangeInputStream(InputStream in, long length) {
            this.in = in;
            this.left = length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return len == 0 ? 0 : -1;
            }
            int n = in.read(b, off, (int) Math.min(len, left));
            left -= Math.max(n, 0);
            return n;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
