/*
 * Parses one day of booking availability: the day text is cut to its date part, parsed into a
 * Date, and each time-slot entry becomes a TimeSlot built from that same date text. allAvailable
 * ends true only when every slot's site flag was "OK"; a failure stops construction and leaves
 * later fields at their defaults.
 */
package app.galdatro.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingDay {

    String bookingDate;
    ArrayList<TimeSlot> timeSlots;
    boolean allAvailable;
    Date date;

    public BookingDay(JSONObject day) {

        try {
            bookingDate = day.getString("bookingDate");
            // drop the trailing time part
            bookingDate = bookingDate.substring(0, bookingDate.length() - 9);
            try {
                // A parse failure here is ignored: date stays null while slots are still built.
                date = new SimpleDateFormat("dd/MM/yyyy").parse(bookingDate);
            } catch (Exception e) {

            }
            JSONArray timeSlots = day.getJSONArray("timeSlots");
            this.timeSlots = new ArrayList<>();

            for (int i = 0; i < timeSlots.length(); i++) {
                JSONObject currentTimeSlot = timeSlots.getJSONObject(i);
                TimeSlot ts = new TimeSlot(currentTimeSlot, bookingDate);
                this.timeSlots.add(ts);
            }

            // With an empty slot array the loop below never runs, so the day counts as fully
            // available; a TimeSlot that failed to parse has siteOk false and makes it
            // unavailable.
            allAvailable = true;

            for (int i = 0; i < this.timeSlots.size(); i++) {
                if (!this.timeSlots.get(i).siteOk)
                    allAvailable = false;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public Date getDate() {
        return date;
    }

    public String getBookingDate() {
        return bookingDate;
    }

    public ArrayList<TimeSlot> getTimeSlots() {
        return timeSlots;
    }

    public boolean isAllAvailable() {
        return allAvailable;
    }
}
