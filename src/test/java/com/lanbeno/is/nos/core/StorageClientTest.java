package com.lanbeno.is.nos.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeno.is.nos.domain.NosParam;
import com.netease.apkprotect.http.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The storage client (nos.jar) against the NOS SDK stand-in and the stand-in server. */
class StorageClientTest {
    private final String[] session = TestSupport.session();  // requestId, bucket, accessKey, pubBucket, objectName, token
    private final File work = TestSupport.work("storage");

    private String[] args(String... more) {
        List<String> list = new ArrayList<>(List.of("bucket=" + session[1], "accessKey=" + session[2],
                "requestId=" + session[0], "appId=A1", "profile=test"));
        list.addAll(List.of(more));
        return list.toArray(new String[0]);
    }

    @Test
    void uploadThenRangeDownloadRoundTrips() throws Exception {
        File file = TestSupport.randomFile(new File(work, "big.zip"), 2_500_000);
        File ini = new File(work, "config.ini");
        TestSupport.write(ini, "[nosjar]\nrangesize=1\n");
        Result up = SaasNosMain.fileOp(args("action=upload", "file=" + file));
        assertTrue(up.isSuccess(), up.getMsg());
        assertTrue(up.getFile().matches("A1/[0-9a-f-]{36}\\.zip"), up.getFile());
        assertTrue(TestSupport.sameContent(file, new File(TestSupport.SERVER.storeDir(), session[1] + "/" + up.getFile())));

        File back = new File(work, "back.zip");
        String[] downArgs = args("action=download", "downloadFile=" + back, "downloadKey=" + up.getFile(), "configFile=" + ini);
        Result down = SaasNosMain.fileOp(downArgs);
        assertTrue(down.isSuccess(), down.getMsg());
        assertEquals(1, SaasNosMain.RANGE_SIZE_MB);
        assertTrue(TestSupport.sameContent(file, back));
        TestSupport.write(ini, "[nosjar]\nrangesize=4096\n");
        assertTrue(SaasNosMain.fileOp(downArgs).isSuccess());
        assertTrue(TestSupport.sameContent(file, back));
        TestSupport.write(ini, "[nosjar]\nrangesize=0\n");  // every range fetch fails
        assertFalse(SaasNosMain.fileOp(downArgs).isSuccess());
    }

    @Test
    void publicBucketUploadThenProxyDownload() throws Exception {
        File file = TestSupport.randomFile(new File(work, "pub.apk"), 300_000);
        Result up = SaasNosMain.fileOp(args("action=upload", "file=" + file, "bucketType=1", "pubBucket=" + session[3]));
        assertTrue(up.isSuccess(), up.getMsg());
        assertTrue(TestSupport.sameContent(file, new File(TestSupport.SERVER.storeDir(), session[3] + "/" + up.getFile())));

        File back = new File(work, "proxy.apk");
        Result down = SaasNosMain.fileOp(args("action=download", "downloadFile=" + back, "downloadKey=" + up.getFile(),
                "isProxyHttp=yes", "bucketType=1", "pubBucket=" + session[3]));
        assertTrue(down.isSuccess(), down.getMsg());
        assertTrue(TestSupport.sameContent(file, back));
    }

    @Test
    void requestsWithoutAServerSignatureAreRefused() throws Exception {
        File file = TestSupport.randomFile(new File(work, "x.apk"), 1000);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Result up = SaasNosMain.fileOp(new String[] {"bucket=" + session[1], "accessKey=" + session[2],
                "requestId=Iunknown", "appId=A1", "profile=test", "action=upload", "file=" + file});
        assertFalse(up.isSuccess());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().equals("nos-transfer")) {
                t.join(5000);
                assertFalse(t.isAlive(), "transfer thread still running after a failed upload");
            }
        }
        Result down = SaasNosMain.fileOp(args("action=download", "downloadFile=" + new File(work, "none.apk"), "downloadKey=A1/missing.apk"));
        assertFalse(down.isSuccess());
    }

    @Test
    void badArgumentsGiveTheirMessages() throws Exception {
        File dir = work;
        String[][] cases = {
                {"bucket is null", "accessKey=k", "action=upload"},
                {"accesskey is null", "bucket=b", "action=upload"},
                {"action is null", "bucket=b", "accessKey=k"},
                {"requestId is null", "bucket=b", "accessKey=k", "action=upload"},
                {"appId is null", "bucket=b", "accessKey=k", "action=upload", "requestId=r"},
                {"file is null", "bucket=b", "accessKey=k", "action=upload", "requestId=r", "appId=a"},
                {"file is not exist", "bucket=b", "accessKey=k", "action=upload", "requestId=r", "appId=a", "file=/no/such"},
                {"file is directory", "bucket=b", "accessKey=k", "action=upload", "requestId=r", "appId=a", "file=" + dir},
                {"downloadFile is null", "bucket=b", "accessKey=k", "action=download", "requestId=r"},
                {"downloadKey is null", "bucket=b", "accessKey=k", "action=download", "requestId=r", "downloadFile=x"},
                {"action error", "bucket=b", "accessKey=k", "action=Upload", "requestId=r"},
        };
        for (String[] c : cases) {
            String[] a = java.util.Arrays.copyOfRange(c, 1, c.length);
            assertEquals(c[0], SaasNosMain.fileOp(a).getMsg());
        }
        assertEquals("need file server", PrivatizeNosMain.fileOp(new String[] {"action=upload", "appKey=k", "requestId=r", "clientServer=c"}, null).getMsg());
        assertEquals("action error", PrivatizeNosMain.fileOp(new String[] {"action=copy", "appKey=k", "requestId=r", "clientServer=c", "fileServer=f"}, null).getMsg());
    }

    @Test
    void privateFileServerUploadAndDownloadWithToken() throws Exception {
        File file = TestSupport.randomFile(new File(work, "private.apk"), 200_000);
        String[] common = {"requestId=" + session[0], "fileServer=private.example", "clientServer=http://private.example"};
        long[] seen = {0, 0};
        Result up = PrivatizeNosMain.fileOp(join(common, "action=upload", "file=" + file, "appKey=" + TestSupport.validKey()),
                (num, total) -> { seen[0] = num; seen[1] = total; });
        assertTrue(up.isSuccess(), up.getMsg());
        assertEquals(seen[1], seen[0]);

        File back = new File(work, "private-back.apk");
        Result down = PrivatizeNosMain.fileOp(join(common, "action=download", "downloadFile=" + back,
                "downloadKey=" + up.getFile(), "appKey=" + TestSupport.validKey()), null);
        assertTrue(down.isSuccess(), down.getMsg());
        assertTrue(TestSupport.sameContent(file, back));
        assertFalse(PrivatizeNosMain.fileOp(join(common, "action=download", "downloadFile=" + back,
                "downloadKey=missing.apk", "appKey=" + TestSupport.validKey()), null).isSuccess());
        assertFalse(new SimpleFileServer("private.example").download(back.getPath(), up.getFile()).isSuccess());
        assertTrue(TestSupport.sameContent(file, back));

        assertFalse(PrivatizeNosMain.fileOp(join(common, "action=upload", "file=" + file, "appKey=not-validated"), null).isSuccess());
        assertFalse(PrivatizeNosMain.authRequest("Iunknown", "http://private.example"));
    }

    @Test
    void multipartUploadStoresTheWholeFile() throws Exception {
        File file = TestSupport.randomFile(new File(work, "lbs.apk"), 9 * 1024 * 1024 + 123);
        NosParam param = new NosParam();
        param.setBucketName(session[1]);
        param.setObjectName(session[4]);
        param.setUploadToken(session[5]);
        param.setFilePath(file.getPath());
        param.setRequestId(session[0]);
        param.setAction("upload");
        param.setProfile("test");
        List<String> log = new ArrayList<>();
        LbsServer.startMultiPartUpload(param, log::add);
        assertTrue(log.contains("Uploading multi part[2] with length :1048699"), log.toString());
        assertTrue(TestSupport.sameContent(file, new File(TestSupport.SERVER.storeDir(), session[1] + "/" + session[4])));

        param.setUploadToken("UPLOAD bad:token:e30=");
        assertThrows(RuntimeException.class, () -> LbsServer.startMultiPartUpload(param, log::add));
    }

    private static String[] join(String[] a, String... b) {
        List<String> list = new ArrayList<>(List.of(a));
        list.addAll(List.of(b));
        return list.toArray(new String[0]);
    }
}
