/*
 * Declares an empty utility class with no fields or methods.
 */
package com.netease.apkprotect.util;

public class FileProcess {
}
