/*
 * Serializable wrapper around an auth token string. The three-argument constructor stores only the
 * first argument.
 */
package app.galdatro.model;

import java.io.Serializable;

public class Token implements Serializable {
    private String value;

    public Token(String value) {
        this.value = value;
    }

    public Token(String value, String beaconId2, String beaconId3) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
