// Stand-in for the NOS SDK (not served by any registry): bytes transferred so far out of the total.
package com.netease.cloud.services.nos.transfer;

public class TransferProgress {

    protected volatile long bytesTransfered;
    protected volatile long totalBytesToTransfer;

    public long getBytesTransfered() { return bytesTransfered; }
    public long getTotalBytesToTransfer() { return totalBytesToTransfer; }

    /** Percentage (0-100) done; 0 while the total is unknown. */
    public double getPercentTransfered() {
        long total = totalBytesToTransfer;
        return total <= 0 ? 0.0 : Math.min(100.0, bytesTransfered * 100.0 / total);
    }
}
