package com.lanbeno.is.nos.core;

/**
 * nos.jar 一次上传/下载的结果，在结果分隔符之后以JSON输出
 */
public class Result {

    private boolean success = false;

    private String file;

    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
