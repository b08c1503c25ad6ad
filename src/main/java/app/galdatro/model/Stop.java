/*
 * Reads a route stop's id, name and distance text from JSON. The booking id lookup comes first and
 * is required: if it is missing, every field stays null without any trace. Distance is optional
 * and defaults to "0".
 */
package app.galdatro.model;

import org.json.JSONObject;

public class Stop {

    String stopName, stopKm, idStop;

    public Stop(JSONObject stop) {

        try {
            String idGaldatroBooking = stop.getString("idGaldatroBooking");
            this.idStop = stop.getString("idStop");
            this.stopName = stop.getString("stopName");
            try {
                double sLan = stop.getDouble("stopLan");
            } catch(Exception e) {

            }
            try {
                double sLon = stop.getDouble("stopLon");
            } catch(Exception e) {

            }

            try {
                // Distance is kept as text; a missing key gives "0" rather than null.
                stopKm = stop.getString("stopKm");
            } catch(Exception e) {
                stopKm="0";
            }
        } catch(Exception e) {

        }

    }

    public String getStopId() {
        return idStop;
    }

    public void setLatitude(double lat) {
    }

    public void setStopKm(String km) {
        stopKm = km;
    }

    public String getStopKm() {
        return stopKm;
    }

    public void setLongitude(double longitude) {
    }

    public String getStopName() {
        return stopName;
    }
}
