/*
 * Wraps one copy-part request as a Callable so it can run on an executor. call performs the copy,
 * returns only the part's ETag, and lets any exception propagate.
 */
package com.netease.cloud.services.nos.transfer.internal;

import com.netease.cloud.services.nos.Nos;
import com.netease.cloud.services.nos.model.CopyPartRequest;
import com.netease.cloud.services.nos.model.PartETag;

import java.util.concurrent.Callable;

public class CopyPartCallable implements Callable<PartETag> {

    private final Nos nos;
    private final CopyPartRequest request;

    public CopyPartCallable(Nos nos, CopyPartRequest request) {
        this.nos = nos;
        this.request = request;
    }

    /**
     * Part of the
     *
     * @see java.util.concurrent.Callable interface.
     */
    public PartETag call() throws Exception {
        return nos.copyPart(request).getPartETag();
    }

}
