package com.netease.cloud.services.nos.transfer;

import com.netease.cloud.ClientException;
import com.netease.cloud.ServiceException;
import com.netease.cloud.services.nos.transfer.model.CopyResult;

/**
 * Represents an asynchronous copy operation in NOS.
 */
public interface Copy extends Transfer {

    /**
     * Returns the copy result if available, otherwise waits for the copy
     * operation to complete and returns its result.
     * <p>
     * Waits indefinitely for this future to complete, and then returns its
     * result, if available.
     *
     * @return The copy result if available, otherwise waits for the copy
     *         operation to complete and returns its result.
     *
     * @throws CancellationException     if this future was cancelled.
     * @throws ClientException           If there are any problems encountered in
     *                                   the data transfer or if the upload is
     *                                   aborted before the operation completed or
     *                                   if the data transfer is paused.
     * @throws ServiceException          If there is an error in processing the
     *                                   request.
     * @throws InterruptedException      if the current thread was interrupted
     *                                   while waiting.
     */
    public CopyResult waitForCopyResult()
            throws ClientException, ServiceException, InterruptedException;
}
