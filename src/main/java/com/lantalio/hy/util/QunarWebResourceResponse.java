/*
 * Carries a served resource's type, charset and body stream, plus a status line and headers when
 * made with the 6-argument form. Only the headers can be replaced after construction.
 */
package com.lantalio.hy.util;

import java.io.InputStream;
import java.util.Map;

/**
 * A resource a filter serves in place of the network. The 3-argument form leaves the status code
 * at 0, so the web view builds a plain WebResourceResponse from it.
 */
public class QunarWebResourceResponse {

    private String mimeType;
    private String encoding;
    /**
     * statusCode stays 0, and reasonPhrase and responseHeaders stay null, unless the 6-argument
     * constructor sets them.
     */
    private int statusCode;
    private String reasonPhrase;
    private Map<String, String> responseHeaders;
    private InputStream data;

    /**
     * The stream is stored as given and is not read or closed here.
     */
    public QunarWebResourceResponse(String mimeType, String encoding, InputStream data) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.data = data;
    }

    public QunarWebResourceResponse(String mimeType, String encoding, int statusCode, String reasonPhrase,
                                    Map<String, String> responseHeaders, InputStream data) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.responseHeaders = responseHeaders;
        this.data = data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * This replaces the reference, and neither a map given here nor one given to the constructor
     * is copied, so later changes to it show through getResponseHeaders.
     */
    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public InputStream getData() {
        return data;
    }
}
