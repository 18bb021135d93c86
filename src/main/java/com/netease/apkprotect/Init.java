package com.netease.apkprotect;

public class Init {

	/**
	 * 解析启动器参数并创建启动器日志（加固失败时由加固程序随失败信息上传）
	 */
	public static void init(String[] args) {
		for (String arg : args) {
			if ("-update".equals(arg)) {
				InputParams.UPDATE_JAR = true;
			}
		}
		new Logger(Logger.LAUNCHER_LOG_NAME, false);
	}
}
