/*
 * Carries the outcome of one chunk upload as a byte count plus a status, built through ok or
 * failed. A TestRetryOnce status is neither OK nor Failed, so isOk and isFailed both return false
 * for it.
 */
package com.lanbeno.is.nos.core;

/**
 * <p>
 * 数据块上传结果
 * </p>
 **/
public class ChunkResult {
    private long size;
    private Result result;

    public ChunkResult(long size, Result result) {
        this.size = size;
        this.result = result;
    }

    public static ChunkResult ok(long size) {
        return new ChunkResult(size, Result.OK);
    }

    public static ChunkResult failed() {
        return new ChunkResult(0, Result.Failed);
    }

    public boolean isFailed() {
        return result == Result.Failed;
    }

    public boolean isOk() {
        return result == Result.OK;
    }

    public enum Result {
        OK,
        Failed,
        TestRetryOnce,
        ;
    }
}
