/*
 * Reads the bundle name out of a package archive given by its path, trying the pack.info entry
 * first and falling back to config.json when that yields null or an empty string. Each lookup
 * opens the archive on its own, scans entries for an exact name match, parses the entry as UTF-8
 * JSON and reads bundleName from a fixed object path. Any I/O or JSON error is logged and becomes
 * a null result instead of propagating.
 */
package com.netease.apkprotect.util;

import com.netease.apkprotect.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/* 解析鸿蒙平台的包名 */

public class HapInfo {
    public static String getPackageName(String filePath)
    {
        // A missing pack.info, a missing key or an unreadable archive all give null here, which
        // triggers the fallback below.
        String packageName = getNameFromPackinfo(filePath);
        if (packageName == null || packageName.isEmpty())
        {
            packageName = getNameFromConfigfile(filePath);
        }
        // Null when neither source produced a name, while an empty bundleName from config.json is
        // returned unchanged.
        return packageName;
    }

    private static String getNameFromPackinfo(String filePath)
    {
        String packageName = null;
        // try-with-resources closes the archive on every path, including the early return and the
        // catch.
        try (ZipFile applicationZip = new ZipFile(new File(filePath))) {
            Enumeration<?> entries = applicationZip.entries();
            ZipEntry entry = null;
            while (entries.hasMoreElements()) {
                ZipEntry current = (ZipEntry)entries.nextElement();
                if (!current.isDirectory()) {
                    String infoFileName = "pack.info";
                    // The match is on the full entry name, so a pack.info inside a subdirectory is
                    // not picked up, and the first match wins.
                    if (infoFileName.equals(current.getName())) {
                        entry = current;
                        break;
                    }
                }
            }
            if (entry == null) {
                return packageName;
            }

            InputStream infoInputStream = applicationZip.getInputStream(entry);
            BufferedReader isr = new BufferedReader(new InputStreamReader(infoInputStream, StandardCharsets.UTF_8));
            String packString = isr.lines().collect(Collectors.joining("\n"));
            JSONObject packinfo = new JSONObject(packString);
            // Expects summary.app.bundleName; getJSONObject and getString throw JSONException when
            // any level is absent or of the wrong type, and the catch turns that into a logged
            // null.
            packageName = packinfo.getJSONObject("summary").getJSONObject("app").getString("bundleName");
        } catch (IOException | JSONException e) {
            Logger.LogError("getNameFromPackinfo failed :" + e.getMessage());
        }
        return packageName;
    }

    private static String getNameFromConfigfile(String filePath)
    {
        String packageName = null;
        try (ZipFile applicationZip = new ZipFile(new File(filePath))) {
            Enumeration<?> entries = applicationZip.entries();
            ZipEntry entry = null;
            while (entries.hasMoreElements()) {
                ZipEntry current = (ZipEntry)entries.nextElement();
                if (!current.isDirectory()) {
                    String infoFileName = "config.json";
                    if (infoFileName.equals(current.getName())) {
                        entry = current;
                        break;
                    }
                }
            }
            if (entry == null) {
                return packageName;
            }

            InputStream infoInputStream = applicationZip.getInputStream(entry);
            BufferedReader isr = new BufferedReader(new InputStreamReader(infoInputStream, StandardCharsets.UTF_8));
            String packString = isr.lines().collect(Collectors.joining("\n"));
            JSONObject packinfo = new JSONObject(packString);
            // In config.json the path is app.bundleName at the root, one level shallower than in
            // pack.info.
            packageName = packinfo.getJSONObject("app").getString("bundleName");
        } catch (IOException | JSONException e) {
            Logger.LogError("getNameFromConfigfile failed :" + e.getMessage());
        }
        return packageName;
    }
}
