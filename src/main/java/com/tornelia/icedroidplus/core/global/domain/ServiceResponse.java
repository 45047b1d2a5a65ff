/*
 * Holds one HTTP call's outcome in public fields that the client fills in, plus a private failure
 * flag. Only setError raises the flag, and nothing lowers it. Both status checks need the flag
 * clear, so a 204 passes success() but not isStatusOk(), and a 200 marked failed passes neither.
 */
package com.tornelia.icedroidplus.core.global.domain;

import java.util.List;
import java.util.Map;

/**
 * The outcome of one HTTP call: status code (-1 when no response came), headers, body and, once
 * the call is known to have failed, the error text.
 */
public class ServiceResponse {

    public String mResponse;
    public int mResponseCode;
    public Map<String, List<String>> mHeaderFields;
    public String mError;
    private boolean mFailed;

    /** Marks the call as failed; the reason may be null. */
    public void setError(String error) {
        mError = error;
        mFailed = true;
    }

    /** A 2xx answer that was not marked failed. */
    public boolean success() {
        return !mFailed && mResponseCode >= 200 && mResponseCode < 300;
    }

    /** An HTTP 200 answer that was not marked failed. */
    public boolean isStatusOk() {
        return !mFailed && mResponseCode == 200;
    }

    @Override
    public String toString() {
        return "ServiceResponse{" + mResponseCode + (mFailed ? ", error=" + mError : "") + ", " + mResponse + "}";
    }
}
