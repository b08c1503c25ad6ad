/*
 * Builds request inputs from plain values: query-string URLs made by appending parameters to a
 * caller-supplied base URL, string-to-string parameter maps, and one JSON body for a meeting. The
 * class holds no state, so each method depends only on its arguments and one instance can be
 * reused freely. Values are concatenated as given. The only escaping is "+" to "%2B" in phone
 * numbers and spaces to "%20" in userDesc, so any other reserved character passes through
 * unchanged. Several pairs of methods produce identical output under different names.
 */
package com.zalralix.ideait.galdatro.helper.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.galdatro.model.AccessInfo;
import app.galdatro.model.DriverLicense;

public class RequestBuilder {

    // ── URL builders ─────────────────────────────────────────────

    public String urlWithUserCapTime(String baseUrl, String userId, int capTime) {
        // String concatenation writes a null userId as the text "null", and capTime 30 gives
        // "...&CapTime=30". These URL keys use "CapTime" with a capital C, while the parameter
        // maps below use "capTime".
        return baseUrl + "?idGaldatroUser=" + userId + "&CapTime=" + capTime;
    }

    public String urlWithAssetCapTime(String baseUrl, String userId, String assetName, int capTime) {
        // assetName is inserted without encoding, so an "&" inside it starts a new query
        // parameter.
        return baseUrl + "?idGaldatroUser=" + userId + "&assetName=" + assetName + "&CapTime=" + capTime;
    }

    public String urlWithUserSiteAssetDate(String baseUrl, String userId, String siteId, String assetType, String startDate) {
        // startDate is sent in whatever text form the caller passes, since no date formatting
        // happens here.
        return baseUrl + "?idGaldatroUser=" + userId+"&idGaldatroSite="+siteId+"&assetType="+assetType+"&startDate="+startDate;
    }

    // ── Param builders ────────────────────────────────────────────

    public Map<String, String> newUserParams(AccessInfo info) {
        // Each getter result is stored as it is. HashMap accepts null values, so a null AccessInfo
        // field produces a key mapped to null rather than a missing key. The host user's id goes
        // under "galdatroUserId", not the "idGaldatroUser" key used by the other builders.
        Map<String, String> p = new HashMap<>();
        p.put("newUserName", info.getName());
        p.put("newUserSurname", info.getSurname());
        p.put("newUserEmail", info.getEmail());
        p.put("newUserPhone", info.getPhone());
        p.put("galdatroUserId", info.getHostUserId());
        p.put("visitInDate", info.getVisitInDate());
        p.put("visitOutDate", info.getVisitOutDate());
        return p;
    }

    public Map<String, String> emailParams(String email){
        HashMap<String,String> map = new HashMap<>();
        map.put("email",email);
        return map;
    }

    public Map<String, String> fuelParams(String bookingId, double liter, double km) {
        Map<String, String> p = new HashMap<>();
        p.put("idGaldatroBooking", bookingId);
        // String.valueOf gives a dot decimal, which is then replaced by a comma: liter 12.5
        // becomes "12,5" and km 100.0 becomes "100,0". Large values keep exponent form, so 1.0E7
        // becomes "1,0E7".
        p.put("liter", String.valueOf(liter).replace(".", ","));
        p.put("km", String.valueOf(km).replace(".", ","));
        return p;
    }

    public Map<String, String> licenseParams(String userId, DriverLicense info) {
        Map<String, String> p = new HashMap<>();
        p.put("idGaldatroUser", userId);
        p.put("licenseId", info.getLicenseId());
        p.put("endDate", info.getEndDate());
        p.put("licenseType", info.getLicenseType());
        return p;
    }

    public Map<String, String> userGroupParams(String userId, String groupId) {
        Map<String, String> p = new HashMap<>();
        p.put("idGaldatroUser", userId);
        p.put("idGaldatroGroup", groupId);
        return p;
    }

    public Map<String, String> bookingNoteParams(String bookingId, String km, String note) {
        Map<String, String> p = new HashMap<>();
        p.put("idGaldatroBooking", bookingId);
        p.put("note", note);
        // km is already a String, so String.valueOf only turns a null into the text "null". A null
        // note, by contrast, is stored as null.
        p.put("km", String.valueOf(km));
        return p;
    }

    public Map<String, String> stopParams(String idCar, String idBooking, String name, double lat, double lon, String km) {
        Map<String, String> p = new HashMap<>();
        p.put("idGaldatroCarExtention", idCar);
        p.put("idGaldatroBooking", idBooking);
        p.put("stopName", name);
        // Coordinates keep the dot decimal produced by String.valueOf, unlike fuelParams, which
        // switches to a comma.
        p.put("stopLat", String.valueOf(lat));
        p.put("stopLon", String.valueOf(lon));
        p.put("stopKm", km);
        return p;
    }

    public Map<String, String> serviceTypeParams(String bookingId, String km, String tipo, String note) {
        Map<String, String> p = new HashMap<>();
        p.put("idGaldatroBooking", bookingId);
        p.put("note", note);
        // The type argument goes under "tipo" here, whereas bookingTypeParams sends the same
        // argument under "type".
        p.put("tipo", tipo);
        p.put("km", String.valueOf(km));
        return p;
    }

    public Map<String, String> assetTimeParams(String siteId, String startTime, String endTime, String tag, String userId, int capTime) {
        Map<String,String> map = new HashMap<>();
        map.put("idGaldatroUser", userId);
        map.put("idGaldatroSite", siteId);
        map.put("startDateTime",startTime);
        map.put("endDateTime",endTime);
        map.put("assetType",tag); 
        map.put("capTime",String.valueOf(capTime));
        return map;
    }
    public Map<String, String> gateParams(String gateId, String siteId, String startTime, String endTime, String assetType, String userId, int captime) {
        Map<String,String> map = new HashMap<>();
        map.put("idGaldatroUser", userId);
        map.put("idGaldatroGate", gateId);
        map.put("startDateTime",startTime);
        map.put("endDateTime",endTime);
        map.put("assetType",assetType);
        map.put("idGaldatroSite", siteId);
        // This key is lowercase "captime", while assetTimeParams and zoneParams use "capTime". Map
        // keys are matched exactly.
        map.put("captime",String.valueOf(captime));
        return map;
    }

    public JSONObject meetingJson(String bookingId, String meetingTitle,String meetingDescription, ArrayList<String> emails) {
        JSONObject json = new JSONObject();

        try {
            json.put("idGaldatroBooking",bookingId);
            json.put("meetingTitle",meetingTitle);
            json.put("meetingDescription",meetingDescription);
            JSONArray array = new JSONArray();
            // Each address becomes its own object, so emails ["a","b"] yields
            // [{"address":"a"},{"address":"b"}]. A null list throws here, and the catch then makes
            // the method return null.
            for(int i=0;i<emails.size();i++){
                JSONObject object= new JSONObject();
                object.put("address",emails.get(i));
                array.put(object);
            }
            if(array.length()==0){
                // An empty list is stored as the two-character string "[]" rather than as an empty
                // JSONArray, so it serializes as a quoted string.
                json.put("emailAddresses","[]");
            }else{
                json.put("emailAddresses",array);
            }

            return json;

        } catch (Exception e){
            // Any failure, including the checked JSONException that org.json's put can throw,
            // yields null rather than a partial object, so callers must check for null.
            return null;
        }
    }

    public String searchUrl(String baseUrl) {
        // The searchFields parameter is always sent with an empty value.
        return baseUrl + "?searchFields=";
    }

    public String phoneUrl(String baseUrl, String phone) {
        // Only "+" is percent-encoded, so "+12 345" becomes "%2B12 345" with the space left as it
        // is. A null phone throws NullPointerException.
        return baseUrl + "?phone=" + phone.replace("+", "%2B");
    }

    public String userAssetTypeUrl(String baseUrl, String userId, String assetType) {
        return baseUrl + "?idGaldatroUser=" + userId + "&assetType=" + assetType;
    }

    public String gateUserUrl(String baseUrl, String userId, String idGaldatroGate, String passwordNum, String userDesc) {
        // Only spaces in userDesc are encoded.
        return baseUrl + "?idGaldatroUser=" + userId + "&idGate=" + idGaldatroGate + "&passwordNum=" + passwordNum +
                "&userDesc=" + userDesc.replace(" ", "%20");
    }

    public Map<String, String> bookingTypeParams(String bookingId, String km, String tipo, String note) {
        Map<String, String> p = new HashMap<>();
        p.put("idGaldatroBooking", bookingId);
        p.put("note", note);
        p.put("type", tipo);
        p.put("km", String.valueOf(km));
        return p;
    }

    public Map<String, String> zoneParams(String siteId, String zoneId, String startTime, String endTime, String assetType, String userId, int capTime) {
        Map<String, String> map = new HashMap<>();
        map.put("idGaldatroUser", userId);
        map.put("idGaldatroSite", siteId);
        map.put("idGaldatroZone", zoneId);
        map.put("startDateTime", startTime);
        map.put("endDateTime", endTime);
        map.put("assetType", assetType);
        map.put("capTime", String.valueOf(capTime));
        return map;
    }
    public Map<String, String> carStopsParams(String id, String start, String destination, ArrayList<String> stops) {
        Map<String,String> map = new HashMap<>();
        map.put("idGaldatroBooking",id);
        // Lista di stazioni su cui fermarsi
        String carS = start+";";
        for(String s:stops){
            carS += s+";";
        }
        carS += destination;
        map.put("carStops",carS);
        return map;
    }

    public String bookingUrl(String baseUrl, String ids) {
        // Gives the same output as bookingDetailUrl. ids is appended verbatim, so any separator it
        // contains passes through unchanged.
        return baseUrl + "?idGaldatroBooking=" + ids;
    }

    public String assetTypeUserUrl(String baseUrl, String userId, String assetType) {
        // Produces the same string as userAssetTypeUrl.
        return baseUrl + "?idGaldatroUser=" + userId + "&assetType=" + assetType;
    }

    public String emailVerificationUrl(String baseUrl, String email, String pin, String deviceToken) {
        // os is fixed to "android", whereas phonePinUrl sends "a".
        return baseUrl + "?fieldValue=" + email + "&pin=" + pin + "&os=android&deviceToken=" + deviceToken + "&fieldType=email";
    }

    public String bookingDetailUrl(String baseUrl, String ids) {
        return baseUrl + "?idGaldatroBooking=" + ids;
    }

    public String phonePinUrl(String baseUrl, String phone, String pin, String token) {
        // pin and token are appended without encoding, and as in phoneUrl only the "+" of the
        // phone is escaped.
        return baseUrl + "?phone=" + phone.replace("+", "%2B") +
                "&pin=" + pin + "&os=a&deviceToken=" + token;
    }

    public String userUrl(String baseUrl, String userId) {
        // Gives the same output as userDetailUrl.
        return baseUrl + "?idGaldatroUser=" + userId;
    }

    public String gateUserDescUrl(String baseUrl, String userId, String idGaldatroGate, String userDesc) {
        return baseUrl + "?idGaldatroUser=" + userId + "&idGate=" + idGaldatroGate +
                "&userDesc=" + userDesc.replace(" ", "%20");
    }

    public String zoneUrl(String baseUrl, String id) {
        return baseUrl + "?idGaldatroZone=" + id;
    }

    public String zoneAssetSiteUrl(String baseUrl, String siteId, String zoneId,String assetType) {
        // The zone id comes first and the site id last in the query, which reverses the argument
        // order.
        return baseUrl + "?idGaldatroZone=" + zoneId +
                "&assetType=" + assetType + "&idGaldatroSite=" + siteId;
    }

    public String phoneSearchUrl(String baseUrl, String phone) {
        return baseUrl + "?phone=" + phone.replace("+", "%2B");
    }

    public Map<String, String> sectionParams(String userId, String startDay, String endDay, String tag) {
        Map<String,String> map = new HashMap<>();
        map.put("idGaldatroUser", userId);
        map.put("startDate", startDay);
        map.put("endDate", endDay);
        // The tag argument is sent under the key "sectionName".
        map.put("sectionName", tag);
        return map;
    }

    public String assetTypeNameUrl(String baseUrl, String userId, String assetTypeName,String start) {
        return baseUrl + "?idGaldatroUser=" + userId + "&assetTypeName=" + assetTypeName + "&startDate=" + start;
    }

    public Map<String, String> responseParams(String userId, String res) {
        HashMap<String, String> p = new HashMap<>();
        p.put("idGaldatroUser", userId);
        p.put("response", res);
        return p;
    }

    public Map<String, String> userLicenseParams(String idGaldatroUser, String idLicense) {
        Map<String, String> p = new HashMap<>();
        p.put("idGaldatroUser", idGaldatroUser);
        // The license id uses the same "licenseId" key as licenseParams.
        p.put("licenseId", idLicense);
        return p;
    }

    public String userDetailUrl(String baseUrl, String userId) {
        return baseUrl + "?idGaldatroUser=" + userId;
    }
}
