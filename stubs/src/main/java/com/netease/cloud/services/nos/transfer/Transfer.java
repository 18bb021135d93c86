// Stand-in for the NOS SDK (not served by any registry): an asynchronous upload, download or copy run by TransferManager.
package com.netease.cloud.services.nos.transfer;

import com.netease.cloud.ClientException;
import com.netease.cloud.ServiceException;

public interface Transfer {

    enum TransferState {
        Waiting, InProgress, Completed, Failed
    }

    boolean isDone();

    void waitForCompletion() throws ClientException, ServiceException, InterruptedException;

    TransferProgress getProgress();

    String getDescription();

    TransferState getState();
}
