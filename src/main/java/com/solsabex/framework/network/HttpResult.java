/*
 * Holds the outcome of one API request: the error code and message read from the reply envelope,
 * and the raw reply text. The code starts as the network-error value. It changes only when an
 * envelope carrying errno is read or setNetworkError is called, so isAvailable is true only after
 * a reply whose errno was 0.
 */
package com.solsabex.framework.network;

import org.json.JSONObject;

/**
 * The reply of one API request. Every reply of the app's servers is a JSON object with the
 * envelope
 * <pre>
 *   {"errno": 0, "errmsg": "", "data": ...}
 * </pre>
 * where {@code errno} is the error code ({@code 0} means success; a number or a string),
 * {@code errmsg} the server's message and {@code data} the payload that subclasses read in their
 * {@link #parse(JSONObject)}. A request that gets no reply (no network, I/O error, reply that is
 * not JSON) keeps the empty error code {@link #ERROR_CODE_NETWORK}, which callers treat as a
 * network failure.
 */
public class HttpResult {

    public static final String ERROR_CODE_OK = "0";

    public static final String ERROR_CODE_NETWORK = "";

    /**
     * Starts as the network-error code, so a result whose reply never arrived or never parsed
     * reports failure.
     */
    private String errorCode = ERROR_CODE_NETWORK;
    private String errorDescription;
    private String rawResult;

    public HttpResult() {
    }

    /**
     * Reads the envelope. Subclasses call super.parse(json) and then read "data"; an object without
     * "errno" (a nested item, a wrapper built by the caller) leaves the code already read.
     */
    public void parse(JSONObject json) {
        readEnvelope(json);
    }

    /**
     * Called by {@link HttpRequest} before {@link #parse(JSONObject)}, so the code is known even to
     * subclasses that skip super.parse.
     */
    final void readEnvelope(JSONObject json) {
        if (json != null && json.has("errno")) {
            // optString turns a numeric errno into its text, so 0 and "0" both become "0" and
            // match ERROR_CODE_OK; a missing errmsg reads as "".
            errorCode = json.optString("errno");
            errorDescription = json.optString("errmsg");
        }
    }

    final void setRawResult(String rawResult) {
        this.rawResult = rawResult;
    }

    final void setNetworkError(String description) {
        // Overwrites any code read earlier, so a failure after a partial read still counts as a
        // network error.
        this.errorCode = ERROR_CODE_NETWORK;
        this.errorDescription = description;
    }

    public boolean isAvailable() {
        // True only for the exact text "0"; every other code, including the empty network code, is
        // a failure.
        return ERROR_CODE_OK.equals(errorCode);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    /** The reply text as received, or null when no reply came. */
    public String getRawResult() {
        return rawResult;
    }
}
