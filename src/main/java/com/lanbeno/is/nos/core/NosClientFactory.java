/*
 * Lazily creates and caches one NOS client and one transfer manager per factory instance.
 * getTransferManager builds on getNosClient, and both lock on the class object, so every factory
 * instance shares one lock. When isPublicBucket holds for the stored bucket type and action, the
 * client is built with subdomain-style configuration; otherwise it uses the default constructor.
 */
package com.lanbeno.is.nos.core;

import com.netease.cloud.ClientConfiguration;
import com.netease.cloud.auth.BasicCredentials;
import com.netease.cloud.services.nos.NosClient;
import com.netease.cloud.services.nos.transfer.TransferManager;
import com.lanbeno.is.nos.constant.PackNosActionEnum;
import com.lanbeno.is.nos.constant.PackNosBucketTypeEnum;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * <P>
 *     Nos客户端生成工厂
 * </P>
 **/
public class NosClientFactory {

    private String accessKey;
    private String requestId;
    private PackNosActionEnum action;
    private PackNosBucketTypeEnum bucketType;
    private volatile NosExtendsClient nosClient;
    private volatile TransferManager transferManager;

    public NosClientFactory(String accessKey, String requestId, PackNosActionEnum action, PackNosBucketTypeEnum bucketType) {
        this.accessKey = accessKey;
        this.requestId = requestId;
        this.action = action;
        this.bucketType = bucketType;
    }

    public NosClient getNosClient(String endpoint) {
        // This is double-checked lazy creation: the volatile field lets the unlocked first check
        // see a fully built client. The endpoint is applied only when the client is created, so
        // later calls ignore their endpoint argument, and a blank endpoint keeps the client's
        // default.
        if (Objects.isNull(nosClient)) {
            synchronized (NosClientFactory.class) {
                if (Objects.isNull(nosClient)) {
                    ClientConfiguration config = getClientConfiguration();
                    if (Objects.nonNull(config)) {
                        // The credentials carry an empty secret. The request id and the action's
                        // name go to NosExtendsClient, which passes them to its signer.
                        nosClient = new NosExtendsClient(new BasicCredentials(accessKey, ""), requestId,
                                action.getActionName(), config);
                    } else {
                        nosClient = new NosExtendsClient(new BasicCredentials(accessKey, ""), requestId,
                                action.getActionName());
                    }
                    if (StringUtils.isNotBlank(endpoint)) {
                        nosClient.setEndpoint(endpoint);
                    }
                }
            }
        }

        return nosClient;
    }

    private ClientConfiguration getClientConfiguration() {
        boolean usePublicBucket = PackNosBucketTypeEnum.isPublicBucket(bucketType, action);
        if (usePublicBucket) {
            ClientConfiguration configuration = new ClientConfiguration();
            configuration.setIsSubdomain(true);
            return configuration;
        }

        return null;
    }

    public TransferManager getTransferManager(String endpoint) {
        if (Objects.isNull(transferManager)) {
            synchronized (NosClientFactory.class) {
                if (Objects.isNull(transferManager)) {
                    // getNosClient re-enters the same class lock, which Java monitors allow, so
                    // building the manager also creates the client if needed.
                    transferManager = new TransferManager(getNosClient(endpoint));
                }
            }
        }

        return transferManager;
    }
}
