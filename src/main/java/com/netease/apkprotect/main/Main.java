package com.netease.apkprotect.main;

import com.netease.apkprotect.AnalyseCmdLine;
import com.netease.apkprotect.Logger;
import com.netease.apkprotect.http.NetWork;
import com.netease.apkprotect.util.ApkInfo;
import com.netease.apkprotect.util.Util;

/**
 * NHPProtect-exe.jar 入口：启动器以 java -jar ProtectBin/NHPProtect-exe.jar -yunconfig -input xxx.apk 调用
 */
public class Main {
    public static final String VERSION = "4.3.0.3";

    public static void main(String[] args) {
        new Logger(null, false);
        AnalyseCmdLine cmdLine = new AnalyseCmdLine();
        if (!cmdLine.Analyse(args)) {
            System.exit(1);
        }
        ConstInit.GLOBAL_CMDLINE = cmdLine;
        String packageName = ApkInfo.GetApkName(cmdLine.input, cmdLine);
        new Logger(packageName, false);
        Util.checkConnect();
        String url = Constants.getURL();
        if (cmdLine.GetConfig().get("private") != null) {
            ConstInit.IS_PRIVATE = true;
            Constants.VALIDATE_APPKEY_URL = Constants.PRIVATE_VALIDATE_APPKEY_URL;
            url = new Constants().getHTTPURL();
        }
        if (!NetWork.ValidateAppKeyconst(cmdLine.appkey, packageName, url, 1, VERSION)) {
            NetWork.UploadFailInfo(url, NetWork.GetRequestId(), 0);
            System.exit(1);
        }
        NetWork.SetMiniapk(cmdLine.input);
        String out = NetWork.WrapApkFromHttp(cmdLine.input, cmdLine.yunconfig ? NetWork.defaultArgs : "", 1, url, cmdLine);
        if (out == null) {
            Logger.LogInfo("Protect failed!");
            System.exit(1);
        }
        Logger.LogInfo("Protected apk: " + out);
        System.exit(0);
    }
}
