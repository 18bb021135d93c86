package com.netease.apkprotect.main;

import com.netease.apkprotect.util.Config;

import java.util.Map;

public class Constants {
    public static final String URL = "https://tools.primary.example";
    public static final String BACKUP_URL = "https://tools.backup.example";
    // 4098: 主地址不可达(Util.checkConnect)，改用备用地址
    public static int status = 0;

    // 私有化部署使用v1校验地址，上传下载走私有文件服务器
    public static String VALIDATE_APPKEY_URL = "/api/v2/client/appkey/validate";
    public static final String PRIVATE_VALIDATE_APPKEY_URL = "/api/v1/client/appkey/validate";
    public static final String NOS_CFG_URL = "/api/v1/client/nos/config/requestid/";
    public static final String REQ_WRAP_URL = "/api/v1/client/wrap";
    public static final String WRAP_STATUS_URL = "/api/v1/client/wrap/status/";
    public static final String UPLOAD_FAIL_INFO = "/api/v1/client/failinfo";

    /** 私有化部署的服务端地址，如 http://host:port */
    public String getHTTPURL() {
        return getPrivateConfig().get("clientServer");
    }

    /** 私有化部署的文件服务器 host:port */
    public String getfileServer() {
        return getPrivateConfig().get("fileServer");
    }

    public static String getURL() {
        if (status == 4098) {
            return BACKUP_URL;
        }
        return URL;
    }

    private static Map<String, String> getPrivateConfig() {
        Config config = ConstInit.GLOBAL_CMDLINE.GetConfig();
        return config.get("private");
    }
}
