/*
 * Process-wide singleton created eagerly in a static initializer, holding the auth Token, service
 * phone, display name and user id. Every field is changed through setters and shared by all
 * callers of getInstance().
 */
package app.galdatro.model;

import java.io.Serializable;

public class Session implements Serializable {
    private static Session instance;
    private Token token;
    String servicePhone,displayName,userId;

    static {
        instance = new Session();
    }

    private Session() {
    }

    public static Session getInstance() {
        return instance;
    }

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    public void setServicePhone(String phone) {
        servicePhone=phone;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    public void ignoreDisplayName(String name) {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        // Each pair of spaces becomes one in a single pass: "a  b" becomes "a b", but three spaces
        // become two; a null name throws NullPointerException.
        this.displayName = name.replace("  "," ");;
    }
}
