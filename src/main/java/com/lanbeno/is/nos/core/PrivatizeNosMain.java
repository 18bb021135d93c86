/*
 * Command-line entry point that turns key=value arguments into one upload or download through
 * SimpleFileServer and reports the outcome as a Result. Arguments are validated for the chosen
 * action first, and the requestId is then checked against the client server before any transfer
 * starts. Failures are reported through the Result message rather than thrown. main prints a
 * delimiter line followed by the Result as JSON, then exits.
 */
package com.lanbeno.is.nos.core;

import com.alibaba.fastjson.JSON;
import com.lanbeno.is.nos.http.HttpClientUtils;
import com.lanbeno.is.nos.logging.LogConfig;

import java.io.File;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PrivatizeNosMain {
	private static final Logger logger = Logger.getLogger(PrivatizeNosMain.class);
	/**
	 * Marks where the JSON result starts in standard output.
	 */
	private static final String delemiter = "--(^_^)--nos-cloudsafe-result:\r\n";

	private static final String download = "download";
	private static final String upload = "upload";

	public static final String VERSION = "3.0.25";

	public static Result fileOp(String[] args, MultipartRequestEntityProgress.ProgressListener listener) {
		// 初始化日志
		LogConfig.init();
		logger.info(String.format("nos-cloudsafe[%s] sdk begin...", VERSION));
		Result result = new Result();
		// 解析参数

		// 空间
		String bucketName = null;
		// NOS公钥
		String accessKey = null;
		// 动作
		String action = null;
		// 上传文件的路径
		String file = null;
		// requestId
		String requestId = null;
		// appkey
		String appKey = null;

		// 下载到本地文件
		String downloadFile = null;

		// 下载key
		String downloadKey = null;

		String fileServer = null;

		String clientServer = null;

		// The prefix test ignores case, but substringAfter does not, so only an exact lowercase
		// prefix yields a value ("FILE=a" gives an empty string). Later duplicates overwrite
		// earlier ones, and unknown arguments are ignored.
		if (ArrayUtils.getLength(args) > 0) {

			for (int i = 0; i < args.length; i++) {

				String arg = args[i];
				if (StringUtils.startsWithIgnoreCase(arg, "file=")) {
					file = StringUtils.substringAfter(arg, "file=");
				} else if (StringUtils.startsWithIgnoreCase(arg, "action=")) {
					action = StringUtils.substringAfter(arg, "action=");
				} else if (StringUtils.startsWithIgnoreCase(arg, "downloadFile=")) {
					downloadFile = StringUtils.substringAfter(arg, "downloadFile=");
				} else if (StringUtils.startsWithIgnoreCase(arg, "downloadKey=")) {
					downloadKey = StringUtils.substringAfter(arg, "downloadKey=");
				} else if (StringUtils.startsWithIgnoreCase(arg, "requestId=")) {
					requestId = StringUtils.substringAfter(arg, "requestId=");
				} else if (StringUtils.startsWithIgnoreCase(arg, "fileServer=")) {
					fileServer = StringUtils.substringAfter(arg, "fileServer=");
				} else if (StringUtils.startsWithIgnoreCase(arg, "clientServer=")) {
					clientServer = StringUtils.substringAfter(arg, "clientServer=");
				} else if (StringUtils.startsWithIgnoreCase(arg, "appKey=")) {
					appKey = StringUtils.substringAfter(arg, "appKey=");
				}
			}
		}
		try {
			// On a false result, validateArgs has already put the reason into result's message.
			if (validateArgs(result, action, file, requestId, downloadFile, downloadKey, fileServer, clientServer,
					appKey)) {
				logger.info("valid ok");
				SimpleFileServer simpleFileServer = new SimpleFileServer(fileServer);
				// A case-sensitive match; validation has already limited action to one of these
				// two values.
				if (StringUtils.equals(action, upload)) {
					// 文件上传
					result = simpleFileServer.upload2(file, appKey, listener);
				} else if (StringUtils.equals(action, download)) {
					// 文件下载
					result = simpleFileServer.download2(downloadFile, appKey, downloadKey);
				}
			}
		} catch (Exception e) {
			// Any exception from setup or the transfer ends up only as text in the message.
			result.setMsg("unexcept error occur: " + e);
		}
		return result;
	}

	public static void main(String[] args) {
		Result result = fileOp(args, null);
		printResult(result);
		// Exits with status 0 whatever the outcome; success or failure is carried in the printed
		// JSON.
		System.exit(0);
	}

	/**
	 * 参数验证
	 * 
	 * 
	 * @param result
	 * @param action
	 * @param file
	 * @return
	 */
	private static boolean validateArgs(Result result, String action, String file, String requestId,
			String downloadFile, String downloadKey, String fileServer, String clientServer, String appKey) {

		// Checks run in a fixed order, and the first failure sets the message; no network call is
		// made until all local checks pass.
		if (StringUtils.isBlank(action)) {
			result.setMsg("action is null");
			return false;
		}

		if (StringUtils.isBlank(appKey)) {
			result.setMsg("appKey is null");
			return false;
		}

		if (StringUtils.isBlank(requestId)) {
			result.setMsg("requestId is null");
			return false;
		}

		if (StringUtils.isBlank(clientServer)) {
			result.setMsg("need client server");
			return false;
		}

		if (StringUtils.isBlank(fileServer)) {
			result.setMsg("need file server");
			return false;
		}

		if (StringUtils.equals(action, upload)) {
			// 上传校验参数
			{
				if (StringUtils.isBlank(file)) {
					result.setMsg("file is null");
					return false;
				}

				// An upload needs an existing path that is not a directory.
				File uploadFile = new File(file);
				if (!uploadFile.exists()) {
					result.setMsg("file is not exist");
					return false;
				}

				if (uploadFile.isDirectory()) {
					result.setMsg("file is directory");
					return false;
				}

			}
		} else if (StringUtils.equals(action, download)) {
			// 下载校验参数
			{
				if (StringUtils.isBlank(downloadFile)) {
					result.setMsg("downloadFile is null");
					return false;
				}

				if (StringUtils.isBlank(downloadKey)) {
					result.setMsg("downloadKey is null");
					return false;
				}
			}
		} else {
			result.setMsg("action error");
			return false;
		}

		return authRequest(requestId, clientServer);
	}

	public static void printResult(Result result) {
		if (result != null) {
			System.out.println(delemiter);
			System.out.println(JSON.toJSONString(result));
		}
	}
	
	
	public static boolean authRequest(String requestId, String clientServer) {
		String httpRet = null;
		// Up to three GETs to clientServer + "/api/v1/client/nos/auth" with no delay between them.
		// A blank reply, a non-200 code or any Throwable uses up one attempt.
		int retryNum = 3;
		while (retryNum > 0) {
			try {
				NameValuePair rid = new NameValuePair("requestId", requestId);
				httpRet = HttpClientUtils.makeGet(String.format("%s/api/v1/client/nos/auth", clientServer),
						new NameValuePair[] { rid });

				if (StringUtils.isNotBlank(httpRet)) {
					Map<String, String> map = JSON.parseObject(httpRet,Map.class);
					// String.valueOf lets both a numeric 200 and the string "200" match.
					if ("200".equals(String.valueOf(map.get("code")))) {
						return true;
					}
				}
				retryNum--;
			} catch (Throwable t) {
				System.out.println("get auth data error:" + t);
				retryNum--;
			}
		}
		return false;
	}
}
