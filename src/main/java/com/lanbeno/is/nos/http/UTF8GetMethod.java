package com.lanbeno.is.nos.http;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * 响应体按UTF-8解码的GetMethod
 */
public class UTF8GetMethod extends GetMethod {

  public UTF8GetMethod(String uri) {
    super(uri);
  }

  @Override
  public String getResponseCharSet() {
    return "UTF-8";
  }
}
