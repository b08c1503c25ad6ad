/*
 * Immutable record of one visitor access: the constructor stores contact details, the host user id
 * and the visit in/out dates exactly as given, and the getters return them with no parsing or
 * checks.
 */
package app.galdatro.model;

public class AccessInfo {
    String hostUserId, visitInDate;
    String visitOutDate, name, surname, phone, email;

    /**
     * Parameters run name, surname, email, phone, host, in, out; email comes before phone, so
     * swapping positional strings goes unnoticed.
     */
    public AccessInfo(String name, String surname, String email, String phone, String hostUserId, String visitInDate, String visitOutDate) {
        this.name = name;
        this.surname = surname;
        this.phone = phone;
        this.email=email;
        this.hostUserId = hostUserId;
        this.visitInDate = visitInDate;
        this.visitOutDate = visitOutDate;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getVisitInDate() {
        return visitInDate;
    }

    public String getVisitOutDate() {
        return visitOutDate;
    }

    public String getHostUserId() {
        return hostUserId;
    }

    public String getSurname() {
        return surname;
    }

    public String getPhone() {
        return phone;
    }
}
