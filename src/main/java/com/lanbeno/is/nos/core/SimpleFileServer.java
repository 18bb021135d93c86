/*
 * HTTP client for a plain file service on a given host, with two forms of upload and download.
 * upload and download send no credentials, while upload2 and download2 add a timestamp, a random
 * nonce and an MD5 token built from both plus an app key. Each call uses a fresh
 * commons-httpclient client and reports through a Result instead of throwing. It prints the timing
 * or the error to standard output and releases the connection in a finally block. Uploads are
 * multipart requests whose progress goes to the given listener, and downloads stream the response
 * body into a local file.
 */
package com.lanbeno.is.nos.core;

import com.alibaba.fastjson.JSON;
import com.lanbeno.is.nos.CustomFilePart;
import com.lanbeno.is.nos.http.AuthUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class SimpleFileServer {
    private String host;

    public SimpleFileServer(String host) {
        this.host = host;
    }

    /**
     * Success is judged from the JSON body alone. Its code is compared as text, so both a number
     * 200 and the string "200" match. On success, the body's result field becomes the Result's
     * file.
     */
    public Result upload(String file, MultipartRequestEntityProgress.ProgressListener listener) {
        Result result = new Result();

        HttpClient httpClient = new HttpClient();
        PostMethod postMethod = new PostMethod(String.format("http://%s/api/v1/fileserv/upload", host));

        long start = System.currentTimeMillis();

        InputStream is = null;
        try {
            File fileToUpload = new File(file);

            Part[] parts = new Part[] {
                    new FilePart("file", fileToUpload),
            };

            // The parts are wrapped so the listener sees bytes as they are written, and the
            // listener is set before the entity is attached to the request.
            MultipartRequestEntityProgress requestEntity = new MultipartRequestEntityProgress(parts, postMethod.getParams());
            requestEntity.setProgressListener(listener);

            postMethod.setRequestEntity(requestEntity);

            httpClient.executeMethod(postMethod);

            is = postMethod.getResponseBodyAsStream();
            String res = IOUtils.toString(is, "UTF-8");

            if (StringUtils.isNotBlank(res)) {
                // A body that is not JSON, or a result field that is not a String, throws here and
                // is reported through the catch as a failure.
                Map<String, Object> retMap = JSON.parseObject(res, Map.class);
                if ("200".equals(String.valueOf(retMap.get("code")))) {
                    result.setSuccess(true);
                    result.setFile((String) retMap.get("result"));
                    // Elapsed time uses integer division, so 2500 ms prints as "2 s".
                    System.out.println(String.format("upload cost : %s s", (System.currentTimeMillis() - start) / 1000));
                    return result;
                }
            }

            System.out.println("File upload failed!");
        } catch (Exception e) {
            System.out.println("upload file failed. " + e);
        } finally {
            // This also runs after the early return, so on every path the stream is closed and the
            // connection released.
            IOUtils.closeQuietly(is);
            postMethod.releaseConnection();
        }

        // Reached after a code other than 200, a blank body or any exception. The cause is only
        // printed and never put into msg.
        result.setSuccess(false);
        result.setMsg("upload failed");
        return result;
    }
    
    /**
     * Same flow as upload, plus a signature. The token is the MD5 hex of timestamp, nonce and
     * appKey joined with no separator, and appKey itself is never sent. For example, timestamp
     * 1000, nonce "n" and appKey "k" hash the string "1000nk".
     */
    public Result upload2(String file,String appKey, MultipartRequestEntityProgress.ProgressListener listener) {
        Result result = new Result();

        HttpClient httpClient = new HttpClient();
        PostMethod postMethod = new PostMethod(String.format("http://%s/api/v1/fileserv/upload", host));

        long start = System.currentTimeMillis();

        InputStream is = null;
        try {
            File fileToUpload = new File(file);
            Long timestamp = System.currentTimeMillis();
            String nonce = UUID.randomUUID().toString();
        	StringBuilder builder = new StringBuilder();
           	builder.append(timestamp);
           	builder.append(nonce);
           	builder.append(appKey);
           	String md5Hex = DigestUtils.md5Hex(builder.toString());
            
            // CustomFilePart carries the file, and the three string parts give the server what it
            // needs to recompute the token.
            Part[] parts = new Part[] {
                    new CustomFilePart("file", fileToUpload),
                    new StringPart("timestamp", timestamp.toString()),
                    new StringPart("nonce", nonce),
                    new StringPart("token", md5Hex),
                    
            };

            MultipartRequestEntityProgress requestEntity = new MultipartRequestEntityProgress(parts, postMethod.getParams());
            requestEntity.setProgressListener(listener);

            postMethod.setRequestEntity(requestEntity);

            httpClient.executeMethod(postMethod);

            is = postMethod.getResponseBodyAsStream();
            String res = IOUtils.toString(is, "UTF-8");

            if (StringUtils.isNotBlank(res)) {
                Map<String, Object> retMap = JSON.parseObject(res, Map.class);
                if ("200".equals(String.valueOf(retMap.get("code")))) {
                    result.setSuccess(true);
                    result.setFile((String) retMap.get("result"));
                    System.out.println(String.format("upload cost : %s s", (System.currentTimeMillis() - start) / 1000));
                    return result;
                }
            }

            System.out.println("File upload failed!");
        } catch (Exception e) {
            System.out.println("upload file failed. " + e);
        } finally {
            IOUtils.closeQuietly(is);
            postMethod.releaseConnection();
        }

        result.setSuccess(false);
        result.setMsg("upload failed");
        return result;
    }

    /**
     * Unauthenticated download by object name. A status other than 200 is reported as a failure and
     * leaves the file untouched.
     */
    public Result download(String downloadFile, String downloadKey) {
        Result result = new Result();

        HttpClient httpClient = new HttpClient();
        GetMethod getMethod = new GetMethod(String.format("http://%s/api/v1/fileserv/download", host));
        // The object key travels only as the objName query parameter.
        getMethod.setQueryString(new NameValuePair[]{new NameValuePair("objName", downloadKey)});

        OutputStream outFile = null;
        InputStream inputStream = null;
        long start = System.currentTimeMillis();
        try {
            int status = httpClient.executeMethod(getMethod);
            // A bad status is turned into an exception, so a single catch handles every failure
            // path.
            if (status != HttpStatus.SC_OK) {
                throw new IllegalStateException("status=" + status);
            }
            inputStream = getMethod.getResponseBodyAsStream();
            // FileOutputStream creates or truncates the target, and a missing parent directory
            // makes it throw, which is reported as a failed download.
            outFile = new FileOutputStream(new File(downloadFile));
            IOUtils.copy(inputStream, outFile);
            result.setSuccess(true);
            result.setFile(new File(downloadFile).getAbsolutePath());
            System.out.println(String.format("download cost : %s s", (System.currentTimeMillis() - start) / 1000));
            return result;
        } catch (Exception e) {
            System.out.println("download file failed. " + e);
        } finally {
            // The connection is released before the streams are closed, and closeQuietly ignores
            // nulls and close errors.
            getMethod.releaseConnection();
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outFile);
        }

        result.setSuccess(false);
        result.setMsg("download failed");
        return result;
    }
    
    /**
     * Signed variant of download that uses the same token rule as upload2. The timestamp and nonce
     * are fixed before the request is built.
     */
    public Result download2(String downloadFile,String appKey, String downloadKey) {
        Result result = new Result();

        HttpClient httpClient = new HttpClient();
        GetMethod getMethod = new GetMethod(String.format("http://%s/api/v1/fileserv/download", host));
        
        Long timestamp = System.currentTimeMillis();
        String nonce = UUID.randomUUID().toString();
    	StringBuilder builder = new StringBuilder();
       	builder.append(timestamp);
       	builder.append(nonce);
       	builder.append(appKey);
       	String md5Hex = DigestUtils.md5Hex(builder.toString());
        
        // All four parameters are set in one call, because setQueryString replaces any query
        // already present.
        getMethod.setQueryString(new NameValuePair[]{
        		new NameValuePair("objName", downloadKey),
                new NameValuePair("timestamp", timestamp.toString()),
                new NameValuePair("nonce", nonce),
                new NameValuePair("token", md5Hex)
        });

        OutputStream outFile = null;
        InputStream inputStream = null;
        long start = System.currentTimeMillis();
        try {
            int status = httpClient.executeMethod(getMethod);
            if (status != HttpStatus.SC_OK) {
                throw new IllegalStateException("status=" + status);
            }
            inputStream = getMethod.getResponseBodyAsStream();
            outFile = new FileOutputStream(new File(downloadFile));
            IOUtils.copy(inputStream, outFile);
            result.setSuccess(true);
            result.setFile(new File(downloadFile).getAbsolutePath());
            System.out.println(String.format("download cost : %s s", (System.currentTimeMillis() - start) / 1000));
            return result;
        } catch (Exception e) {
            System.out.println("download file failed. " + e);
        } finally {
            getMethod.releaseConnection();
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outFile);
        }

        result.setSuccess(false);
        result.setMsg("download failed");
        return result;
    }

    /**
     * Calls AuthUtils.getSignature with literal arguments and discards the result; no file is
     * transferred.
     */
    public static void main(String[] args) {
        AuthUtils.getSignature("asdas","asdasd","download");
    }
}
