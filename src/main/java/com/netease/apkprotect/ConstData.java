/*
 * Fixed names and the update endpoint used to locate and refresh the protection jar.
 */
package com.netease.apkprotect;

public class ConstData {
	
	public static final String BIN_DIR = "ProtectBin";  // nhp jar 包路径
	
	public static final String NHP_JAR_FILENAME = "NHPProtect-exe.jar";
	
	public static final String UPDATE_URL_RELEASE_HOST = "http://tools.vendor.example/api/v1/client/commonTool?version=1";// 该地址返回jar包更新信息
	
	/**
	 * Not final, unlike the constant it copies; RequestJarInfo.getURL falls back to it.
	 */
	public static String UPDATE_URL = ConstData.UPDATE_URL_RELEASE_HOST;
	
}
