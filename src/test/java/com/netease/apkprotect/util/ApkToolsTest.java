package com.netease.apkprotect.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netease.apkprotect.http.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableField;
import org.jf.dexlib2.immutable.value.ImmutableNullEncodedValue;
import org.jf.dexlib2.immutable.value.ImmutableStringEncodedValue;
import org.jf.dexlib2.writer.pool.DexPool;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** APK facts, signing, aligning and the local engine, with Debian's tools laid into ./tool. */
class ApkToolsTest {
    private static final String PASS = "secret12";
    private final File work = TestSupport.work("apktools");

    @BeforeAll
    static void tools() throws Exception {
        TestSupport.layTools();
    }

    static File zip(File file, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private File keystore() throws Exception {
        File ks = new File(work, "release.jks");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
                "-storepass", PASS, "-keypass", PASS, "-alias", "release", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "365", "-dname", "CN=test").inheritIO().start();
        assertEquals(0, p.waitFor());
        return ks;
    }

    @Test
    void packageNameWithAndWithoutAapt() throws Exception {
        File apk = TestSupport.demoApk(work);
        File aapt = new File(Util.GetToolPath(), "aapt_linux");
        assertTrue(aapt.delete());
        assertEquals("com.example.demo", ApkInfo.GetApkName(apk.getPath(), TestSupport.cmdLine("")));
        TestSupport.layTools();
        assertEquals("com.example.demo", ApkInfo.GetApkName(apk.getPath(), TestSupport.cmdLine("")));
        assertEquals("demo", ApkInfo.GetLibName(apk.getPath()));
        File aab = zip(new File(work, "app.aab"), "base/manifest/AndroidManifest.xml", "\n\u0002package=\"com.example.aab\"\u0000");
        assertEquals("com.example.aab", ApkInfo.GetAabName(aab.getPath()));
    }

    @Test
    void signAlignAndSignBundle() throws Exception {
        File ks = keystore();
        File apk = TestSupport.demoApk(work);
        assertTrue(Util.ApkSign(apk.getPath(), ks.getPath(), "release", PASS, PASS, "0"));
        assertTrue(ApkInfo.GetApkSign(apk.getPath()).startsWith("MD5  "));
        assertFalse(Util.ApkSign(apk.getPath(), ks.getPath(), "", PASS, PASS, "0"));

        String aligned = Util.Align(apk.getPath(), Util.APK_ALIGN, false);
        assertEquals(new File(work, "app_align.apk").getPath(), aligned);
        assertTrue(Util.CheckAlignSuccess(aligned));
        assertFalse(apk.exists());

        File aab = zip(new File(work, "bundle.aab"), "base/manifest/AndroidManifest.xml", "m");
        String signed = Util.AabSign(aab.getPath(), ks.getPath(), "release", PASS, PASS, "0");
        assertEquals(aab.getPath() + "signed.aab", signed);
        assertNotNull(new java.util.zip.ZipFile(signed).getEntry("META-INF/RELEASE.RSA"));
    }

    @Test
    void hapSignWithTheStandInTool() throws Exception {
        File ks = keystore();
        File hap = zip(new File(work, "entry.hap"), "module.json", "{}");
        String cert = zip(new File(work, "app.cer"), "c", "c").getPath();
        String profile = zip(new File(work, "app.p7b"), "p", "p").getPath();
        assertTrue(Util.Hapsign(hap.getPath(), "localSign", "release", ks.getPath(), PASS, PASS, cert, profile));
        assertTrue(TestSupport.sameContent(hap, new File(hap.getPath() + "_sign.hap")));
        assertFalse(Util.Hapsign(hap.getPath(), "localSign", "release", ks.getPath(), PASS, "wrong123", cert, profile));
        assertFalse(Util.Hapsign(hap.getPath(), "localSign", "release", ks.getPath(), PASS, PASS, cert, ""));
    }

    @Test
    void verifyRules() throws Exception {
        File plain = zip(new File(work, "plain.apk"), "classes.dex", "d", "AndroidManifest.xml", "m", "resources.arsc", "r");
        assertEquals(0, Util.VerifyApk(plain.getPath()));
        assertEquals(1, Util.VerifyApk(zip(new File(work, "nodex.apk"), "AndroidManifest.xml", "m", "resources.arsc", "r").getPath()));
        assertEquals(1, Util.VerifyApk(zip(new File(work, "done.apk"), "classes.dex", "d", "AndroidManifest.xml", "m",
                "resources.arsc", "r", "assets/libjiagu.so", "x").getPath()));
        assertEquals(1, Util.VerifyApk(zip(new File(work, "nesec.apk"), "classes.dex", "d", "AndroidManifest.xml", "m",
                "resources.arsc", "r", "lib/x86/libneguard.so", "x").getPath()));
        assertEquals(0, Util.VerifyAab(zip(new File(work, "b.aab"), "base/dex/classes.dex", "d", "base/manifest/AndroidManifest.xml", "m").getPath()));

        assertTrue(Util.VerifySDK(zip(new File(work, "sdk.zip"), "libs/a.jar", "j").getPath()));
        assertFalse(Util.VerifySDK(zip(new File(work, "nosdk.zip"), "readme.txt", "t").getPath()));
        assertTrue(Util.VerifySDK(zip(new File(work, "aar.zip"), "a.aar", "a", "mapping1.txt", "1", "mapping2.txt", "2").getPath()));
        assertFalse(Util.VerifySDK(zip(new File(work, "gap.zip"), "a.aar", "a", "mapping1.txt", "1", "mapping3.txt", "3").getPath()));

        String key = TestSupport.validKey();
        assertTrue(Util.isAppkey(key));
        assertFalse(Util.isAppkey(key.substring(0, 35)));
        assertFalse(Util.isAppkey(key.substring(0, 32) + "zzzz"));
    }

    @Test
    void harmonyPackageFromPackInfoOrConfig() throws Exception {
        File packed = zip(new File(work, "a.hap"), "pack.info", "{\"summary\":{\"app\":{\"bundleName\":\"com.example.hap\"}}}");
        assertEquals("com.example.hap", HapInfo.getPackageName(packed.getPath()));
        File config = zip(new File(work, "b.hap"), "config.json", "{\"app\":{\"bundleName\":\"com.example.cfg\"}}");
        assertEquals("com.example.cfg", HapInfo.getPackageName(config.getPath()));
        for (File fd : new File("/proc/self/fd").listFiles()) { // both archives are closed again
            String open = fd.getCanonicalPath();
            assertFalse(open.equals(packed.getCanonicalPath()) || open.equals(config.getCanonicalPath()), open);
        }
    }

    @Test
    void protectionMarksAreFound() throws Exception {
        File apk = TestSupport.demoApk(work);
        ReadHTPInfo.printHTPInfo(apk.getPath());
        assertFalse(ReadHTPInfo.isProtected(apk.getPath()));
        assertTrue(ReadHTPInfo.isProtected(zip(new File(work, "marked.apk"), "assets/nedata.db", "x").getPath()));
        assertEquals("2.1", ReadHTPInfo.getShellInfo(zip(new File(work, "shell.apk"), "assets/shellinfo", "version=2.1").getPath()));
        assertEquals("3.2.1", ReadHTPInfo.getHtpSDKVersion(zip(new File(work, "sdk.apk"), "lib/arm64-v8a/libNetHTProtect.so", "3.2.1\u0000x").getPath()));

        // A null String constant before an initialized one, as dex files store it
        String type = "Lcom/netease/htprotect/BuildConfig;", str = "Ljava/lang/String;";
        int st = AccessFlags.STATIC.getValue();
        File dex = new File(work, "classes.dex");
        DexPool.writeTo(dex.getPath(), new ImmutableDexFile(Opcodes.getDefault(),
                List.of(new ImmutableClassDef(type, 1, "Ljava/lang/Object;", null, null, null, List.of(
                new ImmutableField(type, "a", str, st, ImmutableNullEncodedValue.INSTANCE, null, null),
                new ImmutableField(type, "b", str, st,
                        new ImmutableStringEncodedValue("com.netease.htprotect"), null, null)), null))));
        File htp = new File(work, "htp.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(htp))) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(Files.readAllBytes(dex.toPath()));
        }
        assertEquals("com.netease.htprotect", ReadHTPInfo.getHTPInfo(htp.getPath()));
    }

    @Test
    void localEngineWritesTheOutput() throws Exception {
        File apk = TestSupport.demoApk(work);
        File out = new File(work, "local_out.apk");
        assertEquals(out.getPath(), ServerUtils.localserver(apk.getPath(), out.getPath(), "-dex -so"));
        assertTrue(TestSupport.sameContent(apk, out));
        assertNull(ServerUtils.localserver(new File(work, "missing.apk").getPath(), out.getPath(), ""));
    }
}
