/*
 * A NOS client whose signer gets the HTTP method, the resource path, and the request id and action
 * name stored at construction.
 */
package com.lanbeno.is.nos.core;

import com.netease.cloud.ClientConfiguration;
import com.netease.cloud.Request;
import com.netease.cloud.auth.Credentials;
import com.netease.cloud.auth.Signer;
import com.netease.cloud.services.nos.NosClient;
import com.netease.cloud.services.nos.internal.ServiceUtils;

/**
 * <P>
 *  定制化的nosclient，签名时带上requestId和action
 * </P>
 **/
public class NosExtendsClient extends NosClient {

    private final String requestId;
    private String action;

    public NosExtendsClient(Credentials credentials, String requestId, String action, ClientConfiguration configuration) {
        super(credentials, configuration);
        this.requestId = requestId;
        this.action = action;
    }

    public NosExtendsClient(Credentials credentials, String requestId, String action) {
        super(credentials);
        this.requestId = requestId;
        this.action = action;
    }

    @Override
    protected Signer createSigner(Request<?> request, String bucketName, String key) {
        // The path is "/", then the bucket plus "/" when a bucket is given, then the URL-encoded
        // key. Bucket b with key k gives /b/k, and with both null the path is just /.
        String resourcePath = "/"
                + ((bucketName != null) ? bucketName + "/" : "")
                + ((key != null) ? ServiceUtils.urlEncode(key) : "");
        return new NosExtendSinger(request.getHttpMethod().toString(), resourcePath, this.requestId, this.action);
    }
}
