/*
 * Unchecked exception for a failed upload; it adds no state and each constructor hands its
 * arguments straight to RuntimeException.
 */
package com.lanbeno.is.nos.domain;

/**
 * Description:上传到OSS失败
 */
public class OssUploadFailException extends RuntimeException {
  public OssUploadFailException() {
  }

  public OssUploadFailException(String message) {
    super(message);
  }

  public OssUploadFailException(String message, Throwable cause) {
    super(message, cause);
  }

  public OssUploadFailException(Throwable cause) {
    super(cause);
  }

  /**
   * Protected, so only subclasses can turn off suppression or stack-trace capture.
   */
  protected OssUploadFailException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
