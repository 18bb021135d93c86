/*
 * A copy transfer whose result comes from the future held by the inherited monitor.
 * waitForCopyResult blocks until that monitor reports done and a result is present.
 */
package com.netease.cloud.services.nos.transfer.internal;

import com.netease.cloud.ClientException;
import com.netease.cloud.ServiceException;
import com.netease.cloud.services.nos.transfer.Copy;
import com.netease.cloud.services.nos.transfer.model.CopyResult;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * CopyImpl represents an asynchronous copy operation.
 */
public class CopyImpl extends AbstractTransfer implements Copy {
    public CopyImpl(String description,
            TransferProgressImpl transferProgress,
            ProgressListenerChain progressListenerChain,
            TransferStateChangeListener stateChangeListener) {
        super(description, transferProgress, progressListenerChain, stateChangeListener);
    }

    /**
     * @see Copy#waitForCopyResult()
     */
    public CopyResult waitForCopyResult() throws ClientException, ServiceException, InterruptedException {
        try {
            CopyResult result = null;
            // Each pass fetches the monitor's current future and blocks on get. The loop repeats
            // until the monitor is done and the result is non-null.
            while ((!monitor.isDone()) || result == null) {
                Future<?> future = monitor.getFuture();
                result = (CopyResult) future.get();
            }
            return result;
        } catch (ExecutionException e) {
            // Execution failures go to the inherited rethrowExecutionException; if that call
            // returns, the method returns null below.
            rethrowExecutionException(e);
        }

        return null;
    }

}
