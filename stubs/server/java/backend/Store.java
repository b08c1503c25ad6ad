package backend;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * What the stand-in booking server (see BookingServer) holds: loaded from its data file
 * (stubs/server/data.json) and changed by the requests it answers. Fields are public so that
 * tests can read and change it in-process (synchronized on the Store, as the server does).
 * Times are UTC; bookings keep them as "yyyy-MM-dd'T'HH:mm:ss".
 */
public class Store {

    public static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter[] TIME_INPUTS = {
            DateTimeFormatter.ofPattern("d-M-uuuu H:mm"),
            DateTimeFormatter.ofPattern("d/M/uuuu H:mm"),
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss"),
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm"),
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm")};

    /** "email" for email-and-pin login, "phone" for phone login (GetRegMode). */
    public String regMode = "phone";
    public boolean hasImmuni;
    public boolean deleteBookingToday;
    public String servicePhone = "";

    public List<User> users = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();
    public List<Section> sections = new ArrayList<>();
    public List<Site> sites = new ArrayList<>();
    public List<Asset> assets = new ArrayList<>();
    public List<AccessRight> accessRights = new ArrayList<>();
    public List<Booking> bookings = new ArrayList<>();
    public List<Visit> visits = new ArrayList<>();
    public List<SessionEntry> sessions = new ArrayList<>();
    public List<Answer> healthAnswers = new ArrayList<>();
    public List<DoorEvent> doorEvents = new ArrayList<>();

    public static class User {
        public String id, name, surname, phone, email, pin, role, group, site;
        public boolean enabled = true, verified = true, editGroup, editLicense;
        public License license;
    }

    public static class License {
        /** endDate is "yyyy-MM-dd". */
        public String licenseId, endDate, licenseType;
        public boolean enabled;
    }

    public static class Group {
        public String id, name;
        /** Asset types whose asset the server picks itself for this group. */
        public List<String> autoAssign = new ArrayList<>();
        /** Sites this group may book at; empty means every site. */
        public List<String> sites = new ArrayList<>();
    }

    public static class Section {
        public String sectionName, assetType;
        public boolean isEnabled;
        /** Most bookings a user may hold in a getCapAndRolling period; 0 means no cap. */
        public int cap;
        public boolean rolling;
        /** UTC time of day sent as capDate. */
        public String capTime = "00:00";
        /** Daily UTC slots ["HH:mm", "HH:mm"]; none means free booking (empty calendar). */
        public List<List<String>> timeSlots = new ArrayList<>();
    }

    public static class Site {
        public String id, name;
        public List<Zone> zones = new ArrayList<>();
    }

    public static class Zone {
        /** image: Base64 PNG of the zone plan. */
        public String id, name, image;
    }

    public static class Asset {
        /** type as the app sends it (room, parking, desk, ..., or gate for plain doors). */
        public String id, description, type, zone, code, plate;
        /** false: the gate wants its code (FastOpenDoor answers FAST_ACCESS_DENIED). */
        public boolean fastAccess, enabled = true;
    }

    public static class AccessRight {
        /** from/to: daily UTC "HH:mm"; both missing means at any time. */
        public String user, gate, from, to;
    }

    public static class Booking {
        public String id, user, asset, start, end;
        public Meeting meeting;
        public List<Stop> stops = new ArrayList<>();
        public List<Refuel> refuels = new ArrayList<>();
        public List<CarNote> notes = new ArrayList<>();
    }

    public static class Meeting {
        public String title, description;
        public List<String> emails = new ArrayList<>();
    }

    public static class Stop {
        public String id, name, km, lat, lon;
    }

    public static class Refuel {
        public double liter, km;
        public String time;
    }

    public static class CarNote {
        /** kind: notification, fault or service. */
        public String kind, km, type, note, time;
    }

    public static class Visit {
        public String id, host, visitor, in, out;
    }

    public static class SessionEntry {
        public String user, os, deviceToken, started;
    }

    public static class Answer {
        public String user, response, time;
    }

    public static class DoorEvent {
        public String user, gate, code, result, time;
    }

    public static Store load(String path) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Store.class);
        }
    }

    // ── look-ups ─────────────────────────────────────────────────

    public User user(String id) {
        for (User u : users) if (u.id.equals(id)) return u;
        return null;
    }

    /** The user with that phone or email. */
    public User userByLogin(String login) {
        if (login == null || login.isEmpty()) return null;
        for (User u : users) {
            if (login.equals(u.phone) || login.equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    public Group group(String id) {
        for (Group g : groups) if (g.id.equals(id)) return g;
        return null;
    }

    public Section sectionByType(String assetType) {
        for (Section s : sections) if (assetType != null && assetType.equals(s.assetType)) return s;
        return null;
    }

    public Section sectionByName(String name) {
        for (Section s : sections) if (s.sectionName.equals(name)) return s;
        return null;
    }

    public Site site(String id) {
        for (Site s : sites) if (s.id.equals(id)) return s;
        return null;
    }

    public Zone zone(String id) {
        for (Site s : sites) for (Zone z : s.zones) if (z.id.equals(id)) return z;
        return null;
    }

    public Site siteOfZone(String zoneId) {
        for (Site s : sites) for (Zone z : s.zones) if (z.id.equals(zoneId)) return s;
        return null;
    }

    public Asset asset(String id) {
        for (Asset a : assets) if (a.id.equals(id)) return a;
        return null;
    }

    public Booking booking(String id) {
        for (Booking b : bookings) if (b.id.equals(id)) return b;
        return null;
    }

    /** Assets of a type, in a site (null: any) and a zone (null: any). */
    public List<Asset> assets(String type, String siteId, String zoneId) {
        List<Asset> list = new ArrayList<>();
        for (Asset a : assets) {
            if (!a.type.equals(type)) continue;
            if (zoneId != null && !zoneId.equals(a.zone)) continue;
            Site site = siteOfZone(a.zone);
            if (siteId != null && (site == null || !site.id.equals(siteId))) continue;
            list.add(a);
        }
        return list;
    }

    /** The assets among those that no booking holds over [start, end). */
    public List<Asset> freeAssets(String type, String siteId, String zoneId, LocalDateTime start, LocalDateTime end) {
        List<Asset> free = new ArrayList<>();
        for (Asset a : assets(type, siteId, zoneId)) {
            if (a.enabled && isFree(a, start, end)) free.add(a);
        }
        return free;
    }

    public boolean isFree(Asset asset, LocalDateTime start, LocalDateTime end) {
        for (Booking b : bookings) {
            if (b.asset.equals(asset.id) && overlaps(b.start, b.end, start, end)) return false;
        }
        return true;
    }

    /** The user's bookings of a type, sorted by start. */
    public List<Booking> bookingsOf(String userId, String type) {
        List<Booking> list = new ArrayList<>();
        for (Booking b : bookings) {
            Asset a = asset(b.asset);
            if (b.user.equals(userId) && (type == null || (a != null && a.type.equals(type)))) list.add(b);
        }
        list.sort((x, y) -> x.start.compareTo(y.start));
        return list;
    }

    // ── ids and times ────────────────────────────────────────────

    /** One more than the largest numeric id in use among users, bookings or visits. */
    public String nextId() {
        long max = 0;
        List<String> ids = new ArrayList<>();
        for (User u : users) ids.add(u.id);
        for (Booking b : bookings) ids.add(b.id);
        for (Visit v : visits) ids.add(v.id);
        for (Asset a : assets) ids.add(a.id);
        for (String id : ids) {
            try {
                max = Math.max(max, Long.parseLong(id));
            } catch (NumberFormatException e) {
            }
        }
        return String.valueOf(max + 1);
    }

    public static LocalDateTime now() {
        return LocalDateTime.now(ZoneOffset.UTC).withNano(0);
    }

    /** Reads the app's UTC "dd-MM-yyyy HH:mm" or "dd/MM/yyyy HH:mm", or the stored form; null if none fits. */
    public static LocalDateTime parseTime(String text) {
        if (text == null) return null;
        for (DateTimeFormatter f : TIME_INPUTS) {
            try {
                return LocalDateTime.parse(text.trim(), f);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static String format(LocalDateTime time) {
        return time.format(ISO);
    }

    public static boolean overlaps(String start, String end, LocalDateTime from, LocalDateTime to) {
        LocalDateTime s = parseTime(start);
        LocalDateTime e = parseTime(end);
        return s != null && e != null && s.isBefore(to) && from.isBefore(e);
    }
}
