/*
 * Wraps File.exists so callers can test a path; directories count as existing too.
 */
package com.netease.apkprotect;

import java.io.File;

public class FileHepler {
    
    public static boolean isFileExists(String path) {
        File file = new File(path);
        if(file.exists()) {
            return true;
        } else {
            return false;
        }
    }
    
}
