// Stand-in for the NOS SDK (not served by any registry): source and destination of a copy.
package com.netease.cloud.services.nos.transfer.model;

public class CopyResult {

    private String sourceBucketName;
    private String sourceKey;
    private String destinationBucketName;
    private String destinationKey;

    public String getSourceBucketName() { return sourceBucketName; }
    public void setSourceBucketName(String sourceBucketName) { this.sourceBucketName = sourceBucketName; }
    public String getSourceKey() { return sourceKey; }
    public void setSourceKey(String sourceKey) { this.sourceKey = sourceKey; }
    public String getDestinationBucketName() { return destinationBucketName; }
    public void setDestinationBucketName(String name) { this.destinationBucketName = name; }
    public String getDestinationKey() { return destinationKey; }
    public void setDestinationKey(String destinationKey) { this.destinationKey = destinationKey; }
}
