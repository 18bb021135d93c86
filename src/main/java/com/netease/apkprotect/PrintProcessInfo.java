/*
 * A thread that copies one child-process stream to the launcher console, line by line. Launcher
 * starts one for stdout and one for stderr. The stderr reader first sleeps 1.5 seconds, so normal
 * output tends to appear before errors. Each line is also checked for the JVM's corrupt-jar
 * message, which prints a hint to rerun with -update.
 */
package com.netease.apkprotect;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

class PrintProcessInfo extends Thread {
	private InputStream inputStream = null;
	private String type = "infoOutput";
	

	public PrintProcessInfo(InputStream inputStream , String type) {
		this.inputStream = inputStream;
		this.type = type;
		
	}

	@Override
	public void run() {
		if (inputStream == null) {
			return;
		}
		String line;
		try {
			if (this.type.equals("error")) {
				// 错误流延迟输出
				Thread.sleep(1500);
			}
			
			InputStreamReader isr = new InputStreamReader(inputStream);
			BufferedReader br = new BufferedReader(isr);

			while ((line = br.readLine()) != null) {
				
				if (line.contains("Invalid or corrupt jarfile")) {
					Logger.LogColorInfo(
							"检测到jar包损坏, 请在输入下面命令行更新jar包再加固 \n\n" + 
							"    java -jar NHPProtect.jar -update " + "\n\n    ");
				}
				
				// stdout lines are printed bare through LogOutput, and any other type gets the [I]
				// prefix.
				if (this.type.equals("infoOutput")) {
					Logger.LogOutput(line);	
				} else {
					Logger.LogInfo(line);
				}
			}
			
		} catch (Exception e) {
			Logger.LogError(e.getMessage());
		}
	}
	
	private void outputInput() {
		
	}

}
