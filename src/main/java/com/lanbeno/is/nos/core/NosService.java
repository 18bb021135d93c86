/*
 * Moves files between local disk and a NOS bucket through a client factory. The bucket and the
 * endpoint handed to the factory are both chosen from the bucket type and action given at
 * construction. Uploads run on a one-off single-thread executor so they can be cut off after a
 * timeout in minutes. Downloads go either through the transfer manager or, in downloadByRange,
 * through sequential ranged GET requests written into one file, with whole-attempt retries. A
 * static variant instead fetches through an HTTP proxy, and upload2/download2 block while printing
 * progress to standard output.
 */
package com.lanbeno.is.nos.core;

import com.netease.cloud.services.nos.NosClient;
import com.netease.cloud.services.nos.model.GetObjectRequest;
import com.netease.cloud.services.nos.model.NOSException;
import com.netease.cloud.services.nos.model.NOSObject;
import com.netease.cloud.services.nos.transfer.Download;
import com.netease.cloud.services.nos.transfer.Transfer;
import com.netease.cloud.services.nos.transfer.TransferManager;
import com.netease.cloud.services.nos.transfer.Upload;
import com.netease.cloud.services.nos.transfer.model.UploadResult;
import com.lanbeno.is.nos.constant.PackNosActionEnum;
import com.lanbeno.is.nos.constant.PackNosBucketTypeEnum;
import com.lanbeno.is.nos.domain.OssUploadFailException;
import com.lanbeno.is.nos.google.Preconditions;
import com.lanbeno.is.nos.http.HttpClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * NOS核心业务类
 * 
 */
public class NosService {

	private static final Logger logger = Logger.getLogger(NosService.class);

	/**
	 * Private bucket, used whenever isPublicBucket is false for the configured type and action.
	 */
	private String bucketName;

	private String pubBucketName; // 公共空间

	/**
	 * Built once in the constructor from the access key, requestId, action and bucket type; hands
	 * out transfer managers and clients per endpoint.
	 */
	private NosClientFactory nosClientFactory;

	private PackNosBucketTypeEnum bucketType; // 私有空间还是公有空间

	private PackNosActionEnum action; // 上传还是下载

	/**
	 * Defaults to 60 and is replaced only by a positive constructor argument.
	 */
	private long ossUploadTimeOutMin = 60; // OSS上传超时(单位分钟)

	/**
	 * 构造方法
	 * 
	 * @param accessKey
	 *            NOS accesskey
	 * @param requestId
	 *            requestId
	 * @param action
	 * @param bucketType
	 */
	public NosService(final PackNosBucketTypeEnum bucketType, String pubBucketName,
			final String bucketName, final String accessKey, final String requestId,
			final PackNosActionEnum action) {
		// Passing 0 keeps the 60-minute default timeout.
		this(bucketType, pubBucketName, bucketName, accessKey, requestId, action, 0);
	}

	/**
	 * 构造方法
	 * 
	 * @param accessKey
	 *            NOS accesskey
	 * @param requestId
	 *            requestId
	 * @param action
	 * @param bucketType
	 */
	public NosService(final PackNosBucketTypeEnum bucketType, String pubBucketName,
			final String bucketName, final String accessKey, final String requestId,
			final PackNosActionEnum action, long ossUploadTimeOutMin) {
		this.bucketType = bucketType;
		this.pubBucketName = pubBucketName;
		this.bucketName = bucketName;
		this.action = action;
		this.nosClientFactory = new NosClientFactory(accessKey, requestId, action, bucketType);
		// Zero or negative keeps the default; for example, 30 gives a 30-minute upload timeout.
		if (ossUploadTimeOutMin > 0) {
			this.ossUploadTimeOutMin = ossUploadTimeOutMin;
		}
	}

	public NosClientFactory getNosClientFactory() {
		return nosClientFactory;
	}

	/**
	 * 获取NOS的空间
	 * 
	 * @return
	 */
	private String getBucket() {
		// Uses the same test as getEndpoint, so a public bucket is always paired with the public
		// endpoint.
		if (PackNosBucketTypeEnum.isPublicBucket(this.bucketType, this.action)) {
			return this.pubBucketName;
		}
		return this.bucketName;
	}

	/**
	 * 上传文件操作
	 * 
	 * @param name
	 *            文件key
	 * @param file
	 *            文件
	 * @return
	 */
	public UploadResult upload(final String name, final File file) {
		Preconditions.checkNotNull(name);
		ExecutorService executorService = null;
		try {
			// A fresh executor per call, always shut down in the finally block.
			executorService = Executors.newSingleThreadExecutor();
			Future<UploadResult> resultFuture = executorService.submit(new Callable<UploadResult>() {
				@Override
				public UploadResult call() throws Exception {
					Upload upload = nosClientFactory.getTransferManager(getEndpoint()).upload(getBucket(), name, file);
					return upload.waitForUploadResult();
				}
			});
			// Waits at most ossUploadTimeOutMin minutes; a timeout, an interrupt or an upload
			// error all reach the catch and surface as OssUploadFailException.
			return resultFuture.get(ossUploadTimeOutMin, TimeUnit.MINUTES);
		} catch (Exception e) {
			logger.error("上传文件到文件服务器失败!", e);
			throw new OssUploadFailException("上传文件到OSS服务器失败!", e);
		} finally {
			if (executorService != null) {
				// shutdownNow interrupts the worker if it is still waiting after a timeout.
				executorService.shutdownNow();
			}
		}
	}

	/**
	 * 下载文件
	 * 
	 * @param downloadFile
	 *            下载到本地的文件
	 * @param key
	 *            文件key
	 * @return
	 */
	public File download(String downloadFile, String key) {
		Preconditions.checkNotNull(downloadFile);
		Preconditions.checkNotNull(key);
		File path = new File(downloadFile);
		try {
			// Blocks until the transfer completes; on any failure the method logs and returns null
			// instead of throwing, and NOSException is logged at warn level without a stack trace.
			Download download = nosClientFactory.getTransferManager(getEndpoint()).download(getBucket(), key, path);
			download.waitForCompletion();
			return path;
		} catch (NOSException e) {
			logger.warn(String.format("文件[%s]下载失败!,msg=[%s]", key, e.getMessage()));
		} catch (Exception e) {
			logger.error(String.format("文件[%s]下载失败!", key), e);
		}
		return null;
	}

	public File downloadByRange(String downloadFile, String key) {
		Preconditions.checkNotNull(downloadFile);
		Preconditions.checkNotNull(key);

		// Bucket and endpoint are resolved once, so every retry uses the same target.
		String useBucketName = getBucket();

		String outPath = downloadFile;
		File outFile = new File(outPath);

		int retryNum = 3; // 默认重试次数 3
		// Converted with long arithmetic to avoid int overflow; for example, a size of 10 MB gives
		// 10,485,760 bytes.
		long rangeSize = SaasNosMain.RANGE_SIZE_MB * 1024L * 1024;

		String endPoint = getEndpoint();
		logger.info("endPoint: " + endPoint);
		NosClient nosClient = nosClientFactory.getNosClient(endPoint);

		while (retryNum > 0) {
			// 4 - retryNum turns the countdown 3, 2, 1 into attempt numbers 1, 2, 3.
			logger.info("Try" + (4 - retryNum) + " time downloading");
			try {
				// Parent directories are created and any existing file is replaced, so each
				// attempt writes into an empty file.
				outFile.getAbsoluteFile().getParentFile().mkdirs();
				if (outFile.exists()) {
					outFile.delete();
					logger.info("file exit, delete success ...");
				}
				outFile.createNewFile();
				logger.info("create new file success. ready to download ...");

				// The metadata call supplies the total size that the range split below is based
				// on.
				long len = nosClient.getObjectMetadata(useBucketName, key).getContentLength();
				logger.info("nos object downloading len: " + len);
				// A non-positive length uses up an attempt without an exception; after three such
				// results the loop ends and null is returned.
				if (len <= 0) {
					retryNum--;
					continue;
				}

				FileOutputStream fos = null;
				InputStream nosObjectIns = null;

				try {
					fos = new FileOutputStream(new File(outPath));
					GetObjectRequest getObjectRequest = new GetObjectRequest(useBucketName, key);

					// Number of full-size chunks. With len 25 MB and rangeSize 10 MB, step is 2:
					// bytes 0..10MB-1 and 10MB..20MB-1, then the 5 MB remainder is fetched below.
					int step = (int) (len / rangeSize);

					long position = 0;

					logger.info("now start to multiPart download...");
					for (int i = 0; i < step; i++) {
						long startTime = System.currentTimeMillis();
						// HTTP ranges are inclusive at both ends, hence the -1.
						getObjectRequest.setRange(position, position + rangeSize - 1);
						NOSObject object = nosClient.getObject(getObjectRequest);
						nosObjectIns = object.getObjectContent();
						IOUtils.copy(nosObjectIns, fos);
						nosObjectIns.close();
						position += rangeSize;
						long endTime = System.currentTimeMillis();
						logger.info(String.format("下载[%s]第%s块，耗时%sms", key, i, endTime - startTime));
					}

					// remain is 0 when len is an exact multiple of rangeSize, and then no final
					// request is made.
					long remain = len - position;
					long startTime = System.currentTimeMillis();
					if (remain > 0) {
						logger.info("now start to last part download...");
						getObjectRequest.setRange(position, len - 1);
						NOSObject object = nosClient.getObject(getObjectRequest);
						nosObjectIns = object.getObjectContent();
						IOUtils.copy(nosObjectIns, fos);
						nosObjectIns.close();
						long endTime = System.currentTimeMillis();
						logger.info(String.format("下载[%s]最后一块，耗时%sms", key, endTime - startTime));
					}
				} catch (Exception e) {
					logger.info("下载过程中失败: " + e.toString());
					// A failure during transfer counts as a failed attempt in the outer catch.
					throw e;
				} finally {
					// Streams are closed on both success and failure, before the attempt returns
					// or retries.
					IOUtils.closeQuietly(fos);
					IOUtils.closeQuietly(nosObjectIns);
					logger.info("关闭文件流...");
				}
				// Reached only after every range has been copied.
				return outFile;
			} catch (Exception e) {
				// Any failure, before or during the transfer, is retried, up to three attempts in
				// total.
				if (--retryNum == 0) {
					logger.error(String.format("重试3次，文件[%s]下载失败!", key), e);
					logger.info("获取信息过程中失败: " + e.toString());
				}
			}
		}

		// Reached only after all three attempts have failed.
		return null;
	}
	
	public static File downloadByRangeByHttp(String downloadFile, String key,String PROXY_SERVER,String bucketName) throws Exception {
		Preconditions.checkNotNull(downloadFile);
		Preconditions.checkNotNull(key);

		String outPath = downloadFile;
		File outFile = new File(outPath);

		// The key is read as "appid/object", and only the first two segments are used. "A1/x.apk"
		// gives "bucketName=b&appid=A1&object=x.apk"; a key without '/' leaves nosurl empty.
		String[] appObjectId = key.split("/");
		String nosurl = "";
		if(appObjectId.length > 1){
			nosurl = "bucketName="+bucketName+"&appid="+appObjectId[0]+"&object="+appObjectId[1];
		}
		
		// Plain concatenation, so PROXY_SERVER must already end with '?' or '&' for the parameters
		// to form a query string.
		String url = PROXY_SERVER + nosurl;	
		
		return HttpClientUtils.getStreamFile(url,outFile);
		
	}
	

	/**
	 * Returns a fixed host for a public bucket and an empty string otherwise; the factory receives
	 * the value unchanged.
	 */
	private String getEndpoint() {
		if (PackNosBucketTypeEnum.isPublicBucket(this.bucketType, this.action)) {
			return "nosdn.127.net";
		}
		return "";
	}

	/**
	 * Unlike upload, this applies no timeout, and a failure returns null instead of throwing.
	 */
	public UploadResult upload2(String name, File file) {
		Preconditions.checkNotNull(name);
		logger.info(String.format("bucketName=%s", getBucket()));
		logger.info(String.format("upload file,file name =%s", name));
		UploadResult result = null;
		try {
			TransferManager transferManager = nosClientFactory.getTransferManager(getEndpoint());
			Upload upload = transferManager.upload(getBucket(), name, file);
			// printProgress blocks until the transfer reports done, so the wait that follows runs
			// after completion.
			printProgress(upload);
			result = upload.waitForUploadResult();
		} catch (Exception e) {
			logger.error("上传文件到文件服务器失败!", e);
		}
		return result;
	}

	public File download2(String downloadFile, String key) {
		Preconditions.checkNotNull(downloadFile);
		Preconditions.checkNotNull(key);
		File path = new File(downloadFile);
		try {
			Download download = nosClientFactory.getTransferManager(getEndpoint()).download(getBucket(), key, path);
			printProgress(download);
			download.waitForCompletion();
			return path;
		} catch (NOSException e) {
			logger.warn(String.format("文件[%s]下载失败!,msg=[%s]", key, e.getMessage()));
		} catch (Exception e) {
			logger.error(String.format("文件[%s]下载失败!", key), e);
		}
		return null;
	}

	/**
	 * Polls every 100 ms until done and prints the percentage with two decimals only when it
	 * differs from the previous poll; an exception while sleeping is swallowed.
	 */
	private void printProgress(Transfer transfer) {
		if (transfer == null) {
			return;
		}
		String lastPercent = "0.0";
		while (!transfer.isDone()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			String percent = String.format("%.2f", transfer.getProgress().getPercentTransfered());
			if (!lastPercent.equals(percent)) {
				System.out.println(percent);
			}
			lastPercent = percent;
		}
		System.out.println("Done...............");
	}
	
	

	/**
	 * Sample run of the HTTP proxy download with fixed arguments.
	 */
	public static void main(String[] args) throws Exception{
		downloadByRangeByHttp("D:\\MY\\JG_code\\A007025545/f6a41d16e8054fcfadfc9cc5ef023b88.apk",
				"A007025545/f6a41d16e8054fcfadfc9cc5ef023b88.apk",
				"https://proxy.example/proxy/dc/test/api/v1/getcndnos?",
				"nsmobile-pub-online");
	}
}
