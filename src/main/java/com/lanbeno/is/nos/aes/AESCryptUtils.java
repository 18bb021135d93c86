package com.lanbeno.is.nos.aes;

import org.apache.log4j.Logger;

/**
 * <p>
 *  AES 加解密
 * </p>
 **/
public class AESCryptUtils {

    private static final Logger logger = Logger.getLogger(AESCryptUtils.class);

    private final static String decodeKey = "YOUR_AES_KEY_16B";

    /**
     * 解码
     * @param data 数据
     * @return 解码后数据
     */
    public static String decode(String data) {
        try {
            data = AESCrypt.decrypt(decodeKey, data);
        } catch (Exception e) {
            logger.error("", e);
        }
        return data;
    }

    /**
     * 编码
     * @param data 数据
     * @return 编码后数据
     */
    public static String encode(String data) {
        try {
            data = AESCrypt.encrypt(decodeKey, data);
        } catch (Exception e) {
            logger.error("", e);
        }
        return data;
    }



}
