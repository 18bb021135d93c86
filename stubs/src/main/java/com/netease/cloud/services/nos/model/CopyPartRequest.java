// Stand-in for the NOS SDK (not served by any registry): asks to copy a byte range of a source object into one part of a multipart upload.
package com.netease.cloud.services.nos.model;

public class CopyPartRequest {

    private String sourceBucketName;
    private String sourceKey;
    private String destinationBucketName;
    private String destinationKey;
    private String uploadId;
    private int partNumber;
    private Long firstByte;
    private Long lastByte;

    public String getSourceBucketName() { return sourceBucketName; }
    public void setSourceBucketName(String sourceBucketName) { this.sourceBucketName = sourceBucketName; }
    public String getSourceKey() { return sourceKey; }
    public void setSourceKey(String sourceKey) { this.sourceKey = sourceKey; }
    public String getDestinationBucketName() { return destinationBucketName; }
    public void setDestinationBucketName(String name) { this.destinationBucketName = name; }
    public String getDestinationKey() { return destinationKey; }
    public void setDestinationKey(String destinationKey) { this.destinationKey = destinationKey; }
    public String getUploadId() { return uploadId; }
    public void setUploadId(String uploadId) { this.uploadId = uploadId; }
    public int getPartNumber() { return partNumber; }
    public void setPartNumber(int partNumber) { this.partNumber = partNumber; }
    /** First byte (inclusive) of the source range; null means 0. */
    public Long getFirstByte() { return firstByte; }
    public void setFirstByte(Long firstByte) { this.firstByte = firstByte; }
    /** Last byte (inclusive) of the source range; null means the end of the object. */
    public Long getLastByte() { return lastByte; }
    public void setLastByte(Long lastByte) { this.lastByte = lastByte; }
}
