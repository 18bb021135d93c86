package com.netease.apkprotect.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netease.apkprotect.http.TestSupport;
import com.netease.apkprotect.util.zip.MyZipInputStream;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** Zip operations and the codecs the client speaks. */
class ArchiveCodecTest {
    private final File work = TestSupport.work("archive");

    @Test
    void zipAddRemoveExtractCompare() throws Exception {
        File a = ApkToolsTest.zip(new File(work, "a.zip"), "keep.txt", "k", "gone.txt", "g", "lib/x.so", "1");
        File b = ApkToolsTest.zip(new File(work, "b.zip"), "keep.txt", "k", "lib/x.so", "2", "new.txt", "n");
        assertEquals(List.of("lib/x.so", "new.txt"), FileOperation.GetChangedFileBetweenZip(a.getPath(), b.getPath()));
        assertEquals(List.of("gone.txt"), FileOperation.GetDeletedFileBetweenZip(a.getPath(), b.getPath()));

        assertTrue(FileOperation.RemoveFileFromZip(a.getPath(), new ArrayList<>(List.of("gone.txt"))));
        assertTrue(FileOperation.ExtractFileFromZip(a.getPath(), "keep.txt", work.getPath(), "out.txt"));
        assertEquals("k", FileUtils.readFileToString(new File(work, "out.txt"), StandardCharsets.UTF_8));

        File single = new File(work, "single.zip");
        assertTrue(FileOperation.AddFileToZip(single.getPath(), "assets/out.txt", new File(work, "out.txt").getPath()));
        assertEquals(List.of("assets/out.txt"), FileOperation.GetChangedFileBetweenZip(a.getPath(), single.getPath()));
        assertTrue(FileOperation.AddFileToZip(a.getPath(), "assets/out.txt", new File(work, "out.txt").getPath()));
        assertEquals(List.of("keep.txt", "lib/x.so"), FileOperation.GetChangedFileBetweenZip(single.getPath(), a.getPath()));
        assertFalse(FileOperation.AddFileFromZipToZip(a.getPath(), new File(work, "c.zip").getPath(), new ArrayList<>(List.of("none.txt"))));
        assertFalse(FileOperation.AddFileToNewZip(new File(work, "none/d.zip").getPath(), new ArrayList<>(List.of(a.getPath()))));
        assertThrows(IOException.class, () -> FileOperation.copyFileUsingStream(new File(work, "none.txt"), new File(work, "copy.txt")));

        List<String> names = new ArrayList<>();
        MyZipInputStream in = new MyZipInputStream(b.getPath());
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            names.add(e.getName());
        }
        assertEquals(List.of("keep.txt", "lib/x.so", "new.txt"), names);
    }

    @Test
    void codecsRoundTrip() throws Exception {
        String text = "log line 日志\n";
        assertEquals(text, GzipUtil.decompressBase64(GzipUtil.compressToBase64(text)));
        assertEquals("", GzipUtil.decompressBase64("bm90IGd6aXA="));

        byte[] enc = Encry.AES_Encrypt("{\"code\":200}", "YOUR_AES_KEY_16B", "YOUR_AES_IV_016B");
        assertEquals("{\"code\":200}", Encry.AES_Decrypt(enc, "YOUR_AES_KEY_16B", "YOUR_AES_IV_016B"));
        assertNull(Encry.AES_Encrypt("x", "short", "YOUR_AES_IV_016B"));
        String wire = URLEncoder.encode(new String(Base64.encodeBase64(enc)), "UTF-8");
        assertEquals("{\"code\":200}", Encry.decUpdateInfo(wire));
        assertNull(Encry.decUpdateInfo("bm90IGFlcw%3D%3D"));
    }

    @Test
    void myZipInputStreamReportsBrokenArchives() throws Exception {
        File zip = ApkToolsTest.zip(new File(work, "count.zip"), "a.txt", "a");
        byte[] bytes = FileUtils.readFileToByteArray(zip);
        bytes[bytes.length - 12]++; // the end record's entry count, now one more than the records
        FileUtils.writeByteArrayToFile(zip, bytes);
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            MyZipInputStream in = new MyZipInputStream(zip.getPath());
            assertThrows(ZipException.class, () -> { while (in.getNextEntry() != null) { } });
            in.close();
            String missing = new File(work, "missing.zip").getPath();
            assertThrows(IOException.class, () -> new MyZipInputStream(missing));
        });
    }
}
