// Stands in for the OpenKey SDK (not served): the answer to an authentication.
package com.openkey.sdk.api.response.session;

public final class SessionResponse {
    private final Boolean success;

    public SessionResponse(Boolean success) {
        this.success = success;
    }

    public Boolean getSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "SessionResponse(success=" + success + ")";
    }
}
