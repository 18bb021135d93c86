/*
 * Mutable parameter bag of credentials, bucket and object names, upload tokens and request
 * metadata, each reached only through its own getter and setter. Nothing is validated, defaulted
 * or derived, so any field never set stays null and callers must fill in whatever a later step
 * reads.
 */
package com.lanbeno.is.nos.domain;

public class NosParam {

  /**
   * 访问nos的一级域名信息accessKey accessKey
   */
  private String accessKey;
  /**
   * 访问nos的一级域名信息accessKey secretKey
   */
  private String secretKey;
  /**
   * 访问nos的一级域名信息accessKey 一级域名
   */
  private String bucketName;
  /**
   * 文件名
   */
  private String objectName;
  private String filePath;
  /**
   * 文件上传token
   */
  private String uploadToken;
  private String context;
  /**
   * Ordinary mutable instance field despite its constant-style name; its accessors keep the same
   * spelling, getCALL_BACK_URL and setCALL_BACK_URL.
   */
  private String CALL_BACK_URL;
  private String profile;
  private String requestId;
  private String action;
  private String configIp;
  /**
   * Boxed Integer, so it is null until set; unboxing it into an int while unset throws
   * NullPointerException.
   */
  private Integer bucketType;

  /**
   * pubBucket and uploadPubToken form a separate pair alongside bucketName and uploadToken;
   * setting one pair leaves the other untouched.
   */
  private String pubBucket;
  private String uploadPubToken;

  public String getUploadPubToken() {
    return uploadPubToken;
  }

  public void setUploadPubToken(String uploadPubToken) {
    this.uploadPubToken = uploadPubToken;
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getObjectName() {
    return objectName;
  }

  public String getUploadToken() {
    return uploadToken;
  }

  public String getContext() {
    return context;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setBucketName(String bucketName) {
    this.bucketName = bucketName;
  }

  public void setObjectName(String objectName) {
    this.objectName = objectName;
  }

  public void setUploadToken(String uploadToken) {
    this.uploadToken = uploadToken;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getCALL_BACK_URL() {
    return CALL_BACK_URL;
  }

  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public void setCALL_BACK_URL(String CALL_BACK_URL) {
    this.CALL_BACK_URL = CALL_BACK_URL;
  }

  public String getProfile() {
    return profile;
  }

  public void setProfile(String profile) {
    this.profile = profile;
  }

  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getConfigIp() {
    return configIp;
  }

  public void setConfigIp(String configIp) {
    this.configIp = configIp;
  }

  public Integer getBucketType() {
    return bucketType;
  }

  public void setBucketType(Integer bucketType) {
    this.bucketType = bucketType;
  }

  public String getPubBucket() {
    return pubBucket;
  }

  public void setPubBucket(String pubBucket) {
    this.pubBucket = pubBucket;
  }
}
