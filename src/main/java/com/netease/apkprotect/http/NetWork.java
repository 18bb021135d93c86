/*
 * Runs the client side of a remote APK protection job over HTTP: validate an app key, fetch
 * storage settings for the request, upload a file, ask the server to wrap it, poll until it is
 * done, then download the result. A scan flow reuses the first three steps and then posts a scan
 * request instead. Every step reads static state: ValidateAppKeyconst stores requestId, appId,
 * defaultArgs and bucketType, and the setters store the file path and name lists that RequestWrap
 * sends, so validation and the setters must run before WrapApkFromHttp or ScanApkFromHttp. Request
 * bodies are JSON, AES-encrypted through Encry, Base64-encoded and posted as one multipart field
 * by HttpPost. On several failure paths UploadFailInfo sends the local log to the server.
 */
package com.netease.apkprotect.http;

import com.netease.apkprotect.AnalyseCmdLine;
import com.netease.apkprotect.Logger;
import com.netease.apkprotect.main.ConstInit;
import com.netease.apkprotect.main.Constants;
import com.netease.apkprotect.util.Config;
import com.netease.apkprotect.util.Encry;
import com.netease.apkprotect.util.FileOperation;
import com.netease.apkprotect.util.GzipUtil;
import com.netease.apkprotect.util.Util;
import com.lanbeno.is.nos.core.LbsServer;
import com.lanbeno.is.nos.core.LogListener;
import com.lanbeno.is.nos.core.PrivatizeNosMain;
import com.lanbeno.is.nos.core.Result;
import com.lanbeno.is.nos.core.SaasNosMain;
import com.lanbeno.is.nos.domain.NosParam;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so a process holds the state of one job at a time; a second validation
 * or setter call replaces what an earlier job stored.
 */
public class NetWork {
    /**
     * Set by SetMiniapk. WrapApkFromHttp uploads this file and RequestWrap checks that it exists
     * and reports its size and MD5, so it must point at an existing file before wrapping starts.
     */
    private static String strMiniApkFile;  //待加固的小文件
    /**
     * Each name list below is replaced by its setter and read only by RequestWrap, which joins it
     * with spaces into one extraArgs entry; an empty list adds no entry.
     */
    private static ArrayList<String> dll_list = new ArrayList<String>();
    private static ArrayList<String> so_list = new ArrayList<String>();
    private static ArrayList<String> engineSo_list = new ArrayList<String>();
    /** unity3d lua文件列表 */
    private static ArrayList<String> u3dluaSo_list = new ArrayList<String>();
    /** unity3d ab文件路径列表 */
    private static ArrayList<String> u3dabpath_list = new ArrayList<String>();


    /**
     * Sent as the "blackList" entry of extraArgs, joined the same way as the other lists.
     */
    private static ArrayList<String> black_list = new ArrayList<String>();
    /**
     * Filled from the validation reply only when the reply carries the key; otherwise it keeps its
     * earlier value, which starts as null.
     */
    public static String defaultArgs;
    /**
     * Set by ValidateAppKeyconst and used as the key of every later call: the storage config path,
     * the wrap status path, the upload and download arguments and the failure report.
     */
    private static String requestId;
    /**
     * Sent to storage as "appId=" and, in the token-based upload, also set as the secret key of
     * the upload parameters.
     */
    private static String appId;

    /**
     * Copied from the validation reply and passed to storage as "bucketType="; if the reply never
     * had it, string concatenation gives "bucketType=null".
     */
    protected static String bucketType;
    /**
     * 1024*128 = 131072; UploadFailInfo keeps only the last 131072 characters of its JSON text.
     */
    private static int fail_info_length = 1024*128;  //发送错误信息长度,单位：字节
    /**
     * 5 * 1024^3 is 5368709120, so this limit is one byte below that; a file of exactly 5368709119
     * bytes is still uploaded and one byte more is refused.
     */
    private static long file_max_size = 5368709119L;

    /**
     * Tries at most 5 times, with no pause, to validate the key. Each attempt builds the JSON,
     * encrypts it, posts it, and returns true as soon as a code-200 reply leaves requestId
     * non-null. The test reads the static field, so an id stored by an earlier call also satisfies
     * it. Exceptions, including those HttpPost wraps in RuntimeException, are logged and use up
     * one attempt. After five attempts it returns false.
     */
    public static boolean ValidateAppKeyconst(String strAppKey, String strPackageName, String URL, int type, String version)
    {
        Logger.LogInfo("Checking appkey.....");

        Config config = null;
        String userName = null;
        String userKey = null;
        Util.GetJarPath();
        // A missing or unreadable config only loses the operator credentials; it is logged and
        // validation still goes ahead without them.
        try {
            config = ConstInit.GLOBAL_CMDLINE.GetConfig();
            if(config!=null) {
                Map<String, String> operator = config.get("operator");
                if (operator!=null) {
                    userName = operator.get("userName");
                    userKey = operator.get("userKey");
                }
            }
        }catch (Exception e){
            Logger.LogError("cannot find config.ini  ERROR"+e.toString());
        }
        // The counter is incremented before the request, so attempts are numbered 1 to 5 in the
        // log.
        int nTime = 0;
        while(nTime<5) {
            nTime++;
            try {
                JSONObject root = new JSONObject();
                // The outer "type" is fixed at 1; the caller's type goes inside "content".
                root.put("type", 1);
                root.put("version", version);

                JSONObject content = new JSONObject();
                content.putOpt("appkey", strAppKey);
                // Credentials are sent only as a pair; if either value is missing from the
                // "operator" section, neither is sent.
                if(userKey!=null&&userName!=null) {
                    content.putOpt("userName", userName);
                    content.putOpt("userKey", userKey);
                }
                content.putOpt("packageName", strPackageName);
                content.putOpt("type", type);
                content.putOpt("mac", Util.getMacAddress());
                content.putOpt("ip", "");
                content.putOpt("os", Util.GetOSName());

                root.put("content", content);

                String jsonStr = root.toString();

                // Encoding pipeline shared with RequestWrap, RequestSecScan and UploadFailInfo:
                // JSON text, then AES with the fixed key and IV, then Base64 bytes, then a String.
                // GetNosConfig undoes the same steps on the server's reply, so the key and IV must
                // match the server's.
                byte[] enc_json = Encry.AES_Encrypt(jsonStr, "YOUR_AES_KEY_16B", "YOUR_AES_IV_016B"); //AES加密
                byte[] encodeBase64 = Base64.encodeBase64(enc_json);           //Base64编码
                String base64 = new String(encodeBase64);                       //byte转化为string

                String strUrlEncode;
                // The same "v1" test on the validation path also chooses privateUpload and
                // privateDownload. Only then is the Base64 text URL-encoded, so characters such as
                // '+', '/' and '=' become %2B, %2F and %3D.
                if(Constants.VALIDATE_APPKEY_URL.indexOf("v1")!=-1) {
                    strUrlEncode = URLEncoder.encode(base64, "UTF-8");//URL编码
                }else {
                    strUrlEncode = base64;
                }

                if(nTime>0){
                    Logger.LogError("the "+nTime+" time check appkey");
                }
                // HttpPost returns null for any HTTP status other than 200; such an attempt skips
                // parsing and the loop moves on to the next try.
                String strReponse = HttpPost(URL+Constants.VALIDATE_APPKEY_URL,strUrlEncode);
                if(strReponse!=null) {
                    JSONObject json = new JSONObject(strReponse);
                    // optInt yields 0 when "code" is missing, which matches none of the branches,
                    // so that attempt is simply retried.
                    int return_code = json.optInt("code");
                    if(return_code==200){
                        // Each field is copied only when the reply has it, so a reply without
                        // "bucketType" leaves the value from an earlier validation in place.
                        JSONObject result = json.optJSONObject("result");
                        if(result!=null) {
                            if (result.has("requestId")) {
                                requestId = result.optString("requestId");
                            }
                            if (result.has("appId")) {
                                appId = result.optString("appId");
                            }
                            if (result.has("defaultArgs" )) {
                                defaultArgs = result.optString("defaultArgs");
                            }
                            if (result.has("bucketType")) {  //存储类型
                                bucketType = result.optString("bucketType");
                            }
                            if (result.has("appKeyType")) {  //密钥类型
                                Logger.LogError("appKeyType:"+result.optString("appKeyType"));
                            }
                            if (requestId != null) {
                                Logger.LogInfo("Check appkey done!");
                                Logger.LogError("Check appkey done!");
                                return true;
                            }
                        }else{
                            // Code 200 without a "result" object: the server message is logged and
                            // the loop tries again.
                            String return_msg = json.optString("msg","");
                            Logger.LogError(new String(return_msg.getBytes()));
                        }
                    }
                    // Code 300 carries the server's refusal reason; it is logged, but the loop
                    // still spends its remaining attempts.
                    if(return_code==300) {
                        String return_msg = json.optString("msg","");
                        Logger.LogError("Validate AppKey failed! The reason is: "+new String(return_msg.getBytes()));
                    }
                }
            } catch (Exception e) {
                Logger.LogError(e.getMessage());
                StackTraceElement[] error = e.getStackTrace();
                for(StackTraceElement stackTraceElement:error){
                    Logger.LogError(stackTraceElement.toString());
                }
                Logger.LogInfo("Check appkey failed!");
            }
        }
        Logger.LogInfo("Check appkey failed!");
        return false;
    }

    /**
     * Runs the wrap flow in order: storage config, upload of strMiniApkFile, wrap request, status
     * polling, download. Each step returns null on failure. UploadFailInfo is called only when the
     * config or the upload fails, not when the request, polling or download steps fail. On success
     * it returns the local path of the downloaded, wrapped file.
     */
    public static String WrapApkFromHttp(String apk_path, String strWrapArg, int type, String HttpUrl, AnalyseCmdLine cmdLine)
    {
        String strBucketName = null;
        String strAccessKey = null;
        String strFileUrl = null;
        String strDownloadUrl = null;
        String strDownloadFile = null;
        String strpubBucket = null;
        String strObjectName = null;
        String token = null;
        //Get nos bucketname accesskey
        String[] nosConfig ={"","","","","" };
        if(!GetNosConfig(requestId,nosConfig,HttpUrl+Constants.NOS_CFG_URL))
        {
            Logger.LogError("get nos config information failed!");
            UploadFailInfo(HttpUrl, requestId, 0);
            return null;
        }
        strBucketName = nosConfig[0];
        strAccessKey = nosConfig[1];
        strpubBucket = nosConfig[2];
        strObjectName = nosConfig[3];
        token = nosConfig[4];
        if(strBucketName==null||strAccessKey==null)
        {
            Logger.LogError("Get nos config failed!");
            UploadFailInfo(HttpUrl, requestId, 0);
            return null;
        }
        Logger.LogInfo("Get nos config done!");
        //Upload miniapk to nos
        if(Constants.VALIDATE_APPKEY_URL.indexOf("v1")!=-1) {
            strFileUrl = privateUpload(strMiniApkFile, strAccessKey, strBucketName, requestId, appId, HttpUrl, cmdLine.appkey);
        }else {
            // Re-reads the config file from the path of the global command line; if that file is
            // gone, the method returns null without sending a failure report.
            String config_path = ConstInit.GLOBAL_CMDLINE.GetConfig().getConfigFilePath();
            String config_ip = null;
            try {
                Config config = new Config(config_path);
                Map<String, String> IpConfig = config.get("IpConfig");
                if (IpConfig != null) {
                    config_ip = IpConfig.get("ip");
                }
            }catch(FileNotFoundException e){
                Logger.LogError("The config doesn't exist,upload failed.....");
                return null;
            }
            // A non-empty "ip" in the "IpConfig" section selects the token-based multipart upload,
            // which hands back the object name from the storage config as the file reference.
            // Without it, the argument-array upload returns the file reported by the storage
            // library.
            if (config_ip !=null && config_ip.length()>0) {
                strFileUrl = UploadFile(strMiniApkFile, strAccessKey, strBucketName, strpubBucket, strObjectName, token, requestId, appId, HttpUrl, config_ip);
            } else {
                strFileUrl = UploadFile(strMiniApkFile, strAccessKey, strBucketName, strpubBucket, requestId, appId, HttpUrl, cmdLine);
            }
        }

        Logger.LogError("mini apk :"+strMiniApkFile+", UploadFile ret strFileUrl:"+strFileUrl);


        if(strFileUrl==null||strFileUrl.isEmpty())
        {
            Logger.LogError("upload apk failed !");
            UploadFailInfo(HttpUrl, requestId, 0);
            return null;
        }
        Logger.LogInfo("Upload file done!");
        //Send request to server for wrapping
        if(!RequestWrap(strMiniApkFile, strFileUrl,"", strWrapArg, requestId, HttpUrl,type,cmdLine)) {
            Logger.LogError("send request to server failed!");
            return null;
        }
        Logger.LogError("[WrapApkFromHttp] send strWrapArg : " + strWrapArg);
        Logger.LogInfo("Send request done!");
        //Check send result
        strDownloadUrl = GetWrapStatus(requestId,HttpUrl, 30L);
        //Check strDownloadUrl
        if(strDownloadUrl==null||strDownloadUrl.isEmpty())
        {
            Logger.LogError("query the reponse of request failed!");
            return null;
        }
        Logger.LogInfo("Check status done!");
        //Download apk from nos
        strDownloadFile = ReceiveApk(apk_path, strAccessKey, strBucketName, strpubBucket, requestId, strDownloadUrl, HttpUrl, cmdLine.appkey, cmdLine);
        //Check filename
        if(strDownloadFile==null||strDownloadFile.isEmpty())
        {
            Logger.LogError("download apk failed!");
            return null;
        }
        else{
            // A path can be returned without the file being on disk, so existence is checked
            // before the path is handed back.
            boolean bret = FileOperation.fileExists(strDownloadFile);
            if(bret) {
                Logger.LogInfo("Download file done!");
                Logger.LogError("Download file done! file size " +FileOperation.getFileSizes(new File(strDownloadFile)));
                return strDownloadFile;
            }
            else{
                Logger.LogError("download apk failed!");
            }
        }
        return null;
    }


    /**
     * Scan flow: gets storage config from the scan config endpoint, uploads the whole APK at
     * apk_path with the argument-array UploadFile, then posts the scan request. scantype true
     * sends scan type 2 and false sends 1. It returns true once the server accepts the request; it
     * does not wait for a scan result. UnsupportedEncodingException from RequestSecScan passes
     * through to the caller.
     */
    public static boolean ScanApkFromHttp(String apk_path,String email,String app_company,String app_channel,int type,String HttpUrl,boolean scantype,AnalyseCmdLine cmdLine) throws UnsupportedEncodingException {
        String strBucketName = null;
        String strAccessKey = null;
        String strFileUrl = null;
        String strpubBucket = null;
        String[] nosConfig ={"","","","","" };
        int scanValue = 1;
        if(scantype){
            scanValue = 2;
        }
        //Get nos bucketname accesskey
        if(!GetNosConfig(requestId,nosConfig,HttpUrl+"/api/v1/client/scan/config/requestid/"))
        {
            Logger.LogError("get nos config information failed!");
            UploadFailInfo(HttpUrl, requestId, 0);
            return false;
        }
        strBucketName = nosConfig[0];
        strAccessKey = nosConfig[1];
        strpubBucket = nosConfig[2];
        if(strBucketName==null||strAccessKey==null)
        {
            Logger.LogError("Get nos config failed!");
            UploadFailInfo(HttpUrl, requestId, 0);
            return false;
        }
        Logger.LogInfo("Get nos config done!");
        //Upload apk to nos
        strFileUrl = UploadFile(apk_path, strAccessKey, strBucketName, strpubBucket, requestId, appId, HttpUrl, cmdLine);

        if(strFileUrl==null||strFileUrl.isEmpty())
        {
            Logger.LogError("upload apk failed !");
            UploadFailInfo(HttpUrl, requestId, 0);
            return false;
        }
        Logger.LogInfo("Upload file done!");
        if(!RequestSecScan(apk_path, strFileUrl,email,app_company,app_channel, requestId, HttpUrl,type,scanValue)) {
            Logger.LogError("send request to server failed!");
            return false;
        }
        Logger.LogInfo("Send request done!");
        return true;
    }


    /**
     * Describes the uploaded mini APK to the server and asks it to start wrapping. It builds the
     * JSON once (size, MD5, arguments, storage path and the extraArgs array), encodes it the same
     * way as validation, then posts it up to ten times with no pause. It returns true on the first
     * reply with code 200 and false if the file is missing or every post fails.
     */
    private static boolean RequestWrap(String strMiniApkFile,String strFileUrl, String strUser,String strWrapArg,String strRequestId,String URL,int type, AnalyseCmdLine cmdLine)
    {
        Logger.LogInfo("Sending Request to server.....");
        boolean bRet = false;
        File file = new File(strMiniApkFile);
        if(!file.exists()){
            //app doesn't exit
            Logger.LogError("mini apk doesn't exit! failed !");
            return bRet;
        }
        // Size and MD5 are taken from the local file, which should be the same file that was just
        // uploaded.
        long file_size = file.length();
        Logger.LogDebug("file size is: "+file_size);
        String file_md5 = Util.GetFileMD5(file);

        JSONObject root = new JSONObject();
        try {
            root.put("packedArgs", strWrapArg);
            root.put("fileSize", file_size);
            root.put("fileMd5", file_md5);
            root.put("type", type);
            root.put("requestId", strRequestId);
            root.put("filePath", strFileUrl);
            root.put("user", strUser);
            // extraArgs is a list of {opt, value} objects. Example: so_list ["liba.so", "libb.so"]
            // becomes {"opt":"so","value":"liba.so libb.so "}, with a trailing space after the
            // last name.
            JSONArray extraArgs = new JSONArray();
            if (!dll_list.isEmpty()) {
                JSONObject dll = new JSONObject();
                dll.put("opt", "dll");
                String dllname = new String();
                for(String string:dll_list){
                    dllname=dllname+string+" ";
                }
                dll.put("value",dllname);
                extraArgs.put(dll);
            }
            if (!so_list.isEmpty()) {
                JSONObject so = new JSONObject();
                so.put("opt", "so");
                String soname = new String();
                for(String string:so_list){
                    soname=soname+string+" ";
                }
                so.put("value",soname);
                extraArgs.put(so);
            }
            if (!engineSo_list.isEmpty()) {
                JSONObject engineSo = new JSONObject();
                engineSo.put("opt", "engineSo");
                String soname = new String();
                for(String string:engineSo_list){
                    soname=soname+string+" ";
                }
                engineSo.put("value",soname);
                extraArgs.put(engineSo);
            }

            if (!u3dluaSo_list.isEmpty()) {
                JSONObject u3dlua = new JSONObject();
                u3dlua.put("opt", "u3dlua");
                String soname = new String();
                for(String string:u3dluaSo_list){
                    soname=soname+string+" ";
                }
                u3dlua.put("value",soname);
                extraArgs.put(u3dlua);
            }
            if (!u3dabpath_list.isEmpty()) {
                JSONObject u3dabpath = new JSONObject();
                u3dabpath.put("opt", "u3dabPath");
                String soname = new String();
                for(String string:u3dabpath_list){
                    soname=soname+string+" ";
                }
                u3dabpath.put("value",soname);
                extraArgs.put(u3dabpath);
            }

            if (!black_list.isEmpty()) {
                JSONObject list_json = new JSONObject();
                list_json.put("opt", "blackList");
                String soname = new String();
                for(String string:black_list){
                    soname=soname+string+" ";
                }
                list_json.put("value",soname);
                extraArgs.put(list_json);
            }
            // u3dabmode is one value taken from the command line and is sent as is, without
            // joining.
            if (!StringUtils.isEmpty(cmdLine.u3dabmode)) {
                JSONObject u3dabmode = new JSONObject();
                u3dabmode.put("opt", "u3dabmode");
                u3dabmode.put("value",cmdLine.u3dabmode);
                extraArgs.put(u3dabmode);
            }

            // extend_list is read from the command line here, not through a setter of this class.
            if (!cmdLine.extend_list.isEmpty()) {
                JSONObject extJsonObj = new JSONObject();
                extJsonObj.put("opt", "extend");
                String extname = new String();
                for(String string:cmdLine.extend_list){
                    extname=extname+string+" ";
                }
                extJsonObj.put("value",extname);
                extraArgs.put(extJsonObj);
            }
            root.putOpt("extraArgs",extraArgs);

        } catch (Exception e) {
            Logger.LogError(e.getMessage());
            StackTraceElement[] error = e.getStackTrace();
            for(StackTraceElement stackTraceElement:error){
                Logger.LogError(stackTraceElement.toString());
            }
        }
        String jsonStr = root.toString();
        byte[] enc_json = Encry.AES_Encrypt(jsonStr, "YOUR_AES_KEY_16B", "YOUR_AES_IV_016B");
        byte[] encodeBase64 = Base64.encodeBase64(enc_json);
        String base64 = new String(encodeBase64);

        String strUrlEncode = null;
        if(Constants.VALIDATE_APPKEY_URL.indexOf("v1")!=-1) {
            try {
                strUrlEncode = URLEncoder.encode(base64, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.LogError(e.toString());
            }
        }else{
            strUrlEncode = base64;
        }
        // Ten attempts with no delay. Only code 200 ends the loop early; codes 300, 4xx and 5xx
        // are logged and the request is sent again.
        int nTime = 0;
        while(nTime<10) {
            try {
                nTime++;
                if(nTime>0){
                    Logger.LogError("the "+nTime+" time sending request to server");
                }
                String strReponse = HttpPost(URL+Constants.REQ_WRAP_URL, strUrlEncode);
                if(strReponse!=null) {
                    JSONObject json = new JSONObject(strReponse);
                    int code = json.optInt("code");
                    String return_msg = json.optString("msg","");
                    if (code == 200) {
                        if(return_msg!=null){
                            Logger.LogError("Send Request done");
                            bRet = true;
                            break;
                        }
                    }
                    if(code==300) {
                        if(return_msg!=null){
                            Logger.LogError("request faild! code："+code+",the reason is："+return_msg);
                        }
                    }
                    if(code>=500){
                        if(return_msg!=null){
                            Logger.LogError("[ERROR on Server Side]request error!，code："+code+",the reason is："+return_msg);
                        }
                    }
                    if(code>=400&&code<500){
                        if(return_msg!=null){
                            Logger.LogError("[ERROR on Client Side]request error!，code："+code+",the reason is："+return_msg);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.LogError(e.getMessage());
                StackTraceElement[] error = e.getStackTrace();
                for(StackTraceElement stackTraceElement:error){
                    Logger.LogError(stackTraceElement.toString());
                }
            }
        }
        return bRet;
    }

    /**
     * Posts one multipart form field "arg" holding the encoded body. On HTTP 200 it returns the
     * reply with its lines joined without separators; any other status is logged by range and
     * gives null. Any exception is rethrown as a RuntimeException, which every caller's retry loop
     * catches as a failed attempt.
     */
    protected static String HttpPost(String httpurl,String strUrlEncode)
    {
        String result = null;

        HttpClient client = new HttpClient();
        // The overridden request charset makes the multipart part text use UTF-8 rather than the
        // library's default charset.
        PostMethod filePost = new PostMethod(httpurl) {
            @Override
            public String getRequestCharSet() {

                return "UTF-8";
            }
        };

        try
        {
            ArrayList<Part> parts = new ArrayList<Part>();
            parts.add(new StringPart("arg", strUrlEncode));
            Part[] temp = new Part[parts.size()];
            parts.toArray(temp);
            filePost.setRequestEntity(new MultipartRequestEntity(temp, filePost.getParams()));
            int statuscode = client.executeMethod(filePost);
            Logger.LogDebug("statuscode is ："+statuscode);
            if(statuscode == HttpStatus.SC_OK){
                InputStream resStream  = filePost.getResponseBodyAsStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(resStream, "UTF-8"));
                StringBuffer resBuffer = new StringBuffer();
                String resTemp = "";
                // readLine drops line endings, which is harmless for JSON because whitespace
                // between tokens carries no meaning.
                while((resTemp = br.readLine()) != null){
                    resBuffer.append(resTemp);
                }
                result  = resBuffer.toString();
            }
            else{
                if(statuscode>=500){
                    Logger.LogError("[ERROR on Server Side]Network error!，code："+statuscode);
                }
                if(statuscode>=400&&statuscode<500){
                    Logger.LogError("[ERROR on Client Side]Network error!，code："+statuscode);
                }
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Fetches the storage settings for a request with a GET to URL + requestId, trying up to 5
     * times. On a code-200 reply the "result" string is URL-decoded, Base64-decoded and
     * AES-decrypted, reversing the request encoding, and its five fields are written into the
     * caller's array in place. The caller reads them from the same array afterwards. Returns true
     * only after the fields are written.
     */
    protected static boolean GetNosConfig(String requestId,String[] finaldata,String URL)
    {
        Logger.LogInfo("Getting Nos config.....");
        Logger.LogError("Getting Nos config....");
        boolean bRet = false;
        int nTime = 0;
        String response = null;
        String result = null;
        while(nTime<5) {
            try {
                nTime++;
                HttpClient httpclient = new HttpClient();   //定义HttpClient
                GetMethod get = new GetMethod(URL+requestId);//定义GetMethod
                int statuscode = httpclient.executeMethod(get);//带上参数去执行
                Logger.LogDebug("in GetNosConfig ，executeMethod return statuscode is ："+statuscode);
                //去的获取的执行状态
                if(statuscode == HttpStatus.SC_OK){
                    InputStream resStream  = get.getResponseBodyAsStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(resStream, "UTF-8"));
                    StringBuffer resBuffer = new StringBuffer();
                    String resTemp = "";
                    while((resTemp = br.readLine()) != null){
                        resBuffer.append(resTemp);
                    }
                    response = resBuffer.toString();
                    if(response!=null) {
                        JSONObject json = new JSONObject(response);
                        int return_code = json.optInt("code");
                        if (return_code == 200) {
                            String encdata = json.optString("result");
                            if(encdata!=null) {
                                String strUrlDecode = URLDecoder.decode(encdata, "UTF-8");
                                byte[] decodeBase64 = Base64.decodeBase64(strUrlDecode.getBytes());    //Base64解码
                                result = Encry.AES_Decrypt(decodeBase64, "YOUR_AES_KEY_16B", "YOUR_AES_IV_016B");//AES解密
                                JSONObject decode_result = new JSONObject(result);
                                // optString gives "" for a missing key, so absent fields leave
                                // empty strings in the caller's array.
                                finaldata[0] = decode_result.optString("nosBucketName");
                                finaldata[1] = decode_result.optString("nosAccessKey");
                                finaldata[2] = decode_result.optString("pubBucket");
                                finaldata[3] = decode_result.optString("objectName");
                                finaldata[4] = decode_result.optString("token");
                                bRet = true;
                                Logger.LogError("Get Nos config done");
                                break;
                            }
                        }
                        // Codes other than 200 are logged by range and the loop tries again.
                        if(return_code>=500){
                            Logger.LogError("[ERROR on Server Side]Get Nos config error!，code："+return_code);
                        }
                        if(return_code>=400&&return_code<500){
                            Logger.LogError("[ERROR on Client Side]Get Nos config error!，code："+return_code);
                        }
                    }
                }
                else{
                    // The loop already stops at five attempts, so a non-200 HTTP status simply
                    // uses up one attempt.
                    if (nTime>=5)
                        break;
                }
            }catch(Exception e){
                Logger.LogError(e.getMessage());
                StackTraceElement[] error = e.getStackTrace();
                for(StackTraceElement stackTraceElement:error){
                    Logger.LogError(stackTraceElement.toString());
                }
            }
        }
        return bRet;
    }

    /**
     * Upload used when the config file names an IP. The file is checked against file_max_size, and
     * then the storage library's multipart upload runs with the bucket, object name, upload token
     * and profile from GetNosConfig. The returned reference is the object name that GetNosConfig
     * supplied.
     */
    protected static String UploadFile(String strMiniApkFile, String strAccessKey,String strBucketName,String strpubBucket,String strObjectName,String token,String requestId,String appId,String URL,String config_ip)
    {
        Logger.LogInfo("Uploading File.....");
        Logger.LogError("Uploading File.....");
        File file = new File(strMiniApkFile);//获取文件大小
        // A file larger than file_max_size stops the upload and returns null, which
        // WrapApkFromHttp treats as an upload failure.
        long file_size = FileOperation.getFileSizes(file);
        if(file_size>file_max_size)
        {
            Logger.LogInfo("The upload File'size is too big,upload failed.....");
            Logger.LogError("The upload File'size is too big,upload failed.....");
            return null;
        }
        String config_path = ConstInit.GLOBAL_CMDLINE.GetConfig().getConfigFilePath();
        String uploadarg[] = {"","","","","","","","","",""};
        uploadarg[0] = "accessKey="+strAccessKey;
        uploadarg[1] = "bucket="+strBucketName;
        uploadarg[2] = "action="+"upload";
        uploadarg[3] = "file="+strMiniApkFile;
        uploadarg[4] = "appId="+appId;
        uploadarg[5] = "requestId="+requestId;
        uploadarg[7] = "pubBucket="+strpubBucket;
        uploadarg[8] = "bucketType="+bucketType;
        uploadarg[9] = "configFile="+config_path;
        if(URL.equals(Constants.getURL()))
        {
            uploadarg[6] = "online";
        }
        else if(URL.equals("https://staging-server.example"))
        {
            uploadarg[6] = "qa";
        }
        else if(URL.indexOf("test")>0)
        {
            uploadarg[6] = "test";
        }
        else
        {
            uploadarg[6] = "dev";
        }
        //关闭log4j的日志输出
        org.apache.log4j.Logger.getRootLogger().setLevel(Level.OFF);
        new LbsServer();
        NosParam nosParam = new NosParam();
        nosParam.setBucketName(strBucketName);
        nosParam.setObjectName(strObjectName);
        nosParam.setUploadToken(token);
        nosParam.setAccessKey(strAccessKey);
        nosParam.setFilePath(strMiniApkFile);
        nosParam.setRequestId(requestId);
        nosParam.setAction("upload");
        nosParam.setProfile(uploadarg[6]);
        nosParam.setSecretKey(appId);
        nosParam.setConfigIp(config_ip);
        // Each progress message from the upload is passed to Logger.LogInfoSub, and standard
        // output is flushed so it shows at once.
        LbsServer.startMultiPartUpload(nosParam, new LogListener() {
            @Override
            public void notify(String s) {
                Logger.LogInfoSub(s);
                System.out.flush();
            }
        });
        return strObjectName;
    }

    /**
     * Upload through the storage library's argument array, with eleven "key=value" entries.
     * ConstInit.IS_PRIVATE picks PrivatizeNosMain (with a progress bar) or SaasNosMain. Standard
     * output is captured during the call so the library's console text can be searched for a
     * version and logged. Returns the file reference from the Result on success, or null when the
     * size check or the upload fails.
     */
    protected static String UploadFile(String strMiniApkFile, String strAccessKey,String strBucketName,String strpubBucket,String requestId,String appId,String URL,AnalyseCmdLine cmdLine)
    {
        Logger.LogInfo("Uploading File.....");
        Logger.LogError("Uploading File.....");
        String file_url = null;   //文件的url
        File file = new File(strMiniApkFile);//获取文件大小
        long file_size = FileOperation.getFileSizes(file);
        if(file_size>file_max_size)
        {
            Logger.LogInfo("The upload File'size is too big,upload failed.....");
            Logger.LogError("The upload File'size is too big,upload failed.....");
            return file_url;
        }
        String nosMsg = "";
        Util.GetJarPath();
        String config_path = ConstInit.GLOBAL_CMDLINE.GetConfig().getConfigFilePath();
        String uploadarg[] = {"","","","","","","","","","",""};
        uploadarg[0] = "accessKey="+strAccessKey;
        uploadarg[1] = "bucket="+strBucketName;
        uploadarg[2] = "action="+"upload";
        uploadarg[3] = "file="+strMiniApkFile;
        uploadarg[4] = "appId="+appId;
        uploadarg[5] = "requestId="+requestId;
        uploadarg[7] = "pubBucket="+strpubBucket;
        uploadarg[8] = "bucketType="+bucketType;
        uploadarg[9] = "configFile="+config_path;
        // Same profile rules as the IP-based upload, but stored with the "profile=" prefix as an
        // argument entry.
        if(URL.equals(Constants.getURL()))
        {
            uploadarg[6] = "profile="+"online";
        }
        else if(URL.equals("https://staging-server.example"))
        {
            uploadarg[6] = "profile="+"qa";
        }
        else if(URL.indexOf("test")>0)
        {
            uploadarg[6] = "profile="+"test";
        }
        else
        {
            uploadarg[6] = "profile="+"dev";
        }

        // Timeout in minutes taken from the command line and passed to the storage library.
        uploadarg[10] = "ossUploadTimeOutMin="+cmdLine.UploadTimeOutMin;

        // System.out is redirected so the storage library's console output can be read for its
        // version and then logged. It is restored right after the upload call, also when it throws.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        PrintStream old = System.out;
        System.setOut(ps);
        boolean isSuccess = false;
        try {
        if(!ConstInit.IS_PRIVATE) {
            Result cloudResult = SaasNosMain.fileOp(uploadarg);
            isSuccess = cloudResult.isSuccess();
            nosMsg = cloudResult.getMsg();
            file_url = cloudResult.getFile();
        }
        else {
            Result privateReseult = PrivatizeNosMain.fileOp(uploadarg,new RequestProgressbar("upload"));
            isSuccess = privateReseult.isSuccess();
            nosMsg = privateReseult.getMsg();
            file_url = privateReseult.getFile();
        }
        } finally {
        System.out.flush();
        System.setOut(old);
        }
        // The version is found in the captured text decoded with the default charset. When it is
        // found, the same bytes are decoded as UTF-8 for the log line, and GBK is tried only if
        // UTF-8 decoding throws.
        String nos_version = Util.GetNosVersion(baos.toString());
        if(!nos_version.isEmpty()) {
            try {
                Logger.LogInfo("nos.jar " + Util.GetNosVersion(baos.toString("utf-8")));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Logger.LogInfo("nos.jar " + Util.GetNosVersion(baos.toString("gbk")));
                } catch (Exception e0) {
                    e0.printStackTrace();
                }
            }
        }
        // The whole captured console output goes to the error log, using the same UTF-8 then GBK
        // order.
        try {
            Logger.LogError(baos.toString("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Logger.LogError(baos.toString("gbk"));
            } catch (Exception e0) {
                e0.printStackTrace();
            }
        }
        // On failure the library message is logged and null is returned, so callers never see a
        // partial reference.
        if(isSuccess) {
            Logger.LogError("Upload file done!");
        }else{
            Logger.LogError("Error on the Server Side"+nosMsg);
            return null;
        }
        return file_url;
    }

    /**
     * Posts a scan request for an uploaded APK, up to ten times, to the v2 scan path. Null company
     * and channel become "" and both are URL-encoded before they go into the JSON; the email is
     * stored as given. Unlike RequestWrap, the Base64 body is never URL-encoded. Returns true on
     * the first code-200 reply and false if the APK is missing or all posts fail.
     */
    private static boolean RequestSecScan(String apk_path,String strFileUrl,String email,String app_company,String app_channel,String strRequestId,String URL,int type,int scanValue) throws UnsupportedEncodingException {
        Logger.LogInfo("Sending Request to server.....");
        boolean bRet = false;
        File file = new File(apk_path);
        if(!file.exists()){
            //app doesn't exit
            Logger.LogError(" apk doesn't exit! failed !");
            return bRet;
        }
        String file_md5 = Util.GetFileMD5(file);
        JSONObject root = new JSONObject();
        try {
            URLEncoder.encode(email, "UTF-8");
            if(app_company==null){
                app_company="";
            }
            String dealAppCompany = URLEncoder.encode(app_company, "UTF-8");
            if(app_channel==null){
                app_channel="";
            }
            String dealAppChannel = URLEncoder.encode(app_channel, "UTF-8");
            root.put("email", email);
            root.put("appCompany", dealAppCompany);
            root.put("appChannel", dealAppChannel);
            root.put("fileMd5", file_md5);
            root.put("requestId", strRequestId);
            root.put("filePath", strFileUrl);
            // 1 or 2, as chosen from the scantype flag in ScanApkFromHttp.
            root.put("scanType", scanValue);
        } catch (Exception e) {
            Logger.LogError(e.getMessage());
            StackTraceElement[] error = e.getStackTrace();
            for(StackTraceElement stackTraceElement:error){
                Logger.LogError(stackTraceElement.toString());
            }
        }
        String jsonStr = root.toString();
        byte[] enc_json = Encry.AES_Encrypt(jsonStr, "YOUR_AES_KEY_16B", "YOUR_AES_IV_016B");
        byte[] encodeBase64 = Base64.encodeBase64(enc_json);
        String base64 = new String(encodeBase64);

        String strUrlEncode = base64;

        int nTime = 0;
        while(nTime<10) {
            try {
                nTime++;
                if(nTime>0){
                    Logger.LogError("the "+nTime+" time sending request to server");
                }
                String strReponse = HttpPost(URL+"/api/v2/client/scan", strUrlEncode);     //发送给服务器请求扫描
                if(strReponse!=null) {
                    JSONObject json = new JSONObject(strReponse);
                    int code = json.optInt("code");
                    String return_msg = json.optString("msg","");
                    if (code == 200) {
                        if(return_msg!=null){
                            Logger.LogError("Send Request done");
                            bRet = true;
                            break;
                        }
                    }
                    // Server messages are decoded again as GBK for logging; this affects only the
                    // log text.
                    if(code==300) {
                        if(return_msg!=null){
                            Logger.LogError("request faild! code："+code+",the reason is："+new String(return_msg.getBytes(),"gbk"));
                        }
                    }
                    if(code>=500){
                        if(return_msg!=null){
                            Logger.LogError("[ERROR on Server Side]request faild!，code："+code+",the reason is："+new String(return_msg.getBytes(),"gbk"));
                        }
                    }
                    if(code>=400&&code<500){
                        if(return_msg!=null){
                            Logger.LogError("[ERROR on Client Side]request faild!，code："+code+",the reason is："+new String(return_msg.getBytes(),"gbk"));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.LogError(e.getMessage());
                StackTraceElement[] error = e.getStackTrace();
                for(StackTraceElement stackTraceElement:error){
                    Logger.LogError(stackTraceElement.toString());
                }
            }
        }
        return bRet;
    }

    /**
     * Polls the wrap status of requestId until the server reports status 2 with a non-empty
     * apkUrl, reports status 3, or TimeOut minutes pass; a failed or unreadable poll just leads to
     * the next one. It returns apkUrl, which is null or empty unless wrapping finished.
     * WrapApkFromHttp treats both null and empty as failure.
     */
    private static String GetWrapStatus(String requestId,String URL,long TimeOut)
    {
        Logger.LogInfo("Checking status.....");
        Logger.LogError("Checking status.....");
        String strMsg = null;
        int status = 0;
        String packerVersion = null;
        String apkUrl = null;
        int ntime = 0;
        // Start time in milliseconds; every later clock check measures from this single value.
        long start_time = Util.GetCurrentTime();
        while(true) {
            try {
                // Every poll after the first sleeps and checks the clock first, whatever the last
                // one gave: status < 2, status 2 without apkUrl, an HTTP error or a bad reply.
                if (ntime > 0) {
                    long current_time = Util.GetCurrentTime();
                    long timeDiff = current_time - start_time;//毫秒时间差
                    long minutes = timeDiff / 1000 / 60;
                    // Logs a wait notice when elapsed time is within the first 5 s of a 5-minute
                    // window, for example at 300000 to 304999 ms. Checks are at least 5 s apart,
                    // so a window gets at most one notice and can get none.
                    if(timeDiff%(5*60*1000)<5*1000)
                    {
                        Logger.LogInfo("Please wait.....it's checking ");
                        Logger.LogError("Please wait.....it's checking ");
                    }
                    // `minutes` is rounded down, so with TimeOut 30 the loop gives up at
                    // the first check at or after 30 full minutes. 29 min 59 s still sleeps
                    // and polls again.
                    if (minutes >= TimeOut) { //time out, it's too long
                        Logger.LogError("get result over time !");
                        break;
                    } else {
                        TimeUnit.SECONDS.sleep(5);//再次睡眠5s
                    }
                }
                ntime++;
                HttpClient httpclient = new HttpClient();   //定义HttpClient
                // The status path is URL + WRAP_STATUS_URL + requestId, and a new client is made
                // for each poll.
                GetMethod get = new GetMethod(URL+Constants.WRAP_STATUS_URL+requestId);//定义GetMethod
                int statuscode = httpclient.executeMethod(get);//带上参数去执行
                //去的获取的执行状态
                if(statuscode == HttpStatus.SC_OK){
                    InputStream resStream  = get.getResponseBodyAsStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(resStream, "UTF-8"));
                    StringBuffer resBuffer = new StringBuffer();
                    String resTemp = "";
                    while((resTemp = br.readLine()) != null){
                        resBuffer.append(resTemp);
                    }
                    String response = resBuffer.toString();
                    if(response!=null) {
                        JSONObject json = new JSONObject(response);
                        // A reply without a "result" object makes optJSONObject return null, and
                        // the exception is caught below, so polling just continues.
                        status = json.optJSONObject("result").optInt("status");   //status:小于2表示仍在处理;2代表加固完成;3代表加固失败

                        if (status == 2) {
                            apkUrl = json.optJSONObject("result").optString("apkUrl");
                            // Status 2 with an empty apkUrl is not treated as finished, and
                            // polling continues.
                            if (!apkUrl.isEmpty()) {  //if apkUrl has result，the status of wrap is successful
                                break;
                            }
                        }
                        // Status 3 ends polling and leaves apkUrl as earlier polls set it,
                        // normally null, so the caller reports a failure.
                        if (status == 3) {
                            strMsg = json.optString("msg","");
                            packerVersion = json.optJSONObject("result").optString("packerVersion","");
                            Logger.LogError("process failed! the version is: "+packerVersion+" ,the reason is: "+new String(strMsg.getBytes()));
                            break;
                        }
                    }
                }
            }catch(Exception e){
                Logger.LogError(e.getMessage());
                StackTraceElement[] error = e.getStackTrace();
                for(StackTraceElement stackTraceElement:error){
                    Logger.LogError(stackTraceElement.toString());
                }
            }
        }
        if(apkUrl!=null&&!apkUrl.isEmpty()){
            Logger.LogError("Checking status done");
        }
        Logger.LogError("Checking status times:"+ntime);
        return apkUrl;
    }

    /**
     * Picks the download path with the same "v1" test as the upload, so files come back through
     * the same library path they went out on.
     */
    protected static String ReceiveApk(String apk_path,String strAccessKey,String strBucketName,String strpubBucket,String strRequestId,String strDownloadUrl,String URL,String appKey,AnalyseCmdLine cmdLine)
    {
        String download_file = null;
        if(Constants.VALIDATE_APPKEY_URL.indexOf("v1")!=-1) {
            download_file = privateDownload(apk_path,strAccessKey,strBucketName,strDownloadUrl,strRequestId,URL,appKey);
        }else {
            download_file = DownloadFile(apk_path, strAccessKey, strBucketName, strpubBucket, strDownloadUrl, strRequestId, URL, cmdLine);
        }

        return download_file;
    }

    /**
     * Download on the "v1" path through PrivatizeNosMain, with a progress bar. The target is
     * apk_path + "_out.apk", so "/tmp/app.apk" gives "/tmp/app.apk_out.apk". On success the path
     * reported in the Result replaces that name; on failure the message is logged and null is
     * returned.
     */
    protected static String privateDownload(String apk_path,String strAccessKey,String strBucketName,String strDownloadUrl,String strRequestId,String URL,String appKey)
    {
        Logger.LogInfo("Downloading File.....");
        Logger.LogError("Downloading File.....");
        String file_url = null;   //文件的url
        file_url=apk_path+"_out.apk";
        String downloadarg[] = {"","","","","","","","","",""};
        downloadarg[0] = "accessKey="+strAccessKey;
        downloadarg[1] = "bucket="+strBucketName;
        downloadarg[2] = "action="+"download";
        downloadarg[3] = "downloadFile="+file_url;
        downloadarg[4] = "downloadKey="+strDownloadUrl;
        downloadarg[5] = "requestId="+strRequestId;

        // Same choice as the argument-array upload: online, qa, test when "test" is past index 0,
        // else dev.
        if(URL.equals(Constants.getURL()))
        {
            downloadarg[6] = "profile="+"online";
        }
        else if(URL.equals("https://staging-server.example"))
        {
            downloadarg[6] = "profile="+"qa";
        }
        else if(URL.indexOf("test")>0)
        {
            downloadarg[6] = "profile="+"test";
        }
        else
        {
            downloadarg[6] = "profile="+"dev";
        }
        // The file server and client server addresses come from a new Constants instance and are
        // passed as "fileServer=" and "clientServer=".
        Constants constants = new Constants();
        String fileServer = constants.getfileServer();
        fileServer = String.format("fileServer=%s",fileServer);
        downloadarg[7] = fileServer;
        String clientServer = constants.getHTTPURL();
        clientServer = String.format("clientServer=%s",clientServer);
        downloadarg[8] = clientServer;
        downloadarg[9] = "appKey="+appKey;
        RequestProgressbar bar = new RequestProgressbar("download");
        Result privateResult = PrivatizeNosMain.fileOp(downloadarg,bar);
        if(privateResult.isSuccess()) {
            file_url=privateResult.getFile();
            Logger.LogError("Download file done!");
        }else{
            Logger.LogError("Download file failed!");
            Logger.LogError(privateResult.getMsg());
            file_url = null;
        }
        return file_url;
    }

    /**
     * Download through SaasNosMain into apk_path + "_out.apk". It logs the arguments with the
     * access key masked, captures standard output during the call, and returns the file from the
     * Result on success or null on failure. An exception from fileOp is passed to the caller after
     * standard output is restored.
     */
    protected static String DownloadFile(String apk_path,String strAccessKey,String strBucketName,String strpubBucket,String strDownloadUrl,String strRequestId,String URL, AnalyseCmdLine cmdLine)
    {
        String file_url = null;   //文件的url
        Logger.LogInfo("Downloading File.....");
        Logger.LogError("Downloading File.....");
        file_url=apk_path+"_out.apk";
        String config_path = ConstInit.GLOBAL_CMDLINE.GetConfig().getConfigFilePath();
        String downloadarg[] = {"","","","","","","","","","",""};
        downloadarg[0] = "accessKey="+strAccessKey;
        downloadarg[1] = "bucket="+strBucketName;
        downloadarg[2] = "action="+"download";
        downloadarg[3] = "downloadFile="+file_url;
        downloadarg[4] = "downloadKey="+strDownloadUrl;
        downloadarg[5] = "requestId="+strRequestId;
        downloadarg[7] = "pubBucket="+strpubBucket;
        downloadarg[8] = "bucketType="+bucketType;
        downloadarg[9] = "configFile="+config_path;

        if(URL.equals(Constants.getURL()))
        {
            downloadarg[6] = "profile="+"online";
        }
        else if(URL.equals("https://staging-server.example"))
        {
            downloadarg[6] = "profile="+"qa";
        }
        else if(URL.indexOf("test")>0)
        {
            downloadarg[6] = "profile="+"test";
        }
        else
        {
            downloadarg[6] = "profile="+"dev";
        }

        downloadarg[10] = "ossUploadTimeOutMin="+cmdLine.UploadTimeOutMin;

        Logger.LogError(downloadarg.toString());
        String s="";
        // Reassigning the loop variable changes only the text being logged; the array passed to
        // the library still holds the real access key.
        for(String arg:downloadarg){
            //日志中不输出accessKey
            if(arg.startsWith("accessKey=")){
                arg = "accessKey=***";
            }
            s =s+arg+",";
        }
        Logger.LogError(s);
        Result result;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        PrintStream old = System.out;
        System.setOut(ps);
        Logger.LogError("nos download start !");
        try {
        // The captured console output is logged inside the try, before the finally block puts the
        // old standard output back.
        result = SaasNosMain.fileOp(downloadarg);
        Logger.LogError("nos download finish !");

        Logger.LogError(baos.toString());
        } finally {
        System.out.flush();
        System.setOut(old);
        }
        if(result.isSuccess()) {
		    file_url=result.getFile();
            Logger.LogError("Download file done!");
        }else{
            Logger.LogError("Download file failed!");
            Logger.LogError(result.getMsg());
            file_url = null;
        }
        return file_url;
    }

    /**
     * Sends the local log to the server for a failed request. Each of up to 3 outer attempts reads
     * the log and, if it exists, the launcher log, compresses and encodes them, and posts up to 3
     * times, so at most 9 posts are made. A code-200 reply returns true. An exception inside the
     * inner loop ends the current outer attempt, and the next one rebuilds everything from the
     * files.
     */
    public static boolean UploadFailInfo(String URL,String requestId,int type)
    {
        int times = 0;
        while(times<3) {
            try {
                times++;
                String log_path =Logger.GetLogPath();
                // With no log path there is nothing to send, so it returns false at once and skips
                // the retries.
                if(log_path!=null&&!log_path.isEmpty()) {
                    FileReader fr = new FileReader(log_path);
                    StringBuffer buf = new StringBuffer();
                    int i = 0;

                    // Reads one char at a time with FileReader, which decodes the file with the
                    // platform default charset.
                    while ((i = fr.read()) > -1) {
                        buf.append((char) i);
                    }
                    String launcherLog = new String("");
                    // Any failure to read the launcher log is ignored; the report then holds only
                    // the main log.
                    try{
                        File f = new File(Logger.getLauncherLogPath());
                        if(f.exists()){
                            launcherLog = FileUtils.readFileToString(f,"UTF-8");
                            launcherLog += "\n";
                        }
                    }catch(Exception e){
                    }
                    // The launcher log comes first, followed by its added newline and then the
                    // main log.
                    String log_content = launcherLog + buf.toString();
                    fr.close();
                    log_content = GzipUtil.compressToBase64(log_content);
                    JSONObject root = new JSONObject();
                    root.put("type", type);
                    root.put("requestId", requestId);
                    root.put("log", log_content);
                    String jsonStr = root.toString();
                    // Only the tail of the JSON text is kept. Example: a 200000-character string
                    // keeps characters 68928 to 199999, the last 131072.
                    if(jsonStr.length()>fail_info_length){
                        jsonStr = jsonStr.substring(jsonStr.length()-fail_info_length,jsonStr.length());
                    }

                    byte[] enc_json = Encry.AES_Encrypt(jsonStr, "YOUR_AES_KEY_16B", "YOUR_AES_IV_016B");
                    byte[] encodeBase64 = Base64.encodeBase64(enc_json);
                    String base64 = new String(encodeBase64);

                    // This body is always URL-encoded, whatever the validation path holds.
                    String strUrlEncode = URLEncoder.encode(base64, "UTF-8");
                    int nTime = 0;
                    while (nTime < 3) {
                        nTime++;
                        String strReponse = HttpPost(URL + Constants.UPLOAD_FAIL_INFO, strUrlEncode);
                        if(strReponse!=null){
                            JSONObject json = new JSONObject(strReponse);
                            int return_code = json.optInt("code");
                            if(return_code==200){
                                // The launcher log is deleted only once it has been sent.
                                new File(Logger.getLauncherLogPath()).delete();
                                return true;
                            }
                            // Codes 300, 4xx and 5xx are logged and the inner loop posts again
                            // until its three tries are used.
                            if(return_code==300){
                                Logger.LogError("UploadFailInfo failed!");
                                String return_msg = json.optString("msg","");
                                Logger.LogError(new String(return_msg.getBytes()));
                            }
                            if(return_code>=500){
                                String return_msg = json.optString("msg","");
                                Logger.LogError("[ERROR on Server Side]UploadFailInfo failed!，return_code："+return_code+",the reason is："+new String(return_msg.getBytes(),"gbk"));
                            }
                            if(return_code>=400&&return_code<500){
                                String return_msg = json.optString("msg","");
                                Logger.LogError("[ERROR on Client Side]UploadFailInfo failed!，return_code："+return_code+",the reason is："+new String(return_msg.getBytes(),"gbk"));
                            }
                        }
                    }
                }else{
                    return false;
                }
            } catch (Exception e) {
                Logger.LogError(e.getMessage());
                StackTraceElement[] error = e.getStackTrace();
                for(StackTraceElement stackTraceElement:error){
                    Logger.LogError(stackTraceElement.toString());
                }
            }
        }
        return false;
    }

    /**
     * Must be called before WrapApkFromHttp, which uploads this path and has RequestWrap check it.
     */
    public static void SetMiniapk(String miniapkpath){
        strMiniApkFile = miniapkpath;
    }

    public static String GetMiniapk(){
        return strMiniApkFile;
    }

    /**
     * Each list setter stores the caller's list itself, so later changes the caller makes to that
     * list show up in RequestWrap.
     */
    public static void SetDlllist(ArrayList<String> dlllist){
        dll_list = dlllist;
    }

    public static void SetSolist(ArrayList<String> solist){
        so_list = solist;
    }
    public static void SetengineSolist(ArrayList<String> engineSolist){
        engineSo_list = engineSolist;
    }

    public static void Setu3dluaSolist(ArrayList<String> u3dlua_list){
        u3dluaSo_list = u3dlua_list;
    }

    public static void Setu3dabPathlist(ArrayList<String> u3dpathlist){
        u3dabpath_list = u3dpathlist;
    }

    public static void SetBlacklist(ArrayList<String> blacklist){
        black_list = blacklist;
    }

    /**
     * Null until ValidateAppKeyconst stores an id from a server reply.
     */
    public static String GetRequestId(){
        return requestId;
    }

    /**
     * Upload on the "v1" path through PrivatizeNosMain, with a progress bar. Any URL that is
     * neither Constants.getURL() nor the fixed staging address gets the test profile; this path
     * has no dev branch. Each argument is logged with its key or app key value masked. Returns the
     * file from the Result on success or null on failure.
     */
    protected static String privateUpload(String strMiniApkFile, String strAccessKey,String strBucketName,String requestId,String appId,String URL,String appKey)
    {
        Logger.LogInfo("Uploading File.....");
        Logger.LogError("Uploading File.....");
        String file_url = null;   //文件的url
        String uploadarg[] = {"","","","","","","","","",""};
        uploadarg[0] = "accessKey="+strAccessKey;
        uploadarg[1] = "bucket="+strBucketName;
        uploadarg[2] = "action="+"upload";
        uploadarg[3] = "file="+strMiniApkFile;
        uploadarg[4] = "appId="+appId;
        uploadarg[5] = "requestId="+requestId;

        if(URL.equals(Constants.getURL()))
        {
            uploadarg[6] = "profile="+"online";
        }
        else if(URL.equals("https://staging-server.example"))
        {
            uploadarg[6] = "profile="+"qa";
        }
        else
        {
            uploadarg[6] = "profile="+"test";
        }
        Constants constants = new Constants();
        String fileServer = constants.getfileServer();
        fileServer = String.format("fileServer=%s",fileServer);
        uploadarg[7] = fileServer;
        String clientServer = constants.getHTTPURL();
        clientServer = String.format("clientServer=%s",clientServer);
        uploadarg[8] = clientServer;
        uploadarg[9] = "appKey="+appKey;
        for(String string:uploadarg){
            //日志中不输出密钥
            if(string.startsWith("accessKey=")||string.startsWith("appKey=")){
                // Keeps the name up to and including '=' and replaces the value, so "appKey=abc"
                // is logged as "appKey=***".
                string = string.substring(0, string.indexOf('=')+1)+"***";
            }
            Logger.LogError(string);
        }
        RequestProgressbar bar = new RequestProgressbar("upload");

        Result result = PrivatizeNosMain.fileOp(uploadarg,bar);
        if(result.isSuccess()) {
            file_url=result.getFile();
            Logger.LogError("Upload file done!");
        }else{
            Logger.LogError(result.getMsg());
            file_url=null;
        }
        return file_url;
    }
}
