/*
 * Routes console messages by level and appends errors to a per-package text file in a Log folder
 * beside the jar. All state is static. The constructor sets the file path and flushes any messages
 * that setCacheLog buffered before a path existed. In clienttool mode the info-style console
 * methods print nothing, while LogError echoes its message to stdout instead.
 */
package com.netease.apkprotect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import com.netease.apkprotect.util.Util;

public class Logger {
	private static boolean mIsDebug = false;
	private static String log_path = null;
	private static File log_file = null;
	private static String name = null;
	private static boolean clienttool = false;
	private static ArrayList<String> cache_log = new ArrayList<String>();	// 日志文件创建前的日志
	public static final String LAUNCHER_LOG_NAME = "NHPLauncher";
	
	public Logger( String packagename , boolean input_clienttool) {
		String log_dir = Util.GetJarPath() + File.separator + "Log" + File.separator;
		File files = new File(log_dir);
		// mkdir creates only one level, so Log is made directly under the jar directory.
		if (!files.exists() && !files.isDirectory()) {
			files.mkdir();
		}
		name = packagename;
		clienttool = input_clienttool;
		
		// An empty package name gets a fixed fallback, e.g. the path becomes <jar
		// dir>/Log/Unkown_Apk_Name.txt.
		if (StringUtils.isEmpty(name)) {
			name = "Unkown_Apk_Name";
		}
		
		log_path = log_dir + name + ".txt"; 
		
		log_file = new File(log_path);
		// Buffered messages are replayed in arrival order and then cleared, so lines sent through
		// setCacheLog before construction reach the file.
		for (String msg : cache_log) {
			WriteToLog(msg);
		}
		cache_log.clear();
	}

	/**
	 * 输出信息，clienttool模式下不输出
	 * 
	 * @param msg
	 *            要输出的字符串
	 */
	public static void LogInfo(String msg) {
		if (!clienttool) {
			System.out.print("[I] ");
			System.out.println(msg);
		}
	}

	public static void LogInfoSub(String msg) {
		if (!clienttool) {
			System.out.print("[I]     ");
			System.out.println(msg);
		}
	}

	/**
	 * 写入日志文件，日志文件还没创建时先缓存
	 */
	public static void setCacheLog(String msg) {
		// A null path means no Logger has been constructed yet.
		if (log_path == null) {
			cache_log.add(msg);
		} else {
			WriteToLog(msg);
		}
	}

	public static void LogColorInfo(String msg) {
		if (!clienttool) {
			System.out.print("[I] ");
			System.out.print(Color.YELLOW);
			System.out.println(msg);
			System.out.print(Color.RESET);
		}
	}

	public static void LogOutput(String msg) {
		if (!clienttool) {
			System.out.println(msg);
		}
	}

	/**
	 * 输出信息，只有在debug模式下有效
	 * 
	 * @param msg
	 *            要输出的字符串
	 */
	public static void LogDebug(String msg) {
		if (!mIsDebug)
			return;
		System.out.print("[D] ");
		System.out.println(msg);
	}

	/**
	 * 输出警告信息
	 * 
	 * @param msg
	 *            要输出的字符串
	 */
	public static void LogWarn(String msg) {
		System.out.print("[W] ");
		System.out.println(msg);
	}

	/**
	 * 输出错误信息并写入日志文件
	 * 
	 * @param msg
	 *            要输出的字符串
	 */
	public static void LogError(String msg) {
		// A message reaches stderr only in debug mode and stdout only in clienttool mode, but it
		// is always handed to WriteToLog.
		if (mIsDebug) {
			System.err.println("[E] " + msg);
		}
		if (clienttool) {
			System.out.print("[I] ");
			System.out.println(msg);
		}
		WriteToLog(msg);
	}

	/**
	 * 是否输出debug信息
	 * 
	 * @param bSet
	 *            是否输出debug信息
	 */
	public static void setDebug(boolean bSet) {
		mIsDebug = bSet;
	}

	private static void WriteToLog(String msg) {
		try {
			System.getProperty("file.encoding");
			// The file is opened in append mode and closed for every message, so lines from
			// earlier runs are kept. IOExceptions are ignored.
			OutputStreamWriter oStreamReader = new OutputStreamWriter(new FileOutputStream(log_path, true), "utf-8");
			
			// Each line has the form "[E] name_timestamp  msg" and ends with CRLF on every
			// platform.
			oStreamReader.write("[E] " + name + "_" + Util.refFormatNowDate() + "  " + msg + "\r\n");
			
			oStreamReader.close();

		} catch (IOException e) {
		}
	}
	
	public static String GetLogPath() {
		return log_path;
	}

	/**
	 * 启动器(NHPProtect.jar)的日志，位于ProtectBin上一级目录的Log下
	 */
	public static String getLauncherLogPath() {
		// Takes the parent of the jar directory, e.g. a jar directory of /opt/tool/bin gives
		// /opt/tool/Log/NHPLauncher.txt.
		return new File(Util.GetJarPath()).getParent() + File.separator + "Log" + File.separator + LAUNCHER_LOG_NAME + ".txt";
	}
}
