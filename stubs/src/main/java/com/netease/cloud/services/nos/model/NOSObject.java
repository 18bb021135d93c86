// Stand-in for the NOS SDK (not served by any registry): an object read from the store; the caller closes its content stream.
package com.netease.cloud.services.nos.model;

import java.io.InputStream;

public class NOSObject {

    private final String key;
    private final ObjectMetadata metadata;
    private final InputStream content;

    public NOSObject(String key, ObjectMetadata metadata, InputStream content) {
        this.key = key;
        this.metadata = metadata;
        this.content = content;
    }

    public String getKey() { return key; }
    /** Metadata of the returned bytes (content length = length of the returned range). */
    public ObjectMetadata getObjectMetadata() { return metadata; }
    public InputStream getObjectContent() { return content; }
}
