/*
 * Null-safe emptiness check: true for null or a zero-length string.
 */
package com.netease.apkprotect.util;

public class StringUtils
{
    public static boolean isEmpty(String s)
    {
        return (null == s) || (s.length() == 0);
    }
}
