/*
 * Mutable result for one upload step, holding a request id, an offset, a context string and an
 * error code and message, all set and read through plain accessors.
 */
package com.lanbeno.is.nos.domain;

public class UploadResult {

  private String requestID;
  /**
   * Primitive long, so it defaults to 0 rather than null; an unset offset cannot be told apart
   * from a real zero.
   */
  private long offset;
  private String context;
  private String errCode;
  private String errMsg;

  public String getRequestID() {
    return requestID;
  }

  public long getOffset() {
    return offset;
  }

  public String getContext() {
    return context;
  }

  public String getErrCode() {
    return errCode;
  }

  public String getErrMsg() {
    return errMsg;
  }


  public void setRequestID(String requestID) {
    this.requestID = requestID;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public void setErrCode(String errCode) {
    this.errCode = errCode;
  }

  public void setErrMsg(String errMsg) {
    this.errMsg = errMsg;
  }
}
