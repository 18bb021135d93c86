// Stand-in for the NOS SDK (not served by any registry): plain immutable credentials.
package com.netease.cloud.auth;

public class BasicCredentials implements Credentials {

    private final String accessKey;
    private final String secretKey;

    public BasicCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    @Override public String getAccessKeyId() { return accessKey; }
    @Override public String getSecretKey() { return secretKey; }
}
