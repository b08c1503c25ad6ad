/*
 * Stand-in for the app's booking and access server ("SharelocKeyWebAPIMobile"), which can't be
 * had. It speaks the protocol the app's code uses (helper/client ApiService, RequestBuilder,
 * ResponseParser and the screens that read the answers; see shared/BACKEND.md) over HTTPS, and
 * answers every request from what it holds (Store, loaded from stubs/server/data.json) and what
 * it is sent. It has no SMS gateway: a pin request hands the pin back in "local".
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * An HTTPS server that answers named JSON calls under one base path: the call name is the path
 * after BASE, and its inputs are the query string merged with the top-level fields of a JSON POST
 * body. handle parses each request, then, holding the Store's monitor, hands it to answer, which
 * switches on the name and reads or changes the Store (users, sessions, bookings, visits, door
 * events) through the helper methods below. Most answers are a {"result": ...} map, and structured
 * data is JSON-encoded a second time into that string by resultJson. An unknown name gives null,
 * which is sent as 404 with result KO, and a thrown exception gives a bare 500. The three booking
 * calls pass through refusal before looking up free assets, and every door attempt is logged.
 */
public class BookingServer {

    /**
     * handle takes the call name by cutting this prefix's length off the path, so the trailing "/"
     * matters: "/SharelocKeyWebAPIMobile/Ping" gives "Ping".
     */
    public static final String BASE = "/SharelocKeyWebAPIMobile/";

    /**
     * Formats the start and end hours of calendar slots, e.g. 09:00 becomes "09:00:00".
     */
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * serializeNulls keeps null-valued keys such as meetingTitle present in the output.
     * disableHtmlEscaping keeps characters like "<", "=" and "'" literal, which matters because
     * results are JSON text nested inside JSON text.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final HttpsServer server;
    private final Store store;
    /**
     * Source of the five-digit pins in pinRequest. It is unseeded, so pins differ from run to run.
     */
    private final Random random = new Random();

    private BookingServer(HttpsServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    public static void main(String[] args) throws Exception {
        // The optional arguments are the port first, then the data file path, each with a default.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/data.json";
        BookingServer booking = start(port, dataFile);
        System.out.println("stand-in server on https://localhost:" + booking.getPort() + BASE);
    }

    /** Starts on the loopback address; port 0 takes any free port. */
    public static BookingServer start(int port, String dataFile) throws Exception {
        // The data file is loaded before the key store. A missing or unreadable file therefore
        // throws from start before any socket is bound.
        Store store = Store.load(dataFile);
        // The key store path and password come from the system properties stub.keystore and
        // stub.storepass, with defaults when they are unset.
        char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stubs/server.p12"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents the key store's certificate. Null
        // trust managers and null randomness take the JSSE defaults.
        ssl.init(kmf.getKeyManagers(), null, null);

        // Binding to the loopback address keeps the server unreachable from other hosts. A backlog
        // of 0 lets the system choose one.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        BookingServer booking = new BookingServer(https, store);
        // One context serves every call name, since HttpServer matches contexts by path prefix.
        https.createContext(BASE, booking::handle);
        https.start();
        return booking;
    }

    public int getPort() {
        // Reports the port actually bound, which is the only way to learn it after start was given
        // port 0.
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still running.
        server.stop(0);
    }

    /** What the server holds; synchronize on it when reading or changing it while it runs. */
    public Store getStore() {
        // Returns the live object, not a copy. Test code must lock it as handle does, or it may
        // see or make half-done changes.
        return store;
    }

    private void handle(HttpExchange exchange) {
        try {
            // Any extra path segment stays in the name, e.g. "Ping/x", which matches no case and
            // gets a 404.
            String name = exchange.getRequestURI().getPath().substring(BASE.length());
            Map<String, String> params = queryParams(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!body.isBlank()) {
                    // A POST body must be a JSON object; an array or malformed text throws and
                    // ends in a 500. Body fields are put after the query parameters, so a body key
                    // overrides a query key of the same name.
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                        JsonElement v = e.getValue();
                        // A JSON null is stored as a null value, so containsKey is true while get
                        // returns null. Primitives become their text (5 gives "5", true gives
                        // "true"), and objects or arrays keep their JSON text, which postMeeting
                        // parses again.
                        params.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                }
            }
            Object answer;
            // Serializes every call against the Store across the server's threads and any test
            // code that locks the same object.
            synchronized (store) {
                answer = answer(name, params);
            }
            // A null answer means the call name is unknown. It is sent as {"result":"KO"} with
            // status 404.
            byte[] bytes = GSON.toJson(answer != null ? answer : result("KO")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer != null ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            // If headers were already sent when the failure happened, this second send throws, and
            // that exception is ignored. The exchange is still closed in finally.
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** The app writes values unencoded, except "+" as %2B and spaces as %20: a raw "+" stays "+". */
    private static Map<String, String> queryParams(String rawQuery) {
        // When a key repeats, the later pair overwrites the earlier one. A pair without "=" gets
        // an empty value, and keys are never decoded.
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder would turn "+" into a space. Encoding it first keeps it: "a+b"
                // becomes "a%2Bb", then "a+b" again, while "%20" still decodes to a space.
                value = URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // a stray "%" is kept as it came
            }
            params.put(key, value);
        }
        return params;
    }

    private static Map<String, Object> result(String value) {
        // A LinkedHashMap keeps key order in the JSON, so extra keys such as local come after
        // result.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", value);
        return m;
    }

    /** {"result": "<JSON text>"}: the app parses the result text a second time. */
    private static Map<String, Object> resultJson(Object value) {
        // For example, a list holding {id:"1"} gives {"result":"[{\"id\":\"1\"}]"}.
        return result(GSON.toJson(value));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments alternate key then value, and order is kept. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException; both end
        // in a 500.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private Object answer(String name, Map<String, String> p) {
        // The caller is resolved once from idGaldatroUser and is null when the key is absent or
        // names no user. Each case decides for itself what a null user means, and some calls name
        // users through other parameters (phone, galdatroUserId).
        Store.User user = p.containsKey("idGaldatroUser") ? store.user(p.get("idGaldatroUser")) : null;
        switch (name) {
            case "Ping":
                return result("OK");
            case "GetRegMode":
                return result(store.regMode);
            case "getHasImmuni":
                // These flags go out as the text "true" or "false", not as JSON booleans.
                return result(String.valueOf(store.hasImmuni));
            case "deleteBookingTodayEnabled":
                return result(String.valueOf(store.deleteBookingToday));
            case "RegRequest":
                return pinRequest(store.userByLogin(p.get("phone")));
            case "regRequestFromEmail":
                return pinRequest(store.userByLogin(p.get("email")));
            case "createSession":
                return createSession(p.get("phone"), p.get("pin"), p.get("os"), p.get("deviceToken"));
            case "createGenericSession":
                return createSession(p.get("fieldValue"), p.get("pin"), p.get("os"), p.get("deviceToken"));
            case "DestroySession": {
                Store.User u = store.userByLogin(p.get("phone"));
                if (u == null) return result("KO");
                // Ends every session of that user, not just the one for the calling device.
                store.sessions.removeIf(s -> s.user.equals(u.id));
                return result("OK");
            }
            case "getAppSection": {
                List<Object> list = new ArrayList<>();
                // Every section is listed, including disabled ones, each with its own flag.
                for (Store.Section s : store.sections) list.add(map("sectionName", s.sectionName, "isEnabled", s.isEnabled));
                return resultJson(list);
            }
            case "postCovidResponse": {
                if (user == null) return result("KO");
                Store.Answer a = new Store.Answer();
                a.user = user.id;
                a.response = p.get("response");
                a.time = Store.format(Store.now());
                store.healthAnswers.add(a);
                return result("OK");
            }
            case "GetAccountInformations":
                return user == null ? result("KO_USER_NOT_EXIST") : resultJson(profile(user));
            case "getGroupsList": {
                // Case-insensitive substring match on the group name. An absent search text is "",
                // which matches every group.
                String search = p.getOrDefault("searchFields", "");
                List<Object> list = new ArrayList<>();
                for (Store.Group g : store.groups) {
                    if (g.name.toLowerCase().contains(search.toLowerCase())) list.add(map("id", g.id, "name", g.name));
                }
                return resultJson(list);
            }
            case "setGroupForUser": {
                Store.Group g = store.group(p.get("idGaldatroGroup"));
                // Changing group needs a known user, a known group and the user's editGroup flag.
                if (user == null || g == null || !user.editGroup) return result("KO");
                user.group = g.id;
                return result("OK");
            }
            case "getDriverLicenseValidity":
                if (user == null || user.license == null) return result("KO_NO_DATA_FOUND");
                return result(licenseValid(user.license) ? "OK_VALIDITY" : "KO_VALIDITY");
            case "postDriverLicenseDetail":
                return postLicense(user, p);
            case "postDriverLicenseDisabled":
                // Disabling needs the licence id sent to match the stored one; otherwise the
                // answer is KO_DISABLE.
                if (user == null || user.license == null || !user.license.licenseId.equals(p.get("licenseId"))) {
                    return result("KO_DISABLE");
                }
                user.license.enabled = false;
                return result("OK");
            case "setUserAndVisit":
                return userAndVisit(p);
            case "getAssetChoiceEnabledForUser": {
                Store.Group g = user == null ? null : store.group(user.group);
                // The answer is "True" or "False" with a capital letter. It is True only when the
                // user's group lists the requested asset type in autoAssign.
                return result(g != null && g.autoAssign.contains(p.get("assetType")) ? "True" : "False");
            }
            case "GetUserBookings": {
                List<Object> list = new ArrayList<>();
                if (user != null) {
                    for (Store.Booking b : store.bookingsOf(user.id, p.get("assetType"))) {
                        Store.Asset a = store.asset(b.asset);
                        // Each booking is joined to its asset, and through the asset's zone to the
                        // zone and site names.
                        list.add(map("endDateTime", b.end, "idGaldatroBooking", b.id,
                                "galdatroGateDescription", a.description, "galdatroGateSite", store.siteOfZone(a.zone).name,
                                "galdatroGateZone", store.zone(a.zone).name, "startDateTime", b.start));
                    }
                }
                return resultJson(list);
            }
            case "getCapAndRolling":
                return capAndRolling(user, p);
            case "getSiteGroupBookingsCalendar":
                return calendar(user, p);
            case "GetSitesZones": {
                String type = p.get("assetName");
                List<Object> list = new ArrayList<>();
                for (Store.Site s : store.sites) {
                    List<Object> zones = new ArrayList<>();
                    for (Store.Zone z : s.zones) {
                        // A zone is listed only if it holds at least one asset of the requested
                        // type, and a site only if at least one of its zones is listed.
                        if (!store.assets(type, s.id, z.id).isEmpty()) zones.add(map("id", z.id, "name", z.name));
                    }
                    if (!zones.isEmpty()) list.add(map("site", siteJson(s, user), "galdatroZonesList", zones));
                }
                return resultJson(list);
            }
            case "GetSitesList": {
                List<Object> list = new ArrayList<>();
                for (Store.Site s : store.sites) list.add(siteJson(s, user));
                return resultJson(list);
            }
            case "GetGateListByZone": {
                List<Object> list = new ArrayList<>();
                for (Store.Asset a : store.assets(p.get("assetType"), p.get("idGaldatroSite"), p.get("idGaldatroZone"))) {
                    list.add(map("idGate", a.id, "gateDescription", a.description));
                }
                return resultJson(list);
            }
            case "canUserMakeReseration":
                // Sends the boolean from canBookDay as the text "true" or "false".
                return result(String.valueOf(canBookDay(user, p.get("assetTypeName"), p.get("startDate"))));
            case "GetBookingsFreeAssets":
                return freeAssets(user, p);
            case "PostUserBooking":
                return postBooking(user, p);
            case "postUserBookingWithoutChoice":
                return postBookingWithoutChoice(user, p);
            case "DeleteUserBooking":
                // When the id matches no booking, remove finds nothing and returns false, which
                // gives KO.
                return result(store.bookings.remove(store.booking(p.get("idGaldatroBooking"))) ? "OK" : "KO");
            case "getZoneImage": {
                Store.Zone z = store.zone(p.get("idGaldatroZone"));
                // Gives an empty string when the zone is unknown or has no image.
                return result(z == null || z.image == null ? "" : z.image);
            }
            case "GetBookingMeetingInformations": {
                Store.Booking b = store.booking(p.get("idGaldatroBooking"));
                if (b == null || b.meeting == null) return result("KO_NO_MEETING");
                List<Object> emails = new ArrayList<>();
                // Each stored address is wrapped as {address}, the same shape postMeeting reads
                // back in.
                for (String e : b.meeting.emails) emails.add(map("address", e));
                return resultJson(map("idGaldatroBooking", b.id, "meetingTitle", b.meeting.title,
                        "meetingDescription", b.meeting.description, "emailAddresses", emails));
            }
            case "PostBookingMeetingInformations":
                return postMeeting(p);
            case "UpdateBookingRouteFromSemplify": {
                Store.Booking b = store.booking(p.get("idGaldatroBooking"));
                if (b == null || p.get("carStops") == null) return result("KO");
                // Replaces the whole route. Stops are numbered from "1" in order and blank names
                // are skipped: "A; ;B" gives stop 1 "A" and stop 2 "B".
                b.stops = new ArrayList<>();
                for (String stopName : p.get("carStops").split(";")) {
                    if (stopName.trim().isEmpty()) continue;
                    Store.Stop s = new Store.Stop();
                    s.id = String.valueOf(b.stops.size() + 1);
                    s.name = stopName.trim();
                    b.stops.add(s);
                }
                return result("OK");
            }
            case "GetGaldatroCarBookingDetail":
                return carDetail(p.get("idGaldatroBooking"));
            case "UpdateBookingRouteStep": {
                Store.Booking b = store.booking(p.get("idGaldatroBooking"));
                Store.Stop stop = null;
                // The stop is looked up by its id in idGaldatroCarExtention. If two stops share an
                // id, the last one wins.
                if (b != null) for (Store.Stop s : b.stops) if (s.id.equals(p.get("idGaldatroCarExtention"))) stop = s;
                if (stop == null) return result("KO");
                // The kilometre reading is required, while latitude and longitude may be missing
                // and are stored as null.
                if (p.get("stopKm") == null || p.get("stopKm").isEmpty()) return result("INSERT_KM_MANDATORY");
                stop.km = p.get("stopKm");
                stop.lat = p.get("stopLat");
                stop.lon = p.get("stopLon");
                return result("OK");
            }
            case "CreateRefuelInfo": {
                Store.Booking b = store.booking(p.get("idGaldatroBooking"));
                if (b == null) return result("KO");
                Store.Refuel r = new Store.Refuel();
                try {
                    // A comma decimal is accepted, so "12,5" becomes 12.5. A missing value throws
                    // NullPointerException and a bad number throws NumberFormatException; both are
                    // caught as RuntimeException and give KO.
                    r.liter = Double.parseDouble(p.get("liter").replace(",", "."));
                    r.km = Double.parseDouble(p.get("km").replace(",", "."));
                } catch (RuntimeException e) {
                    return result("KO");
                }
                r.time = Store.format(Store.now());
                b.refuels.add(r);
                return result("OK");
            }
            case "CreateNotificationCar":
                return carNote("notification", p.get("idGaldatroBooking"), p.get("km"), null, p.get("note"));
            case "CreateFaultCar":
                // Fault and service notes share carNote, but the fault call reads its type from
                // "tipo" and the service call from "type".
                return carNote("fault", p.get("idGaldatroBooking"), p.get("km"), p.get("tipo"), p.get("note"));
            case "CreateServiceCar":
                return carNote("service", p.get("idGaldatroBooking"), p.get("km"), p.get("type"), p.get("note"));
            case "FastOpenDoor":
                // A null code marks a fast opening. OpenDoor turns a missing code into "", so it
                // still counts as a typed code.
                return openDoor(user, p.get("idGate"), null);
            case "OpenDoor":
                return openDoor(user, p.get("idGate"), p.get("passwordNum") == null ? "" : p.get("passwordNum"));
            default:
                return null;
        }
    }

    // ── server and session ───────────────────────────────────────

    private Object pinRequest(Store.User u) {
        if (u == null) return result("KO_USER_NOT_EXIST");
        if (!u.enabled) return result("KO_USER_DISABLED");
        if (!u.verified) return result("NO_DOUBLE_VERIFICATION");
        // Zero-padded to five digits, so 42 becomes "00042". A new request replaces any earlier
        // pin. The checks run in order: the user exists, then is enabled, then is verified.
        u.pin = String.format("%05d", random.nextInt(100000));
        Map<String, Object> m = result("OK");
        // The pin comes back in the answer under "local", next to result.
        m.put("local", u.pin);
        return m;
    }

    private Object createSession(String login, String pin, String os, String deviceToken) {
        Store.User u = store.userByLogin(login);
        if (u == null) return result("KO_USER_NOT_EXIST");
        if (!u.enabled) return result("KO_USER_DISABLED");
        // The pin sent must equal the last one issued for that login.
        if (u.pin == null || !u.pin.equals(pin)) return result("KO");
        Store.SessionEntry s = new Store.SessionEntry();
        s.user = u.id;
        s.os = os;
        s.deviceToken = deviceToken;
        s.started = Store.format(Store.now());
        store.sessions.add(s);
        // A successful answer has no result key. It carries the user's full name, the service
        // phone and the user id instead.
        return map("userDesc", u.name + " " + u.surname, "servicePhone", store.servicePhone, "idGaldatroUser", u.id);
    }

    // ── profile, licence, visitors ───────────────────────────────

    private Map<String, Object> siteJson(Store.Site s, Store.User user) {
        // userSite is true only when a user is known and that user's site id equals this site's
        // id.
        return map("id", s.id, "name", s.name, "userSite", user != null && s.id.equals(user.site));
    }

    private Object profile(Store.User u) {
        List<Object> phones = new ArrayList<>();
        // Phone and e-mail lists are empty when the value is null or empty, rather than holding a
        // blank entry.
        if (u.phone != null && !u.phone.isEmpty()) phones.add(map("number", u.phone));
        List<Object> emails = new ArrayList<>();
        if (u.email != null && !u.email.isEmpty()) emails.add(map("address", u.email));
        List<Object> bookings = new ArrayList<>();
        // Passing null as the type asks for the user's bookings without a type filter.
        for (Store.Booking b : store.bookingsOf(u.id, null)) {
            Store.Asset a = store.asset(b.asset);
            bookings.add(map("idGaldatroBooking", b.id, "idGaldatroGate", a.id, "gateDescription", a.description,
                    "galdatroSite", store.siteOfZone(a.zone).name, "galdatroZone", store.zone(a.zone).name,
                    "startDateTime", b.start, "endDateTime", b.end, "assetType", a.type));
        }
        Store.Group g = store.group(u.group);
        Map<String, Object> license;
        if (u.license == null) {
            // With no licence, licenseId is the text "null", not a JSON null.
            license = map("licenseId", "null");
        } else {
            // noon UTC keeps the app's local date equal to the stored one
            license = map("licenseId", u.license.licenseId, "endDate", u.license.endDate + "T12:00",
                    "licenseType", u.license.licenseType, "isEnabled", u.license.enabled);
        }
        return map("nome", u.name, "cognome", u.surname, "phoneNumbers", phones, "emailAddresses", emails,
                "nameGaldatroGroup", g == null ? "" : g.name, "editFlagGaldatroGroup", u.editGroup, "ruolo", u.role,
                "accountBookings", bookings, "editDriverLicenseInfo", u.editLicense, "driverLicense", license);
    }

    private static boolean licenseValid(Store.License license) {
        try {
            // The end date is inclusive, so a licence ending today still counts as valid. A
            // disabled licence, or an end date that is not ISO text, counts as invalid.
            return license.enabled && !LocalDate.parse(license.endDate).isBefore(Store.now().toLocalDate());
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Object postLicense(Store.User u, Map<String, String> p) {
        if (u == null) return result("KO");
        String endDate = p.get("endDate");
        String id = p.get("licenseId");
        try {
            // Only the first ten characters are read as an ISO date, so text such as a date
            // followed by "T00:00:00" is accepted. Text that is null, shorter or malformed throws
            // and gives KO_INSERT_OR_MODIFY_VALUE.
            endDate = LocalDate.parse(endDate.substring(0, 10)).toString();
        } catch (RuntimeException e) {
            return result("KO_INSERT_OR_MODIFY_VALUE");
        }
        if (id == null || id.isEmpty()) return result("KO_INSERT_OR_MODIFY_VALUE");
        // Any earlier licence is replaced, and the new one starts enabled.
        Store.License license = new Store.License();
        license.licenseId = id;
        license.endDate = endDate;
        license.licenseType = p.get("licenseType");
        license.enabled = true;
        u.license = license;
        return result("OK");
    }

    private Object userAndVisit(Map<String, String> p) {
        String name = p.get("newUserName"), surname = p.get("newUserSurname");
        String email = p.get("newUserEmail"), phone = p.get("newUserPhone");
        // Name and surname are required, plus at least one of e-mail or phone.
        if (name == null || name.isEmpty() || surname == null || surname.isEmpty()
                || (email == null || email.isEmpty()) && (phone == null || phone.isEmpty())) {
            return result("ko_user_create");
        }
        Store.User host = store.user(p.get("galdatroUserId"));
        LocalDateTime in = Store.parseTime(p.get("visitInDate"));
        LocalDateTime out = Store.parseTime(p.get("visitOutDate"));
        // The host must have the role Superadmin, and the visit's start must come strictly before
        // its end.
        if (host == null || !"Superadmin".equals(host.role) || in == null || out == null || !in.isBefore(out)) {
            return result("ko_visit_create");
        }
        // An existing user matched by e-mail or by phone is reused unchanged. Only a new visitor
        // gets the role Visitor and the host's site.
        Store.User visitor = store.userByLogin(email);
        if (visitor == null) visitor = store.userByLogin(phone);
        if (visitor == null) {
            visitor = new Store.User();
            visitor.id = store.nextId();
            visitor.name = name;
            visitor.surname = surname;
            visitor.email = email;
            visitor.phone = phone;
            visitor.role = "Visitor";
            visitor.site = host.site;
            store.users.add(visitor);
        }
        Store.Visit visit = new Store.Visit();
        visit.id = store.nextId();
        visit.host = host.id;
        visit.visitor = visitor.id;
        visit.in = Store.format(in);
        visit.out = Store.format(out);
        // A recorded visit is what lets refusal accept this host's guestReservation bookings
        // during the visit's period.
        store.visits.add(visit);
        return result("OK");
    }

    // ── booking ──────────────────────────────────────────────────

    private Object capAndRolling(Store.User u, Map<String, String> p) {
        Store.Section section = store.sectionByName(p.get("sectionName"));
        LocalDate today = Store.now().toLocalDate();
        // Without a matching section the cap time falls back to "00:00".
        String capTime = section == null ? "00:00" : section.capTime;
        boolean hasCap = false;
        // Bookings are counted only for a known user in a known section whose cap is above zero;
        // otherwise hasCap stays false.
        if (u != null && section != null && section.cap > 0) {
            try {
                LocalDate from = LocalDate.parse(p.get("startDate").substring(0, 10));
                LocalDate to = LocalDate.parse(p.get("endDate").substring(0, 10));
                int count = 0;
                for (Store.Booking b : store.bookingsOf(u.id, section.assetType)) {
                    LocalDate day = Store.parseTime(b.start).toLocalDate();
                    // A booking counts when its start day lies in the period, both ends included.
                    // With a cap of 2 and two bookings in the period, hasCap is true.
                    if (!day.isBefore(from) && !day.isAfter(to)) count++;
                }
                hasCap = count >= section.cap;
            } catch (RuntimeException e) {
                // an unreadable period counts no bookings
            }
        }
        // capDate is today's date joined with the cap time, e.g. today plus "T18:00".
        return resultJson(map("capDate", today + "T" + capTime, "hasCap", hasCap,
                "isRolling", section != null && section.rolling));
    }

    private Object calendar(Store.User u, Map<String, String> p) {
        String type = p.get("assetType");
        Store.Section section = store.sectionByType(type);
        List<Object> days = new ArrayList<>();
        LocalDate first;
        try {
            // startDate is read as month-day-year without padding. Only its month is used, since
            // the day is reset to 1.
            first = LocalDate.parse(p.get("startDate"), DateTimeFormatter.ofPattern("M-d-uuuu")).withDayOfMonth(1);
        } catch (RuntimeException e) {
            return resultJson(days);
        }
        // An unknown type, or a section with no time slots, gives an empty list.
        if (section == null || section.timeSlots.isEmpty()) return resultJson(days);
        // A site of "-1" means every site.
        String siteId = "-1".equals(p.get("idGaldatroSite")) ? null : p.get("idGaldatroSite");
        Store.Group group = u == null ? null : store.group(u.group);
        // Walks every day of that month, from the 1st until the month changes.
        for (LocalDate day = first; day.getMonth() == first.getMonth(); day = day.plusDays(1)) {
            List<Object> slots = new ArrayList<>();
            for (List<String> slot : section.timeSlots) {
                LocalDateTime start = day.atTime(LocalTime.parse(slot.get(0)));
                LocalDateTime end = day.atTime(LocalTime.parse(slot.get(1)));
                List<Store.Asset> free = store.freeAssets(type, siteId, null, start, end);
                boolean groupOk = false;
                for (Store.Asset a : free) {
                    // The group check passes when at least one free asset lies at a site of the
                    // user's group, or when the group has no site restriction.
                    if (group == null || group.sites.isEmpty() || group.sites.contains(store.siteOfZone(a.zone).id)) groupOk = true;
                }
                // It also fails when no user is known, or when the user already holds a booking of
                // this type that overlaps the slot.
                if (u == null || holdsOverlapping(u, type, start, end)) groupOk = false;
                slots.add(map("startHour", start.toLocalTime().format(HOUR), "endHour", end.toLocalTime().format(HOUR),
                        "bookingSiteFlag", free.isEmpty() ? "FULL" : "OK", "bookingGroupFlag", groupOk ? "OK" : "KO"));
            }
            // The day goes out as "dd/MM/uuuu 00:00:00".
            days.add(map("bookingDate", day.format(DateTimeFormatter.ofPattern("dd/MM/uuuu")) + " 00:00:00", "timeSlots", slots));
        }
        return resultJson(days);
    }

    private boolean canBookDay(Store.User u, String type, String dayText) {
        Store.Section section = store.sectionByType(type);
        if (u == null || !u.enabled || section == null || !section.isEnabled) return false;
        LocalDate day;
        try {
            // This date is day-month-year, unlike the month-day-year that calendar reads.
            day = LocalDate.parse(dayText, DateTimeFormatter.ofPattern("d-M-uuuu"));
        } catch (RuntimeException e) {
            return false;
        }
        LocalDate today = Store.now().toLocalDate();
        // A day before today is refused. In a rolling section the window is today plus seven days,
        // so today plus eight is refused.
        return !day.isBefore(today) && (!section.rolling || day.isBefore(today.plusDays(8)));
    }

    private boolean holdsOverlapping(Store.User u, String type, LocalDateTime start, LocalDateTime end) {
        for (Store.Booking b : store.bookingsOf(u.id, type)) {
            if (Store.overlaps(b.start, b.end, start, end)) return true;
        }
        return false;
    }

    /** Why the user may not book that type at that site over the period, or null. */
    private String refusal(Store.User u, String siteId, String type, LocalDateTime start, LocalDateTime end) {
        // Checks run in a fixed order, and the first failure names the code. For example, a
        // disabled user gets KO_USER_DISABLED even if the times are also bad.
        if (u == null || !u.enabled) return "KO_USER_DISABLED";
        if (!u.verified) return "NO_DOUBLE_VERIFICATION";
        Store.Section section = store.sectionByType(type);
        if (section == null || !section.isEnabled) return "ASSET_TYPE_ERROR";
        if (start == null || end == null || !start.isBefore(end)) return "KO_TIMEPROFILE";
        Store.Group g = store.group(u.group);
        // The site restriction applies only when the group lists sites and a site id was given.
        if (g != null && !g.sites.isEmpty() && siteId != null && !g.sites.contains(siteId)) return "KO_SITEGROUP";
        // A guest booking also needs a visit hosted by this user that overlaps the requested
        // period.
        if (type.equals("guestReservation")) {
            boolean visit = false;
            for (Store.Visit v : store.visits) {
                if (v.host.equals(u.id) && Store.overlaps(v.in, v.out, start, end)) visit = true;
            }
            if (!visit) return "KO_VISIT";
        }
        // Refuses a second booking of the same type that overlaps one the user already holds.
        if (holdsOverlapping(u, type, start, end)) return "KO_THRESHOLD";
        return null;
    }

    private Object freeAssets(Store.User u, Map<String, String> p) {
        LocalDateTime start = Store.parseTime(p.get("startDateTime"));
        LocalDateTime end = Store.parseTime(p.get("endDateTime"));
        String type = p.get("assetType");
        // The site id is checked against the group exactly as it was sent.
        String refusal = refusal(u, p.get("idGaldatroSite"), type, start, end);
        if (refusal != null) return result(refusal);
        // A zone of "-1" means any zone of the site.
        String zone = "-1".equals(p.get("idGaldatroZone")) ? null : p.get("idGaldatroZone");
        List<Object> list = new ArrayList<>();
        for (Store.Asset a : store.freeAssets(type, p.get("idGaldatroSite"), zone, start, end)) {
            list.add(map("idGaldatroGate", a.id, "gateDescription", a.description));
        }
        // An empty list gives the plain code FULL instead of "[]".
        return list.isEmpty() ? result("FULL") : resultJson(list);
    }

    private Store.Booking book(Store.User u, Store.Asset asset, LocalDateTime start, LocalDateTime end) {
        Store.Booking b = new Store.Booking();
        // The same nextId sequence numbers users, visits and bookings.
        b.id = store.nextId();
        b.user = u.id;
        b.asset = asset.id;
        b.start = Store.format(start);
        b.end = Store.format(end);
        store.bookings.add(b);
        return b;
    }

    private Object postBooking(Store.User u, Map<String, String> p) {
        LocalDateTime start = Store.parseTime(p.get("startDateTime"));
        LocalDateTime end = Store.parseTime(p.get("endDateTime"));
        String type = p.get("assetType");
        String siteId = p.get("idGaldatroSite");
        Store.Asset asset = null;
        // A gate of "-1" asks for any free asset of the type at the site. Otherwise the gate must
        // exist and have the requested type, and its own site replaces the one sent for the group
        // check.
        if (!"-1".equals(p.get("idGaldatroGate"))) {
            asset = store.asset(p.get("idGaldatroGate"));
            if (asset == null || !asset.type.equals(type)) return result("ASSET_TYPE_ERROR");
            siteId = store.siteOfZone(asset.zone).id;
        }
        String refusal = refusal(u, siteId, type, start, end);
        if (refusal != null) return result(refusal);
        if (asset == null) {
            // "-1": the site itself is booked (access), through a free asset of that type there
            List<Store.Asset> free = store.freeAssets(type, siteId, null, start, end);
            if (free.isEmpty()) return result("FULL");
            asset = free.get(0);
        } else if (!asset.enabled || !store.isFree(asset, start, end)) {
            return result("FULL");
        }
        // The answer's result is the new booking's id.
        return result(book(u, asset, start, end).id);
    }

    private Object postBookingWithoutChoice(Store.User u, Map<String, String> p) {
        LocalDateTime start = Store.parseTime(p.get("startDateTime"));
        LocalDateTime end = Store.parseTime(p.get("endDateTime"));
        String type = p.get("assetType");
        Store.Site site = store.site(p.get("idGaldatroSite"));
        // An unknown site, or a site without zones, is answered before any user check.
        if (site == null || site.zones.isEmpty()) return result("KO_NO_ZONE");
        String refusal = refusal(u, site.id, type, start, end);
        if (refusal != null) return result(refusal);
        List<Store.Asset> free = store.freeAssets(type, site.id, null, start, end);
        if (free.isEmpty()) return result("KO_NO_RESERVATION");
        // The first free asset is taken.
        Store.Asset asset = free.get(0);
        Store.Booking b = book(u, asset, start, end);
        // The answer has no result key. It carries the booking id, the asset description and the
        // zone name.
        return map("bookingId", b.id, "assetName", asset.description, "assetZone", store.zone(asset.zone).name);
    }

    private Object postMeeting(Map<String, String> p) {
        Store.Booking b = store.booking(p.get("idGaldatroBooking"));
        if (b == null) return result("KO");
        Store.Meeting m = new Store.Meeting();
        m.title = p.get("meetingTitle");
        m.description = p.get("meetingDescription");
        String emails = p.get("emailAddresses");
        // Each element must be a JSON object; entries without address are skipped. The new meeting
        // replaces any earlier one on the booking.
        if (emails != null) {
            // a JSON array of {address}, or the text "[]" when there is none
            for (JsonElement e : JsonParser.parseString(emails).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("address")) m.emails.add(o.get("address").getAsString());
            }
        }
        b.meeting = m;
        return result("OK");
    }

    // ── car booking detail ───────────────────────────────────────

    private Object carDetail(String bookingId) {
        Store.Booking b = store.booking(bookingId);
        if (b == null) return result("KO_NO_DATA_FOUND");
        Store.Asset a = store.asset(b.asset);
        List<Object> stops = new ArrayList<>();
        for (Store.Stop s : b.stops) {
            // A stop with no recorded kilometres shows "0".
            stops.add(map("idGaldatroBooking", b.id, "idStop", s.id, "stopName", s.name, "stopKm", s.km == null ? "0" : s.km));
        }
        return resultJson(map("endDateTime", b.end, "idGaldatroBooking", b.id, "galdatroGateDescription", a.description,
                "idGaldatroUser", b.user, "galdatroGateSite", store.siteOfZone(a.zone).name,
                "galdatroGateZone", store.zone(a.zone).name, "startDateTime", b.start,
                "carPlate", a.plate == null ? "" : a.plate, "stops", stops));
    }

    private Object carNote(String kind, String bookingId, String km, String type, String note) {
        Store.Booking b = store.booking(bookingId);
        if (b == null) return result("KO");
        Store.CarNote n = new Store.CarNote();
        n.kind = kind;
        n.km = km;
        n.type = type;
        n.note = note;
        n.time = Store.format(Store.now());
        b.notes.add(n);
        return result("OK");
    }

    // ── doors ────────────────────────────────────────────────────

    /** code null: fast opening (no code typed). */
    private Object openDoor(Store.User u, String gateId, String code) {
        Store.Asset gate = store.asset(gateId);
        String answer;
        // Checks run in order: gate exists, gate enabled, user known, user enabled, then the
        // fast-access permission or the typed code.
        if (gate == null) answer = "GATE_KO";
        else if (!gate.enabled) answer = "GATE_DISABLED";
        else if (u == null) answer = "USER_KO";
        else if (!u.enabled) answer = "BLOCKED";
        else if (code == null && !gate.fastAccess) answer = "FAST_ACCESS_DENIED";
        else if (code != null && !code.equals(gate.code)) answer = "WRONG_INPUT";
        else {
            answer = access(u, gate);
            // A refusal for lack of rights is USER_UNAUTH on the fast path but UNAUTH when a code
            // was typed.
            if (code != null && answer.equals("USER_UNAUTH")) answer = "UNAUTH";
        }
        // Every attempt is logged, failures included, with the code as typed (null for a fast
        // opening).
        Store.DoorEvent e = new Store.DoorEvent();
        e.user = u == null ? null : u.id;
        e.gate = gateId;
        e.code = code;
        e.result = answer;
        e.time = Store.format(Store.now());
        store.doorEvents.add(e);
        return result(answer);
    }

    /** DOOR_OK for a booking of the gate or an access right covering now; USER_TIME when only another time is. */
    private String access(Store.User u, Store.Asset gate) {
        LocalDateTime now = Store.now();
        boolean known = false;
        for (Store.Booking b : store.bookings) {
            if (!b.user.equals(u.id) || !b.asset.equals(gate.id)) continue;
            // A booking covers now when it overlaps the one-second period starting now.
            if (Store.overlaps(b.start, b.end, now, now.plusSeconds(1))) return "DOOR_OK";
            known = true;
        }
        for (Store.AccessRight r : store.accessRights) {
            if (!r.user.equals(u.id) || !r.gate.equals(gate.id)) continue;
            // An access right without from or to times allows any time of day.
            if (r.from == null || r.to == null) return "DOOR_OK";
            LocalTime t = now.toLocalTime();
            // A daily window includes its from time and excludes its to time: with 08:00 to 18:00,
            // 18:00 itself is refused.
            if (!t.isBefore(LocalTime.parse(r.from)) && t.isBefore(LocalTime.parse(r.to))) return "DOOR_OK";
            known = true;
        }
        // USER_TIME means the user holds a booking or right for this gate, but none covers now.
        return known ? "USER_TIME" : "USER_UNAUTH";
    }
}
