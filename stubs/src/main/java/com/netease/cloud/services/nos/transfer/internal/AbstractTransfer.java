// Stand-in for the NOS SDK (not served by any registry): shared state, progress and waiting of every transfer.
package com.netease.cloud.services.nos.transfer.internal;

import com.netease.cloud.ClientException;
import com.netease.cloud.ServiceException;
import com.netease.cloud.services.nos.transfer.Transfer;
import com.netease.cloud.services.nos.transfer.TransferProgress;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public abstract class AbstractTransfer implements Transfer {

    protected TransferMonitor monitor;
    protected final TransferProgressImpl transferProgress;
    protected final ProgressListenerChain progressListenerChain;
    protected final TransferStateChangeListener stateChangeListener;
    private final String description;
    private volatile TransferState state = TransferState.Waiting;

    protected AbstractTransfer(String description, TransferProgressImpl transferProgress,
            ProgressListenerChain progressListenerChain, TransferStateChangeListener stateChangeListener) {
        this.description = description;
        this.transferProgress = transferProgress;
        this.progressListenerChain = progressListenerChain;
        this.stateChangeListener = stateChangeListener;
    }

    public void setMonitor(TransferMonitor monitor) { this.monitor = monitor; }
    @Override public boolean isDone() { return monitor != null && monitor.isDone(); }
    @Override public TransferProgress getProgress() { return transferProgress; }
    @Override public String getDescription() { return description; }
    @Override public TransferState getState() { return state; }

    public void setState(TransferState state) {
        this.state = state;
        if (stateChangeListener != null) {
            stateChangeListener.transferStateChanged(this, state);
        }
    }

    @Override
    public void waitForCompletion() throws ClientException, ServiceException, InterruptedException {
        waitForResult();
    }

    /** Waits for the transfer's Future and returns its result, rethrowing failures. */
    protected Object waitForResult() throws InterruptedException {
        try {
            return monitor.getFuture().get();
        } catch (ExecutionException e) {
            rethrowExecutionException(e);
            return null;
        } catch (CancellationException e) {
            throw new ClientException("Transfer cancelled: " + description, e);
        }
    }

    /** Rethrows the cause: ClientException (and subtypes) as is, anything else wrapped. */
    protected void rethrowExecutionException(ExecutionException e) {
        Throwable cause = e.getCause() == null ? e : e.getCause();
        if (cause instanceof ClientException) {
            throw (ClientException) cause;
        }
        throw new ClientException("Unable to complete transfer (" + description + "): " + cause, cause);
    }
}
