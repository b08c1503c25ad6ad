package app.galdatro.model;

import java.io.Serializable;

/**
 * Must stay Serializable because Session holds one and is itself Serializable.
 */
public class Token implements Serializable {
    private String value;

    public Token(String value) {
        this.value = value;
    }

    public Token(String value, String date1, String date2) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
