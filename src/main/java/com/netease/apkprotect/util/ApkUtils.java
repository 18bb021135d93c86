/*
 * Answers whether an APK, or archives packed inside it, contain entries whose names include given
 * library file names. checkHTPSoExists streams the archive with java.util.zip. checkProtectSoExist
 * lists entries through zip4j and, in SDK mode, opens each nested .jar or .aar as a stream. Both
 * return false when nothing matches or reading fails.
 */
package com.netease.apkprotect.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ApkUtils {
    /**
     * Matches any entry whose full path contains checkFile, so a bare file name matches in any
     * folder; returns at the first hit.
     */
    public static boolean checkHTPSoExists(String apk, String checkFile) {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(apk), StandardOpenOption.READ))) {
            ZipEntry ze = null;

            while ((ze = zip.getNextEntry()) != null) {
                if (ze.getName().contains(checkFile)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Non-SDK mode checks top-level entry names against four library names. SDK mode looks only
     * inside .jar and .aar entries, for libsecsdk.so. Returns true at the first match and
     * otherwise false, including after a caught read error.
     */
    public static boolean checkProtectSoExist(String apk, boolean isSdk){

        boolean ret = false;
        String[] checkapkList = {"libnesec.so","libdexfix.so", "libneguard.so","libneutil.so"};
        String[] checksdkList = {"libsecsdk.so"};
        ZipFile zipFile = new ZipFile(apk);
        try {
            List<FileHeader> headers = zipFile.getFileHeaders();
            for (FileHeader header : headers) {
                if(isSdk){
                    if(!(header.getFileName().endsWith(".jar") || header.getFileName().endsWith(".aar"))){
                        continue;
                    }

                    // The nested archive is read as a stream without extracting it, and it is
                    // closed when the block exits, including on an early return.
                    try (ZipInputStream jarfile = new ZipInputStream(zipFile.getInputStream(header))) {
                        ZipEntry jar_entry = null;

                        while ((jar_entry = jarfile.getNextEntry()) != null) {
                            for(String checkFile: checksdkList) {
                                if (jar_entry.getName().contains(checkFile)) {
                                    return true;
                                }
                            }
                        }
                    }
                }else {
                    for (String checkFile : checkapkList) {
                        if (header.getFileName().contains(checkFile)) {
                            return true;
                        }
                    }
                }
            }
        } catch (ZipException ze) {
            ze.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // ret is never changed, so this line returns only false.
        return ret;
    }
}
