// Stand-in for the NOS SDK (not served by any registry): runs uploads/downloads of whole files
// through a NosClient on its own (daemon) thread pool, updating progress chunk by chunk.
package com.netease.cloud.services.nos.transfer;

import com.netease.cloud.ClientException;
import com.netease.cloud.services.nos.NosClient;
import com.netease.cloud.services.nos.internal.ServiceUtils;
import com.netease.cloud.services.nos.model.GetObjectRequest;
import com.netease.cloud.services.nos.model.NOSObject;
import com.netease.cloud.services.nos.transfer.internal.*;
import com.netease.cloud.services.nos.transfer.model.UploadResult;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

public class TransferManager {

    private final NosClient nosClient;
    private final ExecutorService threadPool = Executors.newFixedThreadPool(10, runnable -> {
        Thread thread = new Thread(runnable, "nos-transfer");
        thread.setDaemon(true);
        return thread;
    });

    public TransferManager(NosClient nosClient) {
        this.nosClient = nosClient;
    }

    public Upload upload(String bucketName, String key, File file) {
        TransferProgressImpl progress = new TransferProgressImpl();
        ProgressListenerChain listeners = new ProgressListenerChain(progress::addBytesTransfered);
        if (file != null && file.isFile()) {
            progress.setTotalBytesToTransfer(file.length());
        }
        UploadImpl upload = new UploadImpl("Uploading to " + bucketName + "/" + key, progress, listeners);
        start(upload, () -> nosClient.putObject(bucketName, key, file, listeners::progressChanged));
        return upload;
    }

    public Download download(String bucketName, String key, File file) {
        TransferProgressImpl progress = new TransferProgressImpl();
        ProgressListenerChain listeners = new ProgressListenerChain(progress::addBytesTransfered);
        DownloadImpl download = new DownloadImpl("Downloading from " + bucketName + "/" + key, progress,
                listeners);
        start(download, () -> {
            if (file == null) {
                throw new ClientException("No file given for " + bucketName + "/" + key);
            }
            NOSObject object = nosClient.getObject(new GetObjectRequest(bucketName, key));
            try (InputStream in = object.getObjectContent()) {
                progress.setTotalBytesToTransfer(object.getObjectMetadata().getContentLength());
                Files.createDirectories(file.toPath().toAbsolutePath().getParent());
                try (OutputStream out = Files.newOutputStream(file.toPath())) {
                    ServiceUtils.copy(in, out, listeners::progressChanged);
                }
            }
            return file;
        });
        return download;
    }

    /** Stops the pool: interrupts running transfers and cancels waiting ones. */
    public void shutdownNow() {
        for (Runnable pending : threadPool.shutdownNow()) {
            if (pending instanceof Future) {
                ((Future<?>) pending).cancel(false);
            }
        }
    }

    private static final class UploadImpl extends AbstractTransfer implements Upload {

        UploadImpl(String description, TransferProgressImpl progress, ProgressListenerChain listeners) {
            super(description, progress, listeners, null);
        }

        @Override
        public UploadResult waitForUploadResult() throws InterruptedException {
            return (UploadResult) waitForResult();
        }
    }

    private static final class DownloadImpl extends AbstractTransfer implements Download {

        DownloadImpl(String description, TransferProgressImpl progress, ProgressListenerChain listeners) {
            super(description, progress, listeners, null);
        }
    }

    private <T> void start(AbstractTransfer transfer, Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(() -> {
            transfer.setState(Transfer.TransferState.InProgress);
            try {
                T result = work.call();
                transfer.setState(Transfer.TransferState.Completed);
                return result;
            } catch (Exception | Error e) {
                transfer.setState(Transfer.TransferState.Failed);
                throw e;
            }
        });
        transfer.setMonitor(new TransferMonitor(task));
        try {
            threadPool.execute(task);
        } catch (RejectedExecutionException e) {
            throw new ClientException("TransferManager has been shut down", e);
        }
    }
}
