/*
 * Builds one booked asset from one of three JSON shapes, converting UTC start/end times to local
 * text where the shape carries them. Each constructor wraps all parsing in a single try, so a
 * missing key or failed conversion stops there and leaves that field and every later-assigned
 * field null instead of throwing. Instances order themselves by start date text, which UserProfile
 * uses when sorting its per-type booking lists.
 */
package app.galdatro.model;

import java.util.ArrayList;

import org.json.JSONObject;

import com.zalralix.ideait.galdatro.helper.DateZoneConverter;

public class AssetBooking implements Comparable<AssetBooking> {
    String startDate, endDate, bookingId, gateDescription,site,zone;
    String assetType;

    /**
     * Shape with gateDescription, galdatroSite and galdatroZone keys. The asset type is read
     * from the JSON itself.
     */
    public AssetBooking(JSONObject booking) {
        try {
            // endDate is assigned first, so it survives when a later key such as
            // "idGaldatroBooking" is missing, while bookingId, site, zone, startDate and assetType
            // stay null.
            this.endDate = DateZoneConverter.utcToLocal(booking.getString("endDateTime"), "yyyy-MM-dd'T'HH:mm:ss");

            this.bookingId = booking.getString("idGaldatroBooking");
            this.gateDescription = booking.getString("gateDescription");
            this.site = booking.getString("galdatroSite");
            this.zone = booking.getString("galdatroZone");
            startDate = DateZoneConverter.utcToLocal(booking.getString("startDateTime"), "yyyy-MM-dd'T'HH:mm:ss");
            this.assetType = booking.getString("assetType");
            ArrayList<NamedItem> userGates = new ArrayList<>();

            String idGaldatroGate = booking.getString("idGaldatroGate");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shape with galdatroGate-prefixed keys. The asset type is supplied by the caller instead of
     * read.
     */
    public AssetBooking(JSONObject booking, String assetType) {
        try {
            this.endDate = DateZoneConverter.utcToLocal(booking.getString("endDateTime"), "yyyy-MM-dd'T'HH:mm:ss");

            this.bookingId = booking.getString("idGaldatroBooking");
            this.gateDescription = booking.getString("galdatroGateDescription");
            this.site = booking.getString("galdatroGateSite");
            this.zone = booking.getString("galdatroGateZone");
            startDate = DateZoneConverter.utcToLocal(booking.getString("startDateTime"), "yyyy-MM-dd'T'HH:mm:ss");
            this.assetType = assetType;
            ArrayList<NamedItem> userGates = new ArrayList<>();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dates and site are stored verbatim with no UTC conversion; only bookingId, assetName and
     * assetZone come from the JSON, and a missing "bookingId" leaves site, gateDescription, zone
     * and assetType null.
     */
    public AssetBooking(JSONObject booking, String startDate, String endDate, String site, String assetType) {

        try {
            this.endDate = endDate;
            this.startDate = startDate;
            ArrayList<NamedItem> userGates = new ArrayList<>();

            this.bookingId = booking.getString("bookingId");
            this.site = site;
            this.gateDescription = booking.getString("assetName");
            this.zone=booking.getString("assetZone");
            this.assetType = assetType;
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Plain string comparison: order is chronological only when both start dates use the same
     * zero-padded, year-first layout, and a null start date from a failed parse throws
     * NullPointerException.
     */
    @Override
    public int compareTo(AssetBooking o) {
        return getStartDate().compareTo(o.getStartDate());
    }

    public String getAssetType() {
        return assetType;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getBookingId() {
        return bookingId;
    }

    public String getGateDescription() {
        return gateDescription;
    }

    public String getSite() {
        return site;
    }

    public String getZone() {
        return zone;
    }

    public String getStartDate() {
        return startDate;
    }
}
