package com.netease.apkprotect;

import com.netease.apkprotect.util.Config;
import com.netease.apkprotect.util.FileOperation;
import com.netease.apkprotect.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

/**
 * 解析启动器传入的命令行（-yunconfig -input xxx.apk），读取ProtectBin上一级目录的config.ini
 */
public class AnalyseCmdLine {
    public String input = null;
    public boolean yunconfig = false;        // 使用服务端配置的默认加固参数
    public String appkey = null;
    public String signmod = "0";
    public String u3dabmode = null;
    public ArrayList<String> extend_list = new ArrayList<String>();
    public long UploadTimeOutMin = 60;      // OSS上传超时(单位分钟)
    public boolean localProtect = false;
    private Config config = null;

    public boolean Analyse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-yunconfig")) {
                yunconfig = true;
            } else if (args[i].equals("-input") && i + 1 < args.length) {
                input = new File(args[++i]).getAbsolutePath();  // 输出文件 xxx.apk_out.apk 写在输入文件旁边
            }
        }
        if (input == null || !FileOperation.fileExists(input)) {
            Logger.LogInfo("input file doesn't exist: " + input);
            Logger.LogInfo("Useage: java -jar NHPProtect.jar -yunconfig [options] -input xxx\\xxx\\test.apk ");
            return false;
        }
        Config config = GetConfig();
        if (config == null) {
            Logger.LogInfo("cannot find config.ini: " + GetConfigPath());
            return false;
        }
        Map<String, String> appkeyConfig = config.get("appkey");
        if (appkeyConfig != null) {
            appkey = appkeyConfig.get("key");
        }
        Map<String, String> signConfig = config.get("sign");
        if (signConfig != null && signConfig.get("signmod") != null) {
            signmod = signConfig.get("signmod");
        }
        return true;
    }

    public Config GetConfig() {
        if (config == null) {
            try {
                config = new Config(GetConfigPath());
            } catch (FileNotFoundException e) {
                Logger.LogError("config.ini not found: " + e.getMessage());
            }
        }
        return config;
    }

    private static String GetConfigPath() {
        return Util.GetJarPath() + File.separator + ".." + File.separator + "config.ini";
    }
}
