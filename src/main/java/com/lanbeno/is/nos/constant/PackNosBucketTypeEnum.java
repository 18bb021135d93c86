/*
 * Maps a numeric bucket type to one of three access modes and decides, per operation, whether the
 * public bucket applies. fromType feeds isPublicBucket, which callers use to pick a bucket, a
 * token or a client configuration.
 */
package com.lanbeno.is.nos.constant;

/**
 * <p>
 * nos bucket 类型枚举
 * </p>
 **/
public enum PackNosBucketTypeEnum {
    /**
     * 全部私有
     */
    ALL_PRIVATE(0),
    /**
     * 全部公开
     */
    ALL_PUBLIC(1),
    /**
     * 下载公有
     */
    DOWNLOAD_PUBLIC(2),

    ;

    final private int type;

    PackNosBucketTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Null and any unknown number, for example 7, fall back to ALL_PRIVATE, so unexpected input
     * never yields a public mode.
     */
    public static PackNosBucketTypeEnum fromType(Integer bucketType) {
        if (bucketType == null) {
            return ALL_PRIVATE;
        }

        switch (bucketType) {
            case 1:
                return ALL_PUBLIC;
            case 2:
                return DOWNLOAD_PUBLIC;
            case 0:
            default:
                return ALL_PRIVATE;
        }
    }

    /**
     * 判断该bucket是否是公有bucket
     */
    public static boolean isPublicBucket(PackNosBucketTypeEnum bucketType, PackNosActionEnum action) {
        if (bucketType == null || action == null) {
            return false;
        }

        switch (bucketType) {
            case ALL_PUBLIC:
                return true;
            // In download-public mode only client download and server upload count as public;
            // LBS_UPLOAD_BY_CLIENT with type 2, for example, returns false.
            case DOWNLOAD_PUBLIC:
                if (action == PackNosActionEnum.DOWNLOAD_BY_CLIENT || action == PackNosActionEnum.UPLOAD_BY_SERVER) {
                    return true;
                }
                return false;
            case ALL_PRIVATE:
            default:
                return false;
        }
    }
}
