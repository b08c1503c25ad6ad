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

    RequestBuilder requestBuilder = new RequestBuilder();

    private static ApiService ourInstance = new ApiService();

    ApiRequester requester;

    private String baseUrl;

    private ApiService() {
    }

    public static ApiService getInstance() {
        return ourInstance;
    }

    public Boolean isNetworkAvailable(Context context) {
        return requester.isNetworkAvailable(context);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void initialize(String url, String baseIp, Context context) {
        this.baseUrl = baseIp;
        requester = new ApiRequester(context);
    }

    public void setUserAndVisit(AccessInfo accessInfo, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.newUserParams(accessInfo);
        requester.sendPost(baseUrl + "setUserAndVisit", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getAppSection(final ResultCallback callback, final Activity activity) {
        requester.sendGet(baseUrl + "getAppSection", callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void createRefuelInfo(String plaka, double latitude, double longitude, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.fuelParams(plaka, latitude, longitude);
        requester.sendPost(baseUrl + "CreateRefuelInfo", params, callback, activity, activity.getResources().getString(R.string.loading));
    }


    public void getSitesList(String groupName, int capacity, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.urlWithUserCapTime(baseUrl + "GetSitesList", groupName, capacity);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void postDriverLicenseDetail(String issueDate, DriverLicense driverLicense, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.licenseParams(issueDate, driverLicense);
        requester.sendPost(baseUrl + "postDriverLicenseDetail", params, callback, activity, activity.getResources().getString(R.string.loading));
    }


    public void regRequestFromEmail(String email, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.emailParams(email);
        requester.sendPost(baseUrl + "regRequestFromEmail", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getSitesZones(String groupName, String date, int capacity, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.urlWithAssetCapTime(baseUrl + "GetSitesZones", groupName, date, capacity);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getUserBookings(String groupName, String userName, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.userAssetTypeUrl(baseUrl + "GetUserBookings", groupName, userName);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void updateBookingRouteStep(String bookingName, String siteName, String zoneName, double latitude, double longitude, String refrence, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.stopParams(bookingName, siteName, zoneName, latitude, longitude, refrence);
        requester.sendPost(baseUrl + "UpdateBookingRouteStep", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getBookingsFreeAssets(String groupName, String capacity, String name,
                                      String userId, String fromSiteName, String fromZoneName, int maxBookingState, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.zoneParams(groupName, capacity, name, userId, fromSiteName, fromZoneName, maxBookingState);
        requester.sendPost(baseUrl + "GetBookingsFreeAssets", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void createGenericSession(String sid, String password, String capacity, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.emailVerificationUrl(baseUrl + "createGenericSession", sid, password, capacity);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getCapAndRolling(String groupName, String locationName, String siteName, String plaka, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.sectionParams(groupName, locationName, siteName, plaka);
        requester.sendPost(baseUrl + "getCapAndRolling", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void postUserBookingWithoutChoice(String groupName, String assetTypeName, String startTime, String vehicleId, String username, int duration, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.assetTimeParams(groupName, assetTypeName, startTime, vehicleId, username, duration);
        requester.sendPost(baseUrl + "postUserBookingWithoutChoice", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void postBookingMeetingInformations(String userName, String bookingMeetingInformation, String bookingName, final ArrayList<String> dirverNames, final ResultCallback callback, final Activity activity) {
        JSONObject params = requestBuilder.meetingJson(userName, bookingMeetingInformation, bookingName, dirverNames);
        requester.sendPostJson(baseUrl + "PostBookingMeetingInformations", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getHasImmuni(final ResultCallback callback, final Activity activity) {
        requester.sendGet(baseUrl + "getHasImmuni", callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void regRequest(String groupName, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.phoneUrl(baseUrl + "RegRequest", groupName);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getAssetChoiceEnabledForUser(String userName, String assetTypeName, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.assetTypeUserUrl(baseUrl + "getAssetChoiceEnabledForUser", userName, assetTypeName);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void createSession(String sid, String password, String capacity, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.phonePinUrl(baseUrl + "createSession", sid, password, capacity);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getSiteGroupBookingsCalendar(String username, String groupName, String siteName, String date, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.urlWithUserSiteAssetDate(baseUrl + "getSiteGroupBookingsCalendar", username, groupName, siteName, date);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }


    public void postUserBooking(String userName, String date, String startTime, String assetTypeName, String description, String fromSite, int duration, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.gateParams(userName, date, startTime, assetTypeName, description, fromSite, duration);
        requester.sendPost(baseUrl + "PostUserBooking", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void updateBookingRouteFromSemplify(String bookingName, String siteName, String zoneName, final ArrayList<String> carStops, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.carStopsParams(bookingName, siteName, zoneName, carStops);
        requester.sendPost(baseUrl + "UpdateBookingRouteFromSemplify", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void deleteBookingTodayEnabled(final ResultCallback callback, final Activity activity) {
        requester.sendGet(baseUrl + "deleteBookingTodayEnabled", callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void deleteUserBooking(String names, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.bookingUrl(baseUrl + "DeleteUserBooking", names);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void postCovidResponse(String qrCode, String answerString, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.responseParams(qrCode, answerString);
        requester.sendPost(baseUrl + "postCovidResponse", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void fastOpenDoor(String groupName, String capacity, String desc, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.gateUserDescUrl(baseUrl + "FastOpenDoor", groupName, capacity, desc);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void createFaultCar(String s, String plaka, String mileage, String description, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.serviceTypeParams(s, plaka, mileage, description);
        requester.sendPost(baseUrl + "CreateFaultCar", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getRegMode(final ResultCallback callback, final Activity activity) {
        requester.sendGet(baseUrl + "GetRegMode", callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getBookingMeetingInformations(String groupName, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.bookingDetailUrl(baseUrl + "GetBookingMeetingInformations", groupName);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void postDriverLicenseDisabled(String groupName, String sid, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.userLicenseParams(groupName, sid);
        requester.sendPost(baseUrl + "postDriverLicenseDisabled", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void canUserMakeReservation(String userName, String assetTypeName, String locationName, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.assetTypeNameUrl(baseUrl + "canUserMakeReseration", userName, assetTypeName, locationName);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void createServiceCar(String groupName, String plaka, String mileage, String serviceType, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.bookingTypeParams(groupName, plaka, mileage, serviceType);
        requester.sendPost(baseUrl + "CreateServiceCar", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getGaldatroCarBookingDetail(String groupName, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.bookingDetailUrl(baseUrl + "GetGaldatroCarBookingDetail", groupName);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getGroupsList(String groupName, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.searchUrl(baseUrl + "getGroupsList");
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void setGroupForUser(String groupName, String plaka, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.userGroupParams(groupName, plaka);
        requester.sendPost(baseUrl + "setGroupForUser", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void createNotificationCar(String group, String plaka, String mileage, final ResultCallback callback, final Activity activity) {
        Map<String, String> params = requestBuilder.bookingNoteParams(group, plaka, mileage);
        requester.sendPost(baseUrl + "CreateNotificationCar", params, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getGateListByZone(String userName, String assetTypeName, String locationName, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.zoneAssetSiteUrl(baseUrl + "GetGateListByZone", userName, assetTypeName, locationName);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void openDoor(String groupName, String capacity, String name, String desc, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.gateUserUrl(baseUrl + "OpenDoor", groupName, capacity, name, desc);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getAccountInformations(String groupName, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.userUrl(baseUrl + "GetAccountInformations", groupName);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getZoneImage(String groupName, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.zoneUrl(baseUrl + "getZoneImage", groupName);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void getDriverLicenseValidity(String groupName, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.userDetailUrl(baseUrl + "getDriverLicenseValidity", groupName);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void destroySession(String sid, final ResultCallback callback, final Activity activity) {
        String getUrl = requestBuilder.phoneSearchUrl(baseUrl + "DestroySession", sid);
        requester.sendGet(getUrl, callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void ping(String url, final ResultCallback callback, final Activity activity) {
        requester.sendGet(url + "Ping", callback, activity, activity.getResources().getString(R.string.loading));
    }

    public void pingSilently(String url, final ResultCallback callback, final Activity activity) {
        requester.sendGet(url + "Ping", callback, null, "");
    }
}
