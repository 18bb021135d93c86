// Stand-in for the NOS SDK (not served by any registry): the request an operation builds (method + headers) so a Signer can sign it.
package com.netease.cloud;

import com.netease.cloud.http.HttpMethodName;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request<T> {

    private final HttpMethodName httpMethod;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Request(HttpMethodName httpMethod) { this.httpMethod = httpMethod; }

    public HttpMethodName getHttpMethod() { return httpMethod; }
    public Map<String, String> getHeaders() { return headers; }
    public void addHeader(String name, String value) { headers.put(name, value); }
}
