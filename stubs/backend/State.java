/*
 * Part of the small working replacement of the app's REST backend (see BackendServer): the server's
 * state, loaded from the seed files (/backend/seed/*.json on the class path), and the JSON views of it
 * (users, places, events, smart buttons, user requests) relative to the calling user.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class State {

    static final int FEED_DAYS = 30;

    final String base;
    final LocalDate today = LocalDate.now();
    final JsonObject config;
    final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Set<String> revoked = new java.util.HashSet<>();
    final Set<String> follows = new LinkedHashSet<>();
    final Map<Integer, JsonObject> places = new LinkedHashMap<>();
    final List<JsonObject> slotBookings = new ArrayList<>();
    final Map<String, String> memberships = new HashMap<>();
    final Map<String, Boolean> placeFlags = new HashMap<>();
    final Map<Integer, JsonObject> events = new LinkedHashMap<>();
    final Map<Integer, JsonObject> occurrences = new LinkedHashMap<>();
    final List<JsonObject> bookings = new ArrayList<>();
    final Map<String, JsonObject> relations = new HashMap<>();
    final Map<Integer, JsonObject> buttons = new LinkedHashMap<>();
    final Map<Integer, JsonObject> menus = new LinkedHashMap<>();
    final Map<Integer, JsonObject> beacons = new LinkedHashMap<>();
    final Map<Integer, JsonObject> requests = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<Integer, String> cards = new HashMap<>();
    final List<JsonObject> payments = new ArrayList<>();
    final Map<Integer, JsonObject> accessCodes = new HashMap<>();
    final List<JsonObject> visits = new ArrayList<>();
    boolean guestPasscodeRequired;
    int nextId = 1000;
    int nextAccessCode;

    State(String base) {
        this.base = base;
        config = seed("config");
        guestPasscodeRequired = bool(config, "guest_passcode_required");
        nextAccessCode = config.get("access_code_start").getAsInt();
        for (Map.Entry<String, JsonElement> f : config.getAsJsonObject("files").entrySet())
            files.put("files/" + f.getKey(), f.getValue().getAsString().getBytes(StandardCharsets.UTF_8));

        JsonObject u = seed("users");
        for (JsonElement e : u.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            users.put(id(user), user);
            if (user.has("token"))
                sessions.put(user.get("token").getAsString(), id(user));
        }
        for (JsonElement e : u.getAsJsonArray("follows"))
            follows.add(e.getAsJsonArray().get(0).getAsInt() + ">" + e.getAsJsonArray().get(1).getAsInt());

        JsonObject p = seed("places");
        for (String kind : new String[]{"places", "clubs"})
            for (JsonElement e : p.getAsJsonArray(kind)) {
                JsonObject place = e.getAsJsonObject();
                place.addProperty("kind", kind.equals("clubs") ? "club" : "place");
                places.put(id(place), place);
            }
        for (JsonElement e : p.getAsJsonArray("memberships"))
            memberships.put(e.getAsJsonArray().get(0).getAsInt() + ":" + e.getAsJsonArray().get(1).getAsInt(), e.getAsJsonArray().get(2).getAsString());

        JsonObject ev = seed("events");
        for (JsonElement e : ev.getAsJsonArray("events")) {
            JsonObject event = e.getAsJsonObject();
            events.put(id(event), event);
            if (event.has("recurrence")) {
                JsonObject rec = event.getAsJsonObject("recurrence");
                for (int n = 1; n <= rec.get("count").getAsInt(); n++) {
                    JsonObject occ = new JsonObject();
                    occ.addProperty("id", id(event) * 100 + n);
                    occ.addProperty("event_id", id(event));
                    occ.addProperty("date", today.plusDays(rec.get("start_offset").getAsInt() + (long) (n - 1) * rec.get("every_days").getAsInt()).toString());
                    occurrences.put(id(occ), occ);
                }
            } else {
                event.addProperty("date", today.plusDays(event.get("day_offset").getAsInt()).toString());
            }
        }
        for (JsonElement e : ev.getAsJsonArray("bookings")) {
            JsonObject b = e.getAsJsonObject();
            b.addProperty("id", nextId++);
            if (b.has("occurrence_index"))
                b.addProperty("occurrence_id", b.get("event_id").getAsInt() * 100 + b.get("occurrence_index").getAsInt());
            bookings.add(b);
        }
        for (JsonElement e : ev.getAsJsonArray("relations")) {
            JsonObject r = e.getAsJsonObject();
            relation(r.get("user_id").getAsInt(), r.get("event_id").getAsInt()).addProperty("is_saved", bool(r, "is_saved"));
        }
        for (JsonElement e : seed("smart_buttons").getAsJsonArray("smart_buttons"))
            buttons.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        for (JsonElement e : seed("menus").getAsJsonArray("menus"))
            menus.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        for (JsonElement e : seed("beacons").getAsJsonArray("beacons"))
            beacons.put(id(e.getAsJsonObject()), e.getAsJsonObject());
    }

    private JsonObject seed(String name) {
        try (InputStream in = State.class.getResourceAsStream("/backend/seed/" + name + ".json")) {
            if (in == null)
                throw new IllegalStateException("seed /backend/seed/" + name + ".json is not on the class path");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8).replace("{base}", base);
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- small JSON helpers ----

    static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static int num(JsonObject o, String key, int dflt) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : dflt;
    }

    static JsonObject copy(JsonObject o, String... keys) {
        JsonObject c = new JsonObject();
        for (String k : keys)
            if (o.has(k))
                c.add(k, o.get(k));
        return c;
    }

    int newId() {
        return nextId++;
    }

    String name(JsonObject user) {
        return (str(user, "first_name") + " " + str(user, "last_name")).trim();
    }

    // ---- users ----

    JsonObject userBySession(String token) {
        Integer uid = sessions.get(token);
        return uid == null ? null : users.get(uid);
    }

    String newSession(JsonObject user) {
        String token = "tok-" + id(user) + "-" + java.util.UUID.randomUUID().toString().substring(0, 8);
        sessions.put(token, id(user));
        return token;
    }

    boolean isFollowing(int from, int to) {
        return follows.contains(from + ">" + to);
    }

    int followers(int uid) {
        int n = 0;
        for (String f : follows)
            if (f.endsWith(">" + uid))
                n++;
        return n;
    }

    JsonObject guestExperience(int gid) {
        for (JsonElement e : config.getAsJsonArray("guest_experiences"))
            if (id(e.getAsJsonObject()) == gid)
                return e.getAsJsonObject();
        return null;
    }

    /** The signed-in user's own record, as sign-in, sign-up and the profile update return it. */
    JsonObject selfJson(JsonObject u, String token) {
        JsonObject o = copy(u, "id", "email", "first_name", "last_name", "phone", "address", "user_type",
                "is_searchable", "shows_phone", "shows_email", "shows_address", "suggested_options", "guest_experience_name");
        o.addProperty("picture", u.has("picture") ? str(u, "picture") : base + "images/avatar-" + id(u) + ".png");
        if (token != null)
            o.addProperty("token", token);
        o.addProperty("is_guest", bool(u, "is_guest"));
        o.addProperty("is_active", bool(u, "is_active"));
        o.addProperty("must_change_password", bool(u, "must_change_password"));
        o.addProperty("followers", followers(id(u)));
        o.addProperty("time_zone", str(config, "time_zone"));
        if (!o.has("suggested_options"))
            o.add("suggested_options", new JsonArray());
        return o;
    }

    /** Another user as the caller may see them: hidden phone/email/address are blank. */
    JsonObject otherJson(JsonObject u, JsonObject me) {
        boolean self = id(u) == id(me);
        JsonObject o = copy(u, "id", "first_name", "last_name", "user_type");
        o.addProperty("picture", u.has("picture") ? str(u, "picture") : base + "images/avatar-" + id(u) + ".png");
        o.addProperty("phone", self || bool(u, "shows_phone") ? nz(str(u, "phone")) : "");
        o.addProperty("email", self || bool(u, "shows_email") ? nz(str(u, "email")) : "");
        o.addProperty("address", self || bool(u, "shows_address") ? nz(str(u, "address")) : "");
        o.addProperty("followers", followers(id(u)));
        o.addProperty("is_followed", isFollowing(id(me), id(u)));
        return o;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    JsonObject followingUserJson(JsonObject u, JsonObject me) {
        JsonObject o = copy(u, "id", "first_name", "last_name");
        o.addProperty("picture", u.has("picture") ? str(u, "picture") : base + "images/avatar-" + id(u) + ".png");
        o.addProperty("followers", followers(id(u)));
        o.addProperty("is_followed", isFollowing(id(me), id(u)));
        return o;
    }

    boolean isPerson(JsonObject u) {
        return bool(u, "is_active") && !bool(u, "is_guest");
    }

    // ---- places, clubs and slots ----

    static String weekday(LocalDate d) {
        return d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
    }

    /** Start times ("HH:mm") of the reservable slots of a place on a day; empty when closed or not reservable. */
    List<String> slots(JsonObject place, LocalDate day) {
        List<String> list = new ArrayList<>();
        int len = num(place, "slot_minutes", 0);
        JsonObject period = place.getAsJsonObject("open_periods").getAsJsonObject(weekday(day));
        if (len <= 0 || period == null)
            return list;
        LocalTime close = LocalTime.parse(str(period, "close"));
        for (LocalTime t = LocalTime.parse(str(period, "open")); ; t = t.plusMinutes(len)) {
            LocalTime end = t.plusMinutes(len);
            if (end.isBefore(t) || end.isAfter(close))
                break;
            list.add(t.toString());
        }
        return list;
    }

    JsonObject slotBooking(int placeId, String date, String time) {
        for (JsonObject b : slotBookings)
            if (num(b, "place_id", 0) == placeId && date.equals(str(b, "date")) && time.equals(str(b, "time")))
                return b;
        return null;
    }

    JsonArray fullyReservedDates(JsonObject place) {
        JsonArray dates = new JsonArray();
        for (int d = 0; d < 90; d++) {
            LocalDate day = today.plusDays(d);
            List<String> s = slots(place, day);
            boolean full = !s.isEmpty();
            for (String t : s)
                full &= slotBooking(id(place), day.toString(), t) != null;
            if (full)
                dates.add(day.toString());
        }
        return dates;
    }

    JsonObject reservationJson(JsonObject b) {
        JsonObject o = copy(b, "id", "place_id", "date", "time", "state");
        o.addProperty("is_cancelable", true);
        return o;
    }

    JsonObject placeJson(JsonObject p, JsonObject me, boolean withEvents) {
        boolean club = "club".equals(str(p, "kind"));
        JsonObject o = copy(p, "id", "name", "description", "address", "phone", "latitude", "longitude", "open_periods", "slot_minutes", "auto_approve");
        o.addProperty("type", club ? "club:details" : "place:details");
        o.addProperty("picture", base + "images/place-" + id(p) + ".png");
        o.addProperty("is_reservable", num(p, "slot_minutes", 0) > 0);
        o.add("fully_reserved_dates", fullyReservedDates(p));
        JsonArray res = new JsonArray();
        for (JsonObject b : slotBookings)
            if (num(b, "place_id", 0) == id(p) && num(b, "user_id", 0) == id(me) && !LocalDate.parse(str(b, "date")).isBefore(today))
                res.add(reservationJson(b));
        o.add("reservations", res);
        JsonObject rel = new JsonObject();
        if (club)
            rel.addProperty("membership_status", nz(memberships.get(id(me) + ":" + id(p))));
        else
            rel.addProperty("is_reserved", Boolean.TRUE.equals(placeFlags.get(id(me) + ":" + id(p))));
        o.add("relationship", rel);
        if (withEvents) {
            JsonArray evs = new JsonArray();
            for (JsonObject e : events.values())
                if (num(e, "place_id", 0) == id(p))
                    evs.add(eventJson(e, me, false));
            o.add("events", evs);
        }
        return o;
    }

    // ---- events ----

    JsonObject relation(int uid, int eventId) {
        String key = uid + ":" + eventId;
        JsonObject r = relations.get(key);
        if (r == null)
            relations.put(key, r = new JsonObject());
        return r;
    }

    List<JsonObject> occurrencesOf(JsonObject event) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : occurrences.values())
            if (num(o, "event_id", 0) == id(event))
                list.add(o);
        return list;
    }

    /** Bookings of an event (occurrenceId null: the event's own bookings; -1: any booking of the event). */
    List<JsonObject> bookingsOf(int eventId, Integer occurrenceId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : bookings)
            if (num(b, "event_id", 0) == eventId && (occurrenceId == null ? !b.has("occurrence_id") : occurrenceId == -1 || num(b, "occurrence_id", 0) == occurrenceId))
                list.add(b);
        return list;
    }

    static boolean holds(JsonObject b, int uid) {
        if (num(b, "user_id", 0) == uid)
            return true;
        for (JsonElement g : b.getAsJsonArray("guest_ids"))
            if (g.getAsInt() == uid)
                return true;
        return false;
    }

    static int seats(List<JsonObject> list) {
        int n = 0;
        for (JsonObject b : list)
            n += num(b, "seats", 1);
        return n;
    }

    int left(JsonObject event, JsonObject occ) {
        int max = num(event, "max_reservation", 0);
        return Math.max(0, max - seats(bookingsOf(id(event), occ == null ? null : id(occ))));
    }

    JsonObject relationshipJson(JsonObject event, JsonObject occ, JsonObject me) {
        JsonObject r = relation(id(me), id(event));
        boolean reserved = false, paid = false;
        for (JsonObject b : bookingsOf(id(event), occ == null ? -1 : id(occ)))
            if (holds(b, id(me))) {
                reserved = true;
                paid |= bool(b, "is_paid");
            }
        JsonObject o = new JsonObject();
        o.addProperty("is_reserved", reserved);
        o.addProperty("is_canceled", reserved);
        o.addProperty("is_saved", bool(r, "is_saved"));
        o.addProperty("is_claimed", bool(r, "is_claimed"));
        o.addProperty("is_paid", paid);
        o.addProperty("is_following", bool(r, "is_following"));
        o.addProperty("subscription_status", nz(str(r, "subscription_status")));
        // Followed neighbours who hold a place at the event.
        List<String> going = new ArrayList<>();
        for (JsonObject b : bookingsOf(id(event), -1))
            for (JsonObject u : users.values())
                if (id(u) != id(me) && holds(b, id(u)) && isFollowing(id(me), id(u)) && !going.contains(name(u)))
                    going.add(name(u));
        if (!going.isEmpty()) {
            o.addProperty("recommended_by", going.get(0));
            o.addProperty("user_string", going.size() == 1 ? going.get(0) + " is going" : going.get(0) + " and " + (going.size() - 1) + " more are going");
        }
        return o;
    }

    JsonObject occurrenceJson(JsonObject event, JsonObject occ, JsonObject me) {
        JsonObject o = copy(occ, "id", "date");
        o.addProperty("time", str(event, "open_time_local"));
        o.addProperty("close_time", str(event, "close_time_local"));
        o.addProperty("note", str(event.getAsJsonObject("recurrence"), "note"));
        o.addProperty("is_reservation", bool(event, "is_reservation"));
        o.addProperty("max_spots", num(event, "max_spots", 10));
        o.addProperty("reservations_left", left(event, occ));
        o.add("relationship", relationshipJson(event, occ, me));
        return o;
    }

    /** An event as the caller sees it. full adds occurrences and the place. */
    JsonObject eventJson(JsonObject e, JsonObject me, boolean full) {
        JsonObject o = copy(e, "id", "name", "sub_title", "sub_text", "date", "open_time_local", "close_time_local", "category",
                "browser_url", "max_spots", "guest_experience_id");
        o.addProperty("type", "event");
        o.addProperty("is_reservation", bool(e, "is_reservation"));
        o.addProperty("is_payment", bool(e, "is_payment"));
        o.addProperty("is_subscription", bool(e, "is_subscription"));
        o.addProperty("amount", num(e, "amount", 0));
        o.add("resources", e.has("resources") ? e.get("resources") : new JsonArray());
        o.add("ticket_settings", e.has("ticket_settings") ? e.get("ticket_settings") : new JsonArray());
        if (e.has("max_reservation")) {
            o.addProperty("max_reservation", num(e, "max_reservation", 0));
            o.addProperty("current_reservation", seats(bookingsOf(id(e), null)));
        }
        o.addProperty("reservations_left", left(e, null));
        o.add("relationship", relationshipJson(e, null, me));
        if (e.has("recurrence")) {
            List<JsonObject> occs = occurrencesOf(e);
            if (!occs.isEmpty())
                o.addProperty("date", str(occs.get(0), "date"));
            o.addProperty("note", str(e.getAsJsonObject("recurrence"), "note"));
            if (full) {
                JsonArray arr = new JsonArray();
                for (JsonObject occ : occs)
                    arr.add(occurrenceJson(e, occ, me));
                o.add("occurrences", arr);
            }
        }
        if (full && e.has("place_id")) {
            JsonObject p = places.get(num(e, "place_id", 0));
            JsonObject po = copy(p, "id", "name", "latitude", "longitude", "address");
            po.add("fully_reserved_dates", new JsonArray());
            po.add("reservations", new JsonArray());
            o.add("places", po);
        }
        return o;
    }

    /** Feed items of one event: the event itself, or for a recurring event its next occurrence. */
    JsonObject feedItem(JsonObject e, JsonObject me) {
        JsonObject o = eventJson(e, me, false);
        if (e.has("recurrence")) {
            o.addProperty("type", "event:occurrence");
            o.remove("occurrences");
        }
        return o;
    }

    /** The caller's approved/pending place reservations from today on, as feed items. */
    List<JsonObject> reservationFeedItems(JsonObject me) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : slotBookings) {
            if (num(b, "user_id", 0) != id(me) || LocalDate.parse(str(b, "date")).isBefore(today))
                continue;
            JsonObject p = places.get(num(b, "place_id", 0));
            JsonObject o = new JsonObject();
            o.addProperty("name", str(p, "name"));
            o.addProperty("sub_title", "approved".equals(str(b, "state")) ? "Reservation approved" : "Reservation pending");
            o.addProperty("date", str(b, "date"));
            o.addProperty("open_time_local", str(b, "time"));
            o.addProperty("close_time_local", LocalTime.parse(str(b, "time")).plusMinutes(num(p, "slot_minutes", 60)).toString());
            o.addProperty("category", "approved-reservation-event");
            o.addProperty("type", "approved-reservation-event");
            o.addProperty("is_reservation", false);
            o.add("resources", new JsonArray());
            JsonObject po = copy(p, "id", "name", "latitude", "longitude");
            JsonArray rs = new JsonArray();
            rs.add(reservationJson(b));
            po.add("reservations", rs);
            po.add("fully_reserved_dates", new JsonArray());
            o.add("places", po);
            JsonObject rel = new JsonObject();
            rel.addProperty("is_reserved", true);
            o.add("relationship", rel);
            list.add(o);
        }
        return list;
    }

    boolean upcoming(JsonObject e, LocalDate from, LocalDate to) {
        if (e.has("recurrence")) {
            for (JsonObject occ : occurrencesOf(e)) {
                LocalDate d = LocalDate.parse(str(occ, "date"));
                if (!d.isBefore(from) && !d.isAfter(to))
                    return true;
            }
            return false;
        }
        LocalDate d = LocalDate.parse(str(e, "date"));
        return !d.isBefore(from) && !d.isAfter(to);
    }

    // ---- smart buttons and user requests ----

    /** A smart button as sent to the app (seed-only keys dropped, children expanded, open request attached). */
    JsonObject buttonJson(JsonObject b, JsonObject me) {
        JsonObject o = copy(b, "id", "title", "type", "action", "place_id", "club_id", "event_id", "occurrence_id", "guest_experience_id",
                "images", "is_respondable", "show_back", "is_submittable", "radius", "params", "phone", "email", "url", "file_url", "amount");
        if (b.has("children")) {
            JsonArray ch = new JsonArray();
            for (JsonElement c : b.getAsJsonArray("children"))
                ch.add(buttonJson(buttons.get(c.getAsInt()), me));
            o.add("children", ch);
        }
        for (JsonObject r : requests.values())
            if (num(r, "user_id", 0) == id(me) && num(r, "smart_button_id", 0) == id(b) && "open".equals(str(r, "status"))) {
                JsonObject ur = new JsonObject();
                ur.addProperty("id", id(r));
                o.add("user_request", ur);
            }
        return o;
    }

    static JsonObject action(int id, String title, String action) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", title);
        o.addProperty("type", "smart-button:action");
        o.addProperty("action", action);
        return o;
    }

    void addMessage(JsonObject request, String sender, String text, JsonObject extra) {
        JsonObject m = extra != null ? extra : new JsonObject();
        m.addProperty("id", newId());
        m.addProperty("sender", sender);
        if (text != null)
            m.addProperty("text", text);
        m.addProperty("created_at", java.time.LocalDateTime.now().withNano(0).toString());
        request.getAsJsonArray("messages").add(m);
    }

    JsonObject buttonMessage(JsonObject button, JsonObject me) {
        JsonObject m = new JsonObject();
        m.add("smart_button", buttonJson(button, me));
        return m;
    }

    /** The conversation, messages newest first. */
    JsonObject chatJson(JsonObject r, boolean mustReload) {
        JsonObject ur = copy(r, "id", "title", "status", "created_at", "type");
        JsonArray msgs = new JsonArray();
        JsonArray all = r.getAsJsonArray("messages");
        for (int i = all.size() - 1; i >= 0; i--)
            msgs.add(all.get(i));
        ur.add("messages", msgs);
        JsonObject o = new JsonObject();
        o.addProperty("must_reload", mustReload);
        o.add("user_request", ur);
        return o;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
