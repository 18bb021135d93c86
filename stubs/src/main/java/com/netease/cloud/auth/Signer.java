// Stand-in for the NOS SDK (not served by any registry): signs a request, normally by adding an "Authorization" header.
package com.netease.cloud.auth;

import com.netease.cloud.ClientException;
import com.netease.cloud.Request;

public interface Signer {

    void sign(Request<?> request, Credentials credentials) throws ClientException;
}
