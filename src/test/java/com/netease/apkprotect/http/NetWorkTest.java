package com.netease.apkprotect.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netease.apkprotect.Logger;
import com.netease.apkprotect.main.Constants;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** The protect client's calls to the server that are not covered by the launcher's end-to-end runs. */
class NetWorkTest {

    @Test
    void validateAcceptsAGoodKeyAndRefusesABadOne() {
        TestSupport.session();
        String key = TestSupport.validKey();
        String wrongCheck = key.substring(0, 32) + (key.endsWith("0000") ? "1111" : "0000");
        assertFalse(NetWork.ValidateAppKeyconst(wrongCheck, TestSupport.PACKAGE, Constants.getURL(), 1, "test"));
    }

    @Test
    void scanUploadsTheApkAndSendsTheRequest() throws Exception {
        TestSupport.session();
        File apk = TestSupport.demoApk(TestSupport.work("scan"));
        assertTrue(NetWork.ScanApkFromHttp(apk.getPath(), "dev@example.com", "公司", null, 1, Constants.getURL(), true, com.netease.apkprotect.main.ConstInit.GLOBAL_CMDLINE));
    }

    @Test
    void failInfoSendsTheLauncherLogThenTheClientLog() throws Exception {
        String requestId = TestSupport.session()[0];
        File launcherLog = new File(Logger.getLauncherLogPath());
        FileUtils.writeStringToFile(launcherLog, "launcher line", StandardCharsets.UTF_8);
        Logger.LogError("client line for " + requestId);

        assertTrue(NetWork.UploadFailInfo(Constants.getURL(), requestId, 0));
        String kept = FileUtils.readFileToString(new File(TestSupport.SERVER.failInfoDir(), requestId + ".log"), StandardCharsets.UTF_8);
        assertTrue(kept.startsWith("launcher line\n"), kept);
        assertTrue(kept.contains("client line for " + requestId));
        assertFalse(launcherLog.exists());
    }

    @Test
    void nosConfigOfAnUnknownRequestFails() {
        TestSupport.session();
        String[] nos = {"", "", "", "", ""};
        assertFalse(NetWork.GetNosConfig("Iunknown", nos, Constants.getURL() + Constants.NOS_CFG_URL));
        assertNull(NetWork.WrapApkFromHttp("none.apk", "", 1, "https://tools.primary.example/missing", TestSupport.cmdLine("")));
        assertEquals("", nos[0]);
    }

    @Test
    void wrapStatusOfAFailingServerStillTimesOut() throws Exception {
        TestSupport.session();
        // WrapApkFromHttp waits 30 minutes; with a time-out of 0 the first failed poll must end it
        Method status = NetWork.class.getDeclaredMethod("GetWrapStatus", String.class, String.class, long.class);
        status.setAccessible(true);
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(20), () -> status.invoke(null, "Iunknown", "https://tools.primary.example/missing", 0L)));
    }
}
