// Stand-in for the vendor's servers (update, protect API, NOS auth, LBS/upload node, private file
// server, proxy download, server time), used by the project's tests and by the README's runs.
// It listens on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS), routes by path only, and answers
// from what it was sent: issued requestIds, uploaded objects and wrap jobs (no canned answers).
// Objects live as files: key k of bucket b is <standin.dir>/store/<b>/<k>.
package standin;

import com.netease.apkprotect.util.Util;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.json.JSONObject;

public final class StandInServer {

    static final String PRIVATE_BUCKET = "nsmobile-private";
    static final String PUB_BUCKET = "nsmobile-pub";
    static final String FILESERV = "fileserv";
    static final String SAN = "dns:localhost,dns:tools.primary.example,dns:tools.backup.example,"
            + "dns:staging-server.example,dns:proxy-test.example,dns:private.example";
    static final String JSON = "application/json;charset=UTF-8";
    static final String BYTES = "application/octet-stream";

    private static StandInServer instance;

    /** What validate issued: one entry per requestId, with its wrap job and scan requests. */
    static final class Issued {
        final String requestId = "I" + Wire.randomHex(16);
        final String appId = "A" + Wire.randomDigits(9);
        final String accessKey = Wire.randomHex(16);
        final String secret = Wire.randomHex(20);
        final String appKey;
        final String bucketType;
        final List<JSONObject> scans = new CopyOnWriteArrayList<>();
        volatile Job job;

        Issued(String appKey, String bucketType) {
            this.appKey = appKey;
            this.bucketType = bucketType;
        }
    }

    /** A wrap job: status 1 running, 2 done (apkUrl set), 3 failed (msg set). */
    static final class Job {
        volatile int status = 1;
        volatile String apkUrl;
        volatile String msg;
    }

    /** A chunked upload session of the upload node; the part file holds what arrived so far. */
    record Upload(String bucket, String object, File part) {
    }

    record Found(String bucket, File file) {
    }

    record Reply(int status, String type, byte[] body, File file, String note) {
    }

    private final File dir = new File(System.getProperty("standin.dir", "target/standin")).getAbsoluteFile();
    private final File store = new File(dir, "store");
    private final File failInfo = new File(dir, "failinfo");
    private final File partials = new File(dir, "uploads");
    private final File jar = new File(System.getProperty("standin.jar", "target/NHPProtect-exe.jar")).getAbsoluteFile();
    private final String defaultArgs = System.getProperty("standin.defaultArgs", "-dex");
    private final String bucketType = System.getProperty("standin.bucketType", "0");
    private final Map<String, Issued> byRequestId = new ConcurrentHashMap<>();
    private final Map<String, Issued> byAccessKey = new ConcurrentHashMap<>();
    private final Set<String> appKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tokenByObject = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    private HttpsServer https;

    /** Starts the server once per JVM and returns the running instance. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            StandInServer s = new StandInServer();
            try {
                s.listen();
            } catch (Exception e) {
                s.stop();
                throw new IllegalStateException("stand-in server could not start on 127.0.0.1:80/443: " + e, e);
            }
            instance = s;
        }
        return instance;
    }

    public File storeDir() {
        return store;
    }

    public File failInfoDir() {
        return failInfo;
    }

    public void stop() {
        for (HttpServer server : new HttpServer[] {http, https}) {
            if (server != null) {
                server.stop(0);
            }
        }
        pool.shutdownNow();
        synchronized (StandInServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start();
        System.out.println("stand-in server ready on :80 and :443, dir=" + s.dir);
        new CountDownLatch(1).await();
    }

    private void listen() throws Exception {
        for (File d : new File[] {store, failInfo, partials}) {
            Files.createDirectories(d.toPath());
        }
        SSLContext tls = tlsContext();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
        }
    }

    /** A self-signed certificate made once with keytool; clients trust it through truststore.jks. */
    private SSLContext tlsContext() throws Exception {
        File ks = new File(dir, "keystore.p12");
        File ts = new File(dir, "truststore.jks");
        File cer = new File(dir, "standin.cer");
        if (!ks.isFile()) {
            Files.deleteIfExists(ts.toPath());
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost, O=stand-in", "-ext", "SAN=" + SAN, "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit");
        }
        if (!ts.isFile()) {
            keytool("-exportcert", "-alias", "standin", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                    "-storepass", "changeit", "-file", cer.getPath());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cer.getPath(), "-storetype", "JKS",
                    "-keystore", ts.getPath(), "-storepass", "changeit");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + out.trim());
        }
    }

    // ---- dispatch: route by path only, log one line per request ----

    private void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            r = route(ex, method, path, Wire.query(ex.getRequestURI().getRawQuery()));
        } catch (Wire.BadRequest e) {
            r = json(200, code(300, e.getMessage()), "bad request: " + e.getMessage());
        } catch (Exception e) {
            r = json(500, code(500, e.toString()), "error: " + e);
        }
        String note = r.note();
        try (ex) {
            ex.getRequestBody().readAllBytes(); // drain what the handler did not read
            ex.getResponseHeaders().set("Content-Type", r.type());
            long len = r.file() != null ? r.file().length() : r.body().length;
            ex.sendResponseHeaders(r.status(), len == 0 ? -1 : len);
            try (OutputStream out = ex.getResponseBody()) {
                if (r.file() != null) {
                    Files.copy(r.file().toPath(), out);
                } else {
                    out.write(r.body());
                }
            }
        } catch (IOException e) {
            note += " (send failed: " + e.getMessage() + ")";
        }
        System.out.println("[standin] " + method + " " + path + " -> " + r.status() + " " + note);
    }

    private Reply route(HttpExchange ex, String method, String path, Map<String, String> q) throws Exception {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (get && path.equals("/api/v1/client/commonTool")) {
            return updateInfo(ex.getRequestHeaders().getFirst("Host"));
        } else if (get && path.equals("/api/v1/client/commonTool/jar")) {
            return jar.isFile() ? new Reply(200, BYTES, null, jar, jar.getName()) : json(404, code(404, "no jar"), "");
        } else if (post && path.matches("/api/v[12]/client/appkey/validate")) {
            return validate(arg(ex));
        } else if (get && path.matches("/api/v1/client/(nos|scan)/config/requestid/[^/]+")) {
            return storageConfig(path.substring(path.lastIndexOf('/') + 1));
        } else if (post && path.equals("/api/v1/client/wrap")) {
            return wrap(arg(ex));
        } else if (get && path.startsWith("/api/v1/client/wrap/status/")) {
            return wrapStatus(path.substring("/api/v1/client/wrap/status/".length()));
        } else if (post && path.equals("/api/v1/client/failinfo")) {
            return failInfo(arg(ex));
        } else if (post && path.equals("/api/v2/client/scan")) {
            return scan(arg(ex));
        } else if (get && path.equals("/api/v1/client/nos/auth")) {
            return nosAuth(q);
        } else if (get && path.endsWith("/get_servertime")) {
            byte[] now = (System.currentTimeMillis() + "\r\n").getBytes(StandardCharsets.UTF_8);
            return new Reply(200, "text/plain;charset=UTF-8", now, null, "");
        } else if (get && path.equals("/lbs")) {
            JSONObject lbs = new JSONObject().put("lbs", "http://wanproxy.127.net/lbs");
            return json(200, lbs.put("upload", List.of("http://nos-upload.example")), "bucket " + q.get("bucketname"));
        } else if (post && path.equals("/api/v1/fileserv/upload")) {
            return fileservUpload(ex);
        } else if (get && path.equals("/api/v1/fileserv/download")) {
            if (tokenOwner(q.get("timestamp"), q.get("nonce"), q.get("token")) == null) {
                return json(403, code(403, "token invalid"), "token invalid");
            }
            return fileReply(FILESERV, q.getOrDefault("objName", ""));
        } else if (get && path.endsWith("/getcndnos")) {
            boolean full = !q.getOrDefault("appid", "").isEmpty() && !q.getOrDefault("object", "").isEmpty();
            return fileReply(q.getOrDefault("bucketName", ""), full ? q.get("appid") + "/" + q.get("object") : "");
        } else if (post && q.containsKey("offset") && !path.startsWith("/api/")) {
            return uploadChunk(ex, path, q);
        } else if (get && path.equals("/")) {
            return json(200, code(200, "stand-in"), "");
        }
        return json(404, code(404, "no stand-in endpoint for " + method + " " + path), "unknown endpoint");
    }

    // ---- update info for the launcher (text body, encoded like the storage config) ----

    private Reply updateInfo(String host) throws Exception {
        JSONObject info = new JSONObject().put("code", jar.isFile() ? 200 : 404);
        if (jar.isFile()) {
            String md5 = Wire.md5Hex(jar);
            String built = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(jar.lastModified()));
            String jarUrl = "http://" + (host == null ? "localhost" : host) + "/api/v1/client/commonTool/jar";
            info.put("versionName", md5.substring(0, 8)).put("jarUrl", jarUrl).put("jarHash", md5)
                    .put("updateDesc", "stand-in build " + built);
        }
        byte[] body = Wire.encodeField(info).getBytes(StandardCharsets.UTF_8);
        return new Reply(200, "text/plain;charset=UTF-8", body, null, "code " + info.getInt("code"));
    }

    // ---- appkey validation issues a requestId, appId and NOS keys ----

    private Reply validate(String arg) {
        JSONObject content = Wire.decodeField(arg).optJSONObject("content");
        String appKey = content == null ? "" : content.optString("appkey");
        if (!Util.isAppkey(appKey)) {
            return json(200, code(300, "appkey is invalid"), "appkey rejected");
        }
        Issued s = new Issued(appKey, bucketType);
        byRequestId.put(s.requestId, s);
        byAccessKey.put(s.accessKey, s);
        appKeys.add(appKey);
        System.out.println("requestId=" + s.requestId + " appId=" + s.appId + " accessKey=" + s.accessKey);
        JSONObject result = new JSONObject().put("requestId", s.requestId).put("appId", s.appId)
                .put("defaultArgs", defaultArgs).put("bucketType", s.bucketType);
        return json(200, new JSONObject().put("code", 200).put("result", result), "issued " + s.requestId);
    }

    // ---- storage config: bucket names, access key, a fresh object name and its upload token ----

    private Reply storageConfig(String rid) throws Exception {
        Issued s = byRequestId.get(rid);
        if (s == null) {
            return json(200, code(400, "requestId not found"), "unknown requestId");
        }
        String object = s.appId + "/" + UUID.randomUUID() + ".apk";
        String token = uploadToken(s, PRIVATE_BUCKET, object);
        tokenByObject.put(PRIVATE_BUCKET + "/" + object, token);
        JSONObject cfg = new JSONObject().put("nosBucketName", PRIVATE_BUCKET).put("nosAccessKey", s.accessKey)
                .put("pubBucket", PUB_BUCKET).put("objectName", object).put("token", token);
        return json(200, new JSONObject().put("code", 200).put("result", Wire.encodeField(cfg)), "object " + object);
    }

    /** The LbsServer.getUploadToken form: "UPLOAD ak:Base64(HmacSHA256(secret, policy)):policy". */
    static String uploadToken(Issued s, String bucket, String object) throws Exception {
        String policy = new JSONObject().put("Bucket", bucket).put("Object", object)
                .put("Expires", System.currentTimeMillis() / 1000 + 3600).toString();
        String encodedPolicy = Base64.getEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        return "UPLOAD " + s.accessKey + ":" + Wire.hmacBase64(s.secret, encodedPolicy) + ":" + encodedPolicy;
    }

    /** Why the token is refused for bucket/object, or null when it is good. */
    private String tokenProblem(String token, String bucket, String object) throws Exception {
        String[] p = token == null || !token.startsWith("UPLOAD ") ? new String[0] : token.substring(7).split(":", 3);
        Issued s = p.length == 3 ? byAccessKey.get(p[0]) : null;
        if (s == null) {
            return p.length == 3 ? "unknown accessKey" : "missing or malformed x-nos-token";
        } else if (!Wire.hmacBase64(s.secret, p[2]).equals(p[1])) {
            return "bad signature";
        }
        JSONObject policy = new JSONObject(new String(Base64.getDecoder().decode(p[2]), StandardCharsets.UTF_8));
        if (!bucket.equals(policy.optString("Bucket")) || !object.equals(policy.optString("Object"))) {
            return "token is for " + policy.optString("Bucket") + "/" + policy.optString("Object");
        }
        return policy.optLong("Expires", Long.MAX_VALUE) < System.currentTimeMillis() / 1000 ? "token expired" : null;
    }

    // ---- wrap: the stand-in "protection" copies the uploaded object to an output key ----

    private Reply wrap(String arg) {
        JSONObject req = Wire.decodeField(arg);
        Issued s = byRequestId.get(req.optString("requestId"));
        String problem = s == null ? "requestId not found" : objectProblem(req);
        if (problem != null) {
            return json(200, code(300, problem), problem);
        }
        Found in = findObject(req.optString("filePath"));
        boolean pub = s.bucketType.equals("1") || s.bucketType.equals("2");
        String outBucket = in.bucket().equals(FILESERV) ? FILESERV : pub ? PUB_BUCKET : PRIVATE_BUCKET;
        String outKey = s.appId + "/" + UUID.randomUUID() + "_protected.apk";
        Job job = new Job();
        s.job = job;
        pool.execute(() -> {
            try {
                File out = storeFile(outBucket, outKey);
                Files.createDirectories(out.getParentFile().toPath());
                Files.copy(in.file().toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                job.apkUrl = outKey;
                job.status = 2;
                System.out.println("[standin] wrap job " + s.requestId + " done -> " + outBucket + "/" + outKey);
            } catch (Exception e) {
                job.msg = "stand-in copy failed: " + e;
                job.status = 3;
                System.out.println("[standin] wrap job " + s.requestId + " failed: " + e);
            }
        });
        return json(200, code(200, "ok"), "job " + in.file().getName() + " -> " + outBucket + "/" + outKey);
    }

    private Reply wrapStatus(String rid) {
        Issued s = byRequestId.get(rid);
        Job job = s == null ? null : s.job;
        int status = job == null ? 3 : job.status;
        JSONObject result = new JSONObject().put("status", status);
        JSONObject reply = new JSONObject().put("code", 200).put("result", result);
        if (status == 2) {
            result.put("apkUrl", job.apkUrl);
        } else if (status == 3) {
            result.put("packerVersion", "stand-in");
            reply.put("msg", job != null ? job.msg : s == null ? "requestId not found" : "no wrap job");
        }
        return json(200, reply, "status " + status);
    }

    /** Why the object named by filePath is not usable (missing, md5 != fileMd5), or null. */
    private String objectProblem(JSONObject req) {
        Found f = findObject(req.optString("filePath"));
        try {
            if (f == null) {
                return "file not found";
            }
            return Wire.md5Hex(f.file()).equalsIgnoreCase(req.optString("fileMd5")) ? null : "file md5 mismatch";
        } catch (Exception e) {
            return "file unreadable";
        }
    }

    /** Looks for an uploaded object in the private bucket, then the public one, then the file server. */
    private Found findObject(String key) {
        for (String bucket : key.isEmpty() ? new String[0] : new String[] {PRIVATE_BUCKET, PUB_BUCKET, FILESERV}) {
            File f = storeFile(bucket, key);
            if (f.isFile()) {
                return new Found(bucket, f);
            }
        }
        return null;
    }

    /** The file of key k in bucket b: <store>/<b>/<k>; keys may not climb out of the store. */
    private File storeFile(String bucket, String key) {
        try {
            File f = new File(store, bucket + "/" + key).getCanonicalFile();
            if (f.getPath().startsWith(store.getCanonicalPath() + File.separator)) {
                return f;
            }
        } catch (IOException e) {
            // reported below
        }
        throw new Wire.BadRequest("bad object key " + bucket + "/" + key);
    }

    private Reply fileReply(String bucket, String key) {
        File f = bucket.isEmpty() || key.isEmpty() ? null : storeFile(bucket, key);
        if (f == null || !f.isFile()) {
            return json(404, code(404, "file not found"), "missing " + bucket + "/" + key);
        }
        return new Reply(200, BYTES, null, f, f.length() + " bytes of " + bucket + "/" + key);
    }

    // ---- fail info: the gunzipped log is appended per requestId ----

    private Reply failInfo(String arg) throws IOException {
        JSONObject req;
        String text;
        try {
            req = Wire.decodeField(arg);
            byte[] log = Wire.gunzip(Base64.getMimeDecoder().decode(req.getString("log")));
            text = new String(log, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return json(200, code(300, "fail info unreadable"), "unreadable: " + e.getMessage());
        }
        String rid = req.optString("requestId", "");
        File log = new File(failInfo, (rid.matches("[A-Za-z0-9_-]+") ? rid : "none") + ".log");
        synchronized (this) {
            Files.writeString(log.toPath(), text.endsWith("\n") ? text : text + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return json(200, new JSONObject().put("code", 200), text.length() + " chars -> " + log.getName());
    }

    // ---- security scan request: checked like wrap, then recorded against the requestId ----

    private Reply scan(String arg) {
        JSONObject req = Wire.decodeField(arg);
        Issued s = byRequestId.get(req.optString("requestId"));
        String problem = s == null ? "requestId not found" : objectProblem(req);
        if (problem != null) {
            return json(200, code(300, problem), problem);
        }
        s.scans.add(req);
        return json(200, code(200, "scan queued"), "scan #" + s.scans.size() + " type " + req.opt("scanType"));
    }

    // ---- NOS auth: AuthUtils (data+requestId), LbsServer (+flag), PrivatizeNosMain (plain id) ----

    private Reply nosAuth(Map<String, String> q) throws Exception {
        String rid = q.getOrDefault("requestId", "");
        String data = q.get("data");
        String flag = q.get("flag");
        if (data == null && flag == null) {
            boolean known = byRequestId.containsKey(rid);
            return json(200, known ? code(200, "ok") : code(300, "requestId not found"), "plain requestId");
        }
        Issued s;
        String plainData;
        try {
            s = byRequestId.get(Wire.decrypt(false, rid));
            plainData = data == null ? "" : Wire.decrypt(false, data);
            if (flag != null) {
                Wire.decrypt(false, flag);
            }
        } catch (Exception e) {
            return json(200, code(300, "auth params unreadable"), "undecodable: " + e.getMessage());
        }
        if (s == null) {
            return json(200, code(300, "requestId not found"), "unknown requestId");
        } else if (flag != null) {
            return json(200, code(200, "ok"), "upload auth ok");
        }
        String signature = Wire.encrypt(false, Wire.hmacBase64(s.secret, plainData));
        return json(200, new JSONObject().put("code", 200).put("result", signature), "signed for " + s.requestId);
    }

    // ---- upload node: chunks with offset/complete/context and an x-nos-token ----

    private Reply uploadChunk(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        byte[] chunk = ex.getRequestBody().readAllBytes();
        int slash = path.indexOf('/', 1);
        if (slash < 0 || slash == path.length() - 1) {
            return json(400, nosError("BadRequest", "path must be /<bucket>/<object>"), "bad path");
        }
        String bucket = path.substring(1, slash);
        String object = path.substring(slash + 1);
        String token = ex.getRequestHeaders().getFirst("x-nos-token");
        String problem = tokenProblem(token, bucket, object);
        if (problem != null) {
            return json(403, nosError("InvalidToken", problem), problem);
        } else if (!q.get("offset").matches("\\d+")) {
            return json(400, nosError("BadOffset", "offset is not a number"), "bad offset");
        }
        String ctx = q.getOrDefault("context", "");
        if (ctx.isEmpty() || ctx.equals("null")) {
            ctx = Wire.randomHex(12);
            File part = new File(partials, ctx + ".part");
            Files.write(part.toPath(), new byte[0]);
            uploads.put(ctx, new Upload(bucket, object, part));
        }
        Upload up = uploads.get(ctx);
        if (up == null || !up.bucket().equals(bucket) || !up.object().equals(object)) {
            return json(400, nosError("InvalidContext", "unknown upload context " + ctx), "bad context");
        }
        synchronized (up) {
            long size = up.part().length();
            if (Long.parseLong(q.get("offset")) != size) {
                return json(400, nosError("BadOffset", "offset " + q.get("offset") + ", have " + size), "bad offset");
            }
            try (OutputStream out = new FileOutputStream(up.part(), true)) {
                out.write(chunk);
            }
            size += chunk.length;
            boolean issued = token.equals(tokenByObject.get(bucket + "/" + object));
            String note = "chunk " + chunk.length + " bytes, size " + size + (issued ? "" : " (token not from config)");
            if ("true".equalsIgnoreCase(q.get("complete"))) {
                File target = storeFile(bucket, object);
                Files.createDirectories(target.getParentFile().toPath());
                Files.move(up.part().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                uploads.remove(ctx);
                note += ", stored " + bucket + "/" + object;
            }
            JSONObject reply = new JSONObject().put("requestID", UUID.randomUUID().toString()).put("offset", size);
            return json(200, reply.put("context", ctx), note);
        }
    }

    private static JSONObject nosError(String errCode, String errMsg) {
        return new JSONObject().put("errCode", errCode).put("errMsg", errMsg);
    }

    // ---- private file server: token = md5(timestamp + nonce + appKey) of a validated appKey ----

    private String tokenOwner(String timestamp, String nonce, String token) {
        for (String appKey : timestamp == null || nonce == null || token == null ? Set.<String>of() : appKeys) {
            if (Wire.md5Hex(timestamp + nonce + appKey).equalsIgnoreCase(token)) {
                return appKey;
            }
        }
        return null;
    }

    private Reply fileservUpload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Wire.Part> parts = Wire.multipart(type, ex.getRequestBody().readAllBytes());
        Wire.Part file = parts.get("file");
        if (tokenOwner(text(parts, "timestamp"), text(parts, "nonce"), text(parts, "token")) == null) {
            return json(403, code(403, "token invalid"), "token invalid");
        } else if (file == null) {
            return json(400, code(400, "file part missing"), "no file part");
        }
        String filename = file.filename() == null ? "" : new File(file.filename()).getName();
        int dot = filename.lastIndexOf('.');
        String name = UUID.randomUUID() + (dot >= 0 && dot < filename.length() - 1 ? filename.substring(dot) : "");
        File target = storeFile(FILESERV, name);
        Files.createDirectories(target.getParentFile().toPath());
        Files.write(target.toPath(), file.data());
        return json(200, new JSONObject().put("code", 200).put("result", name), "stored " + name);
    }

    // ---- helpers ----

    /** The multipart field "arg" of NetWork.HttpPost (a raw or arg=... body is taken as well). */
    private static String arg(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            return text(Wire.multipart(type, body), "arg");
        }
        String raw = new String(body, StandardCharsets.UTF_8).trim();
        return raw.startsWith("arg=") ? raw.substring(4) : raw;
    }

    private static String text(Map<String, Wire.Part> parts, String name) {
        Wire.Part p = parts.get(name);
        return p == null ? null : p.text();
    }

    private static JSONObject code(int code, String msg) {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static Reply json(int status, JSONObject body, String note) {
        return new Reply(status, JSON, body.toString().getBytes(StandardCharsets.UTF_8), null, note);
    }
}
