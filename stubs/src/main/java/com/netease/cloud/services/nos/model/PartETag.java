// Stand-in for the NOS SDK (not served by any registry): part number and ETag (MD5 hex) of one uploaded part.
package com.netease.cloud.services.nos.model;

public class PartETag {

    private final int partNumber;
    private final String eTag;

    public PartETag(int partNumber, String eTag) {
        this.partNumber = partNumber;
        this.eTag = eTag;
    }

    public int getPartNumber() { return partNumber; }
    public String getETag() { return eTag; }
}
