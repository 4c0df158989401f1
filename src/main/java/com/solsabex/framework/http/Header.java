/*
 * Immutable name/value pair fixed at construction; either part may be null, and the form encoder
 * checks the value for null.
 */
package com.solsabex.framework.http;

/**
 * One name/value pair of a request: a POST form field in {@code HttpRequest.post(url, params, result)},
 * a header or cookie in the download manager.
 */
public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
