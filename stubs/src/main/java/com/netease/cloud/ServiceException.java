// Stand-in for the NOS SDK (not served by any registry): error reported by the (local, file-backed) service, e.g. a refused request.
package com.netease.cloud;

public class ServiceException extends ClientException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
