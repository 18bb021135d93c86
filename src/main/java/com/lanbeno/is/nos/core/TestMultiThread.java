/*
 * Manual driver for a multipart upload through LbsServer. It first asks LbsServer for an upload
 * token, passing the bucket, the object name, a time 600 seconds past now, the keys and a callback
 * URL. Then it copies the bucket, object name, file path, callback URL, token, profile, request id
 * and action into a NosParam. Finally it starts the upload with a listener that prints each log
 * line to standard output.
 */
package com.lanbeno.is.nos.core;

import com.lanbeno.is.nos.domain.NosParam;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class TestMultiThread {
	
	
	public static void main(String[] args) throws InvalidKeyException, NoSuchAlgorithmException, IOException {
        String bucketName = "nsmobile-pub-test";
        String objectName = "gxyelasticsearch.zip";
        String uploadToken = "";
        String context = null;
        String filePath = "D:\\elasticsearch-5.6.16.zip";
        //接口执行完成的回调地址
        String CALL_BACK_URL = "http://admin-test.example/api/v1/admin/strategy/callback";
        String accessKey = "";
        String secretKey = "";
        String token = "";
        String profile = "test";
        String requestId = "Ifcfc48aba0694ceaa2cda555c87d3e27";
        String action ="upload";
        LbsServer lbsServer = new LbsServer();
        // The third argument is the current time in epoch seconds plus 600; the millisecond clock
        // is divided by 1000 before the addition.
        token = lbsServer.getUploadToken(bucketName, objectName, (System.currentTimeMillis() / 1000) + 600, accessKey, secretKey, CALL_BACK_URL, null); 
        NosParam nosParam = new NosParam();
        nosParam.setBucketName(bucketName);
        nosParam.setObjectName(objectName);
        nosParam.setFilePath(filePath);
        nosParam.setCALL_BACK_URL(CALL_BACK_URL);
        nosParam.setUploadToken(token);
        nosParam.setProfile(profile);
        nosParam.setRequestId(requestId);
        nosParam.setAction(action);
        LbsServer.startMultiPartUpload(nosParam,new LogListener() {
			@Override
			public void notify(String log) {
				System.out.println(log);
			}
		});
		
	}

}
