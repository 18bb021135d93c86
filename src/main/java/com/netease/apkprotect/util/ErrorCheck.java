/*
 * Declares a public class that has no fields or methods.
 */
package com.netease.apkprotect.util;

public class ErrorCheck {
}
