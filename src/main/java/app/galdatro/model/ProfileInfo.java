/*
 * Serializable bundle of six profile strings with getters only; nothing shown assigns them, so
 * each stays null unless filled from elsewhere.
 */
package app.galdatro.model;

import java.io.Serializable;

public class ProfileInfo implements Serializable {
    String name,surname,phone,email,department,role;

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public String getPhone() {
        return phone;
    }

    public String getSurname() {
        return surname;
    }

    public String getDepartment() {
        return department;
    }

    public String getEmail() {
        return email;
    }
}
