/*
 * Turns JSON response text into model objects or strings. Most methods expect an envelope whose
 * "result" field holds JSON text: they read that field as a string and parse it a second time.
 * parseSendResult, parseContacts and parseBooking read the top-level object directly instead.
 * Failures are caught: list parsers return an empty list and the others return null, or "KO" in
 * parseResult, so a caller cannot tell a malformed response from an empty or negative one. The
 * class holds no state.
 */
package com.zalralix.ideait.galdatro.helper.client;

import android.util.Log;

import app.galdatro.model.AssetBooking;
import app.galdatro.model.BookingDay;
import app.galdatro.model.CapacityInfo;
import app.galdatro.model.MeetingInvite;
import app.galdatro.model.NamedItem;
import app.galdatro.model.Section;
import app.galdatro.model.Site;
import app.galdatro.model.TransportBooking;
import app.galdatro.model.UserProfile;
import app.galdatro.model.Zone;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseParser {

    public ArrayList<NamedItem> parseGroups(String result) {
        try {
            ArrayList<NamedItem> subGroups = new ArrayList<>();
            String result1 = new JSONObject(result).getString("result");
            // The "result" value is text, so it is parsed again as an array, and
            // {"result":"[{...},{...}]"} yields two items. An exception on any element discards
            // the items already built and returns an empty list.
            JSONArray groups = new JSONArray(result1);
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                subGroups.add(new NamedItem(g));
            }
            return subGroups;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    public String parseSendResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            String resultOK = json.getString("result");
            // When result is "OK", the local field decides the outcome. {"result":"OK","local":""}
            // returns "SMS", a non-empty local is returned itself, and a missing local makes
            // getString throw, so the method returns null. Any other result value is returned
            // unchanged.
            if (resultOK.equals("OK")) {
                String local = json.getString("local");
                if (local != null && !local.isEmpty()) return local;
                else return "SMS";
            }
            return resultOK;
        } catch (Throwable t) {
            return null;
        }
    }

    public ArrayList<String> parseContacts(String result) {
        try {
            ArrayList<String> contacts = new ArrayList<>();
            JSONObject json = new JSONObject(result);
            // Positions are fixed: index 0 is userDesc, 1 is servicePhone and 2 is idGaldatroUser.
            // If any key is missing, the whole list is replaced by null.
            contacts.add(json.getString("userDesc"));
            contacts.add(json.getString("servicePhone"));
            contacts.add(json.getString("idGaldatroUser"));
            return contacts;
        } catch (Throwable t) {
            return null;
        }
    }

    public TransportBooking parseDetail(String result) {
        try {
            String result1 = new JSONObject(result).getString("result");
            JSONObject j = new JSONObject(result1);
            return new TransportBooking(j);

        } catch (Exception e) {
            // Unlike the list parsers, this catches Exception rather than Throwable and prints the
            // stack trace before returning null.
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<BookingDay> parseEvents(String result) {
        try {
            ArrayList<BookingDay> allEvents = new ArrayList<>();
            String result1 = new JSONObject(result).getString("result");
            JSONArray events = new JSONArray(result1);
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                allEvents.add(new BookingDay(event));
            }
            return allEvents;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    public ArrayList<Zone> parseCars(String result) {
        try {
            ArrayList<Zone> cars = new ArrayList<>();
            String result1 = new JSONObject(result).getString("result");
            JSONArray carss = new JSONArray(result1);
            for (int i = 0; i < carss.length(); i++) {
                JSONObject c = carss.getJSONObject(i);
                // Each array element is built into a Zone object.
                cars.add(new Zone(c));
            }
            return cars;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    public ArrayList<Site> parseGates(String result) {
        try {
            ArrayList<Site> allSites = new ArrayList<>();
            String result1 = new JSONObject(result).getString("result");
            JSONArray sites = new JSONArray(result1);
            for (int i = 0; i < sites.length(); i++) {
                JSONObject s = sites.getJSONObject(i);
                // Only these two fields are read. A missing idGaldatroGate or gateDescription on
                // any element empties the whole result.
                allSites.add(new Site(
                        s.getString("idGaldatroGate"),
                        s.getString("gateDescription")));
            }
            return allSites;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    public ArrayList<AssetBooking> parseBookings(String result, String fetchDay) {
        try {
            ArrayList<AssetBooking> allAssets = new ArrayList<>();
            String result1 = new JSONObject(result).getString("result");
            JSONArray assets = new JSONArray(result1);
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                // The caller's fetchDay is passed unchanged to every AssetBooking built.
                allAssets.add(new AssetBooking(asset, fetchDay));
            }
            return allAssets;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    public ArrayList<Section> parseMeetings(String result) {
        try {
            ArrayList<Section> allMeetings = new ArrayList<>();
            String result2 = new JSONObject(result).getString("result");
            JSONArray assets = new JSONArray(result2);
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                // Elements are built as Section objects.
                allMeetings.add(new Section(asset));
            }
            return allMeetings;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    public AssetBooking parseBooking(String result, String idGaldatroSite, String idGaldatroZone, String assetType, String day) {
        try {
            // This response is parsed as one top-level object with no "result" envelope, and the
            // four identifiers come from the caller.
            JSONObject asset = new JSONObject(result);
            return new AssetBooking(asset, idGaldatroSite, idGaldatroZone, assetType, day);
        } catch (Throwable t) {
            return null;
        }
    }

    public UserProfile parseSummary(String result) {
        try {
            String result1 = new JSONObject(result).getString("result");
            JSONObject sum = new JSONObject(result1);
            return new UserProfile(sum);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String parseResult(String result) {
        try {
            // Returns the raw "result" text. A non-JSON body or a missing key gives "KO", so a
            // caller comparing against "KO" treats a parse failure the same as that value.
            return new JSONObject(result).getString("result");
        } catch (Throwable t) {
            return "KO";
        }
    }

    public CapacityInfo parseLicense(String result) {
        try {
            String result1 = new JSONObject(result).getString("result");
            // The envelope's text is parsed as for parseSummary, but it is read into a
            // CapacityInfo.
            CapacityInfo capInfo = new CapacityInfo(new JSONObject(result1));
            Log.v("de", "de");
            return capInfo;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public MeetingInvite parseUser(String result) {
        try {
            String result1 = new JSONObject(result).getString("result");
            // Uses the same envelope handling as parseLicense, and here the object becomes a
            // MeetingInvite.
            MeetingInvite cs = new MeetingInvite(new JSONObject(result1));
            Log.v("de", "de");
            return cs;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<Site> parseFilteredGates(String result) {
        try {
            ArrayList<Site> allSites = new ArrayList<>();
            String result1 = new JSONObject(result).getString("result");
            JSONArray sites = new JSONArray(result1);
            for (int i = 0; i < sites.length(); i++) {
                JSONObject s = sites.getJSONObject(i);
                Site g = new Site(s);
                // Entries whose getId() is null are dropped, and the rest keep their order.
                if (g.getId() != null)
                    allSites.add(g);
            }
            return allSites;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    public ArrayList<Site> parseAllGates(String result) {
        try {
            ArrayList<Site> allSites = new ArrayList<>();
            String result1 = new JSONObject(result).getString("result");
            JSONArray sites = new JSONArray(result1);
            for (int i = 0; i < sites.length(); i++) {
                JSONObject s = sites.getJSONObject(i);
                // Each element goes to the Site constructor that takes an extra string, passed
                // here as empty. No element is filtered out, unlike in parseFilteredGates.
                allSites.add(new Site(s,""));
            }
            return allSites;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }
}
