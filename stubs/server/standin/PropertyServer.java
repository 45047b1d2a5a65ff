/*
 * Answers the app's property-server requests from one JSON tree read from hotel.json when install
 * builds the server; each route reads that tree at request time, so changes made through setting
 * and setPremiumExpireTime show in later answers. Sectioned content is picked by the request's
 * languageId, falling back to the language flagged IsDefault, or to "1" when none is flagged.
 * Guests are found by Sid, or by confirmation number plus a case-insensitive last-name match, and
 * an unknown guest gets an empty record carrying an error message. Image routes drop the first
 * character of a stored colour such as "#3366cc", read the rest as hex and return a generated
 * one-colour PNG.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the hotel's property server (ICS, ASP.NET script services under {@code /ics/}), the brand and
 * property settings documents ({@code /settings/}), its images ({@code /images/}) and the room-controls gateway's
 * device registration ({@code /roomcontrols/auth_requests}). Hotel content comes from {@code hotel.json} beside
 * this class, with "{base}" filled in with this server's address; what the app sends (push-device and
 * room-controls registrations) is kept in memory. ICS answers wrap their JSON text in {@code {"d": "..."}}.
 */
public final class PropertyServer {

    private final JsonObject hotel;
    /** Bodies of RegisterICEPushDevice calls, in order. */
    public final List<JsonObject> pushDevices = Collections.synchronizedList(new ArrayList<>());
    /** Bodies of room-controls auth_requests, in order. */
    public final List<JsonObject> roomControlsRegistrations = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Long> premiumExpireTimes = new ConcurrentHashMap<>();

    private PropertyServer(String baseUrl) {
        try (InputStream in = PropertyServer.class.getResourceAsStream("hotel.json")) {
            String text = new String(readAll(in), StandardCharsets.UTF_8).replace("{base}", baseUrl);
            hotel = JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("hotel.json", e);
        }
    }

    public static PropertyServer install(StandInServer s) {
        PropertyServer ps = new PropertyServer(s.baseUrl());
        s.route("GET", "/settings/{name}.json", call -> {
            JsonElement doc = ps.hotel.getAsJsonObject("settings").get(call.param("name"));
            return doc == null ? StandInServer.Reply.status(404) : StandInServer.Reply.json(doc.toString());
        });
        s.route("POST", "/ics/WSSystemFunction.asmx/getLanguages", call -> d(ps.hotel.get("languages")));
        s.route("POST", "/ics/WSSystemFunction.asmx/getICEDescriptions",
                call -> d(ps.byLanguage("descriptions", body(call))));
        s.route("POST", "/ics/WSSystemFunction.asmx/getHomeInfo", call -> d(ps.byLanguage("homeInfo", body(call))));
        s.route("POST", "/ics/WSSystemFunction.asmx/getHotelInformation", call -> d(ps.hotel.get("hotelInfo")));
        s.route("POST", "/ics/WSSystemFunction.asmx/getUserMainMenus", call -> d(ps.byLanguage("menus", body(call))));
        s.route("POST", "/ics/WSGuestUser.asmx/getGuestUserInfo",
                call -> d(ps.guestInfo(ps.findGuest("Sid", str(body(call), "sid")))));
        s.route("POST", "/ics/WSGuestUser.asmx/getGuestUserInfoByReservation", call -> {
            JsonObject req = body(call);
            JsonObject guest = ps.findGuest("ConfirmationNumber", str(req, "confirmationNumber"));
            boolean nameMatches = guest != null && str(guest, "LastName").equalsIgnoreCase(str(req, "lastName"));
            return d(ps.guestInfo(nameMatches ? guest : null));
        });
        s.route("POST", "/ics/WSGuestUser.asmx/getSidInfo", call -> {
            JsonObject guest = ps.findGuest("Sid", str(body(call), "sid"));
            JsonObject info = new JsonObject();
            info.addProperty("RoomNo", guest == null ? "" : str(guest, "RoomNo"));
            info.addProperty("ErrorMessage", guest == null ? "Unknown SID" : "");
            return d(info);
        });
        s.route("POST", "/ics/WSGuestUser.asmx/getUserAllMessages", call -> d(ps.messages(body(call), true)));
        s.route("POST", "/ics/WSGuestUser.asmx/getUserMessageBank", call -> d(ps.messages(body(call), false)));
        s.route("POST", "/ics/IceService.asmx/RegisterICEPushDevice", call -> {
            JsonObject device = body(call);
            JsonObject answer = new JsonObject();
            boolean valid = !str(device, "deviceId").isEmpty();
            if (valid) ps.pushDevices.add(device);
            answer.addProperty("Success", valid);
            if (!valid) answer.addProperty("Message", "deviceId is missing");
            return d(answer);
        });
        s.route("POST", "/roomcontrols/auth_requests", call -> {
            ps.roomControlsRegistrations.add(body(call));
            return StandInServer.Reply.json("{\"status\":\"registered\"}");
        });
        s.route("GET", "/images/{name}", call -> {
            JsonElement colour = ps.hotel.getAsJsonObject("images").get(call.param("name"));
            if (colour == null) return StandInServer.Reply.status(404);
            return new StandInServer.Reply(200, "image/png", png(Integer.parseInt(colour.getAsString().substring(1), 16)));
        });
        return ps;
    }

    /** The remote settings URL of the property (what the app's settings point at). */
    public static String settingsUrl(StandInServer s) {
        return s.baseUrl() + "/settings/property.json";
    }

    /** Sets one setting of the property's settings document (as the hotel's admin would), e.g. its venue. */
    public PropertyServer setting(String key, String value) {
        hotel.getAsJsonObject("settings").getAsJsonObject("property").addProperty(key, value);
        return this;
    }

    /** Gives a guest premium access until {@code millis} (epoch ms): the server then sends PremiumExpireTime. */
    public void setPremiumExpireTime(String guestUserId, long millis) {
        premiumExpireTimes.put(guestUserId, millis);
    }

    private JsonElement byLanguage(String section, JsonObject request) {
        JsonObject all = hotel.getAsJsonObject(section);
        JsonElement found = all.get(str(request, "languageId"));
        return found != null ? found : all.get(defaultLanguageId());
    }

    private String defaultLanguageId() {
        for (JsonElement l : hotel.getAsJsonArray("languages")) {
            if (l.getAsJsonObject().get("IsDefault").getAsBoolean()) return str(l.getAsJsonObject(), "LanguageId");
        }
        return "1";
    }

    private JsonObject findGuest(String key, String value) {
        for (JsonElement g : hotel.getAsJsonArray("guests")) {
            if (!value.isEmpty() && value.equals(str(g.getAsJsonObject(), key))) return g.getAsJsonObject();
        }
        return null;
    }

    /** The guest record as the ICS sends it; an unknown guest gets an empty one with an error message. */
    private JsonObject guestInfo(JsonObject guest) {
        JsonObject info = new JsonObject();
        if (guest == null) {
            info.addProperty("GuestUserId", "");
            info.addProperty("MessageNumber", 0);
            info.addProperty("PremiumBlocked", false);
            info.addProperty("ReservationId", "");
            info.addProperty("ErrorMessage", "Guest not found");
            return info;
        }
        for (Map.Entry<String, JsonElement> e : guest.entrySet()) {
            if (!e.getKey().equals("Sid") && !e.getKey().equals("LastName")) info.add(e.getKey(), e.getValue());
        }
        Long premium = premiumExpireTimes.get(str(guest, "GuestUserId"));
        if (premium != null) info.addProperty("PremiumExpireTime", "/Date(" + premium + ")/");
        return info;
    }

    /** The guest's own messages and the hotel's messages to everyone, or only the latter (message bank). */
    private JsonArray messages(JsonObject request, boolean withGuestMessages) {
        String guestId = str(request, "guestId");
        String languageId = hotel.getAsJsonObject("descriptions").has(str(request, "languageId"))
                ? str(request, "languageId") : defaultLanguageId();
        JsonArray result = new JsonArray();
        for (JsonElement m : hotel.getAsJsonArray("messages")) {
            JsonObject message = m.getAsJsonObject();
            String to = str(message, "GuestUserId");
            if (!languageId.equals(str(message, "LanguageId"))) continue;
            if (to.isEmpty() || (withGuestMessages && to.equals(guestId) && !guestId.isEmpty())) result.add(message);
        }
        return result;
    }

    private static StandInServer.Reply d(JsonElement payload) {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("d", payload == null ? "" : payload.toString());
        return StandInServer.Reply.json(wrapper.toString());
    }

    private static JsonObject body(StandInServer.Call call) {
        String text = call.text();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A 64x48 PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        int w = 64, h = 48;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(deflated)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", deflated.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
