package com.netease.apkprotect.main;

public class Constants2 {
    public static final String URL = "https://tools.primary.example";
    public static final String BACKUP_URL = "https://tools.backup.example";
    // 4098: 主地址不可达(Util.checkConnect)，改用备用地址
    public static int status = 0;

    public static String getURL() {
        if (status == 4098) {
            return BACKUP_URL;
        }
        return URL;
    }
}
