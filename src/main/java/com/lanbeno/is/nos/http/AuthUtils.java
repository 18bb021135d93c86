/*
 * Fetches a signature for a canonical string from a remote auth service. The data, the request id
 * and an optional action are each AES-encoded, sent as GET query parameters to
 * SaasNosMain.AUTH_URL through HttpClientUtils.makeGet, and the "result" field of a JSON reply
 * whose code is 200 is AES-decoded and returned. Failures are logged and yield an empty string
 * instead of an exception.
 */
package com.lanbeno.is.nos.http;

import com.alibaba.fastjson.JSON;
import com.lanbeno.is.nos.aes.AESCryptUtils;
import com.lanbeno.is.nos.core.SaasNosMain;

import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Description:解码token
 */
public class AuthUtils {

  private static final Logger logger = Logger.getLogger(AuthUtils.class);

  public static String getSignature(String canonicalString, String requestId, String action) {
    String result = "";
    // Only thrown exceptions use up a retry, so there are at most 5 calls.
    int retryNum = 5;
    Throwable e = null;
    while (retryNum > 0) {
      try {
        NameValuePair[] nameValuePairs = new NameValuePair[3];
        nameValuePairs[0] = new NameValuePair("data", AESCryptUtils.encode(canonicalString));
        nameValuePairs[1] = new NameValuePair("requestId", AESCryptUtils.encode(requestId));
        if(StringUtils.isNotBlank(action)){
          nameValuePairs[2] = new NameValuePair("action", AESCryptUtils.encode(action));
        }else{
          // When action is blank the third slot holds an entry with no name or value, keeping the
          // array at three entries.
          nameValuePairs[2] = new NameValuePair();
        }
        String httpRet = HttpClientUtils.makeGet(SaasNosMain.AUTH_URL, nameValuePairs);
        if (StringUtils.isNotBlank(httpRet)) {
          Map<String, String> map = JSON.parseObject(httpRet, Map.class);
          if ("200".equals(String.valueOf(map.get("code")))) {
            result = AESCryptUtils.decode(map.get("result"));
          } else {
            logger.error(map.get("msg"));
          }
        } else {
          logger.error("get auth data is empty");
        }
        // Any attempt that did not throw ends the loop, so a blank body or non-200 code is not
        // retried.
        break;
      } catch (Throwable throwable) {
        logger.error("get auth data error", throwable);
        throwable.printStackTrace();
        e = throwable;
        retryNum--;
      }
    }
    // A blank result means every attempt threw or the service gave no usable result.
    if(StringUtils.isBlank(result)){
      logger.error("get auth data error with 3 tries!");
    }
    return result;
  }

}
