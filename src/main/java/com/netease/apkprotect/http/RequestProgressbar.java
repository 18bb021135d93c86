package com.netease.apkprotect.http;

import com.netease.apkprotect.Logger;
import com.lanbeno.is.nos.core.MultipartRequestEntityProgress;

/**
 * 私有化上传下载的进度输出
 */
public class RequestProgressbar implements MultipartRequestEntityProgress.ProgressListener {
    private final String name;
    private long lastPercent = -10;

    public RequestProgressbar(String name) {
        this.name = name;
    }

    @Override
    public void transferred(long num, long total) {
        long percent = (total > 0) ? num * 100 / total : 100;
        if (percent / 10 != lastPercent / 10) {
            lastPercent = percent;
            Logger.LogInfoSub(name + " " + percent + "%");
        }
    }
}
