/*
 * Decides which local protection jar to run, refreshing it from an update service when needed.
 * getNHPJarPath fetches and decodes the update response and falls back to an existing jar when the
 * service fails. It then compares the response with the cache file to decide whether to download.
 * A download goes to a temporary file and replaces the jar only when its MD5 matches the
 * advertised hash. putLocalCache and readLocalCache share cache.data in the jar directory, and
 * both pass its bytes through Encry.xorEnc.
 */
package com.netease.apkprotect;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.netease.apkprotect.util.Encry;
import com.netease.apkprotect.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class RequestJarInfo {
	
    /**
     * Computed once, at class load, from the jar directory. The file holds an update response
     * stored by putLocalCache.
     */
    public static final String LOCAL_CACHE_FILE = nhpJarDir() + File.separator + "cache.data";//缓存的请求响应文件
 
    public static String getNHPJarPath() {
        
        // Up to five attempts, and the loop ends as soon as a body arrives. Each failure sleeps
        // three seconds, e.g. five refused connections add about 15 seconds of waiting.
        int times = 5;
        String updateJson = null;
        while (times > 0 && updateJson == null) {
            --times;
            String update_url = getURL();
            
            try {
                // connectTimeout is in milliseconds, so each attempt may wait up to 60 seconds to
                // connect.
                updateJson = HttpRequest.get(update_url)
                                     .accept("application/json")
                                     .connectTimeout(60000)
                                     .body("utf-8");
                if (updateJson == null) {
                    Logger.LogError("response retry times:" + times);
                    Thread.sleep(3000);
                }
            } catch (Exception e){
                // Exceptions are caught per attempt, so a network error uses up one retry instead
                // of ending the loop.
                String errorMessage = e.getMessage() + " ==> " + update_url;
                Logger.LogInfo(errorMessage);
                Logger.LogError(errorMessage);
                try {
                    Thread.sleep(3000);
                } catch (Exception ee) {
                    Logger.LogError("response retry sleep error:" + e.getMessage());
                }
            }
        }
        
        String nhpJarFilePath = nhpJarFilePath();
        // If no response arrives after all retries, a jar left from an earlier run is still used;
        // null is returned only when no jar exists.
        if (StringUtils.isEmpty(updateJson)) {
            Logger.LogError("get jar update info return null!");
            if (FileHepler.isFileExists(nhpJarFilePath)) {
                return nhpJarFilePath;
            } else {
                return null;
            }
        }
        // A decode failure returns null even when a local jar exists, unlike the network and
        // status-code failures.
        String decodeInput = Encry.decUpdateInfo(updateJson);
        if (decodeInput == null) {
            String decInfo = "Request jar info decrypt return null";
            Logger.LogInfo(decInfo);
            Logger.LogError(decInfo);
            return null;
        } 
        UpdateInfo updateInfoResult = new Gson().fromJson(decodeInput, UpdateInfo.class);
        // Any code other than 200 inside the decoded JSON is handled like a service failure and
        // falls back to the local jar.
        if (updateInfoResult.code != 200) {
            String decInfo = "Request jar info failure with code:" + updateInfoResult.code;
            Logger.LogInfo(decInfo);
            Logger.LogError(decInfo);
            if (FileHepler.isFileExists(nhpJarFilePath)) {
                return nhpJarFilePath;
            } else {
                return null;
            }
        }

        // 读取本地缓存请求文件结果
        UpdateInfo updateInfoLocalCache = readLocalCache();
              
        // 判断是否需要下载jar
        boolean downloadJarFile = downloadJarEnabled(updateInfoLocalCache, updateInfoResult);
        
        // 需要更新jar文件
        if (downloadJarFile) {
            Logger.LogInfo("Download jar start...");
            // If this request is not OK, nothing is downloaded and the method falls through to the
            // existing-jar check.
            HttpRequest request = HttpRequest.get(updateInfoResult.jarUrl);
            if (request.ok()) {
                File file = new File(nhpJarDir(), ConstData.NHP_JAR_FILENAME);
                // Receiving into a .tmp file keeps a partial or mismatched download from
                // overwriting the working jar.
                File tmpFile = new File(nhpJarDir(), ConstData.NHP_JAR_FILENAME + ".tmp");
                try {
                    request.receive(tmpFile);
                    String downloadMd5;
                    InputStream in = new FileInputStream(tmpFile);
                    try {
                        downloadMd5 = DigestUtils.md5Hex(in);
                    } finally {
                        in.close();
                    }
                    // The jar is copied only when the service supplied a hash and it equals the
                    // MD5 of the received bytes. An empty hash therefore rejects every download.
                    if (!StringUtils.isEmpty(updateInfoResult.jarHash) && updateInfoResult.jarHash.equals(downloadMd5)) {
                        FileUtils.copyFile(tmpFile, file);
                    } else {
                        Logger.LogError("downloaded jar file hash not match!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The temporary file is deleted whether the copy succeeded, failed the hash
                    // check or threw.
                    tmpFile.delete();
                }
            }
        }

        // The result depends only on whether the jar exists now, so a failed download still
        // returns the older jar.
        return FileHepler.isFileExists(nhpJarFilePath) ? nhpJarFilePath : null;
    }
    
    /**
     * Fifteen days in milliseconds: 15*24*60*60*1000 = 1,296,000,000. The 1000L factor makes the
     * product a long.
     */
    private static final long UPDATE_TIME_LIMIT = 15*24*60*60*1000L;
    
    public static void putLocalCache(String info) {
        try {
            // The JSON is encoded as UTF-8 and passed through Encry.xorEnc before writing, and
            // readLocalCache applies the same call when reading.
            byte[] infoBytes = Encry.xorEnc(info.getBytes("utf-8"));
            FileUtils.writeByteArrayToFile(new File(LOCAL_CACHE_FILE), infoBytes);
        } catch (Exception ioe) {
            Logger.LogError("write request info to cache failure");
            ioe.printStackTrace();
        }
    }
    
    public static UpdateInfo readLocalCache() {
        UpdateInfo updateInfoLocalCache = null;
        try {
            File cacheFile = new File(LOCAL_CACHE_FILE);
            // A missing cache returns null, which downloadJarEnabled treats as a first run.
            if (!cacheFile.exists()) {
                return null;
            }
            // 读取本地缓存并解密
            byte[] infoBytes = FileUtils.readFileToByteArray(cacheFile);//本地缓存的请求响应文件
            byte[] localDecBytes = Encry.xorEnc(infoBytes);
            String localDecString = new String(localDecBytes, "utf-8");
            updateInfoLocalCache = new Gson().fromJson(localDecString, UpdateInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateInfoLocalCache;
    }
    
    /**
     * The order of checks matters. A forced update and a first run both rewrite the cache and
     * download. A missing jar downloads without touching the cache. Otherwise nothing changes
     * until the jar is older than UPDATE_TIME_LIMIT.
     */
    private static boolean downloadJarEnabled(UpdateInfo updateInfoLocalCache, UpdateInfo updateInfoResult) {

       // jar强制更新参数
       if (InputParams.UPDATE_JAR) {
           Logger.LogInfo("InputParams.UPDATE_JAR");
           putLocalCache(new Gson().toJson(updateInfoResult));
           return true;
       }
       
       // 首次初始化Jar
       if (null == updateInfoLocalCache) {
           Logger.LogInfo("Jar Init ...");
           putLocalCache(new Gson().toJson(updateInfoResult));
           return true;
       }
       
       // jar文件不存在则下载
       File nhpJarFile = new File(nhpJarDir(), ConstData.NHP_JAR_FILENAME);
       if (!nhpJarFile.exists()) {
           Logger.LogInfo("jar file not exists");
           return true;
       }
       
       // 间隔时间判断，ms
       File jarExeFile = new File(nhpJarDir(), ConstData.NHP_JAR_FILENAME);
       // Age comes from the jar's last-modified time, e.g. a jar modified 16 days ago exceeds the
       // 15-day limit and is checked against the service.
       long fileUpdateTime = jarExeFile.lastModified();
       
       boolean isDownload = false;
       if ((System.currentTimeMillis() - fileUpdateTime) > UPDATE_TIME_LIMIT) {
           // 版本号判断: 本地缓存和网络请求版本号不一致,更新
           if (!updateInfoLocalCache.versionName.equals(updateInfoResult.versionName)) {
               Logger.LogInfo("update jar file " + updateInfoLocalCache.versionName + " ==> " + updateInfoResult.versionName);
               // The cache is rewritten here, before any download takes place.
               putLocalCache(new Gson().toJson(updateInfoResult));
               isDownload = true;
           } else {
               // With the same version, the local jar's MD5 is compared with the advertised hash,
               // and only a mismatch downloads. A read error leaves isDownload false.
               try (InputStream jarIn = new FileInputStream(nhpJarFilePath())) {
                    // 获取本地jar的md5和服务器md5进行对比
                   //md5一致，不需要更新
                   String nhpJarFileMd5 = DigestUtils.md5Hex(jarIn);
                   if ( !StringUtils.isEmpty(nhpJarFileMd5) &&  nhpJarFileMd5.equals(updateInfoResult.jarHash)) {
                       return false;
                   }
                   //md5不一致，更新
                   isDownload = true;
                   Logger.LogError("jar file hash not Inconsistent!");
               } catch (IOException ioe) {
                   ioe.printStackTrace();
               }
           }
       }
       // False whenever the jar is within the age limit.
       return isDownload;
    }
    
    private static String nhpJarDir() {
        
        return Util.GetJarPath() + File.separator + ConstData.BIN_DIR;
    }
    
    private static String nhpJarFilePath() {
        return Util.GetJarPath() + File.separator + ConstData.BIN_DIR + File.separator + ConstData.NHP_JAR_FILENAME;
    }
    
    /**
     * A test.ini beside the jar may override the endpoint through its UPDATE_URL property. A
     * missing file, an empty value or a load error all fall back to ConstData.UPDATE_URL.
     */
    private static String getURL() {
        Properties prop = new Properties();
        try {
            String testPath = Util.GetJarPath() + File.separator + "test.ini";
            File f = new File(testPath);
            if (!f.exists()) {
                return ConstData.UPDATE_URL;
            }
            InputStream in = new FileInputStream(f);
            prop.load(in);
            in.close();
            String url = prop.getProperty("UPDATE_URL");
            if (!StringUtils.isEmpty(url)) {
                return url;
            }
            return ConstData.UPDATE_URL;
        } catch (Exception e) {
            e.printStackTrace();
            return ConstData.UPDATE_URL;
        }
    }
}
