/*
 * Inspects an APK archive for version strings and marker entries and logs what it finds.
 * printHTPInfo drives the other public methods: it gathers a version from an XOR-masked JSON
 * entry, one from inside libNetHTProtect.so, one from a shellinfo entry and one from String
 * constants in dex classes, then logs them in a fixed precedence. When the native-library and
 * shellinfo versions are both empty it falls back to the boolean check in isProtected. Every
 * lookup reopens the archive independently, and most catch their failures, log them and return
 * their default.
 */
package com.netease.apkprotect.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.apkprotect.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.dexbacked.DexBackedField;
import org.jf.dexlib2.iface.value.StringEncodedValue;

public class ReadHTPInfo {
    public static void printHTPInfo(String apkFile) {
        String htpVersion = getHtpVersion(apkFile);
        String htpSDKVersion = getHtpSDKVersion(apkFile);
        String shellVersion = getShellInfo(apkFile);

        // This dex-based lookup returns null rather than an empty string when nothing matches, so
        // both checks below are needed.
        String htpVersion_New = getHTPInfo(apkFile);

        if(htpVersion_New!=null && !htpVersion_New.isEmpty())
        {
            Logger.LogInfo("反外挂版本号:" + htpVersion_New);
        }
        if (htpVersion != null && !htpVersion.isEmpty()) {
            Logger.LogInfo("" + htpVersion);
        }
        // The native-library version takes precedence over shellinfo, and only when both are empty
        // does the method run the boolean protection check.
        if (htpSDKVersion != null && !htpSDKVersion.isEmpty()) {
            Logger.LogInfo("" + htpSDKVersion);
        } else if (shellVersion != null && !shellVersion.isEmpty()) {
            Logger.LogInfo("反破解版本号:" + shellVersion);
        } else {
            boolean isProtect = isProtected(apkFile);
            if (!isProtect) {
                Logger.LogInfo( "");
            } else {
                Logger.LogInfo( "");
            }
        }
    }

    /**
     * Returns the htpversion field of the first entry that passes the name check, after undoing a
     * byte-wise XOR and parsing the result as JSON; the loop stops after that one entry, and any
     * failure leaves the empty default.
     */
    public static String getHtpVersion(String apkFile) {

        String htpVersion = "";
        File file = new File(apkFile);
        try (ZipFile zipfile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> en = zipfile.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                if (!entry.getName().endsWith("")) {
                    continue;
                }
                InputStream in = zipfile.getInputStream(entry);
                byte[] htpInfoBytes;
                htpInfoBytes = new byte[(int) entry.getSize()];
                // A single read may return fewer bytes than asked for, so the loop keeps reading
                // at the advanced offset until the buffer is full.
                for (int offset = 0, size = htpInfoBytes.length, read = 0; offset < size; offset += read) {
                    read = in.read(htpInfoBytes, offset, size - offset);
                }
                byte[] key = {};
                for (int x = 0; x < htpInfoBytes.length; x++) {
                    htpInfoBytes[x] = (byte) (htpInfoBytes[x] ^ key[x % key.length]);
                }
                String json = new String(htpInfoBytes, "UTF-8");
                JSONObject jo = JSON.parseObject(json);
                // fastjson getString gives null for an absent key, so callers may receive null
                // here as well as an empty string.
                htpVersion = jo.getString("htpversion");
                break;
            }
        } catch (Exception e) {
            Logger.LogError(apkFile + " parse error!");
        }
        return htpVersion;
    }

    /**
     * Reports protection when any entry name ends with one of two marker suffixes, or when
     * ApkUtils.checkProtectSoExist succeeds for either boolean argument. The ApkUtils checks run
     * even after the archive scan failed or already found a marker.
     */
    public static boolean isProtected(String apkFile) {
        boolean ret = false;
        try {
            File file = new File(apkFile);
            ZipFile zipfile = new ZipFile(file);
            Enumeration<? extends ZipEntry> en = zipfile.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                if (entry.getName().endsWith("home_button_color.xml")) {
                    ret = true;
                    break;
                }

                if (entry.getName().endsWith("assets/nedata.db")) {
                    ret = true;
                    break;
                }

            }

            zipfile.close();
        } catch (Exception e) {
            Logger.LogError(apkFile + " parse error!");
        }

        if(ApkUtils.checkProtectSoExist(apkFile, true))
        {
            ret = true;
        }

        if (ApkUtils.checkProtectSoExist(apkFile, false))
        {
            ret = true;
        }
        return ret;
    }

    /**
     * Treats the bytes of the first entry ending in libNetHTProtect.so as text lines in the
     * platform default charset and extracts a version from the first line that passes the marker
     * check; the empty default is returned when no such entry exists.
     */
    public static String getHtpSDKVersion(String apkFile) {
        String htpVersion = "";
        try {
            File file = new File(apkFile);
            ZipFile zipfile = new ZipFile(file);
            Enumeration<? extends ZipEntry> en = zipfile.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                if (entry.getName().endsWith("libNetHTProtect.so")) {
                    InputStream in = zipfile.getInputStream(entry);
                    byte[] dexBytes = new byte[(int) entry.getSize()];
                    // readNBytes keeps reading until the buffer is full or the stream ends, unlike
                    // a single read call.
                    in.readNBytes(dexBytes, 0, dexBytes.length);
                    InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(dexBytes));
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        if (line.contains("")) {
                            byte[] lineBytes = line.getBytes();
                            int startPos = line.indexOf("");

                            int endPos = startPos;
                            // The version runs from startPos up to the first NUL byte or the end
                            // of the line, since string constants in a native binary are
                            // NUL-terminated.
                            while (endPos < line.length() && lineBytes[endPos] != 0x0) {
                                ++endPos;
                            }
                            // A run longer than 100 bytes is taken as not a single string and cut
                            // to 16; e.g. startPos 40 with a NUL at 200 gives endPos 56.
                            if (endPos - startPos > 100) {
                                endPos = startPos + 16;
                            }

                            if (line.contains("")) {
                                htpVersion = line.substring(startPos, endPos);
                            }
                            // Stops at the first marker line even when the inner check leaves the
                            // version empty.
                            break;
                        }
                    }
                    break;
                }
            }
            zipfile.close();
        } catch (Exception e) {
            Logger.LogError(apkFile + " parse error!");
        }
        return htpVersion;
    }

    /**
     * Reads every entry ending in shellinfo and keeps the text after its first '=', so a later
     * match overwrites an earlier one; with no '=' indexOf gives -1 and the whole content is kept.
     */
    public static String getShellInfo(String apkFile) {
        String shellVersion = "";
        try {
            File file = new File(apkFile);
            ZipFile zipfile = new ZipFile(file);
            Enumeration<? extends ZipEntry> en = zipfile.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                if (entry.getName().endsWith("shellinfo")) {
                    InputStream in = zipfile.getInputStream(entry);
                    byte[] shellBytes = new byte[(int) entry.getSize()];
                    in.read(shellBytes);
                    String shellinfo = new String(shellBytes, "UTF-8");
                    shellVersion = shellinfo.substring(shellinfo.indexOf("=")+1);
                }
            }
            zipfile.close();
        } catch (Exception e) {
            Logger.LogError(apkFile + " parse error!");
        }
        return shellVersion;
    }

    /**
     * Collects the initial values of static String fields from classes matching two descriptor
     * prefixes across every .dex entry, then picks a version only if the package name itself
     * appears among those constants.
     */
    public static String getHTPInfo(String apkFile) {
        String HTPVersion = null;
        File file = new File(apkFile);
        List<String> dexString = new ArrayList<>();

        try (ZipFile zipfile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> en = zipfile.entries();
            while (en.hasMoreElements()){
                ZipEntry entry = en.nextElement();
                if(entry.getName().endsWith(".dex")){
                    try {
                        try (InputStream inputStream = zipfile.getInputStream(entry)) {
                            BufferedInputStream bis = new BufferedInputStream(inputStream);
                            DexBackedDexFile dexFile = DexBackedDexFile.fromInputStream(Opcodes.getDefault(), bis);
                            for (DexBackedClassDef klass : dexFile.getClasses()) {
                                // Descriptors are in dex form, so the first prefix matches any
                                // class or subpackage in that package whose name begins with a,
                                // and the second also matches nested BuildConfig classes.
                                if (klass.getType().startsWith("Lcom/netease/htprotect/a") ||
                                    klass.getType().startsWith("Lcom/netease/htprotect/BuildConfig")) {
                                    for (DexBackedField field : klass.getStaticFields()) {
                                        if (field.getType().startsWith("Ljava/lang/String")) {
                                            // Fields without a string constant as their encoded
                                            // initial value are skipped.
                                            if(field.initialValue instanceof StringEncodedValue)
                                            {
                                                StringEncodedValue initialValue  = (StringEncodedValue) field.initialValue;
                                                dexString.add(initialValue.getValue());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (DexBackedDexFile.NotADexFile exp)
                    {
                        // An entry ending in .dex that is not a valid dex file is skipped so the
                        // remaining entries are still scanned.
                        continue;
                    }
                }
            }
        } catch (IOException e) {
            Logger.LogError("get HTPVersion failed:" + e.getMessage());
        }

        // Without the package name among the constants the search is skipped and null is returned.
        if (dexString.contains("com.netease.htprotect")) {
            //正则匹配版本号
            Pattern pattern = Pattern.compile("");
            // The first constant, in collection order, that matches in full or contains a match
            // wins; that order follows dex entry order, then class and field order.
            for (String s : dexString) {
                if (s.matches("")) {
                    HTPVersion = s;
                    break;
                } else {
                    Matcher matcher = pattern.matcher(s);
                    if (matcher.find()) {
                        HTPVersion = s;
                        break;
                    }
                }
            }
        }

        return HTPVersion;
    }

    public static void main(String[] args) {
        String apk = "";
        printHTPInfo(apk);
    }
}
