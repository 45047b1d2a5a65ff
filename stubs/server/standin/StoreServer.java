package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the property server's store services (ICS, under {@code /ics/}): per store type, the store's
 * details, menus, items (by menu or by upsell category), item option sets and upsell categories, the saving of
 * an order (XML), the integrated spa's booking check, the check of a guest's name, room and access code, the
 * SMS providers and the stores' remote-delivery pages. The stores come from the "store" section of
 * {@code hotel.json}; the orders and spa bookings the app makes are kept in memory.
 */
public final class StoreServer {

    /** One saved order: the store type's save call it came in on and the XML as the app sent it. */
    public static final class Order {
        public final String type;
        public final String xml;

        Order(String type, String xml) {
            this.type = type;
            this.xml = xml;
        }

        /** The text of the first element {@code tag}, or null. */
        public String value(String tag) {
            NodeList nodes = document(xml).getElementsByTagName(tag);
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
        }

        /** The texts of every element {@code tag}, in order. */
        public List<String> values(String tag) {
            NodeList nodes = document(xml).getElementsByTagName(tag);
            List<String> values = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) values.add(nodes.item(i).getTextContent());
            return values;
        }

        /** The ItemId of each ordered item (selectedItemData), modifiers left out. */
        public List<String> itemIds() {
            NodeList items = document(xml).getElementsByTagName("selectedItemData");
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < items.getLength(); i++) {
                for (Node n = items.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                    if ("ItemId".equals(n.getNodeName())) ids.add(n.getTextContent());
                }
            }
            return ids;
        }
    }

    /** Per store type: its script service, then its calls for details, menus, items, option sets,
     * upsell categories, category items and the saving of an order. */
    private static final String[][] SERVICES = {
            {"DINING", "WSDiningService.asmx/", "getDiningStoreInfo", "getDiningMenus", "getDiningItems",
                    "getDiningOptionSets", "getDiningCategories", "getDiningCategoryItems", "SaveDiningOrder"},
            {"SPA", "WSSpaService.asmx/", "getSpaStoreInfo", "getSpaMenus", "getSpaItems", "getSpaOptionSets",
                    null, null, "SaveSpaOrder"},
            {"LAUNDRY_VALET", "WSHouseKeeping.asmx/", "getLaundryStoreInfo", "getLaundryMenus", "getLaundryItems",
                    "getLaundryOptionSets", null, null, "SaveLaundryOrder"},
            {"CUSTOM", "WSStoreService.asmx/", "getStoreInfo", "getStoreMenus", "getStoreItems", "getStoreOptionSets",
                    null, null, "SaveStoreOrder"},
            {"REQUEST_ITEM", "WSHouseKeeping.asmx/", "getRequestItemStoreInfo", null, "getRequestItems", null,
                    null, null, "SaveRequestItems"},
    };

    private static final DateTimeFormatter SPA_TIME = DateTimeFormatter.ofPattern("EEE MMM d H:mm:ss yyyy z", Locale.US);
    private static final DateTimeFormatter ICS_TIME = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US);

    private final JsonObject hotel;
    private final JsonObject store;
    private final ZoneId hotelZone;
    /** Orders saved, in order. */
    public final List<Order> orders = Collections.synchronizedList(new ArrayList<>());
    /** Spa bookings: charge code and time (hotel time) to reservation id. */
    private final Map<String, String> spaBookings = new ConcurrentHashMap<>();

    private StoreServer(String baseUrl) {
        try (InputStream in = StoreServer.class.getResourceAsStream("hotel.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            hotel = JsonParser.parseString(out.toString(StandardCharsets.UTF_8).replace("{base}", baseUrl)).getAsJsonObject();
            store = hotel.getAsJsonObject("store");
            hotelZone = ZoneId.of(hotel.getAsJsonObject("hotelInfo").get("TimeZone").getAsString());
        } catch (IOException e) {
            throw new IllegalStateException("hotel.json", e);
        }
    }

    public static StoreServer install(StandInServer s) {
        StoreServer ss = new StoreServer(s.baseUrl());
        for (String[] service : SERVICES) {
            String type = service[0];
            String base = "/ics/" + service[1];
            s.route("POST", base + service[2], call -> d(ss.storeInfo(type, body(call))));
            if (service[3] != null) s.route("POST", base + service[3], call -> d(ss.menus(type, body(call))));
            s.route("POST", base + service[4], call -> d(ss.items(type, body(call))));
            if (service[5] != null) s.route("POST", base + service[5], call -> d(ss.optionSets(type, body(call))));
            if (service[6] != null) s.route("POST", base + service[6], call -> d(ss.categories(type, body(call))));
            if (service[7] != null) s.route("POST", base + service[7], call -> d(ss.categoryItems(type, body(call))));
            s.route("POST", base + service[8], call -> ss.saveOrder(type, call.text()));
        }
        s.route("POST", "/ics/WSSpaService.asmx/CheckActivityAvailabilityInfo", call -> d(ss.checkSpa(body(call))));
        s.route("POST", "/ics/WSGuestUser.asmx/verifyGuestAuthentication", call -> d(ss.verify(body(call))));
        s.route("POST", "/ics/WSGuestUser.asmx/getSMSProviders", call -> d(ss.store.get("smsProviders")));
        s.route("GET", "/ics/store/{storeId}/delivery.json", call -> {
            JsonObject found = ss.findStore(null, call.param("storeId"));
            return found == null || !found.has("delivery") ? StandInServer.Reply.status(404)
                    : StandInServer.Reply.json(found.get("delivery").toString());
        });
        return ss;
    }

    /** The store of a type with the id asked for (any of the type for none); null for no match. */
    private JsonObject findStore(String type, String storeId) {
        for (JsonElement e : store.getAsJsonArray("stores")) {
            JsonObject candidate = e.getAsJsonObject();
            if (type != null && !type.equals(str(candidate, "type"))) continue;
            if (storeId.isEmpty() || storeId.equals(str(candidate.getAsJsonObject("info"), "StoreId"))) return candidate;
        }
        return null;
    }

    /** The store a request is about: by "storeId", else the only store of the type. */
    private JsonObject requested(String type, JsonObject request) {
        return findStore(type, str(request, "storeId"));
    }

    private JsonElement storeInfo(String type, JsonObject request) {
        JsonObject found = requested(type, request);
        JsonArray list = new JsonArray();
        if (found != null) list.add(found.get("info"));
        return list;
    }

    private JsonElement menus(String type, JsonObject request) {
        JsonObject found = requested(type, request);
        return found == null ? new JsonArray() : found.get("menus");
    }

    /** The items of a (sub) menu, "subMenuId" for custom stores; all of the store without one. */
    private JsonElement items(String type, JsonObject request) {
        JsonObject found = requested(type, request);
        String menuId = request.has("subMenuId") ? str(request, "subMenuId") : str(request, "menuId");
        JsonArray result = new JsonArray();
        if (found == null) return result;
        for (JsonElement item : found.getAsJsonArray("items")) {
            if (menuId.isEmpty() || menuId.equals(str(item.getAsJsonObject(), "MenuId"))) result.add(item);
        }
        return result;
    }

    /** The option sets of the item named by the type's own key (dining: "itemId" of "storeId"). */
    private JsonElement optionSets(String type, JsonObject request) {
        String itemId = "";
        for (String key : new String[] {"itemId", "LaundryItemId", "SpaItemId", "StoreItemId"}) {
            if (request.has(key)) itemId = str(request, key);
        }
        JsonObject found = requested(type, request);
        JsonElement sets = found == null || !found.has("optionSets") ? null : found.getAsJsonObject("optionSets").get(itemId);
        return sets == null ? new JsonArray() : sets;
    }

    private JsonElement categories(String type, JsonObject request) {
        JsonObject found = requested(type, request);
        return found == null || !found.has("categories") ? new JsonArray() : found.get("categories");
    }

    /** The items whose Category is the name of the category asked for. */
    private JsonElement categoryItems(String type, JsonObject request) {
        JsonObject found = requested(type, request);
        JsonArray result = new JsonArray();
        if (found == null || !found.has("categories")) return result;
        for (JsonElement c : found.getAsJsonArray("categories")) {
            if (!str(c.getAsJsonObject(), "CategoryId").equals(str(request, "categoryId"))) continue;
            for (JsonElement item : found.getAsJsonArray("items")) {
                if (str(item.getAsJsonObject(), "Category").equals(str(c.getAsJsonObject(), "Name"))) result.add(item);
            }
        }
        return result;
    }

    /** Keeps an order whose items all belong to a store of the type; answers true or false as the ICS does. */
    private StandInServer.Reply saveOrder(String type, String xml) {
        boolean valid;
        try {
            Order order = new Order(type, xml);
            List<String> itemIds = order.itemIds();
            valid = !itemIds.isEmpty() && order.value("RequestDateTime") != null;
            for (String itemId : itemIds) {
                valid &= knownItem(type, itemId);
            }
            if (valid) orders.add(order);
        } catch (RuntimeException e) {
            valid = false;
        }
        return StandInServer.Reply.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><boolean>" + valid + "</boolean>");
    }

    private boolean knownItem(String type, String itemId) {
        for (JsonElement e : store.getAsJsonArray("stores")) {
            if (!type.equals(str(e.getAsJsonObject(), "type"))) continue;
            for (JsonElement item : e.getAsJsonObject().getAsJsonArray("items")) {
                if (itemId.equals(str(item.getAsJsonObject(), "ItemId"))) return true;
            }
        }
        return false;
    }

    /**
     * Books the treatment of the charge code at the time asked for when nobody has it then; else answers the
     * next free times of that day, an hour apart.
     */
    private JsonElement checkSpa(JsonObject request) {
        JsonObject answer = new JsonObject();
        ZonedDateTime time = ZonedDateTime.parse(str(request, "SelectDateTime"), SPA_TIME).withZoneSameInstant(hotelZone);
        String chargeCode = str(request, "ChargeCode");
        if (chargeCode.isEmpty() || str(request, "Email").isEmpty()) return answer;
        String key = chargeCode + "@" + time.toLocalDateTime();
        if (spaBookings.putIfAbsent(key, "SPA-" + (spaBookings.size() + 1)) == null) {
            answer.addProperty("ReservationId", spaBookings.get(key));
            return answer;
        }
        JsonArray free = new JsonArray();
        for (ZonedDateTime t = time.plusHours(1); free.size() < 3 && t.getHour() < 20; t = t.plusHours(1)) {
            if (!spaBookings.containsKey(chargeCode + "@" + t.toLocalDateTime())) free.add(ICS_TIME.format(t));
        }
        answer.addProperty("ReservationId", "");
        answer.add("AvailableTimes", free);
        return answer;
    }

    /** Checks a last name and room against the in-house guests and the room's access code. */
    private JsonElement verify(JsonObject request) {
        boolean nameValid = false;
        for (JsonElement g : hotel.getAsJsonArray("guests")) {
            JsonObject guest = g.getAsJsonObject();
            nameValid |= str(guest, "LastName").equalsIgnoreCase(str(request, "lastName").trim())
                    && str(guest, "RoomNo").equals(str(request, "roomNumber").trim());
        }
        JsonElement code = store.getAsJsonObject("roomAccessCodes").get(str(request, "roomNumber").trim());
        JsonObject answer = new JsonObject();
        answer.addProperty("NameValid", nameValid);
        answer.addProperty("AccessCodeValid", code != null && code.getAsString().equals(str(request, "accessCode")));
        return answer;
    }

    /** The XML as a document; a body of several elements is read as if under one root. */
    static Document document(String xml) {
        String body = xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(("<order>" + body + "</order>").getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException("not XML: " + xml, e);
        }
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
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
