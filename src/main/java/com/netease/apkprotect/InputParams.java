/*
 * Global flag read by Launcher and the jar download decision.
 */
package com.netease.apkprotect;

public class InputParams {

	public static boolean UPDATE_JAR = false;       // 强制更新jar包
    
}
