// Stand-in for the NOS SDK (not served by any registry): an asynchronous upload of a file.
package com.netease.cloud.services.nos.transfer;

import com.netease.cloud.ClientException;
import com.netease.cloud.ServiceException;
import com.netease.cloud.services.nos.transfer.model.UploadResult;

public interface Upload extends Transfer {

    UploadResult waitForUploadResult() throws ClientException, ServiceException, InterruptedException;
}
