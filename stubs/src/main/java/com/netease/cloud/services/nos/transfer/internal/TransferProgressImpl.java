// Stand-in for the NOS SDK (not served by any registry): the writable progress a running transfer updates.
package com.netease.cloud.services.nos.transfer.internal;

import com.netease.cloud.services.nos.transfer.TransferProgress;

public class TransferProgressImpl extends TransferProgress {

    public synchronized void setTotalBytesToTransfer(long total) { this.totalBytesToTransfer = total; }
    public synchronized void addBytesTransfered(long bytes) { this.bytesTransfered += bytes; }
}
