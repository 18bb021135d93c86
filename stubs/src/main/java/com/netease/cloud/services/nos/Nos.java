// Stand-in for the NOS SDK (not served by any registry): the client interface; only the member the project's CopyPartCallable uses.
package com.netease.cloud.services.nos;

import com.netease.cloud.ClientException;
import com.netease.cloud.ServiceException;
import com.netease.cloud.services.nos.model.CopyPartRequest;
import com.netease.cloud.services.nos.model.CopyPartResult;

public interface Nos {

    CopyPartResult copyPart(CopyPartRequest request) throws ClientException, ServiceException;
}
