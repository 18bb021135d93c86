package com.netease.apkprotect;

/**
 * 控制台颜色(ANSI)
 */
public class Color {
	public static final String RESET = "\u001B[0m";
	public static final String YELLOW = "\u001B[33m";
}
