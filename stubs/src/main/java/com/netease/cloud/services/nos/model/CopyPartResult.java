// Stand-in for the NOS SDK (not served by any registry): result of copyPart: the part number and MD5 hex of the copied part.
package com.netease.cloud.services.nos.model;

public class CopyPartResult {

    private final PartETag partETag;

    public CopyPartResult(PartETag partETag) { this.partETag = partETag; }

    public PartETag getPartETag() { return partETag; }
}
