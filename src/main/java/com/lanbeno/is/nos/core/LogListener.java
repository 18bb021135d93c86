package com.lanbeno.is.nos.core;

/**
 * 日志回调
 */
public interface LogListener {


    /**
     * 日志输出
     */
    void notify(String message);
}
