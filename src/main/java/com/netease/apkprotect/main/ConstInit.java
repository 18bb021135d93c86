package com.netease.apkprotect.main;

import com.netease.apkprotect.AnalyseCmdLine;

public class ConstInit {
    public static AnalyseCmdLine GLOBAL_CMDLINE = null;
    public static boolean IS_PRIVATE = false;   // 私有化部署（config.ini 有 [private]）
}
