/*
 * Carries one failure message: either "HTTP " followed by the status, or the exception's text.
 */
package com.zensatra.common.net;

/**
 * Why a request failed: the answer's status or the exception.
 */
public class HttpClientError {
    public final String messages;

    public HttpClientError(String messages) {
        this.messages = messages;
    }
}
