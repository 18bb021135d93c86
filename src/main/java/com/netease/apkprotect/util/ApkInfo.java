/*
 * Reads an Android package from disk to report its package name, a native library name from its
 * manifest, and the fingerprints of its signing certificates. GetApkName first asks the bundled
 * aapt tool through GetApkNameByAapt. Only when that yields null does it parse the binary
 * AndroidManifest.xml with AXmlResourceParser, passing each attribute through getAttributeValue to
 * turn typed values into text. GetAabName instead reads raw manifest bytes from a bundle and pulls
 * the name out with getPackname's regular expressions. GetApkSign opens the archive with zip4j and
 * hashes each certificate in signature block entries, and PrintSign logs that text.
 */
package com.netease.apkprotect.util;

import android.content.res.AXmlResourceParser;

import com.netease.apkprotect.AnalyseCmdLine;
import com.netease.apkprotect.Logger;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

public class ApkInfo {
    /**
     * Scale factors indexed by bits 4–5 of a packed complex value; complexToFloat multiplies the
     * masked upper bits by the one chosen.
     */
    private static final float RADIX_MULTS[] = {0.00390625F, 3.051758E-005F, 1.192093E-007F, 4.656613E-010F};
    /**
     * Unit suffixes picked by the low four bits of a dimension value in getAttributeValue, e.g.
     * index 1 gives "dip".
     */
    private static final String DIMENSION_UNITS[] = {"px", "dip", "sp", "pt", "in", "mm", "", ""};
    /**
     * Suffixes picked the same way for fraction values, e.g. index 1 gives "%p".
     */
    private static final String FRACTION_UNITS[] = {"%", "%p", "", "", "", "", "", ""};

    /**
     * Extracts a package name from manifest text, trying a quoted form first and then a form found
     * in binary data, and returns an empty string when neither matches. Because the greedy groups
     * run within one line, the first pattern reaches the last quote: for package="com.a.b" x="y"
     * group 3 is com.a.b" x="y, which is why GetAabName cuts at the first quote.
     */
    public static String getPackname(String str){
        Pattern p = Pattern.compile("(.*)(package..)(.*)(\")");
        Matcher m = p.matcher(str);
        if(m.find()){
            return m.group(3);
        }
        // Fallback pattern: the word package, any two characters including line breaks, then a run
        // of letters, digits, dots and hyphens; package plus two bytes then com.x yields com.x.
        p = Pattern.compile("package(.|\\r|\\n){2}([a-zA-Z0-9.-]+)");
        m = p.matcher(str);
        if(m.find()){
            return m.group(2);
        }

        return "";
    }

    //读取aab AndroidManifest 包名
    public static String GetAabName(String apkUrl) {
        // Stays empty when no entry matches or the archive cannot be read, since failures are only
        // logged.
        String ApkName = "";

        try (ZipFile zipFile = new ZipFile(new File(apkUrl))) {
            ZipEntry zipEntry = null;
            for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements();) {
                zipEntry = (ZipEntry)entries.nextElement();
                // Matching is by substring, so a manifest under any folder qualifies; only the
                // first such entry is read.
                if (!zipEntry.isDirectory() && zipEntry.getName().contains("AndroidManifest.xml")) {
                    // Only the first 1000 bytes are examined, decoded with the platform default
                    // charset, so the package attribute must appear within them.
                    byte[] bytes = new byte[1000];
                    zipFile.getInputStream(zipEntry).readNBytes(bytes, 0, bytes.length);
                    String str = new String(bytes);
                    ApkName = getPackname(str);
                    if (ApkName.contains("\"")) {
                        ApkName = ApkName.substring(0, ApkName.indexOf("\""));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Logger.LogError("open aab failed!");
        }

        return ApkName;
    }

    /**
     * Returns the package name, or null when neither aapt nor manifest parsing finds one.
     * targetSdkVersion is read only on the parsing path and only affects logging.
     */
    public static String GetApkName(String apkUrl, AnalyseCmdLine cmdLine) {
        String ApkName = null;
        String targetSDKVersion = null;

       //小工具形式
        ApkName = GetApkNameByAapt(apkUrl);
        // The manifest is parsed only when aapt produced no matching output line.
        if (ApkName == null) {
            try {
                ZipFile zipFile = new ZipFile(new File(apkUrl));
                ZipEntry zipEntry = null;
                for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements();) {
                    zipEntry = (ZipEntry)entries.nextElement();
                    if (!zipEntry.isDirectory() && "AndroidManifest.xml".equals(zipEntry.getName())) {
                        try {
                            AXmlResourceParser parser = new AXmlResourceParser();
                            parser.open(zipFile.getInputStream(zipEntry));
                            while (true) {
                                // Pull-parser event codes: 1 ends the document and stops the loop,
                                // and 2 is a start tag whose attributes are scanned; other events
                                // are ignored.
                                int type = parser.next();
                                if (type == 1) {
                                    break;
                                }
                                switch (type) {

                                    case 2:
                                        // Every start tag is scanned, so if more than one tag
                                        // carries a package attribute the last one wins.
                                        for (int i = 0; i != parser.getAttributeCount(); i++) {
                                            if ("package".equals(parser.getAttributeName(i))) {
                                                ApkName = getAttributeValue(parser, i);
                                                break;
                                            }
                                        }
                                        for (int i = 0; i != parser.getAttributeCount(); i++) {
                                            if ("targetSdkVersion".equals(parser.getAttributeName(i))) {
                                                targetSDKVersion = getAttributeValue(parser, i);
                                                break;
                                            }
                                        }
                                        break;
                                }
                            }
                            // After a complete parse the loop moves on to the remaining entries;
                            // only a parse failure reaches the break below.
                            continue;
                        } catch (Exception e) {
                            // On a parse error the archive is closed and aapt is asked a second
                            // time, and its answer replaces any partial result.
                            zipFile.close();
                            ApkName = GetApkNameByAapt(apkUrl);
                        }
                        break;
                    }
                }
                zipFile.close();
            } catch (IOException e) {
                // A failure to open or read the archive also falls back to aapt.
                ApkName = GetApkNameByAapt(apkUrl);
            }
        }


        // Runs only when a targetSdkVersion was parsed. A value of 30 or more with signmod "1" is
        // logged, a non-numeric value is logged as an error, and the returned name is unaffected
        // either way.
        if (!StringUtils.isEmpty(targetSDKVersion)) {
            try {
                int target = Integer.parseInt(targetSDKVersion);
                if ((target >= 30) && (cmdLine.signmod.equals("1"))) {
                    String msg = "Apk targetSDKVersion > 30";
                    Logger.LogInfo(msg);
                }
            } catch (Exception e) {
                Logger.LogError("parse targetSDKVersion error");
                e.printStackTrace();
            }

        }
        return ApkName;
    }

    /**
     * Finds the first attribute named name whose value is android.app.lib_name and returns the
     * attribute after it, e.g. a tag with name then value yields the value. Returns null when
     * nothing matches or reading fails, and parse errors are dropped silently.
     */
    public static String GetLibName(String apkUrl) {
        String Libname = null;
        String tmpname = null;

        try {
            ZipFile zipFile = new ZipFile(new File(apkUrl));
            ZipEntry zipEntry = null;
            for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements();) {
                zipEntry = (ZipEntry)entries.nextElement();
                if (!zipEntry.isDirectory() && "AndroidManifest.xml".equals(zipEntry.getName())) {
                    try {
                        AXmlResourceParser parser = new AXmlResourceParser();
                        parser.open(zipFile.getInputStream(zipEntry));
                        while (true) {
                            int type = parser.next();
                            if (type == 1) {
                                break;
                            }
                            switch (type) {
                                case 2:
                                    for (int i = 0; i != parser.getAttributeCount(); i++) {
                                        if ("name".equals(parser.getAttributeName(i))) {
                                            tmpname = getAttributeValue(parser, i);
                                            if(tmpname.equals("android.app.lib_name")){
                                                // Relies on the wanted value sitting at index i+1 in
                                                // the tag's attribute order.
                                                Libname = getAttributeValue(parser, i+1);
                                                zipFile.close();
                                                return Libname;
                                            }
                                        }

                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            zipFile.close();

        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Turns one attribute's type code and raw 32-bit data into text, with the format chosen by the
     * type. String-typed values are returned as stored, and unknown types are shown as <0x.., type
     * 0x..>.
     */
    private static String getAttributeValue(AXmlResourceParser parser, int index) {
        int type = parser.getAttributeValueType(index);
        int data = parser.getAttributeValueData(index);
        if (type == 3) {
            return parser.getAttributeValue(index);
        }
        if (type == 2) {
            // Types 2 and 1 print the resource id as eight hex digits, prefixed ? or @ plus
            // whatever getPackage adds; type 1 with 0x01010000 gives @android:01010000.
            return String.format("?%s%08X", getPackage(data), data);
        }
        if (type == 1)
            return String.format("@%s%08X", getPackage(data), data);
        if (type == 4) {
            // Reinterprets the raw bits as an IEEE float rather than converting the integer value.
            return String.valueOf(Float.intBitsToFloat(data));
        }
        if (type == 17) {
            return String.format("0x%08X", data);
        }

        if (type == 18) {
            // Zero maps to false and any other value maps to true.
            return data == 0 ? "false" : "true";
        }
        if (type == 5) {
            // The low four bits pick the unit and complexToFloat handles the rest. For 0x00000101
            // the mantissa is 0x100 with radix 0, so 256 × 0.00390625 = 1.0, and unit index 1
            // gives 1.0dip.
            return Float.toString(complexToFloat(data)) + DIMENSION_UNITS[(data & 0xF)];
        }
        if (type == 6) {
            return Float.toString(complexToFloat(data)) + FRACTION_UNITS[(data & 0xF)];
        }

        // Types 28–31 are tested before the wider 16–31 range so they print as # and eight hex
        // digits instead of decimal.
        if ((type >= 28) && (type <= 31)) {
            return String.format("#%08X", data);
        }
        if ((type >= 16) && (type <= 31)) {
            return String.valueOf(data);
        }
        return String.format("<0x%X, type 0x%02X>", data, type);
    }

    private static String getPackage(int id) {
        // Ids whose top byte is 1 get the android: prefix; 0x7F010000 gives an empty prefix.
        if (id >>> 24 == 1) {
            return "android:";
        }
        return "";
    }

    /**
     * Clears the low eight bits, whose bits 4–5 choose the multiplier, and scales the remaining
     * integer. Bit 31 survives the mask, so a negative mantissa stays negative.
     */
    public static float complexToFloat(int complex) {
        return (complex & 0xFFFFFF00) * RADIX_MULTS[((complex >> 4) & 0x3)];
    }

    /**
     * Runs aapt dump badging on the file and returns the text between package: name=' and the next
     * quote, e.g. package: name='com.x' versionCode='1' gives com.x. Returns null when the tool
     * fails the permission check or no output line starts with that label.
     */
    private static String GetApkNameByAapt(String apkUrl) {
        String ApkName = null;

        ArrayList<String> cmdLine = new ArrayList<String>();
        String aapt_path = "";
        // The binary is chosen by a substring of the OS name; if none of win, linux or mac
        // matches, the path stays empty.
        if (Util.GetOSName().indexOf("win") >= 0)
        {
            aapt_path = Util.GetToolPath() + File.separator + "aapt.exe";
        }
        else if (Util.GetOSName().indexOf("linux") >= 0)
        {
            aapt_path = Util.GetToolPath() + File.separator + "aapt_linux";
        }
        else if (Util.GetOSName().indexOf("mac") >= 0)
        {
            aapt_path = Util.GetToolPath() + File.separator + "./aapt_mac";
        }


        //检查aapt权限
        if (!Util.checkToolPermission(aapt_path)) {
            Logger.LogInfo(aapt_path + " Permission denied");
            Logger.LogError(aapt_path + " Permission denied");
            return ApkName;
        }

        cmdLine.add(aapt_path);
        cmdLine.add("dump");
        cmdLine.add("badging");
        cmdLine.add(apkUrl);
        final String package_name_label = "package: name='";

        ArrayList<String> output = Util.RunCommand(cmdLine.toArray(new String[cmdLine.size()]));
        // Only the first line carrying the label is used.
        for (Iterator<String> lines = output.iterator(); lines.hasNext(); ) {
            String line = lines.next();
            if (!(line.startsWith(package_name_label))) {
                continue;
            }
            int begin = package_name_label.length();
            int end = line.indexOf("'", begin);
            ApkName = line.substring(begin, end);
            break;
        }

        return ApkName;
    }

    /**
     * Renders bytes as upper-case two-digit hex joined by colons, e.g. {0x0A, (byte)0xAB} gives
     * 0A:AB.
     */
    private static String bytes2HexFormatted(byte[] arr) {
        StringBuilder sb = new StringBuilder(arr.length * 2);
        for (int i=0; i < arr.length; i++) {
            String h = Integer.toHexString(arr[i]);
            int l= h.length();
            // Pads single digits with a leading zero.
            if (l==1) h="0" + h;
            // Negative bytes sign-extend to eight hex digits such as ffffffab, so only the last
            // two are kept.
            if (l> 2) h = h.substring(l -2, l);
            sb.append(h.toUpperCase());
            if (i < (arr.length - 1)) sb.append(':');
        }
        return sb.toString();
    }

    /*
    *  use lib zip4j to get apk signature info
    * */
    public static String GetApkSign(String apkUrl) {
        // Collects an MD5, a SHA1 and a SHA-256 line per certificate, in that order, across every
        // entry ending in RSA, EC or DSA. Returns an empty string when there are none, and after a
        // caught error returns whatever was gathered before it.
        String tmp;
        String sign = "";
        try (net.lingala.zip4j.ZipFile apkfile = new net.lingala.zip4j.ZipFile(apkUrl)) {
            List<FileHeader> headerList =  apkfile.getFileHeaders();

            for (FileHeader fileHeader : headerList) {
                String filename = fileHeader.getFileName();
                // The extension is the text after the last dot, compared case-sensitively, so
                // META-INF/CERT.RSA gives RSA; names without a dot are skipped.
                String[] array = filename.split("\\.");
                if(array.length > 1){
                    String ext = array[array.length - 1];
                    if(ext.equals("RSA") || ext.equals("EC") || ext.equals("DSA")){
                        ZipInputStream zipInputStream = apkfile.getInputStream(fileHeader);
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        // A block may hold several certificates, and each one is hashed over its
                        // DER encoding.
                        Collection<? extends Certificate> certificates = cf.generateCertificates(zipInputStream);
                        Iterator<? extends Certificate> certIterator = certificates.iterator();

                        while (certIterator.hasNext()) {
                            Certificate cert = certIterator.next();
                            MessageDigest md5 = MessageDigest.getInstance("MD5");
                            byte[] md5Bytes = md5.digest(cert.getEncoded());
                            tmp = "MD5  " + bytes2HexFormatted(md5Bytes);
                            sign += tmp + "\n";

                            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                            byte[] sha1Bytes = sha1.digest(cert.getEncoded());
                            tmp = "SHA1  " + bytes2HexFormatted(sha1Bytes);
                            sign += tmp + "\n";

                            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                            byte[] sha256Bytes = sha256.digest(cert.getEncoded());
                            tmp = "SHA-256  " + bytes2HexFormatted(sha256Bytes);
                            sign += tmp + "\n";
                        }
                    }
                }
            }
        }
        catch(ZipException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        catch(CertificateException e) {
            e.printStackTrace();
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sign;
    }

    /**
     * Logs the fingerprint text, or a not-found message when the path does not exist.
     */
    public static void PrintSign(String apkUrl){

        File apk = new File(apkUrl);
        if(!apk.exists()){
            Logger.LogInfo("file " + apkUrl + " not find !");
            return;
        }else{
            Logger.LogInfo(GetApkSign(apkUrl));
        }
    }
}
