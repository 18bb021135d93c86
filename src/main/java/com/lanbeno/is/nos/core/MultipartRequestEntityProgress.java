package com.lanbeno.is.nos.core;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * 带进度回调的multipart请求体：写出请求时把已写字节数报告给ProgressListener（可为null）
 */
public class MultipartRequestEntityProgress extends MultipartRequestEntity {

    private ProgressListener listener;

    public MultipartRequestEntityProgress(Part[] parts, HttpMethodParams params) {
        super(parts, params);
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeRequest(OutputStream out) throws IOException {
        if (listener == null) {
            super.writeRequest(out);
            return;
        }
        final long total = getContentLength();
        super.writeRequest(new FilterOutputStream(out) {
            private long transferred = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                transferred += len;
                listener.transferred(transferred, total);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                transferred++;
                listener.transferred(transferred, total);
            }
        });
    }

    /**
     * 上传进度回调
     */
    public interface ProgressListener {
        void transferred(long num, long total);
    }
}
