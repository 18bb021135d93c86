// Stand-in for the NOS SDK (not served by any registry): access key / secret key pair used to sign requests.
package com.netease.cloud.auth;

public interface Credentials {

    String getAccessKeyId();

    String getSecretKey();
}
