/*
 * A small working replacement of the app's REST backend (which can't be had here), written from the
 * app's callers (rest/ApiInterface, the @Url paths of the fragments, SmartButtonEventHandler) and the
 * contract in API.md: an HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver + Gson) under /api/.
 * Every answer is computed from the state (State, started from the seed files) and the request.
 * Success is HTTP 200 with "success": true; errors are non-2xx with {"success": false, "message"}.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import static backend.State.bool;
import static backend.State.copy;
import static backend.State.id;
import static backend.State.num;
import static backend.State.str;

public class BackendServer {

    public static final int PORT = 8765;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final State st;

    private BackendServer(int port) throws IOException {
        st = new State("http://127.0.0.1:" + port + "/api/");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port with fresh state from the seed. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend can't listen on 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes an empty guest passcode fail (as if the community required one), so GuestActivity is reached. */
    public synchronized void setGuestPasscodeRequired(boolean required) {
        st.guestPasscodeRequired = required;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("backend listening on http://127.0.0.1:" + port + "/api/");
    }

    // ---- HTTP plumbing ----

    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, path segments below /api/, query, body and the path parameters of the matched route. */
    class Req {
        final String method;
        final String[] segs;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> p = new HashMap<>();
        final byte[] body;
        final String auth;
        JsonObject json;

        Req(HttpExchange ex, String path) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ENGLISH);
            String[] raw = path.isEmpty() ? new String[0] : path.split("/");
            segs = new String[raw.length];
            for (int i = 0; i < raw.length; i++)
                segs[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), "UTF-8");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null)
                for (String kv : q.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0)
                        query.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            body = readAll(ex.getRequestBody());
            auth = ex.getRequestHeaders().getFirst("Authorization");
        }

        /** Matches "METHOD a/{x}/b" and fills p. */
        boolean is(String m, String pattern) {
            if (!method.equals(m))
                return false;
            String[] ps = pattern.split("/");
            if (ps.length != segs.length)
                return false;
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < ps.length; i++) {
                if (ps[i].startsWith("{"))
                    found.put(ps[i].substring(1, ps[i].length() - 1), segs[i]);
                else if (!ps[i].equals(segs[i]))
                    return false;
            }
            p.clear();
            p.putAll(found);
            return true;
        }

        JsonObject json() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                try {
                    json = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new ApiError(400, "The request body is not a JSON object.");
                }
            }
            return json;
        }

        int pint(String name) {
            try {
                return Integer.parseInt(p.get(name));
            } catch (NumberFormatException e) {
                throw new ApiError(404, "Not found: " + p.get(name));
            }
        }

        String bearer() {
            return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        }
    }

    /** A non-JSON answer (stored files, images). */
    static class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith("/api/"))
                throw new ApiError(404, "Not found");
            Object res;
            synchronized (this) {
                res = route(new Req(ex, path.substring(5).replaceAll("/+$", "")));
            }
            if (res instanceof Raw) {
                type = ((Raw) res).type;
                out = ((Raw) res).bytes;
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                for (Map.Entry<String, JsonElement> e : ((JsonObject) res).entrySet())
                    if (!e.getKey().equals("success"))
                        o.add(e.getKey(), e.getValue());
                out = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = error("Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement)
                o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number)
                o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean)
                o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null)
                o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private static JsonArray arr(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list)
            a.add(o);
        return a;
    }

    /** The signed-in (or guest) user of the request; 401 otherwise. */
    private JsonObject me(Req r) {
        String token = r.bearer();
        try {
            if (token == null && r.json().has("token") && r.json().get("token").isJsonPrimitive())
                token = r.json().get("token").getAsString();
        } catch (ApiError notJson) {
            // a raw body (upload) carries no token
        }
        JsonObject u = token == null ? null : st.userBySession(token);
        if (u == null && token != null && token.startsWith("guest-") && !st.revoked.contains(token)) {
            // Guest tokens name their guest experience, so they stay valid after a server restart.
            String[] parts = token.split("-");
            JsonObject ge = parts.length == 3 && parts[1].matches("\\d+") ? st.guestExperience(Integer.parseInt(parts[1])) : null;
            if (ge != null)
                u = newGuest(ge, token);
        }
        if (u == null)
            throw new ApiError(401, "Your session has ended. Please sign in again.");
        return u;
    }

    private JsonObject member(Req r) {
        JsonObject me = me(r);
        if (bool(me, "is_guest"))
            throw new ApiError(403, "Please sign in as a resident to do this.");
        return me;
    }

    // ---- routes ----

    private Object route(Req r) {
        if (r.segs.length == 0)
            throw new ApiError(404, "Not found");
        switch (r.segs[0]) {
            case "auth": return auth(r);
            case "version":
                if (r.is("GET", "version"))
                    return obj("version", str(st.config, "version"), "url", str(st.config, "update_url"));
                break;
            case "profile":
            case "profiles": return profile(r);
            case "users": return users(r);
            case "places":
            case "clubs":
            case "menus": return places(r);
            case "events": return events(r);
            case "smart_buttons":
            case "payments": return buttons(r);
            case "user_requests": return requests(r);
            case "beacons": return beacons(r);
            case "storage":
            case "uploads":
            case "files":
            case "images": return files(r);
        }
        throw new ApiError(404, "Unknown endpoint " + r.method + " " + String.join("/", r.segs));
    }

    // ---- auth and profile ----

    private JsonObject newGuest(JsonObject ge, String token) {
        JsonObject g = obj("id", st.newId(), "first_name", "Guest", "last_name", "", "is_guest", true, "is_active", true,
                "user_type", "guest", "guest_experience_id", id(ge), "guest_experience_name", str(ge, "name"));
        st.users.put(id(g), g);
        st.sessions.put(token, id(g));
        return g;
    }

    private JsonObject findUser(String fbId, String email) {
        for (JsonObject u : st.users.values())
            if (!bool(u, "is_guest") && ((fbId != null && fbId.equals(str(u, "facebook_id"))) || (email != null && email.equalsIgnoreCase(str(u, "email")))))
                return u;
        return null;
    }

    private Object auth(Req r) {
        JsonObject b = r.json();
        if (r.is("POST", "auth/guest")) {
            String code = str(b, "passcode") == null ? "" : str(b, "passcode").trim();
            JsonObject ge = null;
            if (code.isEmpty()) {
                if (st.guestPasscodeRequired)
                    throw new ApiError(422, "Please enter the passcode you were given.");
                ge = st.guestExperience(num(st.config, "default_guest_experience_id", 1));
            } else {
                for (JsonElement e : st.config.getAsJsonArray("guest_experiences"))
                    if (code.equalsIgnoreCase(str(e.getAsJsonObject(), "passcode")))
                        ge = e.getAsJsonObject();
                if (ge == null)
                    throw new ApiError(422, "That passcode is not valid.");
            }
            String token = "guest-" + id(ge) + "-" + java.util.UUID.randomUUID().toString().substring(0, 8);
            JsonObject g = newGuest(ge, token);
            g.addProperty("device_token", str(b, "device_token"));
            return obj("user", st.selfJson(g, token));
        }
        if (r.is("POST", "auth")) {
            JsonObject u = findUser(null, str(b, "email"));
            if (u == null || !bool(u, "is_active") || str(u, "password") == null || !str(u, "password").equals(str(b, "password")))
                throw new ApiError(422, "Wrong email or password.");
            return obj("user", st.selfJson(u, st.newSession(u)));
        }
        if (r.is("POST", "auth/password"))
            return obj("message", "If that address belongs to an account, a reset link is on its way.");
        if (r.is("POST", "auth/login_with_social")) {
            JsonObject u = findUser(str(b, "id"), str(b, "email"));
            if (u == null || !bool(u, "is_active"))
                return obj("user", obj("is_active", false));
            // the social picture URL points off this machine: users keep the replacement's own avatar
            return obj("user", st.selfJson(u, st.newSession(u)));
        }
        if (r.is("POST", "auth/sign_up")) {
            JsonObject in = b.has("user") && b.get("user").isJsonObject() ? b.getAsJsonObject("user") : b;
            String code = str(in, "token");
            if (code == null || !code.trim().equalsIgnoreCase(str(st.config, "community_passcode")))
                throw new ApiError(422, "That community passcode is not valid.");
            JsonObject u = findUser(str(in, "id"), str(in, "email"));
            if (u != null && bool(u, "is_active"))
                throw new ApiError(409, "An account with this email already exists. Please sign in.");
            if (u == null) {
                u = obj("id", st.newId(), "user_type", "resident", "is_searchable", true, "shows_phone", false, "shows_email", false, "shows_address", false);
                st.users.put(id(u), u);
            }
            for (String k : new String[]{"email", "first_name", "last_name"})
                if (str(in, k) != null)
                    u.addProperty(k, str(in, k));
            if (str(in, "id") != null)
                u.addProperty("facebook_id", str(in, "id"));
            u.addProperty("is_active", true);
            u.addProperty("must_change_password", false);
            return obj("user", st.selfJson(u, st.newSession(u)));
        }
        if (r.is("DELETE", "auth")) {
            String token = r.bearer();
            if (token != null) {
                st.sessions.remove(token);
                st.revoked.add(token);
            }
            return obj("message", "Signed out");
        }
        throw new ApiError(404, "Unknown endpoint");
    }

    private Object profile(Req r) {
        if (r.is("PUT", "profile/password")) {
            JsonObject me = member(r);
            String pw = str(r.json(), "password");
            if (pw == null || pw.length() < 5)
                throw new ApiError(422, "The password must have at least 5 characters.");
            me.addProperty("password", pw);
            me.addProperty("must_change_password", false);
            return obj("message", "Password changed");
        }
        if (r.is("PUT", "profiles")) {
            JsonObject me = member(r);
            JsonObject in = r.json().has("user") ? r.json().getAsJsonObject("user") : r.json();
            for (String k : new String[]{"first_name", "last_name"})
                if (str(in, k) != null && str(in, k).trim().length() < 2)
                    throw new ApiError(422, "Names need at least 2 characters.");
            for (String k : new String[]{"first_name", "last_name", "picture", "phone", "address", "is_searchable", "shows_phone", "shows_email", "shows_address"})
                if (in.has(k) && !in.get(k).isJsonNull())
                    me.add(k, in.get(k));
            return obj("user", st.selfJson(me, r.bearer()));
        }
        if (r.is("POST", "profiles/add_payment_method")) {
            JsonObject me = member(r);
            String source = str(r.json(), "source");
            if (source == null || source.isEmpty())
                throw new ApiError(422, "No payment method was given.");
            st.cards.put(id(me), source);
            return obj("message", "Payment method added");
        }
        if (r.is("POST", "profiles/ephemeral_keys")) {
            JsonObject me = member(r);
            // The key is made up here rather than issued by Stripe, so its ek_test_ secret and the
            // cus_ id built from the user id are unknown to Stripe's API. Only the shape of
            // Stripe's ephemeral key object is kept, with a one-hour expiry and livemode false.
            return obj("id", "ephkey_" + st.newId(), "object", "ephemeral_key", "secret", "ek_test_" + java.util.UUID.randomUUID().toString().replace("-", ""),
                    "created", System.currentTimeMillis() / 1000, "expires", System.currentTimeMillis() / 1000 + 3600, "livemode", false,
                    "associated_objects", arr(Collections.singletonList(obj("type", "customer", "id", "cus_" + id(me)))));
        }
        if (r.is("POST", "profile/credit_cards/sync")) {
            JsonObject me = me(r);
            return obj("has_card", st.cards.containsKey(id(me)));
        }
        throw new ApiError(404, "Unknown endpoint");
    }

    // ---- neighbours ----

    private Object users(Req r) {
        JsonObject me = me(r);
        if (r.is("GET", "users")) {
            String q = r.query.get("q");
            List<JsonObject> list = new ArrayList<>();
            List<JsonObject> booked = new ArrayList<>();
            if (r.query.containsKey("occurrence_id") || r.query.containsKey("event_id")) {
                JsonObject occ = st.occurrences.get(parse(r.query.get("occurrence_id")));
                JsonObject ev = occ != null ? st.events.get(num(occ, "event_id", 0)) : st.events.get(parse(r.query.get("event_id")));
                if (ev != null)
                    booked = st.bookingsOf(id(ev), occ != null ? id(occ) : null);
            }
            for (JsonObject u : st.users.values()) {
                if (id(u) == id(me) || !st.isPerson(u))
                    continue;
                boolean followed = st.isFollowing(id(me), id(u));
                if (q == null) {
                    if (bool(u, "is_searchable") || followed)
                        list.add(st.followingUserJson(u, me));
                    continue;
                }
                String needle = q.trim().toLowerCase(Locale.ENGLISH);
                boolean taken = false;
                for (JsonObject bk : booked)
                    taken |= State.holds(bk, id(u));
                if (bool(u, "is_searchable") && !taken && st.name(u).toLowerCase(Locale.ENGLISH).contains(needle))
                    list.add(st.followingUserJson(u, me));
            }
            return obj("users", arr(list));
        }
        if (r.is("GET", "users/{id}")) {
            JsonObject u = st.users.get(r.pint("id"));
            if (u == null || bool(u, "is_guest"))
                throw new ApiError(404, "This neighbour was not found.");
            return obj("user", st.otherJson(u, me));
        }
        if (r.is("POST", "users/{id}/toggle_following")) {
            JsonObject u = st.users.get(r.pint("id"));
            if (u == null || !st.isPerson(u))
                throw new ApiError(404, "This neighbour was not found.");
            if (bool(me, "is_guest"))
                throw new ApiError(403, "Please sign in as a resident to follow neighbours.");
            if (id(u) == id(me))
                throw new ApiError(422, "You can't follow yourself.");
            String edge = id(me) + ">" + id(u);
            boolean now = !st.follows.remove(edge);
            if (now)
                st.follows.add(edge);
            return obj("is_followed", now, "followers", st.followers(id(u)),
                    "message", (now ? "You follow " : "You no longer follow ") + st.name(u));
        }
        throw new ApiError(404, "Unknown endpoint");
    }

    private static int parse(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- places, clubs, menus ----

    private JsonObject place(Req r, String kind) {
        JsonObject p = st.places.get(r.pint("id"));
        if (p == null || !kind.equals(str(p, "kind")))
            throw new ApiError(404, ("club".equals(kind) ? "This club" : "This place") + " was not found.");
        return p;
    }

    private Object places(Req r) {
        JsonObject me = me(r);
        if (r.is("GET", "places") || r.is("GET", "clubs")) {
            String kind = r.segs[0].equals("clubs") ? "club" : "place";
            boolean near = r.query.containsKey("distance");
            double lat = near && r.query.containsKey("lat") ? Double.parseDouble(r.query.get("lat")) : Double.NaN;
            double lng = near && r.query.containsKey("lng") ? Double.parseDouble(r.query.get("lng")) : Double.NaN;
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : st.places.values()) {
                if (!kind.equals(str(p, "kind")))
                    continue;
                JsonObject o = st.placeJson(p, me, true);
                if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                    double d = State.distance(lat, lng, p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble());
                    if (d > Integer.parseInt(r.query.get("distance")))
                        continue;
                    o.addProperty("distance", Math.round(d));
                }
                list.add(o);
            }
            return obj(kind.equals("club") ? "clubs" : "places", arr(list));
        }
        if (r.is("GET", "places/{id}"))
            return obj("place", st.placeJson(place(r, "place"), me, true));
        if (r.is("GET", "clubs/{id}"))
            return obj("club", st.placeJson(place(r, "club"), me, true));
        if (r.is("POST", "places/{id}/toggle_reservation")) {
            JsonObject p = place(r, "place");
            String key = id(me) + ":" + id(p);
            st.placeFlags.put(key, !Boolean.TRUE.equals(st.placeFlags.get(key)));
            return obj("place", st.placeJson(p, me, true));
        }
        if (r.is("POST", "clubs/{id}/membership") || r.is("DELETE", "clubs/{id}/membership")) {
            JsonObject p = place(r, "club");
            if (bool(me, "is_guest"))
                throw new ApiError(403, "Please sign in as a resident to join clubs.");
            String key = id(me) + ":" + id(p);
            if (r.method.equals("POST")) {
                if (st.memberships.containsKey(key))
                    throw new ApiError(409, "You already asked to join " + str(p, "name") + ".");
                st.memberships.put(key, bool(p, "auto_approve") ? "active" : "pending");
            } else if (st.memberships.remove(key) == null) {
                throw new ApiError(404, "You are not a member of " + str(p, "name") + ".");
            }
            return obj("club", st.placeJson(p, me, true));
        }
        if (r.is("GET", "places/{id}/reservations/{date}/timetable")) {
            JsonObject p = place(r, "place");
            LocalDate day = date(r.p.get("date"));
            JsonArray slots = new JsonArray();
            DateTimeFormatter f = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);
            for (String t : st.slots(p, day)) {
                LocalTime from = LocalTime.parse(t);
                JsonObject b = st.slotBooking(id(p), day.toString(), t);
                JsonObject s = obj("time", t, "desc", f.format(from) + " - " + f.format(from.plusMinutes(num(p, "slot_minutes", 60))),
                        "state", b == null ? "available" : "booked");
                if (b != null && num(b, "user_id", 0) == id(me))
                    s.add("reservation", st.reservationJson(b));
                slots.add(s);
            }
            return obj("date", day.toString(), "place_id", id(p), "time_slots", slots);
        }
        if (r.is("POST", "places/{id}/reservations/{date}/{time}") || r.is("DELETE", "places/{id}/reservations/{date}/{time}")) {
            JsonObject p = place(r, "place");
            LocalDate day = date(r.p.get("date"));
            String time = r.p.get("time");
            JsonObject b = st.slotBooking(id(p), day.toString(), time);
            if (r.method.equals("DELETE")) {
                if (b == null || num(b, "user_id", 0) != id(me))
                    throw new ApiError(404, "You have no reservation at " + time + " on " + day + ".");
                st.slotBookings.remove(b);
                return obj("message", "Reservation canceled", "reservation", st.reservationJson(b));
            }
            if (!st.slots(p, day).contains(time))
                throw new ApiError(422, str(p, "name") + " has no slot at " + time + " on " + day + ".");
            if (day.isBefore(st.today))
                throw new ApiError(422, "That day is over.");
            if (b != null)
                throw new ApiError(409, "This time slot was just booked by someone else.");
            b = obj("id", st.newId(), "place_id", id(p), "user_id", id(me), "date", day.toString(), "time", time,
                    "state", bool(p, "auto_approve") ? "approved" : "pending");
            st.slotBookings.add(b);
            return obj("reservation", st.reservationJson(b));
        }
        if (r.is("GET", "menus")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject m : st.menus.values())
                list.add(copy(m, "id", "title", "type", "icon"));
            return obj("menus", arr(list));
        }
        if (r.is("GET", "menus/{id}")) {
            JsonObject m = st.menus.get(r.pint("id"));
            if (m == null)
                throw new ApiError(404, "This menu was not found.");
            List<JsonObject> items = new ArrayList<>();
            for (String k : new String[]{"places", "clubs", "events"})
                if (m.has(k))
                    for (JsonElement e : m.getAsJsonArray(k))
                        items.add(k.equals("events") ? st.eventJson(st.events.get(e.getAsInt()), me, true) : st.placeJson(st.places.get(e.getAsInt()), me, true));
            JsonObject o = copy(m, "id", "title", "type", "icon");
            o.add("items", arr(items));
            return obj("menu", o);
        }
        throw new ApiError(404, "Unknown endpoint");
    }

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s);
        } catch (RuntimeException e) {
            throw new ApiError(422, "Dates are written yyyy-MM-dd, not " + s + ".");
        }
    }

    // ---- events ----

    private Object events(Req r) {
        JsonObject me = me(r);
        LocalDate to = st.today.plusDays(State.FEED_DAYS);
        if (r.segs.length == 2 && r.method.equals("GET") && !r.segs[1].matches("\\d+"))
            return obj("events", arr(eventList(r, me, r.segs[1], to)));
        if (r.is("GET", "events"))
            return obj("events", arr(eventList(r, me, "", to)));
        if (r.is("GET", "events/{id}"))
            return event(me, event(r));
        if (r.is("POST", "events/{id}/reservation"))
            return reserve(r, me);
        if (r.is("DELETE", "events/{id}/reservation")) {
            JsonObject occ = st.occurrences.get(r.pint("id"));
            JsonObject ev = occ != null ? st.events.get(num(occ, "event_id", 0)) : event(r);
            boolean any = false;
            for (Iterator<JsonObject> it = st.bookings.iterator(); it.hasNext(); ) {
                JsonObject b = it.next();
                if (num(b, "event_id", 0) != id(ev) || (occ != null && num(b, "occurrence_id", 0) != id(occ)) || !State.holds(b, id(me)))
                    continue;
                any = true;
                if (num(b, "user_id", 0) == id(me)) {
                    it.remove();
                } else {
                    // The caller was someone else's guest: only their own seat is given back.
                    JsonArray guests = new JsonArray();
                    for (JsonElement g : b.getAsJsonArray("guest_ids"))
                        if (g.getAsInt() != id(me))
                            guests.add(g);
                    b.add("guest_ids", guests);
                    b.addProperty("seats", num(b, "seats", 1) - 1);
                }
            }
            if (!any)
                throw new ApiError(404, "You have no reservation for " + str(ev, "name") + ".");
            return event(me, ev);
        }
        if (r.is("PUT", "events/{id}/claim")) {
            JsonObject ev = event(r);
            if (!"offer".equals(str(ev, "category")))
                throw new ApiError(422, str(ev, "name") + " is not an offer.");
            if (bool(me, "is_guest"))
                throw new ApiError(403, "Please sign in as a resident to claim offers.");
            st.relation(id(me), id(ev)).addProperty("is_claimed", true);
            return event(me, ev);
        }
        if (r.is("POST", "events/{id}/subscription") || r.is("DELETE", "events/{id}/subscription")) {
            JsonObject ev = event(r);
            JsonObject rel = st.relation(id(me), id(ev));
            if (r.method.equals("DELETE")) {
                rel.addProperty("subscription_status", "");
            } else {
                String status = r.query.containsKey("status") ? r.query.get("status") : "active";
                if (!status.equals("active") && !status.equals("interested"))
                    throw new ApiError(422, "Unknown subscription status " + status + ".");
                if (status.equals("active") && bool(ev, "subscription_approval"))
                    status = "pending";
                rel.addProperty("subscription_status", status);
            }
            return event(me, ev);
        }
        if (r.is("POST", "events/{id}/toggle_following") || r.is("POST", "events/{id}/toggle_saved")) {
            JsonObject ev = event(r);
            String key = r.segs[2].equals("toggle_saved") ? "is_saved" : "is_following";
            JsonObject rel = st.relation(id(me), id(ev));
            rel.addProperty(key, !bool(rel, key));
            return event(me, ev);
        }
        throw new ApiError(404, "Unknown endpoint");
    }

    private JsonObject event(Req r) {
        JsonObject ev = st.events.get(r.pint("id"));
        if (ev == null)
            throw new ApiError(404, "This event was not found.");
        return ev;
    }

    private JsonObject event(JsonObject me, JsonObject ev) {
        return obj("event", st.eventJson(ev, me, true));
    }

    /** The event lists: mine (feed), "" (for you), following, reserved, programming, all, dining, fitness, list. */
    private List<JsonObject> eventList(Req r, JsonObject me, String which, LocalDate to) {
        LocalDate from = st.today;
        String category = r.query.get("category");
        String q = r.query.get("q");
        if (which.equals("list")) {
            JsonObject sb = st.buttons.get(parse(r.query.get("smart_button_id")));
            if (category == null && sb != null)
                category = str(sb, "category");
            if (r.query.containsKey("start_date"))
                from = date(r.query.get("start_date"));
            to = r.query.containsKey("end_date") ? date(r.query.get("end_date")) : from.plusDays(60);
        } else if (which.equals("dining") || which.equals("fitness")) {
            category = "recurring." + which;
        } else if (!which.equals("mine") && !which.equals("") && !which.equals("following") && !which.equals("reserved")
                && !which.equals("programming") && !which.equals("all")) {
            throw new ApiError(404, "Unknown event list " + which + ".");
        }
        // Events of a guest experience show only to its guests, or in the feed asked for that experience.
        String ge = which.equals("mine") ? r.query.get("guest_experience_id") : null;
        if (ge == null && me.has("guest_experience_id"))
            ge = str(me, "guest_experience_id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject e : st.events.values()) {
            JsonObject rel = st.relationshipJson(e, null, me);
            String cat = str(e, "category");
            boolean keep;
            switch (which) {
                case "": keep = !bool(rel, "is_reserved") && !cat.equals("alert"); break;
                case "following": keep = rel.has("recommended_by"); break;
                case "reserved": keep = bool(rel, "is_reserved") || bool(rel, "is_saved"); break;
                case "programming": keep = !cat.equals("alert") && !cat.equals("offer"); break;
                default: keep = true;
            }
            keep &= !e.has("guest_experience_id") || str(e, "guest_experience_id").equals(ge);
            keep &= category == null || category.isEmpty() || category.equals(cat);
            keep &= q == null || q.trim().isEmpty() || (str(e, "name") + " " + str(e, "sub_title")).toLowerCase(Locale.ENGLISH).contains(q.trim().toLowerCase(Locale.ENGLISH));
            if (keep && st.upcoming(e, from, to))
                list.add(which.equals("mine") ? st.feedItem(e, me) : st.eventJson(e, me, true));
        }
        if (which.equals("mine")) {
            list.addAll(st.reservationFeedItems(me));
            for (JsonObject v : st.visits)
                if (num(v, "user_id", 0) == id(me) && v.has("alert"))
                    list.add(v.getAsJsonObject("alert"));
        }
        list.sort((a, b) -> (str(a, "date") + str(a, "open_time_local")).compareTo(str(b, "date") + str(b, "open_time_local")));
        return list;
    }

    private Object reserve(Req r, JsonObject me) {
        JsonObject occ = st.occurrences.get(r.pint("id"));
        JsonObject ev = occ != null ? st.events.get(num(occ, "event_id", 0)) : event(r);
        if (!bool(ev, "is_reservation"))
            throw new ApiError(422, str(ev, "name") + " needs no reservation.");
        if (occ == null && ev.has("recurrence"))
            throw new ApiError(422, "Please pick a date of " + str(ev, "name") + ".");
        for (JsonObject b : st.bookingsOf(id(ev), occ == null ? null : id(occ)))
            if (State.holds(b, id(me)))
                throw new ApiError(409, "You already have a reservation for " + str(ev, "name") + ".");
        JsonObject body = r.json();
        JsonArray guests = new JsonArray();
        if (body.has("guest_ids"))
            for (JsonElement g : body.getAsJsonArray("guest_ids")) {
                JsonObject u = st.users.get(parse(g.getAsString()));
                if (u == null || !st.isPerson(u) || id(u) == id(me))
                    throw new ApiError(422, "Guest " + g.getAsString() + " is not a neighbour.");
                guests.add(id(u));
            }
        int spots = 0;
        if (body.has("spots") && body.get("spots").isJsonObject())
            for (Map.Entry<String, JsonElement> s : body.getAsJsonObject("spots").entrySet())
                spots += Math.max(0, s.getValue().getAsInt());
        int seats = Math.max(1, spots) + guests.size();
        int left = st.left(ev, occ);
        if (seats > left)
            throw new ApiError(422, left == 0 ? str(ev, "name") + " is fully reserved." : "Only " + left + " spots are left for " + str(ev, "name") + ".");
        JsonObject b = obj("id", st.newId(), "user_id", id(me), "event_id", id(ev), "guest_ids", guests, "seats", seats,
                "spots", body.has("spots") ? body.get("spots") : new JsonObject(), "is_paid", bool(ev, "is_payment"));
        if (occ != null)
            b.addProperty("occurrence_id", id(occ));
        st.bookings.add(b);
        return event(me, ev);
    }

    // ---- smart buttons and payments ----

    private Object buttons(Req r) {
        JsonObject me = me(r);
        if (r.is("GET", "smart_buttons")) {
            String scope = r.query.get("scope") == null ? "feed" : r.query.get("scope");
            String oid = r.query.get("scope_object_id");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject b : st.buttons.values())
                if (scope.equals(str(b, "scope")) && (!b.has("scope_object_id") || str(b, "scope_object_id").equals(oid)))
                    list.add(st.buttonJson(b, me));
            list.addAll(stateButtons(me, scope, parse(oid)));
            return obj("smart_buttons", arr(list));
        }
        if (r.is("POST", "smart_buttons/run/{action}"))
            return run(r, me, r.p.get("action"));
        if (r.is("POST", "payments")) {
            JsonObject sb = st.buttons.get(parse(str(r.json(), "smart_button_id")));
            if (sb == null || !"smart-button:payment".equals(str(sb, "type")))
                throw new ApiError(404, "There is nothing to pay for this button.");
            if (!st.cards.containsKey(id(me)))
                throw new ApiError(402, "No card on file. Please add a payment method in Settings.");
            // No charge is made through Stripe. The payment is recorded as succeeded straight
            // away, with the button's amount and whatever source string add_payment_method stored.
            // Any non-empty source, valid or not, therefore pays.
            JsonObject pay = obj("id", st.newId(), "user_id", id(me), "smart_button_id", id(sb), "amount", Integer.parseInt(str(sb, "amount")),
                    "source", st.cards.get(id(me)), "status", "succeeded");
            st.payments.add(pay);
            return obj("payment", copy(pay, "id", "amount", "status"));
        }
        throw new ApiError(404, "Unknown endpoint");
    }

    /** Action buttons that follow the caller's state on a detail screen (reserve or cancel, enroll, join or leave...). */
    private List<JsonObject> stateButtons(JsonObject me, String scope, int oid) {
        List<JsonObject> list = new ArrayList<>();
        int base = 90000 + oid * 10;
        if (scope.equals("event") && st.events.containsKey(oid)) {
            JsonObject ev = st.events.get(oid);
            JsonObject rel = st.relationshipJson(ev, null, me);
            if (ev.has("recurrence")) {
                String s = str(rel, "subscription_status");
                if (s.equals("active") || s.equals("pending"))
                    list.add(State.action(base + 1, "Leave", "event:interested:cancel"));
                else {
                    list.add(State.action(base + 1, "Enroll", "event:enroll"));
                    list.add(s.equals("interested") ? State.action(base + 2, "Not interested", "event:interested:cancel")
                            : State.action(base + 2, "Interested", "event:interested"));
                }
            } else if (bool(ev, "is_reservation") || ev.has("browser_url")) {
                list.add(bool(rel, "is_reserved") ? State.action(base + 1, "Cancel reservation", "event:reserve:cancel")
                        : State.action(base + 1, bool(ev, "is_reservation") ? "Reserve" : "Get tickets", "event:reserve"));
            }
            list.add(State.action(base + 3, "Add to calendar", "event:calendar"));
            if (ev.has("place_id"))
                list.add(State.action(base + 4, "Directions", "event:directions"));
        } else if ((scope.equals("place") || scope.equals("club")) && st.places.containsKey(oid)) {
            JsonObject p = st.places.get(oid);
            if (scope.equals("club")) {
                list.add(st.memberships.containsKey(id(me) + ":" + oid) ? State.action(base + 1, "Leave club", "club:enroll:cancel")
                        : State.action(base + 1, "Join club", "club:enroll"));
            } else if (num(p, "slot_minutes", 0) > 0) {
                list.add(State.action(base + 1, "Reserve", "place:reserve"));
                JsonObject res = new JsonObject();
                res.addProperty("id", base + 2);
                res.addProperty("title", "Book a time slot");
                res.addProperty("type", "smart-button:place-reservation");
                res.addProperty("place_id", String.valueOf(oid));
                list.add(res);
            }
            list.add(State.action(base + 3, "Directions", "event:directions"));
        }
        return list;
    }

    private JsonObject run(Req r, JsonObject me, String action) {
        String text = str(r.json(), "text");
        JsonArray articles = st.config.getAsJsonArray("help_articles");
        if (action.equals("model-home:access-code")) {
            JsonObject code = st.accessCodes.get(id(me));
            if (code == null || LocalDateTime.parse(str(code, "until")).isBefore(LocalDateTime.now())) {
                code = obj("code", String.valueOf(st.nextAccessCode++), "until",
                        LocalDateTime.now().plusHours(num(st.config, "access_code_hours", 4)).withSecond(0).withNano(0).toString());
                st.accessCodes.put(id(me), code);
            }
            String until = LocalDateTime.parse(str(code, "until")).format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH));
            JsonObject leave = State.action(st.newId(), "I'm leaving", "model-home:leave");
            leave.addProperty("type", "smart-button:server-action");
            leave.add("params", new JsonObject());
            return obj("ui_title", "Model home access", "html_content", "<h2>Your access code</h2><p style=\"font-size:32px\"><b>" + str(code, "code")
                    + "</b></p><p>Type it on the keypad at the front door. It works until " + until + ".</p>", "smart_buttons", arr(Collections.singletonList(leave)));
        }
        if (action.equals("model-home:leave")) {
            JsonObject code = st.accessCodes.remove(id(me));
            return obj("ui_title", "Model home access", "html_content", code == null ? "<p>You have no active access code.</p>"
                    : "<p>Thanks for visiting! Code <b>" + str(code, "code") + "</b> no longer opens the door.</p>", "smart_buttons", new JsonArray());
        }
        if (action.equals("help:home") || action.equals("help:search")) {
            List<JsonObject> items = new ArrayList<>();
            String needle = text == null ? "" : text.trim().toLowerCase(Locale.ENGLISH);
            for (int i = 0; i < articles.size(); i++) {
                JsonObject a = articles.get(i).getAsJsonObject();
                if (!needle.isEmpty() && !(str(a, "title") + " " + str(a, "body")).toLowerCase(Locale.ENGLISH).contains(needle))
                    continue;
                JsonObject open = State.action(st.newId(), str(a, "title"), "help:article:" + i);
                open.addProperty("type", "smart-button:server-action");
                items.add(obj("text", str(a, "title"), "smart_button", open));
            }
            if (items.isEmpty())
                items.add(obj("text", "No article matches \"" + text + "\". Try another word."));
            JsonObject search = State.action(st.newId(), "Search", "help:search");
            search.addProperty("type", "smart-button:server-action");
            search.add("params", obj("text", null));
            return obj("ui_title", needle.isEmpty() ? "Help center" : "Results for \"" + text.trim() + "\"", "input_placeholder", "Search help articles",
                    "items", arr(items), "smart_button", search);
        }
        if (action.startsWith("help:article:")) {
            int i = parse(action.substring(13));
            if (i < 0 || i >= articles.size())
                throw new ApiError(404, "This article was not found.");
            JsonObject a = articles.get(i).getAsJsonObject();
            JsonObject back = State.action(st.newId(), "All articles", "help:home");
            back.addProperty("type", "smart-button:server-action");
            return obj("ui_title", str(a, "title"), "items", arr(java.util.Arrays.asList(obj("text", str(a, "body")), obj("text", "More help", "smart_button", back))));
        }
        throw new ApiError(404, "Unknown action " + action + ".");
    }

    // ---- user requests (chats) ----

    private JsonObject request(Req r, JsonObject me) {
        JsonObject req = st.requests.get(r.pint("id"));
        if (req == null || num(req, "user_id", 0) != id(me))
            throw new ApiError(404, "This request was not found.");
        return req;
    }

    private Object requests(Req r) {
        JsonObject me = me(r);
        if (r.is("GET", "user_requests")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject req : st.requests.values()) {
                if (num(req, "user_id", 0) != id(me))
                    continue;
                JsonObject sb = st.buttons.get(num(req, "smart_button_id", 0));
                JsonObject o = copy(req, "id", "title", "status", "created_at", "type");
                o.add("user_button", obj("id", id(sb), "type", str(req, "type"), "title", str(req, "title"), "user_request", obj("id", id(req)),
                        "is_respondable", bool(sb, "is_respondable"), "show_back", true));
                JsonArray msgs = req.getAsJsonArray("messages");
                if (msgs.size() > 0)
                    o.add("last_message", msgs.get(msgs.size() - 1));
                list.add(0, o);
            }
            return obj("user_requests", arr(list));
        }
        if (r.is("POST", "user_requests")) {
            JsonObject sb = st.buttons.get(parse(str(r.json(), "smart_button_id")));
            if (sb == null)
                throw new ApiError(404, "This button is not available.");
            JsonObject req = obj("id", st.newId(), "user_id", id(me), "smart_button_id", id(sb), "type", str(sb, "type"), "title", str(sb, "title"),
                    "status", "open", "created_at", LocalDateTime.now().withNano(0).toString(), "messages", new JsonArray(), "answers", new JsonArray());
            st.requests.put(id(req), req);
            String prompt = str(sb, "prompt");
            if (sb.has("fields"))
                prompt = "Please answer a few questions. " + sb.getAsJsonArray("fields").get(0).getAsString();
            st.addMessage(req, "admin", prompt != null ? prompt : "How can we help with \"" + str(sb, "title") + "\"?", null);
            if (sb.has("chat_buttons"))
                for (JsonElement c : sb.getAsJsonArray("chat_buttons"))
                    st.addMessage(req, "admin", null, st.buttonMessage(st.buttons.get(c.getAsInt()), me));
            if (sb.has("follow_up"))
                req.addProperty("pending", str(sb, "follow_up"));
            return st.chatJson(req, sb.has("follow_up"));
        }
        if (r.is("GET", "user_requests/{id}")) {
            JsonObject req = request(r, me);
            if (req.has("pending")) {
                st.addMessage(req, "admin", str(req, "pending"), null);
                req.remove("pending");
            }
            return st.chatJson(req, false);
        }
        if (r.is("PUT", "user_requests/{id}")) {
            JsonObject req = request(r, me);
            JsonObject sb = st.buttons.get(parse(str(r.json(), "smart_button_id")));
            if (sb == null)
                throw new ApiError(404, "This button is not available.");
            if (!"open".equals(str(req, "status")))
                throw new ApiError(409, "This request is " + str(req, "status") + ".");
            st.addMessage(req, "user", str(sb, "title"), null);
            if ("user-request:cancel".equals(str(sb, "action"))) {
                req.addProperty("status", "cancelled");
                st.addMessage(req, "admin", "Your request has been cancelled.", null);
            } else {
                st.addMessage(req, "admin", str(sb, "reply") != null ? str(sb, "reply") : "Noted: " + str(sb, "title") + ".", null);
                if (str(sb, "reply") != null)
                    req.addProperty("status", "done");
            }
            return st.chatJson(req, true);
        }
        if (r.is("POST", "user_requests/{id}/messages")) {
            JsonObject req = request(r, me);
            JsonObject body = r.json();
            if (body.has("coords") && body.get("coords").isJsonObject()) {
                JsonObject c = body.getAsJsonObject("coords");
                double lat = c.get("lat").getAsDouble(), lng = c.get("lng").getAsDouble();
                JsonObject coords = obj("lat", lat, "lng", lng, "accuracy", c.has("accuracy") ? c.get("accuracy").getAsDouble() : 0d);
                st.addMessage(req, "user", null, obj("coords", coords));
                JsonObject nearest = null;
                double best = Double.MAX_VALUE;
                for (JsonObject p : st.places.values()) {
                    double d = State.distance(lat, lng, p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble());
                    if (d < best) {
                        best = d;
                        nearest = p;
                    }
                }
                st.addMessage(req, "admin", "Thanks, we have your location" + (nearest == null ? "." : ", " + Math.round(best) + " m from " + str(nearest, "name") + "."), null);
            } else {
                String text = str(body, "text");
                if (text == null || text.trim().isEmpty())
                    throw new ApiError(422, "The message is empty.");
                if (!"open".equals(str(req, "status")))
                    throw new ApiError(409, "This request is " + str(req, "status") + ".");
                st.addMessage(req, "user", text.trim(), null);
                answer(req, me, text.trim());
            }
            return st.chatJson(req, false);
        }
        if (r.is("POST", "user_requests/{id}/uploads")) {
            JsonObject req = request(r, me);
            String path = "uploads/" + id(req) + "-" + st.newId() + ".png";
            st.files.put(path, r.body);
            st.addMessage(req, "user", null, obj("upload", obj("previewurl", st.base + path, "url", st.base + path, "size", r.body.length)));
            st.addMessage(req, "admin", "Thanks, we received your photo.", null);
            return st.chatJson(req, false);
        }
        throw new ApiError(404, "Unknown endpoint");
    }

    /** The admin side's answer to a typed message: next form question, search results, or an acknowledgement. */
    private void answer(JsonObject req, JsonObject me, String text) {
        JsonObject sb = st.buttons.get(num(req, "smart_button_id", 0));
        if (sb.has("fields")) {
            JsonArray fields = sb.getAsJsonArray("fields"), answers = req.getAsJsonArray("answers");
            answers.add(text);
            if (answers.size() < fields.size()) {
                st.addMessage(req, "admin", fields.get(answers.size()).getAsString(), null);
            } else {
                StringBuilder sum = new StringBuilder("Thanks, your request is submitted:");
                for (int i = 0; i < fields.size(); i++)
                    sum.append("\n").append(fields.get(i).getAsString()).append(" ").append(answers.get(i).getAsString());
                st.addMessage(req, "admin", sum.toString(), null);
                req.addProperty("status", "submitted");
            }
        } else if ("smart-button:search".equals(str(sb, "type"))) {
            String needle = text.toLowerCase(Locale.ENGLISH);
            int found = 0;
            for (JsonObject p : st.places.values())
                if (str(p, "name").toLowerCase(Locale.ENGLISH).contains(needle)) {
                    boolean club = "club".equals(str(p, "kind"));
                    JsonObject b = obj("id", st.newId(), "title", str(p, "name"), "type", club ? "smart-button:club" : "smart-button:place",
                            club ? "club_id" : "place_id", String.valueOf(id(p)));
                    st.addMessage(req, "admin", null, obj("smart_button", b));
                    found++;
                }
            for (JsonObject e : st.events.values())
                if (str(e, "name").toLowerCase(Locale.ENGLISH).contains(needle)) {
                    st.addMessage(req, "admin", null, obj("smart_button", obj("id", st.newId(), "title", str(e, "name"), "type", "smart-button:event", "event_id", id(e))));
                    found++;
                }
            st.addMessage(req, "admin", found == 0 ? "Nothing matches \"" + text + "\"." : found + (found == 1 ? " match" : " matches") + " for \"" + text + "\".", null);
        } else {
            boolean acked = false;
            for (JsonElement m : req.getAsJsonArray("messages"))
                acked |= "ack".equals(str(m.getAsJsonObject(), "kind"));
            if (!acked)
                st.addMessage(req, "admin", "Thanks " + State.nz(str(me, "first_name")) + ", an admin will answer here soon.", obj("kind", "ack"));
        }
    }

    // ---- beacons ----

    private Object beacons(Req r) {
        JsonObject me = me(r);
        if (r.is("GET", "beacons")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject b : st.beacons.values())
                list.add(copy(b, "id", "uuid", "major", "minor", "name", "latitude", "longitude", "radius"));
            return obj("beacons", arr(list));
        }
        JsonObject b = st.beacons.get(r.segs.length > 1 ? parse(r.segs[1]) : -1);
        if (b == null)
            throw new ApiError(404, "This beacon was not found.");
        if (r.is("GET", "beacons/{id}")) {
            JsonObject o = copy(b, "id", "uuid", "major", "minor", "name", "latitude", "longitude", "radius");
            if (b.has("smart_button_id"))
                o.add("smart_button", st.buttonJson(st.buttons.get(num(b, "smart_button_id", 0)), me));
            return obj("beacon", o);
        }
        if (r.is("POST", "beacons/{id}/track")) {
            JsonObject visit = obj("id", st.newId(), "user_id", id(me), "beacon_id", id(b), "at", LocalDateTime.now().withNano(0).toString());
            boolean seenToday = false;
            for (JsonObject v : st.visits)
                seenToday |= num(v, "user_id", 0) == id(me) && num(v, "beacon_id", 0) == id(b) && str(v, "at").startsWith(st.today.toString());
            if (!seenToday && b.has("welcome")) {
                String now = LocalTime.now().withSecond(0).withNano(0).toString();
                visit.add("alert", obj("name", str(b, "name"), "sub_title", str(b, "name"), "sub_text", str(b, "welcome"), "date", LocalDate.now().toString(),
                        "open_time_local", now, "close_time_local", now, "category", "alert", "type", "event", "is_reservation", false,
                        "resources", new JsonArray(), "relationship", obj("is_reserved", false)));
            }
            st.visits.add(visit);
            int count = 0;
            for (JsonObject v : st.visits)
                count += num(v, "user_id", 0) == id(me) && num(v, "beacon_id", 0) == id(b) ? 1 : 0;
            return obj("visits", count);
        }
        throw new ApiError(404, "Unknown endpoint");
    }

    // ---- stored files, uploads and images ----

    private Object files(Req r) {
        String path = String.join("/", r.segs);
        if (r.is("PUT", "storage/{user}/{file}")) {
            st.files.put(path, r.body);
            return obj("url", st.base + path);
        }
        if (r.method.equals("GET") && st.files.containsKey(path)) {
            String type = path.endsWith(".txt") ? "text/plain; charset=utf-8" : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "image/png";
            return new Raw(type, st.files.get(path));
        }
        if (r.method.equals("GET") && r.segs[0].equals("images") && r.segs.length == 2)
            return new Raw("image/png", image(r.segs[1]));
        throw new ApiError(404, "No file at " + path + ".");
    }

    /** A plain picture for an image name: 96x64 in a colour of the name, darker bottom band. */
    private static byte[] image(String name) {
        BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 96; x++)
                img.setRGB(x, y, (y > 44 ? c.darker() : c).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
