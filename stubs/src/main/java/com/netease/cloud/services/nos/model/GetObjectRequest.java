// Stand-in for the NOS SDK (not served by any registry): names the object to read and an optional inclusive byte range.
package com.netease.cloud.services.nos.model;

public class GetObjectRequest {

    private final String bucketName;
    private final String key;
    private long[] range;

    public GetObjectRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getBucketName() { return bucketName; }
    public String getKey() { return key; }

    /** Inclusive range [start, end]; end is clamped to the object size - 1 when read. */
    public void setRange(long start, long end) { this.range = new long[] {start, end}; }

    /** The range as {start, end}, or null for the whole object. */
    public long[] getRange() { return range == null ? null : range.clone(); }
}
