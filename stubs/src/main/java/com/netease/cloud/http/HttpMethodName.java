// Stand-in for the NOS SDK (not served by any registry): HTTP methods of requests.
package com.netease.cloud.http;

public enum HttpMethodName {
    GET, PUT, POST, HEAD, DELETE
}
