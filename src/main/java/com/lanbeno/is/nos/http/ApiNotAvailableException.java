package com.lanbeno.is.nos.http;

/**
 * Description:http接口不可用
 */
public class ApiNotAvailableException extends Exception {

  public ApiNotAvailableException(String message, Throwable cause) {
    super(message, cause);
  }
}
