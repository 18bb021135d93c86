// Stand-in for the NOS SDK (not served by any registry): watches the Future that runs a transfer.
package com.netease.cloud.services.nos.transfer.internal;

import java.util.concurrent.Future;

public class TransferMonitor {

    private final Future<?> future;

    public TransferMonitor(Future<?> future) { this.future = future; }

    public boolean isDone() { return future.isDone(); }
    public Future<?> getFuture() { return future; }
}
