// Stand-in for the NOS SDK (not served by any registry): base unchecked error of every client operation.
package com.netease.cloud;

public class ClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
