/*
 * Models a site with its zones and whether it is the user's own site. The id/name constructor
 * makes a site with no zones; the wrapper-shape constructor reads the site from a nested object
 * plus a zone array; the flat-shape constructor reads id and name directly with no zones. zones is
 * never null, because the field initializer's empty list stays in place whenever parsing fails
 * before reassignment.
 */
package app.galdatro.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site {
    String id;
    String name;
    ArrayList<Zone> zones = new ArrayList<>();
    boolean userSite;

    public Site(String id, String name) {
        this.id=id;
        this.name=name;
        this.zones = new ArrayList<>();
    }

    /**
     * Wrapper shape: id, name and userSite sit in the nested "site" object, and zones in
     * "galdatroZonesList".
     */
    public Site(JSONObject siteJSON) {
        try {
            JSONObject site = siteJSON.getJSONObject("site");
            id=site.getString("id");
            name=site.getString("name");
            JSONArray zonesArray = siteJSON.getJSONArray("galdatroZonesList");
            zones = new ArrayList<>();
            for(int i = 0; i < zonesArray.length(); i++) {
                JSONObject currentZoneObject = zonesArray.getJSONObject(i);
                // Each Zone picks its own id/name keys and catches its own errors, so one
                // malformed entry adds a Zone with null fields rather than aborting the loop.
                Zone currentZone = new Zone(currentZoneObject);
                zones.add(currentZone);
            }
            try {
                // Optional flag: a missing or non-boolean value gives false instead of aborting.
                userSite = site.getBoolean("userSite");
            } catch(Exception e) {
                userSite=false;
            }
            Log.v("de","de");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The second argument only selects this flat-shape overload; its value is not read.
     */
    public Site(JSONObject siteJSON, String ignore) {
        try {
            id = siteJSON.getString("id");
            name = siteJSON.getString("name");
            zones = new ArrayList<>();
            try {
                userSite = siteJSON.getBoolean("userSite");
            } catch(Exception e) {
                userSite=false;
            }
            Log.v("de","de");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Zone> getZones() {
        return zones;
    }

    public boolean isUserSite() {
        return userSite;
    }
}
