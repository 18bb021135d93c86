// Stand-in for the NOS SDK (not served by any registry): where an upload went.
package com.netease.cloud.services.nos.transfer.model;

public class UploadResult {

    private final String bucketName;
    private final String key;
    private final String eTag;

    public UploadResult(String bucketName, String key, String eTag) {
        this.bucketName = bucketName;
        this.key = key;
        this.eTag = eTag;
    }

    public String getBucketName() { return bucketName; }
    public String getKey() { return key; }
    public String getETag() { return eTag; }
}
