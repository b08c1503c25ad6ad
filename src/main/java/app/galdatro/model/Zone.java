/*
 * Serializable tree node for a zone or gate. It reads "id"/"name" when "id" is present and
 * "idGate"/"gateDescription" otherwise. children starts as an empty list and is replaced through
 * setChildren.
 */
package app.galdatro.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Zone implements Serializable {
    String name;
    String id;


    ArrayList<Zone> children = new ArrayList<>();

    public Zone(JSONObject zoneJSON) {
        try {
            // Only the presence of "id" decides the shape: an object carrying just "idGate" and
            // "gateDescription" takes the else branch.
            if(zoneJSON.has("id")) {
                id=zoneJSON.getString("id");
                name = zoneJSON.getString("name");
            } else {
                id = zoneJSON.getString("idGate");
                name = zoneJSON.getString("gateDescription");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Zone> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<Zone> zones) {
        // Stores the caller's list itself, so later changes made through either reference are
        // visible to both.
        children=zones;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
