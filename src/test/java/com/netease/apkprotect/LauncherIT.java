package com.netease.apkprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netease.apkprotect.http.TestSupport;
import com.netease.apkprotect.util.Encry;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** The shipped jars run as a user runs them: NHPProtect.jar fetches and starts NHPProtect-exe.jar. */
class LauncherIT {
    private static final File SERVED_JAR = new File(System.getProperty("standin.jar"));
    private static final String KEY = "[appkey]\nkey=" + TestSupport.validKey() + "\n";

    static {
        TestSupport.SERVER.toString();
    }

    private static File layout(String name, String config) throws Exception {
        File root = TestSupport.work("it/" + name);
        FileUtils.copyFile(new File(System.getProperty("launcher.jar")), new File(root, "NHPProtect.jar"));
        Process tools = new ProcessBuilder("bash", "stubs/tools.sh", root.getPath()).inheritIO().start();
        assertEquals(0, tools.waitFor());
        FileUtils.copyURLToFile(LauncherIT.class.getResource("/demo.apk"), new File(root, "app.apk"));
        TestSupport.write(new File(root, "config.ini"), config);
        return root;
    }

    private static String run(File root, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("java", "-jar", "NHPProtect.jar"));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true);
        pb.environment().put("JAVA_TOOL_OPTIONS", System.getProperty("standin.jvm"));
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(5, TimeUnit.MINUTES));
        System.out.println(out);
        return out;
    }

    private static String launcherLog(File root) throws Exception {
        return FileUtils.readFileToString(new File(root, "Log/" + Logger.LAUNCHER_LOG_NAME + ".txt"), StandardCharsets.UTF_8);
    }

    private static void assertProtected(File root, String out) throws Exception {
        assertTrue(out.contains("Protected apk: " + new File(root, "app.apk_out.apk").getCanonicalPath()), out);
        assertTrue(out.contains("Protect finish!"), out);
        assertTrue(TestSupport.sameContent(new File(root, "app.apk"), new File(root, "app.apk_out.apk")));
    }

    @Test
    void noArgumentsPrintUsage() throws Exception {
        String out = run(layout("usage", KEY));
        assertTrue(out.contains("Useage: java -jar NHPProtect.jar -yunconfig [options] -input"), out);
    }

    @Test
    void wrapThroughSaasStorageAndKeepTheJarNextTime() throws Exception {
        File root = layout("saas", KEY);
        String out = run(root, "-yunconfig", "-input", "app.apk");
        assertTrue(out.contains("Download jar start..."), out);
        assertProtected(root, out);
        assertEquals(DigestUtils.md5Hex(FileUtils.readFileToByteArray(SERVED_JAR)),
                DigestUtils.md5Hex(FileUtils.readFileToByteArray(new File(root, "ProtectBin/NHPProtect-exe.jar"))));
        assertTrue(new File(root, "ProtectBin/cache.data").exists());

        out = run(root, "-yunconfig", "-input", "app.apk");
        assertFalse(out.contains("Download jar start..."), out);
        assertProtected(root, out);
    }

    @Test
    void wrapThroughMultipartUploadToTheConfiguredNode() throws Exception {
        File root = layout("lbs", KEY + "[IpConfig]\nip=localhost:80\n");
        String out = run(root, "-yunconfig", "-input", "app.apk");
        assertTrue(out.contains("Nos auth ... END [OK]"), out);
        assertProtected(root, out);
    }

    @Test
    void wrapThroughThePrivateFileServer() throws Exception {
        File root = layout("private", KEY + "[private]\nclientServer=http://private.example\nfileServer=private.example\n");
        String out = run(root, "-yunconfig", "-input", "app.apk");
        assertTrue(out.contains("upload 100%"), out);
        assertProtected(root, out);
    }

    @Test
    void refusedKeyEndsAndSendsTheFailLog() throws Exception {
        File root = layout("badkey", "[appkey]\nkey=0123456789abcdef0123456789abcdef0000\n");
        String out = run(root, "-yunconfig", "-input", "app.apk");
        assertTrue(out.contains("Check appkey failed!"), out);
        assertFalse(out.contains("Protect finish!"), out);
        assertFalse(new File(root, "Log/" + Logger.LAUNCHER_LOG_NAME + ".txt").exists());
        String kept = FileUtils.readFileToString(new File(TestSupport.SERVER.failInfoDir(), "none.log"), StandardCharsets.UTF_8);
        assertTrue(kept.contains("Validate AppKey failed! The reason is: appkey is invalid"), kept);
    }

    @Test
    void updateDownloadsAndChecksTheJar() throws Exception {
        File root = layout("update", KEY);
        assertTrue(run(root, "-update").contains("Update Finish !"));
        assertTrue(new File(root, "ProtectBin/NHPProtect-exe.jar").exists());
        assertTrue(new File(root, "ProtectBin/cache.data").exists());

        byte[] jar = "not the jar".getBytes(StandardCharsets.UTF_8);
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String base = "http://localhost:" + other.getAddress().getPort();
        String info = "{\"code\":200,\"versionName\":\"x\",\"jarUrl\":\"" + base + "/jar\",\"jarHash\":\"00000000000000000000000000000000\"}";
        String encoded = URLEncoder.encode(new String(Base64.encodeBase64(Encry.AES_Encrypt(info, "YOUR_AES_KEY_16B", "YOUR_AES_IV_016B"))), "UTF-8");
        other.createContext("/info", ex -> { byte[] b = encoded.getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        other.createContext("/jar", ex -> { ex.sendResponseHeaders(200, jar.length); ex.getResponseBody().write(jar); ex.close(); });
        other.start();
        File fresh = layout("wronghash", KEY);
        TestSupport.write(new File(fresh, "test.ini"), "UPDATE_URL=" + base + "/info\n");
        try {
            run(fresh, "-update");
        } finally {
            other.stop(0);
        }
        assertTrue(launcherLog(fresh).contains("downloaded jar file hash not match!"));
        assertFalse(new File(fresh, "ProtectBin/NHPProtect-exe.jar").exists());

        String out = run(fresh, "-yunconfig", "-input", "app.apk");
        assertFalse(out.contains("Protect finish!"), out);
        assertTrue(out.contains("[I] Get jar info failure"), out);
        assertTrue(launcherLog(fresh).contains("Get jar info failure"));
    }

    @Test
    void storageClientRunsAloneAndPrintsItsResult() throws Exception {
        String[] session = TestSupport.session();
        File root = layout("nosjar", KEY);
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", "NHPProtect.jar", "com.lanbeno.is.nos.core.SaasNosMain",
                "bucket=" + session[1], "accessKey=" + session[2], "requestId=" + session[0], "appId=A1",
                "action=upload", "file=app.apk", "profile=online").directory(root).redirectErrorStream(true);
        pb.environment().put("JAVA_TOOL_OPTIONS", System.getProperty("standin.jvm"));
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        String result = out.substring(out.indexOf("--(^_^)--nos-cloudsafe-result:"));
        assertTrue(result.matches("(?s).*\\{\"file\":\"A1/[0-9a-f-]{36}\\.apk\",\"success\":true\\}\\s*"), out);
    }
}
