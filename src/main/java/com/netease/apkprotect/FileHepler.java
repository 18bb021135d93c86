package com.netease.apkprotect;

import java.io.File;

public class FileHepler {
    
    public static boolean isFileExists(String path) {
        File lastUsedJarFile = new File(path);
        if(lastUsedJarFile.exists()) {
            return true;
        } else {
            return false;
        }
    }
    
}
