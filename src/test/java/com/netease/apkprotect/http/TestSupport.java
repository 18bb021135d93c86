package com.netease.apkprotect.http;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netease.apkprotect.AnalyseCmdLine;
import com.netease.apkprotect.Logger;
import com.netease.apkprotect.main.ConstInit;
import com.netease.apkprotect.main.Constants;
import com.netease.apkprotect.util.Config;
import com.netease.apkprotect.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

import standin.StandInServer;

/** Shared set-up: the stand-in server, the protect client's log, a validated session, work folders. */
public class TestSupport {
    public static final String PACKAGE = "com.example.demo";
    /** Util.GetJarPath() in-process: target/ (the tool folder is therefore ./tool). */
    public static final File JAR_DIR = new File(Util.GetJarPath());
    public static final StandInServer SERVER = StandInServer.start();

    static {
        new Logger("unit-test", false);
    }

    /** A key of the form Util.isAppkey accepts: 32 characters and their 4-character MD5 check. */
    public static String validKey() {
        String body = "0123456789abcdef0123456789abcdef";
        String md5 = DigestUtils.md5Hex(body);
        return body + md5.charAt(2) + md5.charAt(4) + md5.charAt(8) + md5.charAt(16);
    }

    /** Validates the key with the stand-in: {requestId, bucket, accessKey, pubBucket, objectName, token}. */
    public static String[] session() {
        ConstInit.GLOBAL_CMDLINE = cmdLine("[appkey]\nkey=" + validKey() + "\n");
        assertTrue(NetWork.ValidateAppKeyconst(validKey(), PACKAGE, Constants.getURL(), 1, "test"));
        String[] nos = {"", "", "", "", ""};
        assertTrue(NetWork.GetNosConfig(NetWork.GetRequestId(), nos, Constants.getURL() + Constants.NOS_CFG_URL));
        return new String[] {NetWork.GetRequestId(), nos[0], nos[1], nos[2], nos[3], nos[4]};
    }

    /** A command line whose config.ini is the given text, kept in a work folder. */
    public static AnalyseCmdLine cmdLine(String configText) {
        File config = new File(work("config"), "config.ini");
        write(config, configText);
        return new AnalyseCmdLine() {
            @Override
            public Config GetConfig() {
                try {
                    return new Config(config.getPath());
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public static File work(String name) {
        File dir = new File(JAR_DIR, "work/" + name);
        FileUtils.deleteQuietly(dir);
        dir.mkdirs();
        return dir;
    }

    public static File demoApk(File dir) throws IOException {
        File apk = new File(dir, "app.apk");
        FileUtils.copyURLToFile(TestSupport.class.getResource("/demo.apk"), apk);
        return apk;
    }

    public static File randomFile(File file, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        FileUtils.writeByteArrayToFile(file, data);
        return file;
    }

    public static void write(File file, String text) {
        try {
            FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean sameContent(File a, File b) throws IOException {
        return a.exists() && b.exists() && java.util.Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
    }

    /** Lays Debian's aapt/zipalign/apksigner into ./tool and the stand-in Main.py beside the classes. */
    public static void layTools() throws Exception {
        Process p = new ProcessBuilder("bash", "stubs/tools.sh", JAR_DIR.getParent(), JAR_DIR.getPath()).inheritIO().start();
        assertTrue(p.waitFor() == 0);
    }
}
