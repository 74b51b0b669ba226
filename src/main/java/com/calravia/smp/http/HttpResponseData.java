package com.calravia.smp.http;

/**
 * The HTTP status code and the body of one response.
 */
public class HttpResponseData {

    private final int statusCode;
    private final String responseContent;

    public HttpResponseData(int statusCode, String responseContent) {
        this.statusCode = statusCode;
        this.responseContent = responseContent;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseContent() {
        return responseContent;
    }
}
