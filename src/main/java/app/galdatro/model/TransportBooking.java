/*
 * Parses a transport booking: UTC start/end times become local text with 'T' replaced by a space,
 * and the description, car plate and each stop entry are read. One try covers everything, so a
 * failure keeps the fields set so far and any stops already added.
 */
package app.galdatro.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zalralix.ideait.galdatro.helper.DateZoneConverter;

public class TransportBooking {

    ArrayList<Stop> stops;
    String endDate,description,startDate,carPlate;

    public TransportBooking(JSONObject booking) {
        // Created outside the try, so getStops() never returns null, even when parsing fails at
        // once.
        stops = new ArrayList<>();
        try {
            this.endDate = DateZoneConverter.utcToLocal(booking.getString("endDateTime"), "yyyy-MM-dd'T'HH:mm:ss");

            // These keys are required even though only description is kept: a missing one throws
            // and leaves startDate, carPlate and the stops unset.
            String bookingId = booking.getString("idGaldatroBooking");
            description = booking.getString("galdatroGateDescription");
            String idGaldatroUser = booking.getString("idGaldatroUser");
            String galdatroGateSite = booking.getString("galdatroGateSite");
            String galdatroZone = booking.getString("galdatroGateZone");
            startDate = DateZoneConverter.utcToLocal(booking.getString("startDateTime"), "yyyy-MM-dd'T'HH:mm:ss");
            // A "yyyy-MM-ddTHH:mm:ss" value becomes "yyyy-MM-dd HH:mm:ss"; endDate is only
            // rewritten here, so it keeps its 'T' if anything before this line fails.
            startDate = startDate.replace("T", " ");
            endDate = endDate.replace("T", " ");
            carPlate = booking.getString("carPlate");;
            JSONArray stops = booking.getJSONArray("stops");
            for(int i = 0;i < stops.length(); i ++) {
                // Stop catches its own errors, so a malformed entry adds a partly null Stop rather
                // than stopping the loop.
                Stop s = new Stop((JSONObject)stops.get(i));
                this.stops.add(s);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public String getCarPlate() {
        return carPlate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getDescription() {
        return description;
    }

    public String getStartDate() {
        return startDate;
    }

    public ArrayList<Stop> getStops() {
        return stops;
    }
}
