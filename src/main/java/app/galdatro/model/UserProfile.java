/*
 * Parses an account profile into names, the first phone number, group details, role, an optional
 * driver license and nine booking lists. Each entry in accountBookings becomes an AssetBooking and
 * is routed to a list by its assetType, and each list is then sorted by start date. Optional
 * fields have their own try blocks with defaults. The names and the booking array are required: if
 * one fails, the outer catch skips everything after it.
 */
package app.galdatro.model;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile {
    String firstName,lastName,phoneNumber, groupName, role;
    Boolean groupEditable, driverLicenseEditable;
    ArrayList<AssetBooking> parkingBookings,deskBookings,roomBookings, carBookings,lockerBookings,mensaBookings, siteBookings,specialAreaBookings,guestBookings;
    DriverLicense driverLicense;

    public UserProfile(JSONObject profileJSON) {
        try {
            // If "nome" or "cognome" is missing, every booking list, role and license field stays
            // null, and so does every getter that returns them.
            this.firstName = profileJSON.getString("nome");
            this.lastName = profileJSON.getString("cognome");

            try {
                // Only the first phone entry is used; a missing key, an empty array or a missing
                // "number" gives "".
                JSONArray phones = profileJSON.getJSONArray("phoneNumbers");
                JSONObject phone = (JSONObject)phones.get(0);
                this.phoneNumber = phone.getString("number");
            } catch(Exception e) {
                this.phoneNumber="";
            }

            try {
                JSONArray emailAddresses=profileJSON.getJSONArray("emailAddresses");
                JSONObject email = (JSONObject)emailAddresses.get(0);
                String emailAddress = email.getString("address");
            } catch(Exception e) {
            }

            try {
                this.groupName = profileJSON.getString("nameGaldatroGroup");
            } catch(Exception e) {
                this.groupName="";
            }
            try {
                // Defaults to false when the key is missing or not a boolean.
                this.groupEditable = false;
                this.groupEditable = profileJSON.getBoolean("editFlagGaldatroGroup");
            } catch(Exception e) {
                this.groupEditable = false;
            }
            // The lists are created before reading "accountBookings", so if that key is missing
            // they stay empty, role stays null and driverLicenseEditable stays null.
            this.parkingBookings = new ArrayList<>();
            this.deskBookings = new ArrayList<>();
            this.roomBookings = new ArrayList<>();
            this.carBookings = new ArrayList<>();
            this.lockerBookings = new ArrayList<>();
            this.mensaBookings = new ArrayList<>();
            this.siteBookings = new ArrayList<>();
            this.specialAreaBookings = new ArrayList<>();
            this.guestBookings = new ArrayList<>();

            JSONArray bookings = profileJSON.getJSONArray("accountBookings");
            for (int i = 0; i < bookings.length(); i++) {
                JSONObject booking = bookings.getJSONObject(i);
                // AssetBooking catches its own errors; if assetType could not be read it is null,
                // the equals calls below throw, and the outer catch skips the remaining bookings,
                // role, sorting and license.
                AssetBooking ab = new AssetBooking(booking);

                // Matches are exact and case-sensitive; a booking whose type matches none of the
                // nine names is dropped, and each booking lands in at most one list.
                if(ab.getAssetType().equals("room")) this.roomBookings.add(ab);
                if(ab.getAssetType().equals("parking")) this.parkingBookings.add(ab);
                if(ab.getAssetType().equals("desk")) this.deskBookings.add(ab);
                if(ab.getAssetType().equals("car")) this.carBookings.add(ab);
                if(ab.getAssetType().equals("locker")) this.lockerBookings.add(ab);
                if(ab.getAssetType().equals("mensa")) this.mensaBookings.add(ab);
                if(ab.getAssetType().equals("site")) this.siteBookings.add(ab);
                if(ab.getAssetType().equals("specialArea")) this.specialAreaBookings.add(ab);
                if(ab.getAssetType().equals("guestReservation")) this.guestBookings.add(ab);
            }

            try {
                // A missing role defaults to "user".
                this.role = profileJSON.getString("ruolo");
            } catch(Exception e) {
                this.role = "user";
            }

            // Sorting uses AssetBooking.compareTo on start date text; a booking with a null start
            // date throws here and skips the license step.
            Collections.sort(this.parkingBookings);
            Collections.sort(this.deskBookings);
            Collections.sort(this.roomBookings);
            Collections.sort(this.carBookings);
            Collections.sort(this.lockerBookings);
            Collections.sort(this.mensaBookings);
            Collections.sort(this.siteBookings);
            Collections.sort(this.specialAreaBookings);
            Collections.sort(this.guestBookings);

            try {
                // The license is parsed only when editDriverLicenseInfo is true; a missing flag or
                // license object gives editable false and a null license.
                this.driverLicenseEditable = profileJSON.getBoolean("editDriverLicenseInfo");
                if(this.driverLicenseEditable) {
                    // DriverLicense handles a "null" license id itself by producing a placeholder.
                    this.driverLicense = new DriverLicense(profileJSON.getJSONObject("driverLicense"));
                } else {
                    this.driverLicense = null;
                }
            } catch(Exception e) {
                this.driverLicenseEditable = false;
                this.driverLicense = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<AssetBooking> getSiteBookings() {
        return siteBookings;
    }

    public void setDriverLicense(DriverLicense driverLicense) {
        this.driverLicense = driverLicense;
    }

    public ArrayList<AssetBooking> getMensaBookings() {
        return mensaBookings;
    }

    public String getLastName() {
        return lastName;
    }

    public ArrayList<AssetBooking> getDeskBookings() {
        return deskBookings;
    }

    public DriverLicense getDriverLicense() {
        return driverLicense;
    }

    /**
     * Boxed: null when parsing stopped before the license step, so unboxing would throw.
     */
    public Boolean isDriverLicenseEditable() {
        return driverLicenseEditable;
    }

    public Boolean isGroupEditable() {
        return groupEditable;
    }

    public String getGroupName() {
        return groupName;
    }

    public ArrayList<AssetBooking> getGuestBookings() {
        return guestBookings;
    }

    public ArrayList<AssetBooking> getLockerBookings() {
        return lockerBookings;
    }

    public ArrayList<AssetBooking> getCarBookings() {
        return carBookings;
    }

    public ArrayList<AssetBooking> getRoomBookings() {
        return roomBookings;
    }

    public String getFirstName() {
        return firstName;
    }

    public ArrayList<AssetBooking> getParkingBookings() {
        return parkingBookings;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getRole() {
        return role;
    }

    public ArrayList<AssetBooking> getSpecialAreaBookings() {
        return specialAreaBookings;
    }
}
