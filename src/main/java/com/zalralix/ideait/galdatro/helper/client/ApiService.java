/*
 * Maps each server endpoint to one method on a process-wide singleton and forwards it to a shared
 * ApiRequester. initialize must be called before any request, since it sets the base URL and
 * creates the requester, which is null until then. Each method appends the endpoint name directly
 * to baseUrl. It then either builds a query URL with RequestBuilder and calls sendGet, or builds a
 * parameter map (in one case a JSON object) and posts it. Every method except pingSilently reads
 * the loading text from the activity's resources, so it needs a non-null activity and shows a
 * progress dialog.
 */
package com.zalralix.ideait.galdatro.helper.client;

import android.app.Activity;
import android.content.Context;

import app.galdatro.model.AccessInfo;
import app.galdatro.model.DriverLicense;

import com.zalralix.ideait.galdatro.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ApiService {

    /**
     * Shared by every call; it turns method arguments into query URLs, parameter maps or a JSON
     * body.
     */
    RequestBuilder requestBuilder = new RequestBuilder();

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ApiService ourInstance = new ApiService();

    ApiRequester requester;

    /**
     * Null until initialize runs; endpoint names are concatenated onto it with no separator added,
     * so it must already end with one, e.g. a base ending in a slash plus GetRegMode gives
     * .../GetRegMode.
     */
    private String baseUrl;

    private ApiService() {
    }

    public static ApiService getInstance() {
        return ourInstance;
    }

    /**
     * Delegates to the requester, so it also needs initialize to have run first.
     */
    public Boolean isNetworkAvailable(Context context) {
        return requester.isNetworkAvailable(context);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Only the HTTPS address becomes the base URL; calling again replaces both the base URL and
     * the requester, though any new requester still uses the one shared queue.
     */
    public void initialize(String httpUrl, String httpsUrl, Context context) {
        this.baseUrl = httpsUrl;
        requester = new ApiRequester(context);
    }

    /**
     * POST of the map built from accessInfo to setUserAndVisit; the server's reply comes back
     * through callback as a JSON string.
     */
    public void setUserAndVisit(AccessInfo accessInfo, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.newUserParams(accessInfo);
        requester.sendPost(baseUrl + "setUserAndVisit", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Plain GET with no parameters; getHasImmuni, deleteBookingTodayEnabled and getRegMode have
     * the same shape.
     */
    public void getAppSection(final ResultCallback callback, final Activity activity) {
        requester.sendGet(baseUrl + "getAppSection", callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Posts the booking id with the litre and kilometre readings to CreateRefuelInfo.
     */
    public void createRefuelInfo(String bookingId, double liter, double km, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.fuelParams(bookingId, liter, km);
        requester.sendPost(baseUrl + "CreateRefuelInfo", params, callback, activity, activity.getResources().getString(R.string.loading));
    }


    /**
     * GET whose query the builder forms from the GetSitesList address, the user id and capTime.
     */
    public void getSitesList(String userId, int capTime, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.urlWithUserCapTime(baseUrl + "GetSitesList", userId, capTime);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Posts the user id together with the values taken from driverLicense.
     */
    public void postDriverLicenseDetail(String userId, DriverLicense driverLicense, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.licenseParams(userId, driverLicense);
        requester.sendPost(baseUrl + "postDriverLicenseDetail", params, callback, activity, activity.getResources().getString(R.string.loading));
    }


    /**
     * Posts only the email address; regRequest is the phone-based counterpart and sends its number
     * as a GET query instead.
     */
    public void regRequestFromEmail(String email, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.emailParams(email);
        requester.sendPost(baseUrl + "regRequestFromEmail", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Like getSitesList, with the asset name added to the query.
     */
    public void getSitesZones(String userId, String assetName, int capTime, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.urlWithAssetCapTime(baseUrl + "GetSitesZones", userId, assetName, capTime);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * GET with the user id and asset type in the query.
     */
    public void getUserBookings(String userId, String assetType, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.userAssetTypeUrl(baseUrl + "GetUserBookings", userId, assetType);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Posts one route stop: its id, booking, name, coordinates and kilometre reading.
     */
    public void updateBookingRouteStep(String stopId, String bookingId, String stopName, double latitude, double longitude, String km, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.stopParams(stopId, bookingId, stopName, latitude, longitude, km);
        requester.sendPost(baseUrl + "UpdateBookingRouteStep", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Sends seven values, including the time window and capTime, as a POST body rather than a
     * query.
     */
    public void getBookingsFreeAssets(String siteId, String zoneId, String startTime,
                                      String endTime, String assetType, String userId, int capTime, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.zoneParams(siteId, zoneId, startTime, endTime, assetType, userId, capTime);
        requester.sendPost(baseUrl + "GetBookingsFreeAssets", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Email-based session request: the builder combines email, pin and device token into the URL
     * fetched with GET; createSession is the phone-based form.
     */
    public void createGenericSession(String email, String pin, String deviceToken, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.emailVerificationUrl(baseUrl + "createGenericSession", email, pin, deviceToken);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Posts the user, a date range and a section name to getCapAndRolling.
     */
    public void getCapAndRolling(String userId, String startDate, String endDate, String sectionName, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.sectionParams(userId, startDate, endDate, sectionName);
        requester.sendPost(baseUrl + "getCapAndRolling", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Sends no assetId, unlike postUserBooking, which posts the same fields plus one.
     */
    public void postUserBookingWithoutChoice(String siteId, String startTime, String endTime, String assetType, String userId, int capTime, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.assetTimeParams(siteId, startTime, endTime, assetType, userId, capTime);
        requester.sendPost(baseUrl + "postUserBookingWithoutChoice", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * The only method that builds a JSONObject and posts it through sendPostJson; all the others
     * post string maps or send GETs.
     */
    public void postBookingMeetingInformations(String bookingId, String meetingTitle, String meetingDescription, final ArrayList<String> emails, final ResultCallback callback, final Activity activity) {
        JSONObject params = requestBuilder.meetingJson(bookingId, meetingTitle, meetingDescription, emails);
        requester.sendPostJson(baseUrl + "PostBookingMeetingInformations", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getHasImmuni(final ResultCallback callback, final Activity activity) {
        requester.sendGet(baseUrl + "getHasImmuni", callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Registration request for a phone number, sent as a GET with the phone in the query.
     */
    public void regRequest(String phone, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.phoneUrl(baseUrl + "RegRequest", phone);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getAssetChoiceEnabledForUser(String userId, String assetType, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.assetTypeUserUrl(baseUrl + "getAssetChoiceEnabledForUser", userId, assetType);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Phone, pin and device token go into a GET query; destroySession later sends the same phone.
     */
    public void createSession(String phone, String pin, String deviceToken, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.phonePinUrl(baseUrl + "createSession", phone, pin, deviceToken);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * GET with user, site, asset type and start date in the query.
     */
    public void getSiteGroupBookingsCalendar(String userId, String siteId, String assetType, String startDate, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.urlWithUserSiteAssetDate(baseUrl + "getSiteGroupBookingsCalendar", userId, siteId, assetType, startDate);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }


    /**
     * Same fields as postUserBookingWithoutChoice plus assetId, posted to PostUserBooking.
     */
    public void postUserBooking(String assetId, String siteId, String startTime, String endTime, String assetType, String userId, int capTime, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.gateParams(assetId, siteId, startTime, endTime, assetType, userId, capTime);
        requester.sendPost(baseUrl + "PostUserBooking", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Posts start, destination and the stops list; because the body is a string map, the builder
     * has to fit the list into string values.
     */
    public void updateBookingRouteFromSemplify(String bookingId, String start, String destination, final ArrayList<String> stops, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.carStopsParams(bookingId, start, destination, stops);
        requester.sendPost(baseUrl + "UpdateBookingRouteFromSemplify", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void deleteBookingTodayEnabled(final ResultCallback callback, final Activity activity) {
        requester.sendGet(baseUrl + "deleteBookingTodayEnabled", callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * GET with the booking id in the query.
     */
    public void deleteUserBooking(String bookingId, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.bookingUrl(baseUrl + "DeleteUserBooking", bookingId);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Posts the user id with a response string to postCovidResponse.
     */
    public void postCovidResponse(String userId, String response, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.responseParams(userId, response);
        requester.sendPost(baseUrl + "postCovidResponse", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Door request without a password; openDoor sends the same request with passwordNum added.
     */
    public void fastOpenDoor(String userId, String gateId, String userDesc, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.gateUserDescUrl(baseUrl + "FastOpenDoor", userId, gateId, userDesc);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Posts booking id, kilometres, type and note; createServiceCar sends the same four values
     * through a different builder method to CreateServiceCar.
     */
    public void createFaultCar(String bookingId, String km, String type, String note, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.serviceTypeParams(bookingId, km, type, note);
        requester.sendPost(baseUrl + "CreateFaultCar", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getRegMode(final ResultCallback callback, final Activity activity) {
        requester.sendGet(baseUrl + "GetRegMode", callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Uses the same bookingDetailUrl builder as getGaldatroCarBookingDetail, differing only in the
     * endpoint.
     */
    public void getBookingMeetingInformations(String bookingId, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.bookingDetailUrl(baseUrl + "GetBookingMeetingInformations", bookingId);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Posts the user and licence ids to postDriverLicenseDisabled.
     */
    public void postDriverLicenseDisabled(String userId, String licenseId, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.userLicenseParams(userId, licenseId);
        requester.sendPost(baseUrl + "postDriverLicenseDisabled", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * The query carries the user id, asset type name and start date.
     */
    public void canUserMakeReservation(String userId, String assetTypeName, String startDate, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.assetTypeNameUrl(baseUrl + "canUserMakeReseration", userId, assetTypeName, startDate);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void createServiceCar(String bookingId, String km, String type, String note, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.bookingTypeParams(bookingId, km, type, note);
        requester.sendPost(baseUrl + "CreateServiceCar", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getGaldatroCarBookingDetail(String bookingId, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.bookingDetailUrl(baseUrl + "GetGaldatroCarBookingDetail", bookingId);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * GET whose URL searchUrl builds from the endpoint address alone.
     */
    public void getGroupsList(String userId, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.searchUrl(baseUrl + "getGroupsList");
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Posts the user id and group id to setGroupForUser.
     */
    public void setGroupForUser(String userId, String groupId, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.userGroupParams(userId, groupId);
        requester.sendPost(baseUrl + "setGroupForUser", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Like createFaultCar but without a type: booking id, kilometres and note.
     */
    public void createNotificationCar(String bookingId, String km, String note, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.bookingNoteParams(bookingId, km, note);
        requester.sendPost(baseUrl + "CreateNotificationCar", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * GET to GetGateListByZone with site, zone and asset type in the query.
     */
    public void getGateListByZone(String siteId, String zoneId, String assetType, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.zoneAssetSiteUrl(baseUrl + "GetGateListByZone", siteId, zoneId, assetType);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void openDoor(String userId, String gateId, String passwordNum, String userDesc, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.gateUserUrl(baseUrl + "OpenDoor", userId, gateId, passwordNum, userDesc);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * GET with only the user id in the query.
     */
    public void getAccountInformations(String userId, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.userUrl(baseUrl + "GetAccountInformations", userId);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * GET with the zone id; the reply arrives as a JSON string like every other call.
     */
    public void getZoneImage(String zoneId, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.zoneUrl(baseUrl + "getZoneImage", zoneId);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getDriverLicenseValidity(String userId, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.userDetailUrl(baseUrl + "getDriverLicenseValidity", userId);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void destroySession(String phone, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.phoneSearchUrl(baseUrl + "DestroySession", phone);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Appends Ping to the caller's url instead of baseUrl, so a server other than the base one can
     * be checked; a progress dialog is shown.
     */
    public void ping(String url, final ResultCallback callback, final Activity activity) {
        requester.sendGet(url + "Ping", callback, activity, activity.getResources().getString(R.string.loading));
    }

    /**
     * Same request as ping, but passes a null activity and an empty message to sendGet, so no
     * progress dialog is shown.
     */
    public void pingSilently(String url, final ResultCallback callback, final Activity activity) {
        requester.sendGet(url + "Ping", callback, null, "");
    }
}
