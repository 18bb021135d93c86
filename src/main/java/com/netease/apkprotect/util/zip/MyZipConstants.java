package com.netease.apkprotect.util.zip;

public interface MyZipConstants {
    int ENDHDR = 22;    // 中央目录结束记录(END header)的长度
}
