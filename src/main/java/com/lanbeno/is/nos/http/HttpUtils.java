package com.lanbeno.is.nos.http;

import org.apache.log4j.Logger;

public class HttpUtils {

  private static final Logger logger = Logger.getLogger(HttpUtils.class);

  /**
   * GET请求，返回响应体；调用失败或状态码不是200时返回null
   */
  public static String doGet(String url) {
    try {
      return HttpClientUtils.makeGet(url, null);
    } catch (ApiNotAvailableException e) {
      logger.error(e.getMessage());
      return null;
    }
  }
}
