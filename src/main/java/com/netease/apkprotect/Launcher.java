/*
 * Entry point that initialises from the arguments and makes sure a local protection jar exists
 * through RequestJarInfo. It then runs that jar as a child process with the same arguments. Two
 * PrintProcessInfo threads drain the child's stdout and stderr while the launcher waits for the
 * exit code. With the force-update flag set, the run stops right after the download step, and no
 * child is started.
 */
package com.netease.apkprotect;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;

public class Launcher {
	
	public static final String LAUNCHER_VERSION = "4.3.0.3";

	public static void main(String[] args) {
		if (args.length < 1) {
			Logger.LogInfo("Invalid arguments!");
			Usage();
			return;
		}
		// 初始化参数
		Init.init(args);
		// 下载jar包
		String nhp_jar_path = RequestJarInfo.getNHPJarPath();
		if (StringUtils.isEmpty(nhp_jar_path)) {
		    String get_protect_jar_failure = "Get jar info failure";
		    Logger.LogInfo(get_protect_jar_failure);
		    Logger.LogError(get_protect_jar_failure);
			return;
		}
		if (InputParams.UPDATE_JAR) {//强制更新jar确保执行完就返回
			Logger.LogInfo("Update Finish !");
			return;
		}
		
		Logger.LogError("launcher_version :" + LAUNCHER_VERSION);		
		String[] cmd = { "java", "-jar", nhp_jar_path };
		// The jar path comes first and the original arguments are appended, so the child gets
		// exactly what the launcher received.
		cmd = ArrayUtils.addAll(cmd, args);
		try {
			java.lang.Runtime rt = java.lang.Runtime.getRuntime();
			final Process proc = rt.exec(cmd, null, new File("."));

			
			final PrintProcessInfo infoPrint = new PrintProcessInfo(proc.getInputStream() , "infoOutput");
			infoPrint.start();
			final PrintProcessInfo errorPrint = new PrintProcessInfo(proc.getErrorStream() , "error");
			errorPrint.start();
			
			int exitValue = proc.waitFor();
			
			if (exitValue == 0) {
				Logger.LogInfo("Protect finish!");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.LogDebug("launcher error");
		}
	}
	
	private static void Usage() {
		Logger.LogInfo("Useage: java -jar NHPProtect.jar -yunconfig [options] -input xxx\\xxx\\test.apk ");
	}
	
	
}
