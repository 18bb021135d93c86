/*
 * Manual drivers that build key=value argument arrays and pass them to SaasNosMain.main, for
 * upload and download with and without a publish bucket. main runs only downloadPub. Because
 * SaasNosMain.main ends with System.exit(0), at most one driver can run per JVM start.
 */
package com.lanbeno.is.nos.core;

public class Test {

	public static void main(String[] args) {
		
		downloadPub();
	}
	
	
	public static void upload(){
		String[] params = new String[]{"bucket=nsmobile-test",
									   "accessKey=YOUR_ACCESS_KEY",
									   "file=D:\\21m.zip",
									   "action=upload",
									   "appId=YOUR_APP_ID",
									   "requestId=I7b6ab9aafed443ada801b21850d71108",
									   "profile=test"};
		SaasNosMain.main(params);
	}
	
	/**
	 * Adds pubBucket and bucketType=1 to the plain upload arguments, and fileOp passes both on to
	 * NosService.
	 */
	public static void uploadPub(){
		String[] params = new String[]{"bucket=nsmobile-test",
				   "accessKey=YOUR_ACCESS_KEY",
				   "file=D:\\21m.zip",
				   "action=upload",
				   "appId=YOUR_APP_ID",
				   "requestId=Idd788290c398444fa4a7c6e4d9530116",
				   "profile=test",
				   "pubBucket=nsmobile-pub-test",
				   "bucketType=1"};
		SaasNosMain.main(params);
	}
	
	public static void download(){
		String[] params = new String[]{"bucket=nsmobile-test",
									   "accessKey=YOUR_ACCESS_KEY",
									   "downloadFile=D:\\21m-11111111111111111.zip",
									   "downloadKey=YOUR_APP_ID/6959bf16-cb97-4aba-ae92-6ec295d6bacf.zip",
									   "action=download",
									   "appId=YOUR_APP_ID",
									   "requestId=I7b6ab9aafed443ada801b21850d71108",
									   "profile=test"};
		SaasNosMain.main(params);
	}
	
	/**
	 * The download key has the appId/UUID.extension form that fileOp gives uploaded objects, and
	 * its requestId matches the one used in uploadPub.
	 */
	public static void downloadPub(){
		String[] params = new String[]{"bucket=nsmobile-test",
									   "accessKey=YOUR_ACCESS_KEY",
									   "downloadFile=D:\\21m-11111111111111111.zip",
									   "downloadKey=YOUR_APP_ID/4ca44af4-bc21-40b1-88dc-ee446cebd2f3.zip",
									   "action=download",
									   "appId=YOUR_APP_ID",
									   "requestId=Idd788290c398444fa4a7c6e4d9530116",
									   "profile=test",
									   "pubBucket=nsmobile-pub-test",
									   "bucketType=1"};
		SaasNosMain.main(params);
	}
	
}
