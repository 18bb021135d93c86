/*
 * Gson target for the decoded update response and the cache file.
 */
package com.netease.apkprotect;

public class UpdateInfo {
    public int code;
    public String versionName;
    public String jarUrl;
    public String jarHash;
    public String updateDesc;
}
