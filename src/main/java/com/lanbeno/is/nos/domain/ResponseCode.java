/*
 * Static int constants for response codes, inlined into callers at compile time.
 */
package com.lanbeno.is.nos.domain;

/**
 * 响应的code码.
 */
public class ResponseCode {
  public static final int OK = 200;
  public static final int ERROR = 300;
}
