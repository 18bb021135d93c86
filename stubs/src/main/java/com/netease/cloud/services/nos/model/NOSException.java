// Stand-in for the NOS SDK (not served by any registry): error about an object, e.g. "NoSuchKey: <bucket>/<key>".
package com.netease.cloud.services.nos.model;

import com.netease.cloud.ServiceException;

public class NOSException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public NOSException(String message) {
        super(message);
    }
}
