// Stand-in for the NOS SDK (not served by any registry): object metadata; only the content length is kept.
package com.netease.cloud.services.nos.model;

public class ObjectMetadata {

    private final long contentLength;

    public ObjectMetadata(long contentLength) { this.contentLength = contentLength; }

    public long getContentLength() { return contentLength; }
}
