/*
 * Uploads a local file to NOS in chunks over plain HTTP. startMultiPartUpload first calls nosAuth,
 * which picks the auth and public-read servers by profile and sends AES-then-URL-encoded
 * parameters. It then chooses the bucket and token, finds an upload node through the LBS lookup
 * unless one is configured, and loops uploadChunk. Each uploadChunk reads a chunk with
 * readByChunk, stamps it with a server-supplied time and posts it. The profile choices are written
 * to shared static URL fields on every call, and getUploadToken separately builds an HMAC-SHA256
 * signed upload token.
 */
package com.lanbeno.is.nos.core;

import com.alibaba.fastjson.JSON;
import com.lanbeno.is.nos.aes.AESCryptUtils;
import com.lanbeno.is.nos.constant.PackNosActionEnum;
import com.lanbeno.is.nos.constant.PackNosBucketTypeEnum;
import com.lanbeno.is.nos.domain.NosParam;
import com.lanbeno.is.nos.domain.ResponseCode;
import com.lanbeno.is.nos.domain.UploadResult;
import com.lanbeno.is.nos.http.HttpClientUtils;
import com.lanbeno.is.nos.http.HttpUtils;
import com.lanbeno.is.nos.logging.LogConfig;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * NOS 分块上传封装实现
 */
public class LbsServer {


    private static final Logger logger = Logger.getLogger(LbsServer.class);

    /**
     * lbs节点列表地址
     */
    private static String lbsUrl = "http://wanproxy.127.net/lbs?";

    /**
     * lbs调用版本
     */
    private static String lbsVersion = "1.0";

    static {
        // Logging is set up when the class loads; startMultiPartUpload calls init again before
        // each upload.
        LogConfig.init();
    }

    /**
     * 版本号
     */
    public static final String VERSION = "3.0.25";


    // 该地址为服务端默认的dev，开发环境使用，
    public static String AUTH_URL_DEV = "http://localhost:9194/api/v1/client/nos/auth";
    // 该地址为test内网地址，测试使用，
    public static String AUTH_URL_TEST = "http://client-test.example/api/v1/client/nos/auth";
    // 该地址为qa内网地址，qa使用
    public static String AUTH_URL_QA = "http://client-qa.example/api/v1/client/nos/auth";
    // 该地址为生产的线上地址
    public static String AUTH_URL_ONLINE = "http://client.example/api/v1/client/nos/auth";
    // 当前使用的鉴权地址，根据环境切换
    public volatile static String AUTH_URL = LbsServer.AUTH_URL_TEST;

    // 获取服务器时间的地址
    public volatile static String SERVER_URL = "";

    // 公共读的服务器
    public volatile static String PUB_SERVER = "";


    /**
     * 获取最边缘节点IP地址
     *
     * @param bucketName 桶名
     */
    @SneakyThrows
    public static String getFirstDistanceLbsIps(String bucketName) {
        // For bucket b this gives lbsUrl + "version=1.0&bucketname=b". The bucket name is appended
        // as is, without URL encoding.
        String URL = lbsUrl + "version=" + lbsVersion + "&" + "bucketname=" + bucketName;
        String result = HttpUtils.doGet(URL);
        if (StringUtils.isBlank(result)) {
            logger.error("获取边缘接节点出现异常...");
            return null;
        }

        JSONObject json = new JSONObject(result);
        // Only the first address of the response's upload array is returned. A missing or empty
        // array makes the JSON library throw, and @SneakyThrows passes that on unchecked.
        return json.getJSONArray("upload").getString(0);
    }


    /**
     * 获取nos上传鉴权信息
     */
    @SneakyThrows
    public static JSONObject nosAuth(String profile, String requestId, String data, String action, String flag) {
        // 根据不同的环境，获取不同的配置信息

        if(StringUtils.equalsIgnoreCase(profile, "online")) {
            // Profile matching ignores case: "online" and "qa" select their servers, and any other
            // value, null included, selects test. These static fields are rewritten on every call,
            // so all readers see the latest call's profile.
            AUTH_URL = LbsServer.AUTH_URL_ONLINE;
            PUB_SERVER = "http://pub-online.example";
        }else if(StringUtils.equalsIgnoreCase(profile, "qa")) {
            AUTH_URL = LbsServer.AUTH_URL_QA;
            PUB_SERVER = "http://pub-qa.example";
        }else {
            AUTH_URL = LbsServer.AUTH_URL_TEST;
            PUB_SERVER = "http://pub-test.example";
        }


        // 需要把参数转换为密文
        requestId = URLEncoder.encode(AESCryptUtils.encode(requestId));
        // Each of the four values is AES-encoded and then URL-encoded, because the ciphertext can
        // hold characters not allowed in a query string. One-argument URLEncoder.encode uses the
        // platform default charset.
        data = URLEncoder.encode(AESCryptUtils.encode(data));
        action = URLEncoder.encode(AESCryptUtils.encode(action));
        flag = URLEncoder.encode(AESCryptUtils.encode(flag));
        String URL = AUTH_URL + "?data=" + data + "&requestId=" + requestId + "&action="+action + "&flag="+flag;
        String result = HttpUtils.doGet(URL);
        if (StringUtils.isBlank(result)) {
            logger.error("调用服务端上传鉴权接口返回值为空异常...");
        }
        // The reply is parsed as a JSON object; startMultiPartUpload reads its code and, on
        // failure, its msg.
        return new JSONObject(result);
    }


    /**
     * 获取时间戳的url
     */
    public static String getServeTimeUrl(String profile) {
        // 根据不同的环境，获取不同的配置信息

        if(StringUtils.equalsIgnoreCase(profile, "online")) {
            // Returns the time endpoint for the profile and also stores it in the shared
            // SERVER_URL. Matching is the same case-insensitive rule as in nosAuth, with test as
            // the fallback.
            SERVER_URL = "http://time.example/api/v1/get_servertime";
        }else if(StringUtils.equalsIgnoreCase(profile, "qa")) {
            SERVER_URL = "http://time-test.example/proxy/dc/perf/api/v1/get_servertime";
        }else {
            SERVER_URL = "http://time-test.example/proxy/dc/test/api/v1/get_servertime";
        }
        return SERVER_URL;
    }




    /**
     * 上传接口
     * 提供给服务端调用的接口时，需要把参数都加密一下
     */
    @SneakyThrows
    public static void startMultiPartUpload(NosParam nosParam, LogListener logListener) {

        LogConfig.init();

        logListener.notify(String.format("Nos-cloudsafe[%s] sdk begin...", VERSION));

        /**
         * 一、上传鉴权
         */
        String profile = nosParam.getProfile();
        String requestId = nosParam.getRequestId();
        String action = nosParam.getAction();
        // The auth data is the current local time in milliseconds as a decimal string, sent with
        // flag "new".
        String data = String.valueOf(System.currentTimeMillis());

        String flag = "new";
        logListener.notify("Nos auth ... BEGIN");
        JSONObject result = nosAuth(profile, requestId, data, action, flag);
        // Any code other than ResponseCode.OK ends the upload after msg is logged. No exception is
        // thrown, so callers learn of it only through the listener.
        int code = result.getInt("code");
        if (code == ResponseCode.OK) {
            logListener.notify("Nos auth ... END [OK]");
        } else {
            logListener.notify(String.format("******************** nos上传异常退出，原因如下： ********************"));
            String msg = result.getString("msg");
            logListener.notify(String.format("Nos auth ... END [FAILED] and Exit!%s", msg));
             return;
        }



        String context = null;

        // 根据上传模式（公共桶）和下载模式，确认上传到哪个桶
        String bucketName = "";
        String uploadToken = "";
        // The bucket type is always checked against LBS_UPLOAD_BY_CLIENT, so only type 1
        // (ALL_PUBLIC) selects the public bucket and token. Types 0 and 2, null and unknown values
        // all use the private pair.
        boolean isPublicBucket = PackNosBucketTypeEnum.isPublicBucket(PackNosBucketTypeEnum.fromType(nosParam.getBucketType()), PackNosActionEnum.LBS_UPLOAD_BY_CLIENT);

        if (isPublicBucket) {
            bucketName = nosParam.getPubBucket();
            uploadToken = nosParam.getUploadPubToken();
        } else {
            bucketName = nosParam.getBucketName();
            uploadToken = nosParam.getUploadToken();
        }

        // 二、获取对象名称
        String objectName = nosParam.getObjectName();

        // 三、获取上传的本地文件路径
        String filePath = nosParam.getFilePath();


        String nodeAddress = nosParam.getConfigIp(); // 直接IP加端口形式

        if (StringUtils.isBlank(nodeAddress)) {// 根据附近节点自动识别地址
            nodeAddress = getFirstDistanceLbsIps(bucketName);
        } else {
            // 支持节点直传，必须指定IP端口
            nodeAddress = "http://" + nodeAddress;
        }

        if(StringUtils.isBlank(nodeAddress)) {
            logListener.notify("Fetch NOS lbs uploading IP ... [Failed]");
            return;
        }else {

            logListener.notify("Fetch NOS lbs uploading IP ... [OK]");

        }
        // The three %s slots are offset, complete and context, which UploadContext.formatUploadUrl
        // fills for each chunk. Bucket and object name go into the path unencoded.
        String urlPattern = nodeAddress + "/" + bucketName + "/" + objectName + "?version=1.0&offset=%s&complete=%s&context=%s";

        logListener.notify("=== Nos uploading file ... BEGIN ===");
        long startTime = System.currentTimeMillis();
        UploadContext uploadContext = null;
        logListener.notify("Nos uploading file :" + filePath);
        try (RandomAccessFile randomReader = new RandomAccessFile(filePath, "r");) {
            FileChannel channel = randomReader.getChannel();
            long fileLength = channel.size();
            // The chunk size is 4 * 1024 * 1024 = 4194304 bytes. If each buffer holds one chunk, a
            // 10485760-byte file goes up in posts of 4194304, 4194304 and 2097152 bytes.
            uploadContext = new UploadContext(profile, fileLength, 4 * 1024 * 1024, uploadToken, urlPattern);
            logListener.notify("Nos uploading file total size(Byte):" + fileLength);
            // retry counts consecutive failures and is reset after any success. The loop stops on
            // the third failure in a row (retry 3 > limit 2) or when the context reports
            // completion.
            final int retryLimit = 2;
            int retry = 0;
            do {
                ChunkResult chunkResult = uploadChunk(channel, uploadContext, logListener);
                if (chunkResult.isOk()) {
                    retry = 0;//reset retry times
                } else {
                    retry++;
                }
            } while (!uploadContext.isCompleted() && retry <= retryLimit);

            // Any exit other than completion throws. The catch below logs that exception and
            // rethrows it wrapped in another RuntimeException.
            boolean notCompleted = !uploadContext.isCompleted() || retry > retryLimit;
            if (notCompleted) {
                throw new RuntimeException("[Error] ~~ Uploading can not be Completed!");
            }
            logListener.notify("Nos uploading file total size(Byte):" + fileLength + "...[OK]");


        } catch (Exception e) {
            // Any failure here, including errors opening or reading the file, is logged and
            // rethrown unchecked. Callers therefore see an exception, unlike the auth and LBS
            // failures above, which only log and return.
            logListener.notify("FAILED to upload multi part..." + e.toString());
            throw new RuntimeException(e);
        }

        long endTime = System.currentTimeMillis();
        logListener.notify("=== Nos uploading file ... END, elapsed ms: " + (endTime - startTime) + " ===");


    }

    /**
     * 上传单个数据块
     */
    private static ChunkResult uploadChunk(FileChannel channel, UploadContext uploadContext, LogListener logListener) throws IOException {
        // The buffer is cleared before the read and flipped after it, so the bytes just read start
        // at index 0. toArray with length readLength then covers exactly this chunk.
        uploadContext.bbClear();
        long readLength = readByChunk(uploadContext.getPosition(), channel, uploadContext.byteBuffer());
        uploadContext.bbFlip();
        long nextPosition = uploadContext.getPosition() + readLength;
        // Completion is decided before sending: the chunk whose end reaches the file size is
        // posted with complete=true. An empty file reads 0 bytes, so 0 >= 0 holds and its single
        // post is already the completing one.
        boolean isCompleted = nextPosition >= uploadContext.getFileSize();
        String url = uploadContext.formatUploadUrl(isCompleted);

        // 需要获取当前的服务器时间，如果获取不到，那么就用本地的时间代替
        String serveTimeUrl = getServeTimeUrl(uploadContext.getProfile());
        // The time server is queried again for every chunk, and getServeTimeUrl rewrites
        // SERVER_URL each time.
        String serveResult = HttpUtils.doGet(serveTimeUrl);
        String serveDate = "";
        if(serveResult != null) {
            // Only the first line of the reply is kept. It has to be a millisecond count, because
            // Long.parseLong reads it below. The success message is logged only for chunk index 0.
            serveDate = serveResult.split("\r\n")[0];
            if(uploadContext.getChunkIndex() < 1) {
                logListener.notify("Verify the server time ... [OK] :" + serveDate);
            }

        }else {
            // 使用本地时间
            logListener.notify("Verify the server time ... [FAILED], then use local timestamp instead");
            serveDate = String.valueOf(System.currentTimeMillis());
        }



        // Turns the millisecond time into an English GMT date (day name, day, month, year, time)
        // for the post. Locale.US keeps day and month names in English whatever the JVM default
        // is.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timeStr = sdf.format(Long.parseLong(serveDate));

        logListener.notify("Uploading multi part[" + uploadContext.getChunkIndex() + "] with length :" + readLength);
        String upResult;
        // Both branches send the same request; the completing branch only adds the merge notice to
        // the log.
        if (isCompleted) {
            logListener.notify("Waiting for merging multi parts ...");
            upResult = HttpClientUtils.sendPost(url, uploadContext.getUploadToken(), uploadContext.toArray(), 0, (int) readLength, timeStr);
        } else {
            upResult = HttpClientUtils.sendPost(url, uploadContext.getUploadToken(), uploadContext.toArray(), 0, (int) readLength, timeStr);
        }

        // A null response, or a parsed result with a non-empty errCode, returns ChunkResult.failed
        // without updating the context. The next loop pass therefore retries from the same
        // position.
        if (Objects.isNull(upResult)) {
            logListener.notify("Uploading multi part[" + uploadContext.getChunkIndex() + "] with length :" + readLength + "...[Failed]");
            return ChunkResult.failed();
        }
        UploadResult nosResult = JSON.parseObject(upResult, UploadResult.class);
        if (nosResult == null || (nosResult.getErrCode() != null && !nosResult.getErrCode().isEmpty())) {
            logListener.notify("Uploading multi part[" + uploadContext.getChunkIndex() + "] with length :" + readLength + "...[Failed]");
            return ChunkResult.failed();
        }
        // On success the context takes the server's offset, the completion flag and the returned
        // context value, which the next pass reads for its URL and position.
        uploadContext.updateChunk(nosResult.getOffset(), isCompleted, nosResult.getContext());


        return ChunkResult.ok(readLength);
    }

    /**
     * 从channel中分段读取，每次读取的数据长度不一定为length，所以要把剩余的数据读取完
     *
     * @param position 通道开始可读位置
     * @param channel  文件通道
     * @param bb       数据
     */
    private static int readByChunk(long position, FileChannel channel, ByteBuffer bb) throws IOException {
        // Each read uses the absolute offset position + totalLength, so the channel's own position
        // never moves. Reading continues until the buffer is full or read returns 0, or -1 at end
        // of file. For example, 4194304 bytes of room with 1000000 bytes left in the file returns
        // 1000000.
        int readLength = 0;
        int totalLength = 0;
        do {
            readLength = channel.read(bb, position + totalLength);
            if (readLength > 0) {
                totalLength += readLength;
            }
        } while (readLength > 0 && bb.hasRemaining());
        return totalLength;
    }




    /**
     * 获取上传token
     */
    @SneakyThrows
    public String getUploadToken(String bucket, String object, long expires, String accessKey, String secretKey, String callbackUrl, String callbackBody) throws NoSuchAlgorithmException, InvalidKeyException {
        // The policy holds only the fields supplied: null strings and an expires of 0 are left
        // out, so a call with all of them absent gives the policy {}.
        JSONObject jsonObject = new JSONObject();

        if (bucket != null) {
            jsonObject.put("Bucket", bucket);
        }
        if (object != null) {
            jsonObject.put("Object", object);
        }
        if (expires != 0) {
            jsonObject.put("Expires", expires);
        }
        if (callbackUrl != null) {
            jsonObject.put("CallbackUrl", callbackUrl);
        }
        if (callbackBody != null) {
            jsonObject.put("CallbackBody", callbackBody);
        }
        final String optBlock = jsonObject.toString();
        // The signature is HMAC-SHA256 over the Base64 policy text, not over the raw JSON, keyed
        // by the secret key's bytes. Both getBytes calls use the platform default charset.
        String encodedPolicy = Base64.getEncoder().encodeToString(optBlock.getBytes());

        // HmacSHA256签名
        SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        // 签名处理
        byte[] signedPolicy = mac.doFinal(encodedPolicy.getBytes());
        // 做base64
        String encodedSign = Base64.getEncoder().encodeToString(signedPolicy);

        // The result has the form "UPLOAD accessKey:signature:policy", where signature and policy
        // are both Base64.
        return "UPLOAD" + ' ' + accessKey + ':' + encodedSign + ':' + encodedPolicy;
    }

}
