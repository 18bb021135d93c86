package com.netease.apkprotect.util;

import com.lanbeno.is.nos.core.IniFile;

import java.io.FileNotFoundException;

/**
 * config.ini：[appkey] key、[sign] signmod、[operator] userName/userKey、[IpConfig] ip、[nosjar] rangesize、[private] clientServer/fileServer
 */
public class Config extends IniFile {
    private final String configFilePath;

    public Config(String path) throws FileNotFoundException {
        super(path);
        configFilePath = path;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }
}
