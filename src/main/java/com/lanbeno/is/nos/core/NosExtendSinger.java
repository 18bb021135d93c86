package com.lanbeno.is.nos.core;

import com.netease.cloud.ClientException;
import com.netease.cloud.Request;
import com.netease.cloud.auth.Credentials;
import com.netease.cloud.auth.Signer;
import com.lanbeno.is.nos.http.AuthUtils;

import org.apache.commons.lang.StringUtils;

/**
 * <P>
 *  向服务端获取签名的Signer：签名串带上requestId和action，由服务端计算签名
 * </P>
 **/
public class NosExtendSinger implements Signer {

    private final String httpMethod;
    private final String resourcePath;
    private final String requestId;
    private final String action;

    public NosExtendSinger(String httpMethod, String resourcePath, String requestId, String action) {
        this.httpMethod = httpMethod;
        this.resourcePath = resourcePath;
        this.requestId = requestId;
        this.action = action;
    }

    @Override
    public void sign(Request<?> request, Credentials credentials) throws ClientException {
        String canonicalString = httpMethod + "\n"
                + StringUtils.defaultString(request.getHeaders().get("Content-MD5")) + "\n"
                + StringUtils.defaultString(request.getHeaders().get("Content-Type")) + "\n"
                + StringUtils.defaultString(request.getHeaders().get("Date")) + "\n"
                + resourcePath;
        String signature = AuthUtils.getSignature(canonicalString, requestId, action);
        // 没有拿到签名时不加Authorization，请求会被拒绝
        if (StringUtils.isNotBlank(signature)) {
            request.addHeader("Authorization", "NOS " + credentials.getAccessKeyId() + ":" + signature);
        }
    }
}
