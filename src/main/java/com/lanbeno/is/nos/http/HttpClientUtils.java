/*
 * Wraps Commons HttpClient for three jobs: GET calls that return the body as a string, raw-byte
 * POSTs carrying an x-nos-token header, and downloading a URL's body into a local file. The
 * two-argument makeGet shares one static client built by makeHttpClient over a
 * MultiThreadedHttpConnectionManager with a 10 s connect and 15 s read timeout. sendPost and
 * getStreamFile build a new client on every call instead.
 */
package com.lanbeno.is.nos.http;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HttpClientUtils {

  private static final Logger logger = Logger.getLogger(HttpClientUtils.class);
  private static final int CONNECTION_TIMEOUT_MILLS = 10000;
  private static final int SOCKET_TIMEOUT_MILLS = 15000;
  /**
   * Shared across calls; the multi-threaded manager lets concurrent callers use it.
   */
  private static HttpClient httpClient = makeHttpClient();

  public static HttpClient makeHttpClient() {
    MultiThreadedHttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();
    httpConnectionManager.getParams().setConnectionTimeout(CONNECTION_TIMEOUT_MILLS);
    httpConnectionManager.getParams().setSoTimeout(SOCKET_TIMEOUT_MILLS);
    return new HttpClient(httpConnectionManager);
  }


  public static String makeGet(String url, NameValuePair[] nameValuePairs)
      throws ApiNotAvailableException {
    // An empty charset selects decoding by the charset the response declares.
    return makeGet(url, httpClient, nameValuePairs, "");
  }


  public static String makeGet(String url, HttpClient httpClient, NameValuePair[] nameValuePairs,
      String charset)
      throws ApiNotAvailableException {

    GetMethod get = new UTF8GetMethod(url);
    if (nameValuePairs != null) {
      get.setQueryString(nameValuePairs);
    }
    try {
      int status = httpClient.executeMethod(get);
      if (StringUtils.isEmpty(charset)) {
        // Integer.MAX_VALUE lifts the body size cap, so the whole response is read into memory.
        String response = get.getResponseBodyAsString(Integer.MAX_VALUE);
        // The body is read before the status check so a non-200 error message can include up to
        // 1024 characters of it.
        if (status != HttpStatus.SC_OK) {
          throw new IllegalStateException("错误的接口返回状态值, status=" + status + ", response="
              + StringUtils.abbreviate(response, 1024));
        }
        return response;
      }
      String response = new String(get.getResponseBody(), charset);
      if (status != HttpStatus.SC_OK) {
        throw new IllegalStateException("错误的接口返回状态值, status=" + status + ", response="
            + StringUtils.abbreviate(response, 1024));
      }
      return response;
    } catch (Exception e) {
      String msg = String
          .format("http接口调用出错url=%s, params=%s", url, JSON.toJSONString(nameValuePairs));
      throw new ApiNotAvailableException(msg, e);
    } finally {
      get.releaseConnection();
      // A zero idle timeout closes every idle pooled connection after each call, so the shared
      // pool keeps no sockets open between requests.
      httpClient.getHttpConnectionManager().closeIdleConnections(0);
    }
  }

  public static String sendPost(String url, String token, byte[] chunk, int off, int len,
      String timeStr) {
    // A fresh client per call, with a 15 s connect timeout on its manager and a 300 s socket
    // timeout set on the method.
    HttpClient httpClient = new HttpClient();
    httpClient.getHttpConnectionManager().getParams()
        .setConnectionTimeout(SOCKET_TIMEOUT_MILLS); //设置链接超时的时间
    PostMethod postMethod = new PostMethod(url);
    postMethod.getParams().setParameter("http.socket.timeout", 300000);
    postMethod.addRequestHeader("x-nos-token", token);
    postMethod.addRequestHeader("Date", timeStr);
    try {
      byte[] entityBytes = chunk;
      // Example: a 1000-byte chunk with off 200 and len 300 sends bytes 200 to 499; if
      // chunk.length is at most len, the whole array is sent and off is ignored.
      if (chunk.length > len) {
        entityBytes = new byte[len];
        // send only len bytes starting at off when the buffer is larger
        System.arraycopy(chunk, off, entityBytes, 0, len);
      }
      RequestEntity entity = new ByteArrayRequestEntity(entityBytes);
      postMethod.setRequestEntity(entity);
      // The HTTP status is not checked, so any body that comes back, error or not, is returned.
      httpClient.executeMethod(postMethod);
      String result = postMethod.getResponseBodyAsString();
      postMethod.releaseConnection();
      return result;
    } catch (IOException e) {
      logger.info("POST请求发出失败!!!");
      e.printStackTrace();
      postMethod.releaseConnection();
      return null;
    }
  }

  public static File getStreamFile(String url, File file) throws Exception {
    HttpClient client = HttpClientUtils.makeHttpClient();
    GetMethod get = new UTF8GetMethod(url);
    byte[] data;
    try {
      int status = client.executeMethod(get);
      if (status != HttpStatus.SC_OK) {
        throw new Exception("文件下载失败！Http状态码为" + status);
      }
      // The whole body is held in memory before anything is written to disk.
      data = get.getResponseBody();
    } finally {
      get.releaseConnection();
      client.getHttpConnectionManager().closeIdleConnections(0);
    }
    // For a missing file the parent directories are created first; a failing createNewFile is only
    // printed, and the FileOutputStream below then creates the file or fails on its own.
    if (!file.exists()) {//文件不存在
      file.getAbsoluteFile().getParentFile().mkdirs();
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Opened without append, so any existing content of the file is replaced.
    FileOutputStream fos = new FileOutputStream(file);
    try {
      fos.write(data);
    } finally {
      fos.close();
    }
    logger.info("文件下载成功！");
    return file;
  }
}
