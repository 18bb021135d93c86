/*
 * Command-line entry that parses key=value arguments, sets the environment endpoints from the
 * profile, validates the arguments and then runs one upload or download through NosService,
 * reporting the outcome as a Result. fileOp does the work and returns the Result. main prints it
 * with printResult after a delimiter line and then exits. The public static endpoint and
 * range-size fields are shared state that fileOp overwrites on every call, so they hold the values
 * of the latest call. NosService is created only after validateArgs passes, and its transfer
 * manager is shut down in the finally block.
 */
package com.lanbeno.is.nos.core;

import com.alibaba.fastjson.JSON;
import com.netease.cloud.services.nos.transfer.model.UploadResult;
import com.lanbeno.is.nos.constant.PackNosActionEnum;
import com.lanbeno.is.nos.constant.PackNosBucketTypeEnum;
import com.lanbeno.is.nos.logging.LogConfig;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * nos.jar 文件上传下载入口
 */
public class SaasNosMain {
    private static final Logger logger = Logger.getLogger(SaasNosMain.class);

    /**
     * Printed on its own line just before the JSON result, so a calling process can find where the
     * result starts in mixed console output.
     */
    private static final String delemiter = "--(^_^)--nos-cloudsafe-result:\r\n";
    /**
     * fileOp and validateArgs compare action values case-sensitively, so "Upload" fails validation
     * with "action error".
     */
    private static final String download = "download";
    private static final String upload = "upload";
    
    /**
     * These are the auth endpoints for each profile, and fileOp copies one of them into AUTH_URL.
     * online, qa and test are chosen by name, and any other or missing profile gets the dev URL.
     */
    public static String AUTH_URL_DEV = "http://10.219.160.170:9192/api/v1/client/nos/auth";
    public static String AUTH_URL_TEST = "http://client-test.example/api/v1/client/nos/auth";
    public static String AUTH_URL_QA = "http://client-qa.example/api/v1/client/nos/auth";
    public static String AUTH_URL_ONLINE = "http://clienttool.example/api/v1/client/nos/auth";

    /**
     * fileOp reassigns this on every call, so the initial test URL holds only until the first
     * call.
     */
    public static volatile String AUTH_URL = SaasNosMain.AUTH_URL_TEST;

    /**
     * fileOp fills PUB_SERVER and PROXY_SERVER from the profile, while CDN_SERVER is never
     * assigned in this class.
     */
    public static volatile String PUB_SERVER = "";
    public static volatile String PROXY_SERVER = "";
    public static volatile String CDN_SERVER = "";

    /**
     * The download range size in megabytes, replaced on every fileOp call with the value from
     * parseRangeSize.
     */
    public static volatile int RANGE_SIZE_MB = 100;

    public static final String VERSION = "3.0.25";

    /**
     * Transfer failures never escape as exceptions. A validation problem, or the message of any
     * exception thrown inside the try block, goes into the Result's msg. success is set only when
     * an upload returns a non-blank key or a download yields a file that exists.
     */
    public static Result fileOp(String[] args) {
        LogConfig.init();
        logger.info(String.format("nos-cloudsafe[%s] sdk begin...", SaasNosMain.VERSION));
        Result result = new Result();
        String bucketName = null;
        String pubBucket = null;
        String accessKey = null;
        String action = null;
        String file = null;
        String requestId = null;
        String appId = null;
        String downloadFile = null;
        String downloadKey = null;
        String profile = null;
        String configFile = "";
        String isProxyHttp = "";
        // These defaults apply when an argument is absent or cannot be parsed: bucketType is 0 and
        // the upload timeout value passed to NosService is 60.
        Integer bucketType = 0;
        Long ossUploadTimeOutMin = 60L;

        // Each argument is matched by case-insensitive prefix, the first matching branch wins, and
        // a repeated key keeps its last value. Arguments that match no prefix are ignored. For
        // example, "bucketType=1" does not start with "bucket=", so it reaches the bucketType
        // branch.
        if (ArrayUtils.getLength(args) > 0) {
            for (String arg : args) {
                if (StringUtils.startsWithIgnoreCase(arg, "bucket=")) {
                    bucketName = StringUtils.substringAfter(arg, "bucket=");
                } else if (StringUtils.startsWithIgnoreCase(arg, "accessKey=")) {
                    accessKey = StringUtils.substringAfter(arg, "accessKey=");
                } else if (StringUtils.startsWithIgnoreCase(arg, "file=")) {
                    file = StringUtils.substringAfter(arg, "file=");
                } else if (StringUtils.startsWithIgnoreCase(arg, "action=")) {
                    action = StringUtils.substringAfter(arg, "action=");
                } else if (StringUtils.startsWithIgnoreCase(arg, "downloadFile=")) {
                    downloadFile = StringUtils.substringAfter(arg, "downloadFile=");
                } else if (StringUtils.startsWithIgnoreCase(arg, "downloadKey=")) {
                    downloadKey = StringUtils.substringAfter(arg, "downloadKey=");
                } else if (StringUtils.startsWithIgnoreCase(arg, "appId=")) {
                    appId = StringUtils.substringAfter(arg, "appId=");
                } else if (StringUtils.startsWithIgnoreCase(arg, "requestId=")) {
                    requestId = StringUtils.substringAfter(arg, "requestId=");
                } else if (StringUtils.startsWithIgnoreCase(arg, "profile=")) {
                    profile = StringUtils.substringAfter(arg, "profile=");
                } else if (StringUtils.startsWithIgnoreCase(arg, "configFile=")) {
                    configFile = StringUtils.substringAfter(arg, "configFile=");
                } else if (StringUtils.startsWithIgnoreCase(arg, "isProxyHttp=")) {
                    isProxyHttp = StringUtils.substringAfter(arg, "isProxyHttp=");
                } else if(StringUtils.startsWithIgnoreCase(arg, "bucketType")){
                    String tStr = StringUtils.substringAfter(arg, "bucketType=");
                    if(StringUtils.isNotBlank(tStr)){
                    	try {
							bucketType = Integer.valueOf(tStr);
						} catch (Exception e) {
							
						}
                    }
                } else if(StringUtils.startsWithIgnoreCase(arg, "pubBucket")){
                	pubBucket = StringUtils.substringAfter(arg, "pubBucket=");
	            } else if(StringUtils.startsWithIgnoreCase(arg, "ossUploadTimeOutMin")){
	                String ossUploadTimeOutMinStr = StringUtils.substringAfter(arg, "ossUploadTimeOutMin=");
	                if(StringUtils.isNotBlank(ossUploadTimeOutMinStr)){
	                 	try {
	 						ossUploadTimeOutMin = Long.valueOf(ossUploadTimeOutMinStr);
	 					} catch (Exception e) {
	 						
	 					}
	                 }
	            }
            }
        }

        // This runs before validation, so RANGE_SIZE_MB is updated even when the arguments are
        // later rejected.
        RANGE_SIZE_MB = parseRangeSize(configFile);

        // Profile matching ignores case. A null or unknown profile gets the dev auth URL together
        // with the test publish server.
        if (StringUtils.equalsIgnoreCase(profile, "online")) {
            AUTH_URL = AUTH_URL_ONLINE;
            PUB_SERVER = "http://pub-online.example";
        } else if (StringUtils.equalsIgnoreCase(profile, "qa")) {
            AUTH_URL = AUTH_URL_QA;
            PUB_SERVER = "http://pub-qa.example";
        } else if (StringUtils.equalsIgnoreCase(profile, "test")) {
            AUTH_URL = AUTH_URL_TEST;
            PUB_SERVER = "http://pub-test.example";
        } else {
            AUTH_URL = AUTH_URL_DEV;
            PUB_SERVER = "http://pub-test.example";
        }

        // Only "online" has its own proxy URL; qa and every other profile share the same one.
        if (StringUtils.equalsIgnoreCase(profile, "online")) {
            PROXY_SERVER = "http://proxy.example/api/v1/getcndnos?";
        } else if (StringUtils.equalsIgnoreCase(profile, "qa")) {
            PROXY_SERVER = "https://proxy-test.example/proxy/dc/test/api/v1/getcndnos?";
        } else {
            PROXY_SERVER = "https://proxy-test.example/proxy/dc/test/api/v1/getcndnos?";
        }
        PackNosBucketTypeEnum bucketTypeEnum = PackNosBucketTypeEnum.fromType(bucketType);
        NosService nosService = null;
        try {
            // Any exception from building the service or running the transfer is caught below, and
            // its message is stored in the result.
            if (validateArgs(result, bucketName, accessKey, action, file, requestId, appId, downloadFile, downloadKey)) {
                if (StringUtils.equals(action, upload)) {
                	nosService = new NosService(bucketTypeEnum, pubBucket, bucketName, accessKey, requestId, PackNosActionEnum.UPLOAD_BY_CLIENT, ossUploadTimeOutMin.longValue());
                    File uploadFile = new File(file);
                    // The object key is appId, a slash, a random UUID and the original extension.
                    // For example, appId "A" with file "D:\21m.zip" gives "A/<uuid>.zip". A name
                    // with no dot, such as "README", gets no extension because substringAfterLast
                    // returns an empty string.
                    String fileName = appId + "/" + UUID.randomUUID().toString();
                    String suffix = StringUtils.substringAfterLast(uploadFile.getName(), ".");
                    if (StringUtils.isNotBlank(suffix)) {
                        fileName = fileName + "." + suffix;
                    }
                    UploadResult uploadResult = nosService.upload(fileName, uploadFile);
                    // On success the Result's file is the key returned by the upload, not the
                    // local path.
                    if (uploadResult != null && StringUtils.isNotBlank(uploadResult.getKey())) {
                        result.setSuccess(true);
                        result.setFile(uploadResult.getKey());
                    }
                } else if (StringUtils.equals(action, download)) {
                	// The service is created on both download paths, so the finally block shuts
                	// down its transfer manager in either case.
                	nosService = new NosService(bucketTypeEnum, pubBucket, bucketName, accessKey, requestId, PackNosActionEnum.DOWNLOAD_BY_CLIENT);
                    File path = null;
                    // The proxy path is taken only for the exact lowercase "yes". It is a static
                    // call through PROXY_SERVER that uses pubBucket.
                    if("yes".equals(isProxyHttp)){
                    	path = NosService.downloadByRangeByHttp(downloadFile, downloadKey, PROXY_SERVER, pubBucket);
                    } else {
                    	path = nosService.downloadByRange(downloadFile, downloadKey);
                    }
                    // A returned File that does not exist on disk counts as failure, and success
                    // is not set.
                    if (path != null && path.exists()) {
                        result.setSuccess(true);
                        result.setFile(path.getAbsolutePath());
                    }
                } 
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            // An exception with a null or empty message gets fixed fallback text, so msg is never
            // empty after a caught failure.
            result.setMsg((msg == null || msg.isEmpty()) ? "Unexcept error occur!" : msg);
        } finally {
            // Shuts down the transfer threads so the JVM can exit, after a failed transfer too.
            // This is reached with a service only after validation has passed.
            if (nosService != null) {
                nosService.getNosClientFactory().getTransferManager("").shutdownNow();
            }
        }

        return result;
    }

    /**
     * Reads rangesize from the nosjar section of the INI file. It keeps 100 when the path is blank
     * or reading throws, and otherwise takes whatever getInt returns, with 100 as its default.
     * Negative values become 100, while 0 passes through. For example, rangesize=-5 logs and
     * returns 100.
     */
    private static int parseRangeSize(String configFile) {
        int rangeSize = 100;
        if (StringUtils.isNotBlank(configFile)) {
            try {
                IniFile ini = new IniFile(configFile);
                if (ini != null) {
                    rangeSize = ini.getInt("nosjar", "rangesize", 100);
                }
            } catch (Exception e) {
            }
        }
        if (rangeSize < 0) {
            rangeSize = 100;
        }
        logger.info(String.format("nos.jar download range size %s MB", rangeSize));
        return rangeSize;
    }

    /**
     * The exit status is 0 whether or not the transfer succeeded, so callers must read success
     * from the printed JSON. System.exit also stops any threads still running.
     */
    public static void main(String[] args) {
        Result res = fileOp(args);
        printResult(res);
        System.exit(0);
    }

    /**
     * The checks run in a fixed order and stop at the first failure, whose message goes into
     * result. bucket, accessKey, action and requestId are required for both actions. An upload
     * also needs appId and a path that exists and is not a directory. A download needs only a
     * non-blank target path and key; the target location itself is not checked here.
     */
    private static boolean validateArgs(Result result, String bucketName, String accessKey, String action, String file,
                                        String requestId, String appId, String downloadFile, String downloadKey) {
        if (StringUtils.isBlank(bucketName)) {
            result.setMsg("bucket is null");
            return false;
        }
        if (StringUtils.isBlank(accessKey)) {
            result.setMsg("accesskey is null");
            return false;
        }
        if (StringUtils.isBlank(action)) {
            result.setMsg("action is null");
            return false;
        }
        if (StringUtils.isBlank(requestId)) {
            result.setMsg("requestId is null");
            return false;
        }
        if (StringUtils.equals(action, upload)) {

            if (StringUtils.isBlank(appId)) {
                result.setMsg("appId is null");
                return false;
            }

            if (StringUtils.isBlank(file)) {
                result.setMsg("file is null");
                return false;
            }

            File uploadFile = new File(file);
            if (!uploadFile.exists()) {
                result.setMsg("file is not exist");
                return false;
            }

            if (uploadFile.isDirectory()) {
                result.setMsg("file is directory");
                return false;
            }
        } else if (StringUtils.equals(action, download)) {
            if (StringUtils.isBlank(downloadFile)) {
                result.setMsg("downloadFile is null");
                return false;
            }

            if (StringUtils.isBlank(downloadKey)) {
                result.setMsg("downloadKey is null");
                return false;
            }
        } else  {
            result.setMsg("action error");
            return false;
        }

        return true;
    }

    /**
     * Writes the delimiter line, then the Result as one line of fastjson output. A null result
     * prints nothing.
     */
    public static void printResult(Result result) {
        if (result != null) {
            System.out.println(delemiter);
            System.out.println(JSON.toJSONString(result));
        }
    }
}
