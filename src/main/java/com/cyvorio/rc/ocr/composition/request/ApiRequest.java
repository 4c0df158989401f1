/*
 * A plain holder: the request builder fills it and the sender reads it. params starts empty so
 * fields can be added to it directly.
 */
package com.cyvorio.rc.ocr.composition.request;

import com.solsabex.framework.http.Header;

import java.util.ArrayList;

/**
 * A composition request built by {@code OcrApi}: the full URL (which already carries the common
 * query) and the form fields to post with it.
 */
public class ApiRequest {

    public String url;

    public ArrayList<Header> params = new ArrayList<>();
}
