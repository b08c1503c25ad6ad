/*
 * Reads a meeting invite's title, description and the "address" of each entry in its
 * emailAddresses array, in array order. A failure partway through the loop keeps the addresses
 * already added; a failure before the list exists leaves it null.
 */
package app.galdatro.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingInvite {

    String title, description;
    ArrayList<String> emailAddresses;

    public MeetingInvite(JSONObject invite) {
        try {
            // The key must be present: if it is missing, the lookup throws before title,
            // description and the address list are set.
            String bookingId = invite.getString("idGaldatroBooking");
            title = invite.getString("meetingTitle");
            description = invite.getString("meetingDescription");
            emailAddresses = new ArrayList<>();
            JSONArray emails = invite.getJSONArray("emailAddresses");
            for (int i = 0; i < emails.length(); i++) {
                JSONObject address = emails.getJSONObject(i);
                emailAddresses.add(address.getString("address"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getEmailAddresses() {
        return emailAddresses;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }
}
