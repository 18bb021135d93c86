package com.lanbeno.is.nos;

/**
 * <p>
 *     公共读客户端
 * </p>
 **/
public class NosPubClient {

    /**
     * 存储服务地址
     */
    public static final String ENDPOINT = "nosdn.127.net";

}
