// Stands in for Acuant's account credentials (Acuant SDK, not served).
package com.acuant.acuantcommon.model;

public class Credential {
    public final String username;
    public final String password;
    public final String subscription;

    public Credential(String username, String password, String subscription) {
        this.username = username;
        this.password = password;
        this.subscription = subscription;
    }
}
