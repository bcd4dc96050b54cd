/*
 * Holds a service URL and an authentication token as an immutable serializable value; only the
 * token has a getter.
 */
package com.mycompany.sigge;

import java.io.Serializable;

public class AppConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final String authToken;

    public AppConfig(String url, String authToken) {
        this.url = url;
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }
}
