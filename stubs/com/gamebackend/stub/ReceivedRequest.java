/*
 * Part of the stand-in for the game's backend (see BackendServer): one request as the stand-in
 * server received it, kept for tests to read.
 */
package com.gamebackend.stub;

import java.util.Collections;
import java.util.Map;

public final class ReceivedRequest {
    private final String method;
    private final String path;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final String body;

    ReceivedRequest(String method, String path, Map<String, String> params, Map<String, String> headers, String body) {
        this.method = method;
        this.path = path;
        this.params = Collections.unmodifiableMap(params);
        this.headers = Collections.unmodifiableMap(headers);
        this.body = body;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    /** The query parameters and, for a form body, the form fields, URL-decoded; the first of a repeated name wins. */
    public Map<String, String> getParams() {
        return params;
    }

    /** A parameter's decoded value, or null when it was not sent. */
    public String param(String name) {
        return params.get(name);
    }

    /** Header names are lower case; the first value of each is kept. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public String header(String name) {
        return headers.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    /** The raw body as UTF-8 text ("" for none). */
    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return method + " " + path + " " + params;
    }
}
