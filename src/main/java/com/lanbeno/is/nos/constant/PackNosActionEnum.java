/*
 * Enumerates NOS operations, each pairing an operation name with a numeric code. Several values
 * share the name "upload", so only the code tells them apart.
 */
package com.lanbeno.is.nos.constant;

/**
 * NOS 操作类型枚举
 */
public enum PackNosActionEnum {

    UPLOAD_BY_CLIENT("upload", 1),
    DOWNLOAD_BY_CLIENT("download", 2),
    LBS_UPLOAD_BY_CLIENT("upload", 3),

    UPLOAD_BY_SERVER("upload", 4),
    DOWNLOAD_BY_SERVER("download", 5);

    final private int action;
    private String actionName;

    PackNosActionEnum(String actionName, int action) {
        this.actionName = actionName;
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public String getActionName() {
        return actionName;
    }
}
