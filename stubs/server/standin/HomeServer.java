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
import org.w3c.dom.Document;

/**
 * Stand-in for the property server's announcement service ({@code /ics/WSAdvertisingService.asmx}) that the home
 * and idle screens show, and for the room-controls gateway's commands ({@code /roomcontrols/commands}). The
 * announcements come from the "advertisings" section of {@code hotel.json}; each one's "PerUser" is the number
 * of impressions a guest may see: the views the app reports are kept in memory and counted off per guest (an
 * announcement with "AllImpressions" has no limit). CTA clicks and room-control commands are kept in memory.
 */
public final class HomeServer {

    private final JsonArray advertisings;
    /** Impressions reported (SaveAdvertisingView): guest id and advertising id of each. */
    public final List<String[]> views = Collections.synchronizedList(new ArrayList<>());
    /** CTA clicks reported (SaveAdvertisingAccess): guest id and advertising id of each. */
    public final List<String[]> clicks = Collections.synchronizedList(new ArrayList<>());
    /** Room-control commands as sent. */
    public final List<JsonObject> commands = Collections.synchronizedList(new ArrayList<>());

    private HomeServer(String baseUrl) {
        try (InputStream in = HomeServer.class.getResourceAsStream("hotel.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", baseUrl);
            advertisings = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("advertisings");
        } catch (Exception e) {
            throw new IllegalStateException("hotel.json", e);
        }
    }

    public static HomeServer install(StandInServer s) {
        HomeServer hs = new HomeServer(s.baseUrl());
        s.route("POST", "/ics/WSAdvertisingService.asmx/getUserAdvertisings", call -> {
            JsonElement guest = JsonParser.parseString(call.text()).getAsJsonObject().get("guestId");
            return hs.forGuest(guest == null || guest.isJsonNull() ? "" : guest.getAsString());
        });
        s.route("POST", "/ics/WSAdvertisingService.asmx/SaveAdvertisingView", call -> hs.record(hs.views, call, "AdvertisingId"));
        s.route("POST", "/ics/WSAdvertisingService.asmx/SaveAdvertisingAccess", call -> hs.record(hs.clicks, call, "advertisingId"));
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
            synchronized (views) {
                for (String[] v : views) {
                    if (v[0].equals(guestId) && v[1].equals(ad.get("AdvertisingId").getAsString())) seen++;
                }
            }
            ad.addProperty("PerUser", Math.max(0, ad.get("PerUser").getAsInt() - seen));
            result.add(ad);
        }
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("d", result.toString());
        return StandInServer.Reply.json(wrapper.toString());
    }

    private StandInServer.Reply record(List<String[]> into, StandInServer.Call call, String idTag) {
        Document xml = StoreServer.document(call.text());
        String guest = xml.getElementsByTagName("GuestId").item(0).getTextContent();
        String id = xml.getElementsByTagName(idTag).item(0).getTextContent();
        boolean known = false;
        for (JsonElement e : advertisings) known |= e.getAsJsonObject().get("AdvertisingId").getAsString().equals(id);
        if (known) into.add(new String[] {guest, id});
        return StandInServer.Reply.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><boolean>" + known + "</boolean>");
    }
}
