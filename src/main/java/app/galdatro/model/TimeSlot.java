/*
 * Turns one JSON time slot into local "HH:mm" start and end times plus two booking flags. The
 * caller's "dd/MM/yyyy" date is joined with each UTC hour before conversion, so a slot near
 * midnight converts against the right day. Errors are swallowed, leaving the flags false.
 */
package app.galdatro.model;

import org.json.JSONObject;

import com.zalralix.ideait.galdatro.helper.DateZoneConverter;

public class TimeSlot {

    String startTime;
    String endTime;
    boolean siteOk, groupOk;

    public TimeSlot(JSONObject timeSlot, String date) {
        try {
            // keep only HH:mm of the converted local date time
            startTime = DateZoneConverter.utcToLocal(date + " " + timeSlot.getString("startHour"), "dd/MM/yyyy HH:mm:ss");
            // With a 19-character "dd/MM/yyyy HH:mm:ss" result, dropping the last 3 and then
            // skipping 11 keeps the 5 characters "HH:mm".
            startTime = startTime.substring(0, startTime.length() - 3);
            startTime = startTime.substring(11);

            endTime = DateZoneConverter.utcToLocal(date + " " + timeSlot.getString("endHour"), "dd/MM/yyyy HH:mm:ss");
            endTime = endTime.substring(0, endTime.length() - 3);
            endTime = endTime.substring(11);

            // Only the exact, case-sensitive text "OK" counts as available; any other value gives
            // false, and so does an exception before this point.
            if (timeSlot.getString("bookingSiteFlag").equals("OK"))
                siteOk = true;
            else siteOk = false;

            if (timeSlot.getString("bookingGroupFlag").equals("OK"))
                groupOk = true;
            else groupOk = false;
        } catch(Exception e) {
        }
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isGroupOk() {
        return groupOk;
    }
}
