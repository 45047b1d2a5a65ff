package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the property server's announcement list ({@code /ics/WSAdvertisingService.asmx/getUserAdvertisings})
 * that the home and idle screens show, and for the room-controls gateway's commands ({@code /roomcontrols/commands}).
 * The announcements come from the "advertisings" section of {@code hotel.json}; each one's "PerUser" is the number
 * of impressions a guest may see, counted off by the views the app reported to the guest services stand-in
 * (SaveAdvertisingView); one with "AllImpressions" has no limit. Room-control commands are kept in memory.
 */
public final class HomeServer {

    private final JsonArray advertisings;
    private final GuestServicesServer services;
    /** Room-control commands as sent. */
    public final List<JsonObject> commands = Collections.synchronizedList(new ArrayList<>());

    private HomeServer(String baseUrl, GuestServicesServer services) {
        this.services = services;
        try (InputStream in = HomeServer.class.getResourceAsStream("hotel.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", baseUrl);
            advertisings = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("advertisings");
        } catch (Exception e) {
            throw new IllegalStateException("hotel.json", e);
        }
    }

    public static HomeServer install(StandInServer s, GuestServicesServer services) {
        HomeServer hs = new HomeServer(s.baseUrl(), services);
        s.route("POST", "/ics/WSAdvertisingService.asmx/getUserAdvertisings", call -> {
            JsonElement guest = JsonParser.parseString(call.text()).getAsJsonObject().get("guestId");
            return hs.forGuest(guest == null || guest.isJsonNull() ? "" : guest.getAsString());
        });
        s.route("POST", "/roomcontrols/commands", call -> {
            hs.commands.add(JsonParser.parseString(call.text()).getAsJsonObject());
            return StandInServer.Reply.json("{\"status\":\"sent\"}");
        });
        return hs;
    }

    /** The announcements with the impressions this guest has left ("PerUser"). */
    private StandInServer.Reply forGuest(String guestId) {
        JsonArray result = new JsonArray();
        for (JsonElement e : advertisings) {
            JsonObject ad = e.getAsJsonObject().deepCopy();
            int seen = 0;
            synchronized (services.advertising) {
                for (Map<String, String> v : services.advertising) {
                    if ("SaveAdvertisingView".equals(v.get("call")) && guestId.equals(v.get("GuestId"))
                            && ad.get("AdvertisingId").getAsString().equals(v.get("AdvertisingInfo/Advertising/AdvertisingId"))) seen++;
                }
            }
            ad.addProperty("PerUser", Math.max(0, ad.get("PerUser").getAsInt() - seen));
            result.add(ad);
        }
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("d", result.toString());
        return StandInServer.Reply.json(wrapper.toString());
    }
}
