package com.netease.apkprotect.util;

import com.netease.apkprotect.Logger;
import com.netease.apkprotect.main.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;

public class Util {
	/**
	 * Returns 1 when classes.dex, AndroidManifest.xml or resources.arsc is missing, or when any
	 * listed protection file is present. Otherwise it returns 0. An IOException opening the
	 * archive is only logged, so an unreadable file yields 0 unless checkProtectSoExist reports a
	 * match.
	 */
	public static int VerifyApk(String file) {
		int bret = 0;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			final ZipEntry ze = zipFile
					.getEntry("classes.dex");
			if (ze == null) {
				bret = 1;
			}
			final ZipEntry ze1 = zipFile
					.getEntry("AndroidManifest.xml");
			if (ze1 == null) {
				bret = 1;
			}
			final ZipEntry ze2 = zipFile
					.getEntry("resources.arsc");
			if (ze2 == null) {
				bret = 1;
			}

			final ZipEntry ze3 = zipFile
					.getEntry("assets/libsecexe.so");
			final ZipEntry ze4 = zipFile
					.getEntry("assets/data.db");
			final ZipEntry ze5 = zipFile
					.getEntry("assets/libjiagu.so");
			final ZipEntry ze6 = zipFile
					.getEntry("assets/ijiami.ajm");
			final ZipEntry ze7 = zipFile
					.getEntry("assets/SecShell0.jar");
			final ZipEntry ze8 = zipFile
					.getEntry("assets/libnesec.so");
			final ZipEntry ze9 = zipFile
					.getEntry("lib/armeabi/libdexfix.so");
			final ZipEntry ze10 = zipFile
					.getEntry("lib/armeabi-v7a/libdexfix.so");
			final ZipEntry ze11 = zipFile
					.getEntry("lib/arm64-v8a/libdexfix.so");
			final ZipEntry ze12 = zipFile
					.getEntry("lib/armeabi/mixz.dex");
			final ZipEntry ze13 = zipFile
					.getEntry("lib/armeabi-v7a/mixz.dex");
			final ZipEntry ze14 = zipFile
					.getEntry("lib/arm64-v8a/mixz.dex");
			final ZipEntry ze15 = zipFile
					.getEntry("lib/armeabi/libkwscmm.so");
			final ZipEntry ze16 = zipFile
					.getEntry("lib/armeabi-v7a/libkwscmm.so");
			final ZipEntry ze17 = zipFile
					.getEntry("lib/arm64-v8a/libkwscmm.so");
			final ZipEntry ze18 = zipFile
					.getEntry("lib/armeabi/libSecShell.so.so");
			final ZipEntry ze19 = zipFile
					.getEntry("lib/armeabi-v7a/libSecShell.so.so");
			final ZipEntry ze20 = zipFile
					.getEntry("lib/arm64-v8a/libSecShell.so.so");
			final ZipEntry ze21 = zipFile
					.getEntry("lib/x86/libdexfix.so");
			final ZipEntry ze22 = zipFile
					.getEntry("lib/x86_64/libdexfix.so");
			final ZipEntry ze23 = zipFile
					.getEntry("lib/x86/mixz.dex");
			final ZipEntry ze24 = zipFile
					.getEntry("lib/x86_64/mixz.dex");
			final ZipEntry ze25 = zipFile
					.getEntry("lib/x86/libkwscmm.so");
			final ZipEntry ze26 = zipFile
					.getEntry("lib/x86_64/libkwscmm.so");
			final ZipEntry ze27 = zipFile
					.getEntry("lib/x86/libSecShell.so");
			final ZipEntry ze28 = zipFile
					.getEntry("lib/x86_64/libSecShell.so");
			final ZipEntry ze29 = zipFile
					.getEntry("assets/whtea1_game_info_show_val.cfg");
			if (ze3 != null || ze4 != null || ze5 != null || ze6 != null
					|| ze7 != null || ze8 != null || ze9 != null || ze10 != null
					|| ze11 != null || ze12 != null || ze13 != null
					|| ze14 != null || ze15 != null || ze16 != null
					|| ze17 != null || ze18 != null || ze19 != null
					|| ze20 != null || ze21 != null || ze22 != null
					|| ze23 != null || ze24 != null || ze25 != null
					|| ze26 != null || ze27 != null || ze28 != null || ze29 != null) {
				bret = 1;
				Logger.LogError("the apk had protected! please check!");
			}
			zipFile.close();
		} catch (IOException e) {
			Logger.LogError(e.getMessage());
			StackTraceElement[] error = e.getStackTrace();
			for (StackTraceElement stackTraceElement : error) {
				Logger.LogError(stackTraceElement.toString());
			}
		}
		// This runs after the zip is closed and even when opening it failed, so it can still mark
		// the file.
		if(ApkUtils.checkProtectSoExist(file, false)){
			bret = 1;
		}
		return bret;
	}

	/**
	 * This is the bundle form of VerifyApk: every path sits under base/, and no resources.arsc
	 * check is made.
	 */
	public static int VerifyAab(String file) {
		int bret = 0;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			final ZipEntry ze = zipFile
					.getEntry("base/dex/classes.dex");
			if (ze == null) {
				bret = 1;
			}
			final ZipEntry ze1 = zipFile
					.getEntry("base/manifest/AndroidManifest.xml");
			if (ze1 == null) {
				bret = 1;
			}
			final ZipEntry ze3 = zipFile
					.getEntry("base/assets/libsecexe.so");
			final ZipEntry ze4 = zipFile
					.getEntry("base/assets/data.db");
			final ZipEntry ze5 = zipFile
					.getEntry("base/assets/libjiagu.so");
			final ZipEntry ze6 = zipFile
					.getEntry("base/assets/ijiami.ajm");
			final ZipEntry ze7 = zipFile
					.getEntry("base/assets/SecShell0.jar");
			final ZipEntry ze8 = zipFile
					.getEntry("base/assets/libnesec.so");
			final ZipEntry ze9 = zipFile
					.getEntry("base/lib/armeabi/libdexfix.so");
			final ZipEntry ze10 = zipFile
					.getEntry("base/lib/armeabi-v7a/libdexfix.so");
			final ZipEntry ze11 = zipFile
					.getEntry("base/lib/arm64-v8a/libdexfix.so");
			final ZipEntry ze12 = zipFile
					.getEntry("base/lib/armeabi/mixz.dex");
			final ZipEntry ze13 = zipFile
					.getEntry("base/lib/armeabi-v7a/mixz.dex");
			final ZipEntry ze14 = zipFile
					.getEntry("base/lib/arm64-v8a/mixz.dex");
			final ZipEntry ze15 = zipFile
					.getEntry("base/lib/armeabi/libkwscmm.so");
			final ZipEntry ze16 = zipFile
					.getEntry("base/lib/armeabi-v7a/libkwscmm.so");
			final ZipEntry ze17 = zipFile
					.getEntry("base/lib/arm64-v8a/libkwscmm.so");
			final ZipEntry ze18 = zipFile
					.getEntry("base/lib/armeabi/libSecShell.so.so");
			final ZipEntry ze19 = zipFile
					.getEntry("base/lib/armeabi-v7a/libSecShell.so.so");
			final ZipEntry ze20 = zipFile
					.getEntry("base/lib/arm64-v8a/libSecShell.so.so");
			final ZipEntry ze21 = zipFile
					.getEntry("base/lib/x86/libdexfix.so");
			final ZipEntry ze22 = zipFile
					.getEntry("base/lib/x86_64/libdexfix.so");
			final ZipEntry ze23 = zipFile
					.getEntry("base/lib/x86/mixz.dex");
			final ZipEntry ze24 = zipFile
					.getEntry("base/lib/x86_64/mixz.dex");
			final ZipEntry ze25 = zipFile
					.getEntry("base/lib/x86/libkwscmm.so");
			final ZipEntry ze26 = zipFile
					.getEntry("base/lib/x86_64/libkwscmm.so");
			final ZipEntry ze27 = zipFile
					.getEntry("base/lib/x86/libSecShell.so");
			final ZipEntry ze28 = zipFile
					.getEntry("base/lib/x86_64/libSecShell.so");
			if (ze3 != null || ze4 != null || ze5 != null || ze6 != null
					|| ze7 != null || ze8 != null || ze9 != null || ze10 != null
					|| ze11 != null || ze12 != null || ze13 != null
					|| ze14 != null || ze15 != null || ze16 != null
					|| ze17 != null || ze18 != null || ze19 != null
					|| ze20 != null || ze21 != null || ze22 != null
					|| ze23 != null || ze24 != null || ze25 != null
					|| ze26 != null || ze27 != null || ze28 != null ) {
				bret = 1;
				Logger.LogError("the apk had protected! please check!");
			}
			zipFile.close();
		} catch (IOException e) {
			Logger.LogError(e.getMessage());
			StackTraceElement[] error = e.getStackTrace();
			for (StackTraceElement stackTraceElement : error) {
				Logger.LogError(stackTraceElement.toString());
			}
		}
		if(ApkUtils.checkProtectSoExist(file, false)){
			bret = 1;
		}
		return bret;
	}

	public static boolean VerifySDK(String zipfile) {
		boolean bret = false;
		boolean aar = false;
		ZipFile zipFile = null;

		ArrayList<String> mappingArray = new ArrayList<String>();
		try {
			// GBK is tried only on Windows, and only when isGBKCharset could not read the first
			// entry as UTF-8. Everywhere else, the ZipFile default of UTF-8 is used.
			if (GetOSName().indexOf("win") >= 0 &&isGBKCharset(zipfile)) {
				zipFile = new ZipFile(zipfile, Charset.forName("GBK"));
				Logger.LogInfo("zipfile charset is GBK , default utf-8");
				Logger.LogError("zipfile charset is GBK ,default utf-8:"
						+ zipfile);
			} else {
				zipFile = new ZipFile(zipfile);
			}
			Enumeration<?> en = zipFile.entries();
			while (en.hasMoreElements()) {
				ZipEntry zn = (ZipEntry) en.nextElement();

				// The archive counts as an SDK if any entry ends in .jar or .aar.
				if (zn.getName().endsWith(".jar")
						|| zn.getName().endsWith(".aar")) {
					bret = true;
					if (zn.getName().endsWith(".aar")) {
						aar = true;
					}
				}
				if (zn.getName().startsWith("mapping")) {
					mappingArray.add((zn.getName()));
				}
			}
			// For .aar bundles with more than one mapping entry, the sorted last name must start
			// with "mapping" followed by the count. For example, 3 entries must end at
			// "mapping3...". The sort is lexical, so with 10 or more entries "mapping9" sorts
			// after "mapping10". A bundle with a single mapping entry is never rejected.
			if (aar) {

				final int mappingCount = mappingArray.size();
				if (mappingCount > 1) {
					Collections.sort(mappingArray);
					String lastMappingName = "mapping"
							+ String.valueOf(mappingCount);
					if (!mappingArray.get(mappingCount - 1).startsWith(
							lastMappingName)) {
						bret = false;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bret;
	}


    /**
     * Only the first entry is decoded. If reading it throws for any reason, including a corrupt
     * archive, the archive is reported as GBK. A missing file throws FileNotFoundException to the
     * caller.
     */
    public static boolean isGBKCharset(String zipfile) throws FileNotFoundException{
    	FileInputStream fis = new FileInputStream(new File(zipfile));
		BufferedInputStream bis = new BufferedInputStream(fis);
		ZipInputStream zis = new ZipInputStream(bis,Charset.forName("UTF-8"));
		ZipEntry zn = null;
		boolean isGBK = false;
		try {
			zn = zis.getNextEntry();

		} catch (Exception e) {
			isGBK = true;
		}finally {
			try {
				zis.close();
				bis.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    return isGBK;
    }

	/**
	 * A valid key is exactly 36 characters: a 32-character body followed by the 4-character check
	 * that MD5() derives from that body. A null appkey throws.
	 */
	public static boolean isAppkey(String appkey) {
		// appkey::=mdId+checkStr
		int length = appkey.length();
		// if length not equals 32+4
		if (length != 36) {
			return false;
		}
		String sourceStr = appkey.substring(0, 32);
		String checkStr = appkey.substring(32, 36);
		if (!checkStr.equals(MD5(sourceStr))) {
			return false;
		}
		return true;
	}

	/**
	 * The backup goes into the working directory. Its name combines the source name, a timestamp
	 * and a UUID, so repeated runs do not collide.
	 */
	public static String GenBackupApk(String strSrcApkFile) {
		String strBackPath = System.getProperty("user.dir");
		strBackPath = strBackPath + File.separator
				+ FileOperation.GetFileNameFromPath(strSrcApkFile) + "_"
				+ refFormatNowDate() + "_" + getUUID() + "_backup.apk";
		// 检查是否存在，存在就删除
		if (FileOperation.fileExists(strBackPath)) {
			FileOperation.deleteFile(strBackPath);
		}

		File source = new File(strSrcApkFile);
		File dest = new File(strBackPath);
		try {
			FileOperation.copyFileUsingStream(source, dest);
		} catch (IOException e) {
			Logger.LogError(e.getMessage());
			Logger.LogError(e.toString());
			Logger.LogError("backup file filed!");
			return null;
		}
		return strBackPath;
	}

	/**
	 * Only a unique path name is built here. Nothing is copied, and archiveFile is unused.
	 */
	public static String backupArchive(String archiveFile) {
		String back_path = System.getProperty("user.dir");
		back_path = back_path + File.separator + refFormatNowDate() + "_"
				+ getUUID();
		return back_path;
	}

	public static String refFormatNowDate() {
		Date nowTime = new Date(System.currentTimeMillis());
		SimpleDateFormat sdFormatter = new SimpleDateFormat(
				"yyyy-MM-dd_HH_mm_ss");
		return sdFormatter.format(nowTime);
	}

	private static String MD5(String sourceStr) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so a non-ASCII body can hash
			// differently on different machines.
			md.update(sourceStr.getBytes());
			byte b[] = md.digest();
			int i;
			StringBuffer buf = new StringBuffer("");
			// Each signed byte is mapped to 0..255 and padded to two hex digits. For example, byte
			// -5 becomes 251, which is "fb", and byte 10 becomes "0a". This keeps the string at 32
			// characters.
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			result = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			Logger.LogError(e.toString());
		}
		StringBuilder check = new StringBuilder();

		// The check string is the hex digest characters at positions 2, 4, 8 and 16. If MD5 is
		// unavailable, result stays "" and charAt throws StringIndexOutOfBoundsException.
		check.append(result.charAt(2));
		check.append(result.charAt(4));
		check.append(result.charAt(8));
		check.append(result.charAt(16));
		return check.toString();
	}

	public static final int APK_ALIGN = 1;
	public static final int AAB_ALIGN = 2;
	public static final int OTHER_ALIGN = 0;

	public static String GetOSName() {
		String osName = System.getProperty("os.name").toLowerCase();
		Logger.LogDebug(osName);
		return osName;
	}
	
	public static String GetOSVersion(){
		String osVersion = System.getProperty("os.version").toLowerCase();
		Logger.LogDebug(osVersion);
		return osVersion;
	}

	public static String GetOsArch(){
		String osArch = System.getProperty("os.arch").toLowerCase();
		Logger.LogDebug(osArch);
		return osArch;
	}

	public static String getMacAddress() {
        Enumeration<NetworkInterface> ni = null;
        try {
            ni = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
        	Logger.LogError(e.toString());
        }
        // If getNetworkInterfaces failed, ni is null and this throws NullPointerException.
        while (ni.hasMoreElements()) {
            NetworkInterface netI = ni.nextElement();
            byte[] bytes = null;
            try {
                bytes = netI.getHardwareAddress();
            } catch (SocketException e) {
            	Logger.LogError(e.toString());
            }
            try {
                // Only interfaces that are up and have a 6-byte hardware address qualify. The
                // first such interface wins, formatted as upper-case hex pairs joined by '-', for
                // example "0A-1B-2C-3D-4E-5F".
                if (netI.isUp() && netI != null && bytes != null
                        && bytes.length == 6) {
                    StringBuffer sb = new StringBuffer();
                    for (byte b : bytes) {
                    	sb.append(Integer.toHexString((b&0xf0)>>4));
                    	sb.append(Integer.toHexString(b&0xf));
                        sb.append("-");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    return sb.toString().toUpperCase();
                }
            } catch (SocketException e) {
                Logger.LogError(e.toString());
            }
        }
        return null;
    }

	/**
	 * Returns -1 when no architecture matched either marker. It returns 1 when a later otool run
	 * shows an __LLVM segment, and 0 when xcrun reports an error. The last architecture checked
	 * overrides earlier ones.
	 */
	public static int containsBitcode(String file) {
		int contain = -1;
		String[] archs = {"armv7", "armv7s", "arm64"};
		for (String arch: archs) {
			String[] cmd = {"/usr/bin/otool", "-l", "-arch", arch, file};
			String result = runCMD(cmd);
			if (result.contains("segname __LLVM\n")) {
				contain = 1;
			}
			if (result.contains("xcrun: error: ")) {
				contain = 0;
			}
		}
		return contain;
	}
	public static boolean decompress(String srcPath, String dstPath) {
		String[] cmd = {"/usr/bin/ditto", "-xk", srcPath, dstPath};
		String result = runCMD(cmd);
		// ditto is treated as successful only when it printed nothing to stdout or stderr.
		return result.isEmpty();
	}
	/**
	 * 获取文件的md5值
	 * 
	 * @param file
	 * @return 文件的MD5
	 */
	public static String GetFileMD5(File file) {

		FileInputStream fis = null;
		String md5 = null;
		try {
			fis = new FileInputStream(file);
			md5 = DigestUtils.md5Hex(fis);
			fis.close();
		} catch (IOException e) {
			Logger.LogError(e.toString());
		}
		return md5;

	}


	public static long GetCurrentTime() {
		Date date = new Date();
		return date.getTime();
	}

	/**
	 * 获取jar所在的路径
	 * 
	 * @return
	 */
	public static String GetJarPath() {
		// The jar path is taken from this class's code source. A URISyntaxException leaves jarFile
		// null, and the next line throws.
		CodeSource codeSource = Util.class.getProtectionDomain()
				.getCodeSource();
		File jarFile = null;
		try {
			jarFile = new File(codeSource.getLocation().toURI().getPath());
		} catch (URISyntaxException e) {
			Logger.LogError(e.toString());
		}
		return jarFile.getParentFile().getPath();
	}

	/**
	 * 获取tools的工具路径
	 * 
	 * @return
	 */
	public static String GetToolPath() {
		String path = GetJarPath();
		// Tools are expected in the "tool" directory beside the jar's parent folder.
		path += File.separator + ".." + File.separator + "tool";
		return path;
	}

	/**
	 * 执行cmd命令，可阻塞执行，兼容windows、linux、mac
	 * 
	 * @return 获取cmd输出的结果
	 */
	public static String runCMD(String[] CMD) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(CMD);

			ByteArrayOutputStream resultOutStream = new ByteArrayOutputStream();
			InputStream errorInStream = new BufferedInputStream(
					process.getErrorStream());
			InputStream processInStream = new BufferedInputStream(
					process.getInputStream());

			int num = 0;
			byte[] bs = new byte[1024];
			// stderr is drained fully before stdout. A child that fills its stdout pipe first
			// could block this read. Output is decoded as GBK on every platform.
			while ((num = errorInStream.read(bs)) != -1) {
				resultOutStream.write(bs, 0, num);
			}
			while ((num = processInStream.read(bs)) != -1) {
				resultOutStream.write(bs, 0, num);
			}
			String result = new String(resultOutStream.toByteArray(), "gbk");

			errorInStream.close();
			processInStream.close();
			resultOutStream.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				// destroy() runs without waitFor, so the child may still be exiting when the
				// output is returned.
				process.destroy();
			}
		}
		return "";
	}

	/**
	 * 执行cmd命令，可阻塞执行，兼容windows、linux、mac
	 * 
	 * @return 获取cmd输出的结果
	 */
	public static ArrayList<String> RunCommand(String[] CMD) {
		ArrayList<String> output = new ArrayList<String>();

		BufferedReader reader = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(CMD);
			// stderr is merged into stdout so that one reader drains both and the child cannot
			// block on a full error pipe.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				output.add(line);
			}
			process.waitFor();
		} catch (Throwable e) {
			Logger.LogError("runcommand" + e.toString());
		}
		return output;

	}

	/**
	 * 执行cmd命令，在线程中读取输出并等待进程结束，兼容windows、linux、mac
	 * 
	 * @return 获取cmd屏幕显示内容
	 */
	public static ArrayList<String> RunCommandThread(final String[] CMD) {
		ArrayList<String> output = new ArrayList<String>();

		try {
			ProcessBuilder pb = new ProcessBuilder(CMD);
			pb.redirectErrorStream(true);
			final Process process = pb.start();
			// The reader thread appends to output while this thread waits. output is not
			// synchronized, and waitFor does not wait for the reader, so trailing lines may arrive
			// after the return.
			new Thread() {
				public void run() {
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					while (true) {

						try {
							String line;
							while ((line = reader.readLine()) != null) {
								output.add(line);
							}
							break;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();

			// redirectErrorStream was set to true above, so this second reader never starts.
			if (!pb.redirectErrorStream()) {
				new Thread() {
					public void run() {
						BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
						while (true) {

							try {
								String line;
								while ((line = reader.readLine()) != null) {
									output.add(line);
								}
								break;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}.start();
			}

			process.waitFor();
		} catch (Throwable e) {
			Logger.LogError("runcommand :" + e.toString());
		}

		return output;

	}

	/**
	 * 执行cmd命令，但不等待完成，兼容windows、linux、mac
	 * 
	 * @return 获取cmd屏幕显示内容
	 */
	@SuppressWarnings("deprecation")
	public static ArrayList<String> RunCommandNoWaitFor(String[] CMD) {
		Runtime run = Runtime.getRuntime();
		ArrayList<String> output = new ArrayList<String>();

		try {
			String line = null;
			// The process is not waited for. Reading stops at end of stdout, and stderr is never
			// read.
			Process process = run.exec(CMD);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			while ((line = reader.readLine()) != null) {
				output.add(line);
			}

			process.getOutputStream().close();

		} catch (Exception e) {
			Logger.LogError(e.toString());
			output.add(e.toString());
		}

		return output;

	}

	/**
	 * The lookup order is jarsigner on PATH, then java.home/bin, then java.home/../bin. A
	 * candidate counts as found if "-h" produced any output. Returns "" when none did.
	 */
	public static String getJarsignerPath() {
		String ret = "";
		try {
			ArrayList<String> cmdLine = new ArrayList<String>();
			cmdLine.add("jarsigner");
			cmdLine.add("-h");
			ArrayList<String> output = RunCommand(cmdLine.toArray(new String[cmdLine.size()]));
			if (!output.isEmpty()) {
				return "jarsigner";
			}
		} catch (Exception e) {
			Logger.LogInfo("jarsigner -h Execution failed ");
		}

		try {
			ArrayList<String> cmdLine = new ArrayList<String>();
			String Java_home = System.getProperty("java.home");
			String jarsigner_path = null;
			if (Util.GetOSName().indexOf("win") >= 0) {
				jarsigner_path = Java_home + File.separator + "bin" + File.separator + "jarsigner.exe";
				cmdLine.add(jarsigner_path);
			} else if (Util.GetOSName().indexOf("linux") >= 0) {
				jarsigner_path = Java_home + File.separator + "bin" + File.separator + "jarsigner";
				cmdLine.add(jarsigner_path);
			} else if (Util.GetOSName().indexOf("mac") >= 0) {
				jarsigner_path = Java_home + File.separator + "bin" + File.separator + "jarsigner";
				cmdLine.add(jarsigner_path);
			}
			cmdLine.add("-h");
			ArrayList<String> output = RunCommand(cmdLine.toArray(new String[cmdLine.size()]));
			if (!output.isEmpty()) {
				return jarsigner_path;
			}
		} catch (Exception e) {
			Logger.LogInfo("jdk/bin/jarsigner -h Execution failed ");
		}

		try {
			ArrayList<String> cmdLine = new ArrayList<String>();
			String Java_home = System.getProperty("java.home");
			String jarsigner_path = null;
			if (Util.GetOSName().indexOf("win") >= 0) {
				jarsigner_path = Java_home + File.separator + ".." + File.separator + "bin" + File.separator + "jarsigner.exe";
				cmdLine.add(jarsigner_path);
			} else if (Util.GetOSName().indexOf("linux") >= 0) {
				jarsigner_path = Java_home + File.separator + ".." + File.separator + "bin" + File.separator + "jarsigner";
				cmdLine.add(jarsigner_path);
			} else if (Util.GetOSName().indexOf("mac") >= 0) {
				jarsigner_path = Java_home + File.separator + ".." + File.separator + "bin" + File.separator + "jarsigner";
				cmdLine.add(jarsigner_path);
			}
			cmdLine.add("-h");
			ArrayList<String> output = RunCommand(cmdLine.toArray(new String[cmdLine.size()]));
			if (!output.isEmpty()) {
				return jarsigner_path;
			}
		} catch (Exception e) {
			Logger.LogInfo("jre/../bin/jarsigner -h Execution failed ");
		}
		return ret;
	}

	public static String AabSign(String apkpath, String keystore, String alias, String pswd, String aliaspswd, String signmod) {
		String sourceEncoding = System.getProperty("file.encoding");
		String ApkName = null;
		boolean ret = false;
		if (!FileOperation.fileExists(keystore)) {
			Logger.LogError(" can not find keystore :" + keystore);
			return null;
		}

		try {
			ArrayList<String> cmdLine = new ArrayList<String>();

			String jarsigner_path = getJarsignerPath();
			Logger.LogInfo("jarsigner_path is:" + jarsigner_path);
			// RunCommandThread may return before the reader thread has collected every line, so
			// this size check can see partial output.
			if (jarsigner_path.isEmpty() || jarsigner_path == "") {
				Logger.LogError("jarsigner not find,Please check java environment !");
				return null;
			}
			cmdLine.add(jarsigner_path);
			cmdLine.add("-verbose");
			cmdLine.add("-keystore");
			cmdLine.add(keystore);
			cmdLine.add("-digestalg");
			cmdLine.add("SHA-256");
			cmdLine.add("-sigalg");
			cmdLine.add("SHA256withRSA");
			cmdLine.add("-storepass");
			cmdLine.add(pswd);
			cmdLine.add("-signedjar");
			cmdLine.add(apkpath + "signed.aab");
			cmdLine.add(apkpath);
			cmdLine.add(alias);
			cmdLine.add("-keypass");
			cmdLine.add(aliaspswd);
			ArrayList<String> output = RunCommandThread(cmdLine.toArray(new String[cmdLine.size()]));
			int size = output.size();
			if ((size == 1) && (output.get(0).indexOf("Exception") != -1)) {
				Logger.LogError("ERROR Signing aab :" + output);
				return null;
			}
			// Success is judged by the existence of the "signed.aab" file written next to the
			// input. The unsigned input is then deleted.
			if (FileOperation.fileExists(apkpath + "signed.aab")) {
				FileOperation.deleteFile(apkpath);
				return apkpath + "signed.aab";
			} else {
				Logger.LogError("ERROR Signing aab");
				return null;
			}

		} catch (Exception e) {

			Logger.LogError("Sign aab failed!Please check the path of jarsigner!");
			return null;

		}

	}

	private static boolean ApkSignOld(String apkpath, String keystore, String alias, String pswd, String aliaspswd) {
		String signtoolpath = Util.GetToolPath() + File.separator + "apksigner.jar";
		if (!FileOperation.fileExists(signtoolpath)) {
			Logger.LogInfo(signtoolpath + " doesn't exist! please check tool directory");
			return false;
		}

		ArrayList<String> cmdLine = new ArrayList<String>();

		cmdLine.add("java");
		cmdLine.add("-jar");
		cmdLine.add(signtoolpath);

		if (keystore != null) {
			if (keystore.isEmpty()) {
				Logger.LogError("keystore is empty!please check config.ini");
				return false;
			} else {
				if (FileOperation.fileExists(keystore)) {
					cmdLine.add("-keystore");
					cmdLine.add(keystore);
				} else {
					Logger.LogError("the keystore file doesn't exist! please check config.ini");
					return false;
				}
			}

			if (alias != null) {
				if (alias.isEmpty()) {
					Logger.LogError("alias is empty!please check config.ini");
					return false;
				} else {
					cmdLine.add("-alias");
					cmdLine.add(alias);
				}
			} else {
				Logger.LogError("alias is null !please check config.ini");
				return false;
			}

			if (pswd != null) {
				if (pswd.isEmpty()) {
					Logger.LogError("pswd is empty!please check config.ini");
				} else {
					cmdLine.add("-pswd");
					cmdLine.add(pswd);
				}
			} else {
				Logger.LogError("pswd is null!please check config.ini");
				return false;
			}

			if (aliaspswd != null) {
				if (aliaspswd.isEmpty()) {
					Logger.LogError("aliaspswd is empty!please check config.ini");
				} else {
					cmdLine.add("-aliaspswd");
					cmdLine.add(aliaspswd);
				}
			} else {
				Logger.LogError("aliaspswd is null!please check config.ini");
				return false;
			}

		} else {
			Logger.LogError("keystore is null !please check config.ini");
			return false;
		}

		cmdLine.add(apkpath);
		ArrayList<String> output = RunCommand(cmdLine.toArray(new String[cmdLine.size()]));
		int size = output.size();
		for (int j = 0; j < size; j++) {

			String line = output.get(j);
			Logger.LogError(line);
			if (line.contains("or password was incorrect")) {
				Logger.LogError("password is incorrect");
				Logger.LogInfo("password is incorrect");
				return false;
			}
			if (line.contains("Invalid keystore format")) {
				Logger.LogError("Invalid keystore format");
				Logger.LogInfo("Invalid keystore format");
				return false;
			}
			if (line.contains("keystore load: null")) {
				Logger.LogError("keystore is null");
				Logger.LogInfo("keystore is null");
				return false;
			}
			if (line.contains("alias must reference a valid")) {
				Logger.LogError("alias is incorrect");
				Logger.LogInfo("alias is incorrect");
				return false;
			}
			if (line.contains("bad alias key Cannot recover key")) {
				Logger.LogError("alias key is incorrect");
				Logger.LogInfo("alias key is incorrect");
				return false;
			}
			if (line.contains("success"))
				return true;
		}
		return false;
	}

	// new
	private static boolean ApkSignNew(String apkpath, String keystore, String alias, String pswd, String aliaspswd, String signmod) throws Exception {
		boolean ret = false;
		String signtoolpath = Util.GetToolPath() + File.separator + "apksignerNew.jar";

		if (!FileOperation.fileExists(signtoolpath)) {
			Logger.LogInfo("the apksignerNew.jar file doesn't exist! please check tool directory");
			Logger.LogError( "the apksignerNew.jar file doesn't exist! please check tool directory " + signtoolpath);
			return ret;
		}

		ArrayList<String> cmdLine = new ArrayList<String>();
		cmdLine.add("java");
		cmdLine.add("-jar");
		cmdLine.add(signtoolpath);

		if (keystore != null) {
			if (keystore.isEmpty()) {
				Logger.LogError("keystore is empty!please check config.ini");
				return ret;
			} else {
				if (FileOperation.fileExists(keystore)) {
					cmdLine.add("sign");
					cmdLine.add("--ks");
					cmdLine.add(keystore);
				} else {
					Logger.LogError("the keystore file doesn't exist! please check config.ini and the keystore is" + keystore);
					Logger.LogError("the running path is" + System.getProperty("user.dir"));
					return ret;
				}
			}

			if (alias != null) {
				if (alias.isEmpty()) {
					Logger.LogError("alias is empty!please check config.ini");
					return ret;
				} else {
					cmdLine.add("--ks-key-alias");
					cmdLine.add(alias);
				}
			} else {
				Logger.LogError("alias is null !please check config.ini");
				return ret;
			}

			if (pswd != null) {
				if (pswd.isEmpty()) {
					Logger.LogError("pswd is empty!please check config.ini");
				} else {
					cmdLine.add("--key-pass");
					// --key-pass receives aliaspswd and --ks-pass receives pswd, each prefixed
					// with "pass:". Each option sits under the null/empty check of the other
					// variable, so an empty pswd drops --key-pass and an empty aliaspswd drops
					// --ks-pass.
					cmdLine.add("pass:" + aliaspswd);
				}
			} else {
				Logger.LogError("pswd is null!please check config.ini");
				return ret;
			}

			if (aliaspswd != null) {
				if (aliaspswd.isEmpty()) {
					Logger.LogError("aliaspswd is empty!please check config.ini");
				} else {
					cmdLine.add("--ks-pass");
					cmdLine.add("pass:" + pswd);
				}
			} else {
				Logger.LogError("aliaspswd is null!please check config.ini");
				return ret;
			}
			// signmod "1" keeps v1 only, "2" turns off v1, and "0" turns on both v1 and v2. Any
			// other value adds no scheme flags, so the signer's defaults apply. A null signmod
			// throws here, and ApkSign then falls back to ApkSignOld.
			if (signmod.equals("1")) {
				cmdLine.add("--v2-signing-enabled");
				cmdLine.add("false");
				cmdLine.add("--v3-signing-enabled");
				cmdLine.add("false");
			}
			if (signmod.equals("2")) {
				cmdLine.add("--v1-signing-enabled");
				cmdLine.add("false");
			}
			if (signmod.equals("0")) {
				cmdLine.add("--v1-signing-enabled");
				cmdLine.add("true");
				cmdLine.add("--v2-signing-enabled");
				cmdLine.add("true");
			}
		} else {
			Logger.LogError("keystore is null !please check config.ini");
			return ret;
		}

		cmdLine.add(apkpath);
		ArrayList<String> output = RunCommand(cmdLine.toArray(new String[cmdLine.size()]));
		int size = output.size();
		if (size > 0) {
			// 日志中隐藏密码
			ArrayList<String> logCmdLine = new ArrayList<String>(cmdLine);
			// Each value that follows --key-pass or --ks-pass is masked before the command line is
			// logged. cmdLine itself is left untouched because it was already passed to
			// RunCommand.
			for (int k = 1; k < logCmdLine.size(); k++) {
				String option = logCmdLine.get(k - 1);
				if (option.equals("--key-pass") || option.equals("--ks-pass")) {
					logCmdLine.set(k, "pass:******");
				}
			}
			Logger.LogError("RunCommand:" + logCmdLine.toString().replaceAll(",", ""));
			for (int j = 0; j < size; j++) {
				String line = output.get(j);
				Logger.LogError(line);
			}
			// When the tool printed exactly one line and it mentions JAVA_TOOL_OPTIONS, that line
			// is taken as the JVM's own startup notice rather than a signing error, so the run
			// still counts as a success.
			if (size == 1 && output.get(0).indexOf("JAVA_TOOL_OPTIONS") != -1) {
				return true;
			}

		} else {
			// The signer printing nothing is treated as success. Any other output falls through
			// and returns false.
			return true;
		}
		return ret;
	}

	public static boolean ApkSign(String apkpath, String keystore, String alias, String pswd, String aliaspswd, String signmod) {
		// A bare keystore file name, with no slash or backslash, is resolved against the folder
		// above the jar's folder. Any path with a separator is used as given. A null keystore
		// throws here before the try block.
		if (keystore.indexOf("\\") == -1 && keystore.indexOf("/") == -1) {
			keystore = GetJarPath() + File.separator + ".." + File.separator + keystore;
		}
		boolean ret = false;
		try {
			String version = System.getProperty("java.class.version");
			// Float parsing handles values such as "52.0". A malformed value is caught below, and
			// the method returns false.
			float fversion = Float.parseFloat(version);
			// java.class.version is 52.0 on Java 8. At or above that, the newer apksignerNew.jar
			// is tried first. If it throws, the older jar is used instead.
			if (fversion >= 52) {
				try {
					ret = ApkSignNew(apkpath, keystore, alias, pswd, aliaspswd, signmod);
				} catch (Exception e) {
					ret = ApkSignOld(apkpath, keystore, alias, pswd, aliaspswd);
				}
			} else {
				ret = ApkSignOld(apkpath, keystore, alias, pswd, aliaspswd);
			}
		} catch (Exception e) {
			Logger.LogError(e.toString());
		}

		return ret;
	}

	private static String getZipalignPath() {
		String ZipalignPath = "";
		if (GetOSName().indexOf("win") >= 0) {
			ZipalignPath = Util.GetToolPath() + File.separator + "zipalign.exe";
		} else if (GetOSName().indexOf("linux") >= 0) {
			if (Util.GetOsArch().contains("64")) {
				ZipalignPath = Util.GetToolPath() + File.separator + "zipalign_linux_64";
			} else {
				ZipalignPath = Util.GetToolPath() + File.separator + "zipalign_linux";
			}
		} else if (GetOSName().indexOf("mac") >= 0) {
			// The mac tool paths contain "./" after the separator, which the file system resolves
			// to the same directory.
			ZipalignPath = Util.GetToolPath() + File.separator + "./zipalign_mac";
		}

		// This makes the tool executable if needed. A missing tool is only logged here, and
		// callers check existence themselves.
		if (!checkToolPermission(ZipalignPath)) {
			Logger.LogInfo(ZipalignPath + " Permission denied");
			Logger.LogError(ZipalignPath + " Permission denied");
		}

		return ZipalignPath;
	}

	public static String getNewZipalignPath() {
		String ZipalignPath = "";
		if (GetOSName().indexOf("win") >= 0) {
			ZipalignPath = Util.GetToolPath() + File.separator + "zipalign_new.exe";
		} else if (GetOSName().indexOf("linux") >= 0) {
			ZipalignPath = Util.GetToolPath() + File.separator + "zipalign_new.elf";
		} else if (GetOSName().indexOf("mac") >= 0) {
			ZipalignPath = Util.GetToolPath() + File.separator + "./zipalign_new_mac";

		}

		if (!checkToolPermission(ZipalignPath)) {
			Logger.LogInfo(ZipalignPath + " Permission denied");
			Logger.LogError(ZipalignPath + " Permission denied");
		}

		return ZipalignPath;
	}

	public static boolean CheckAlignSuccess(String path) {
		boolean ret = false;
		ArrayList<String> cmdLine = new ArrayList<String>();
		String zipalign = getZipalignPath();
		if ((zipalign.isEmpty()) || zipalign.equals("")) {
			System.err.println("zipalign,unsupport system...");
			return ret;
		}
		cmdLine.add(zipalign);
		cmdLine.add("-c");
		cmdLine.add("-v");
		cmdLine.add("4");
		cmdLine.add(path);
		ArrayList<String> output = RunCommand(cmdLine.toArray(new String[cmdLine.size()]));
		int size = output.size();
		if (size == 0)
			return ret;
		for (int i = 0; i < size; i++) {
			// Older zipalign builds print "succesful", newer ones (Debian's) "successful".
			if (output.get(i).equals("Verification succesful") || output.get(i).equals("Verification successful")) {
				ret = true;
			}
		}
		return ret;
	}

	public static String Align(String filepath, int type, boolean useNewZipalign) {
		Logger.LogInfo("align start...");

		ArrayList<String> cmdLine = new ArrayList<String>();
		String zipalign = "";
		if (useNewZipalign) {

			zipalign = getNewZipalignPath();

			if (zipalign.isEmpty() || zipalign.equals("")) {
				zipalign = getZipalignPath();
			} else {
				if (!FileOperation.fileExists(zipalign)) {
					zipalign = getZipalignPath();
				}
			}

		} else {
			zipalign = getZipalignPath();
		}
		if ((zipalign.isEmpty()) || zipalign.equals("")) {

			Logger.LogError("zipalign,unsupport system...");
			return null;

		}
		if (!FileOperation.fileExists(zipalign)) {
			Logger.LogError("zipalign not find ! please check :" + zipalign);
			return null;
		}
		Logger.LogError("zipalign path :" + zipalign);
		// OTHER_ALIGN and unknown types keep a bare "_align" suffix with no extension.
		String suffix = "_align"; // 输出文件名后缀

		switch (type) {
		case APK_ALIGN:
			suffix = "_align.apk";
			break;
		case AAB_ALIGN:
			suffix = "_align.aab";
			break;
		case OTHER_ALIGN:
			break;
		default:
		}
		String out_file_path = FileOperation.GetFilePathwithoutsuffix(filepath) + suffix;
		cmdLine.add(zipalign);
		if (useNewZipalign) {
			cmdLine.add("-p");
		}

	    
		cmdLine.add("-f");
		cmdLine.add("-v");
		cmdLine.add("4");
		cmdLine.add(filepath);
		cmdLine.add(out_file_path);
		RunCommand(cmdLine.toArray(new String[cmdLine.size()]));

		if (FileOperation.fileExists(out_file_path)) {
			if (CheckAlignSuccess(out_file_path)) {
				// The source file is deleted only after the aligned output verifies.
				FileOperation.deleteFile(filepath);
				return out_file_path;
			}

			Logger.LogError("align failed ! try again ...");
			// The retry realigns the first output, not the source, into a second "_align_" file.
			// If that output exists but fails verification, the method returns null and leaves
			// both files in place.
			suffix = "_align_"; // 输出文件名后缀

			switch (type) {
			case APK_ALIGN:
				suffix = "_align_.apk";
				break;
			case AAB_ALIGN:
				suffix = "_align_.aab";
				break;
			case OTHER_ALIGN:
				break;
			default:
			}

			String align_again_outfile = FileOperation.GetFilePathwithoutsuffix(filepath) + suffix;
			cmdLine.clear();
			cmdLine.add(zipalign);
			if (useNewZipalign) {
				cmdLine.add("-p");
			}
			cmdLine.add("-f");
			cmdLine.add("-v");
			cmdLine.add("4");
			cmdLine.add(out_file_path);
			cmdLine.add(align_again_outfile);
			RunCommand(cmdLine.toArray(new String[cmdLine.size()]));

			if (FileOperation.fileExists(align_again_outfile)) {
				if (CheckAlignSuccess(align_again_outfile)) {
					FileOperation.deleteFile(filepath);
					FileOperation.deleteFile(out_file_path);
					return align_again_outfile;
				}
			} else {
				return null;
			}
		}
		return null;

	}
	
	public static String GetAabCocos2dSoName(String apk_path) {

		try {
			ZipFile SrcApk = new ZipFile(apk_path);
			java.util.Enumeration<? extends ZipEntry> vecZe = SrcApk.entries();

			while (vecZe.hasMoreElements()) {
				ZipEntry it = vecZe.nextElement();
				String strName = it.getName();
				if (strName.startsWith("base/lib") && strName.endsWith(".so")) {
					StringBuffer str = new StringBuffer("");
					InputStream is = SrcApk.getInputStream(SrcApk.getEntry(strName));
					InputStreamReader isr = new InputStreamReader(is);
					char[] buffer = new char[1024];
					// The whole buffer is appended regardless of how many chars were read, and
					// bytes are decoded with the default charset. A binary .so is scanned only for
					// the ASCII marker strings, so stale buffer tails can only add text.
					while (isr.read(buffer, 0, buffer.length) != -1) {
						String s = new String(buffer);
						str.append(s);
					}
					isr.close();
					String file_string = str.toString();
					// All three branches return the first .so that contains the nativeInit symbol.
					// The extra markers do not change the result.
					if (file_string.contains("cocos2dx_lua_loader") && file_string.contains("Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeInit")) {
						SrcApk.close();
						return strName;
					} else if (file_string.contains("js_cocos2dx_CCNode_scheduleUpdateWithPriority") && file_string.contains("Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeInit")) {
						SrcApk.close();
						return strName;
					} else if (file_string.contains("Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeInit")) {
						SrcApk.close();
						return strName;
					}
				}
			}
			SrcApk.close();
		} catch (Exception e) {
			Logger.LogError(e.toString());
		}
		return null;
	}

	public static String GetCocos2dSoName(String apk_path) {
		try {
			ZipFile SrcApk = new ZipFile(apk_path);
			java.util.Enumeration<? extends ZipEntry> vecZe = SrcApk.entries();

			while (vecZe.hasMoreElements()) {
				ZipEntry it = vecZe.nextElement();
				String strName = it.getName();
				if (strName.startsWith("lib") && strName.endsWith(".so")) {
					StringBuffer str = new StringBuffer("");
					InputStream is = SrcApk.getInputStream(SrcApk.getEntry(strName));
					InputStreamReader isr = new InputStreamReader(is);
					char[] buffer = new char[1024];
					while (isr.read(buffer, 0, buffer.length) != -1) {
						String s = new String(buffer);
						str.append(s);
					}
					isr.close();
					String file_string = str.toString();
					if (file_string.contains("cocos2dx_lua_loader") && file_string.contains("Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeInit")) {
						SrcApk.close();
						return strName;
					} else if (file_string.contains("js_cocos2dx_CCNode_scheduleUpdateWithPriority") && file_string.contains("Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeInit")) {
						SrcApk.close();
						return strName;
					} else if (file_string.contains("Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeInit")) {
						SrcApk.close();
						return strName;
					}
				}
			}
			SrcApk.close();
		} catch (Exception e) {
			Logger.LogError(e.toString());
		}
		return null;
	}

	/**
	 * Any error while reading the archive is ignored and reported as "not Unity".
	 */
	private static boolean IsU3DApk(String apk_path) {
		String[] strDll = new String[] { "assets/bin/Data/Managed/Assembly-CSharp.dll", "assets/bin/Data/Managed/Assembly-CSharp-firstpass.dll" };
		try {
			ZipFile SrcApk = new ZipFile(apk_path);
			java.util.Enumeration<? extends ZipEntry> vecZe = SrcApk.entries();

			while (vecZe.hasMoreElements()) {
				ZipEntry it = vecZe.nextElement();
				String strName = it.getName();
				if (strName.equalsIgnoreCase(strDll[0]) || strName.equalsIgnoreCase(strDll[1])) {
					SrcApk.close();
					return true;
				}

			}
			SrcApk.close();
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Cocos2d detection takes precedence over Unity detection.
	 */
	public static String GetEngine(String apk_path) {
		if (GetCocos2dSoName(apk_path) != null) {
			return "cocos2d";
		} else if (IsU3DApk(apk_path)) {
			return "u3d";
		} else {
			return null;
		}
	}

	public static String GetNosVersion(String input) {
		String ret_string = "";
		String flag = "nos-cloudsafe[";
		// If the start marker is absent, pos becomes its length and the search starts from there.
		// If "] sdk begin" is absent, end is -1 and substring throws.
		int pos = input.indexOf(flag);
		pos += flag.length();
		int end = input.indexOf("] sdk begin", pos);
		ret_string = input.substring(pos, end);
		return ret_string;
	}
	
	public static String getUUID(){
		 String s = UUID.randomUUID().toString();
		 // The 36-character UUID loses its four dashes at offsets 8, 13, 18 and 23, leaving 32 hex
		 // characters.
		 return s.substring(0,8)+s.substring(9,13)+s.substring(14,18)+s.substring(19,23)+s.substring(24);
	}
	
	public static void checkConnect(){
		
		try {
			// reachable never changes, so this branch is dead. Only exceptions from connect set
			// status 4098.
			boolean reachable = true;
            URL url = new URL("https://tools.primary.example");
            URLConnection co =  url.openConnection();  
            // A 2000 ms connect timeout keeps an offline run from stalling.
            co.setConnectTimeout(2000);  
            co.connect();  
            if (!reachable) {
            	Constants.status = 4098;
            	Logger.setCacheLog("Connect https://tools.primary.example unreachable, set url=https://tools.backup.example");
            }  
        } catch (UnknownHostException e1) {  
        	Constants.status = 4098;  
        	Logger.setCacheLog("Connect https://tools.primary.example UnknownHostException, set url=https://tools.backup.example");
        } catch (IOException e2) {  
        	Constants.status = 4098;  
        	Logger.setCacheLog("Connect https://tools.primary.exampleIOException, set url=https://tools.backup.example");
        } 
	}
	
	public static boolean checkToolPermission(String path){
		boolean ret = false;
		File tool = new File(path);
		// Returns true when the path is an existing file that is, or could be made, executable. It
		// returns false for "" and for directories.
		if(tool.exists() && tool.isFile()){
			if(!tool.canExecute()){
				ret = tool.setExecutable(true);
			}else{
				ret = true;
			}
			
		}
		return ret;
		
	}
	
	public static String getHarmonyJdk(){
		 // 判断操作系统是 Windows
		if (Util.GetOSName().indexOf("win") >= 0) {
			// 获取环境变量
			String sdkpath = System.getenv("DevEco Studio");
			// == compares references, so an empty string only fails later, when the path is
			// resolved.
			if (sdkpath == null || sdkpath == "") {
				Logger.LogError("DevEco Studio not find ,please check !");
				Logger.LogInfo("DevEco Studio not find ,please check !");
				return null;
			}
			// 按分号分割为多个字符串
			String[] sdkpaths = sdkpath.split(";");
			for (String path : sdkpaths) {
				// 将路径转换为 Path 对象
				Path DevEcoDirectory = Paths.get(path).getParent();
				String java_home = Paths.get(DevEcoDirectory.toString(), "tools", "openjdk", "bin").toString();
				// 检查路径是否存在
				if (!FileOperation.CheckDirectory(java_home)) {
					Logger.LogError(java_home + " is not Directory , please check !");
					Logger.LogInfo(java_home + " is not Directory , please check !");
					return null;
				}
				// 检查 Java 可执行文件是否存在
				if (FileOperation.fileExists(Paths.get(java_home, "java").toString()) ||
						FileOperation.fileExists(Paths.get(java_home, "java.exe").toString())) {
					return java_home;
				} else {
					Logger.LogError("Path " + java_home + " not find java , please check !");
					Logger.LogInfo("Path " + java_home + " not find java , please check !");
					continue;
				}
			}
		} else if (Util.GetOSName().indexOf("linux") >= 0) {
			// 获取环境变量
			String sdkpath = System.getenv("DevEco_Studio");
			if (sdkpath == null || sdkpath == "") {
				Logger.LogError("DevEco_Studio not find ,please check !");
				Logger.LogInfo("DevEco_Studio not find ,please check !");
				return null;
			}
			// 按分号分割为多个字符串
			String[] sdkpaths = sdkpath.split(";");
			for (String path : sdkpaths) {
				// 将路径转换为 Path 对象
				Path DevEcoDirectory = Paths.get(path).getParent();
				String java_home = Paths.get(DevEcoDirectory.toString(), "tools", "openjdk", "bin").toString();
				// 检查路径是否存在
				if (!FileOperation.CheckDirectory(java_home)) {
					Logger.LogError(java_home + " is not Directory , please check !");
					Logger.LogInfo(java_home + " is not Directory , please check !");
					return null;
				}
				// 检查 Java 可执行文件是否存在
				if (FileOperation.fileExists(Paths.get(java_home, "java").toString())) {
					return java_home;
				} else {
					Logger.LogError("Path " + java_home + " not find java , please check !");
					Logger.LogInfo("Path " + java_home + " not find java , please check !");
					continue;
				}
			}
		} else if (Util.GetOSName().indexOf("mac") >= 0) {
			// 先检查默认安装路径
			String java_home = "/Applications/DevEco-Studio.app/Contents/tools/openjdk/Contents/Home/bin";
			if (FileOperation.fileExists(Paths.get(java_home, "java").toString())) {
				return java_home;
			}
			Logger.LogError("Path " + java_home + " not find java , please check !");
			Logger.LogInfo("Path " + java_home + " not find java , please check !");
			// 获取环境变量
			String sdkpath = System.getenv("DevEco_Studio");
			if (sdkpath == null || sdkpath == "") {
				Logger.LogError("DevEco_Studio not find ,please check !");
				Logger.LogInfo("DevEco_Studio not find ,please check !");
				return null;
			}
			// 按分号分割为多个字符串
			String[] sdkpaths = sdkpath.split(";");
			for (String path : sdkpaths) {
				// 将路径转换为 Path 对象
				Path DevEcoDirectory = Paths.get(path).getParent();
				java_home = Paths.get(DevEcoDirectory.toString(), "tools", "openjdk", "bin").toString();
				// 检查路径是否存在
				if (!FileOperation.CheckDirectory(java_home)) {
					Logger.LogError(java_home + " is not Directory , please check !");
					Logger.LogInfo(java_home + " is not Directory , please check !");
					return null;
				}
				// 检查 Java 可执行文件是否存在
				if (FileOperation.fileExists(Paths.get(java_home, "java").toString())) {
					return java_home;
				} else {
					Logger.LogError("Path " + java_home + " not find java , please check !");
					Logger.LogInfo("Path " + java_home + " not find java , please check !");
					continue;
				}
			}
		}
		return null;
	}
	
	public static boolean Hapsign(String hap_path,String mode,String privatekey,String keystore,String keystorepasswd,String keyaliaspasswd,String certpath,String profile){
		boolean bret = false;
		// Whatever mode is passed in, it is replaced with "localjks".
		mode = "localjks";
		String hap_out_path = hap_path+"_sign.hap";
		String signtoolpath = Util.GetToolPath() + File.separator + "hapsigntoolv2.jar";
		if (!FileOperation.fileExists(signtoolpath)) {
			Logger.LogInfo("the hapsigntoolv2.jar file doesn't exist! please check tool directory");
			return false;
		}
		
		if (privatekey == null || privatekey.isEmpty()) {
			Logger.LogInfo("privatekey is null!please check config.ini");
			Logger.LogError("privatekey is null!please check config.ini");
			return false;
		}
		
		if (keystore == null || keystore.isEmpty()) {
			Logger.LogInfo("keystore is null!please check config.ini");
			Logger.LogError("keystore is null!please check config.ini");
			return false;
		}
		
		if (keystorepasswd == null || keystorepasswd.isEmpty()) {
			Logger.LogInfo("keystorepasswd is null!please check config.ini");
			Logger.LogError("keystorepasswd is null!please check config.ini");
			return false;
		}
		
		if (keyaliaspasswd == null || keyaliaspasswd.isEmpty()) {
			Logger.LogInfo("keyaliaspasswd is null!please check config.ini");
			Logger.LogError("keyaliaspasswd is null!please check config.ini");
			return false;
		}
		
		if (certpath == null || certpath.isEmpty()) {
			Logger.LogInfo("certpath is null!please check config.ini");
			Logger.LogError("certpath is null!please check config.ini");
			return false;
		}
		
		if (profile == null || profile.isEmpty()) {
			Logger.LogInfo("profile is null!please check config.ini");
			Logger.LogError("profile is null!please check config.ini");
			return false;
		}

		ArrayList<String> cmdLine = new ArrayList<String>();
		String harmonyjdkpath = getHarmonyJdk();
		if(harmonyjdkpath == null){
			return false;
		}
		cmdLine.add(harmonyjdkpath + File.separator + "java");
		cmdLine.add("-jar");
		cmdLine.add(signtoolpath);
		cmdLine.add("sign");
		cmdLine.add("-mode");
		cmdLine.add(mode);
		cmdLine.add("-privatekey");
		cmdLine.add(privatekey);
		cmdLine.add("-inputFile");
		cmdLine.add(hap_path);
		cmdLine.add("-outputFile");
		cmdLine.add(hap_out_path);
		cmdLine.add("-signAlg");
		cmdLine.add("SHA256withECDSA");
		cmdLine.add("-keystore");
		cmdLine.add(keystore);
		cmdLine.add("-keystorepasswd");
		cmdLine.add(keystorepasswd);
		cmdLine.add("-keyaliaspasswd");
		cmdLine.add(keyaliaspasswd);
		cmdLine.add("-certpath");
		cmdLine.add(certpath);
		cmdLine.add("-profile");
		cmdLine.add(profile);
		cmdLine.add("-profileSigned");
		cmdLine.add("1");
		
		ArrayList<String> output = RunCommandThread(cmdLine.toArray(new String[cmdLine.size()]));
		
		// Lines containing ERROR are logged, and the first "sign success" line ends the method
		// with true. The signed file is written as hap_path plus "_sign.hap".
		for (int j = 0; j < output.size(); j++) {

			String line = output.get(j);
			if(line.indexOf("ERROR") != -1){
				Logger.LogError("hapsigntoolv2.jar "+ line);
			}
			if(line.indexOf("sign success") != -1){
				Logger.LogError("hap sign success !");
				return true;
			}
		}
		
		return bret;
	}
}
