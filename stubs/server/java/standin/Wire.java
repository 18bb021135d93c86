// Stand-in for the vendor's servers (update, protect API, NOS auth, LBS/upload node, private file
// server, proxy download, server time), used by the project's tests and by the README's runs.
// This file holds the wire helpers: the client's two AES encodings, HMAC/MD5, query parsing and a
// small multipart/form-data parser.
package standin;

import java.io.*;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.*;

import org.json.JSONObject;

final class Wire {

    static final String AES_KEY = "YOUR_AES_KEY_16B";
    static final String AES_IV = "YOUR_AES_IV_016B";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Wire() {
    }

    /** A request the stand-in cannot read; answered as code 300 with this message. */
    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String msg) {
            super(msg);
        }
    }

    /** One multipart/form-data part. */
    record Part(String name, String filename, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** "Encry AES" (AES/CBC/PKCS5Padding, fixed IV) when cbc, else "AESCrypt" (AES/ECB/PKCS5Padding). */
    private static Cipher cipher(boolean cbc, int mode) throws Exception {
        SecretKeySpec key = new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.US_ASCII), "AES");
        Cipher c = Cipher.getInstance(cbc ? "AES/CBC/PKCS5Padding" : "AES/ECB/PKCS5Padding");
        if (cbc) {
            c.init(mode, key, new IvParameterSpec(AES_IV.getBytes(StandardCharsets.US_ASCII)));
        } else {
            c.init(mode, key);
        }
        return c;
    }

    static String encrypt(boolean cbc, String text) throws Exception {
        byte[] out = cipher(cbc, Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    static String decrypt(boolean cbc, String base64) throws Exception {
        byte[] in = Base64.getMimeDecoder().decode(base64);
        return new String(cipher(cbc, Cipher.DECRYPT_MODE).doFinal(in), StandardCharsets.UTF_8);
    }

    /** Response form the client reverses: URLEncoder.encode(Base64(EncryAES(json))). */
    static String encodeField(JSONObject json) throws Exception {
        return URLEncoder.encode(encrypt(true, json.toString()), StandardCharsets.UTF_8);
    }

    /** Request form: URL-decode when it holds '%', then Base64, AES, JSON. */
    static JSONObject decodeField(String field) {
        if (field == null || field.isBlank()) {
            throw new BadRequest("arg missing");
        }
        try {
            String b64 = field.indexOf('%') >= 0 ? URLDecoder.decode(field, StandardCharsets.UTF_8) : field;
            return new JSONObject(decrypt(true, b64.trim()));
        } catch (Exception e) {
            throw new BadRequest("arg unreadable: " + e.getMessage());
        }
    }

    static String hmacBase64(String secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder().append(1 + RANDOM.nextInt(9));
        while (sb.length() < n) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    /** Query parameters with names and values URL-decoded; the first value of a name wins. */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> out = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Parts of a multipart/form-data body by name (boundary taken from the Content-Type). */
    static Map<String, Part> multipart(String contentType, byte[] body) {
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null) {
            throw new BadRequest("not multipart/form-data");
        }
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = {'\r', '\n', '\r', '\n'};
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        if (pos < 0) {
            throw new BadRequest("multipart boundary not found");
        }
        pos += delim.length - 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int hEnd = indexOf(body, headEnd, pos);
            int next = hEnd < 0 ? -1 : indexOf(body, delim, hEnd + 4);
            if (next < 0) {
                throw new BadRequest("truncated multipart body");
            }
            String headers = new String(body, pos, hEnd - pos, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String name = headerParam(line, "name");
                if (line.toLowerCase().startsWith("content-disposition:") && name != null) {
                    byte[] data = Arrays.copyOfRange(body, hEnd + 4, next);
                    parts.putIfAbsent(name, new Part(name, headerParam(line, "filename"), data));
                }
            }
            pos = next + delim.length;
        }
        return parts;
    }

    /** Value of `key=value` or `key="value"` among the ';'-separated parameters of a header. */
    private static String headerParam(String header, String key) {
        for (String p : header == null ? new String[0] : header.split(";")) {
            String[] kv = p.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) {
                String v = kv[1].trim();
                return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
