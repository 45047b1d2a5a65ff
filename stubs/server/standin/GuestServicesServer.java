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
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the guest-service calls of the property server (under {@code /ics/}: comment cards, post cards,
 * e-mail, welcome-video views, advertising views and accesses, menu accesses), for the directions web service
 * ({@code /directions/json}) and for the PrinterOn print service ({@code /printeron/DirSearch}, {@code DocApi}).
 * Content (comment cards, post cards, places, printers) comes from {@code hotel.json}; what the app sends is kept
 * in the public lists. Routes are straight lines between known places (or given coordinates); printers are found
 * by their distance from the given location.
 */
public final class GuestServicesServer {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final JsonObject hotel;
    /** Saved comment cards: GuestID, GuestName, RoomNo, languageId and answers (item id to answer). */
    public final List<JsonObject> commentCards = Collections.synchronizedList(new ArrayList<>());
    /** Sent post cards, as the app sent them. */
    public final List<JsonObject> postCards = Collections.synchronizedList(new ArrayList<>());
    /** Sent e-mails (emailaddress, subject, body). */
    public final List<JsonObject> emails = Collections.synchronizedList(new ArrayList<>());
    /** Welcome videos watched (videoId, userId, languageId). */
    public final List<JsonObject> videoPlays = Collections.synchronizedList(new ArrayList<>());
    /** Menus the guests opened (menuId, menuTitle, guestId). */
    public final List<JsonObject> menuAccesses = Collections.synchronizedList(new ArrayList<>());
    /** Advertising views and accesses, each with "call" = SaveAdvertisingView or SaveAdvertisingAccess. */
    public final List<Map<String, String>> advertising = Collections.synchronizedList(new ArrayList<>());
    /** Guest requests as saved (with their RequestId and Status), in order. */
    public final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<>());
    /** Print jobs taken. */
    public final List<PrintJob> printJobs = Collections.synchronizedList(new ArrayList<>());

    /** One document sent to a printer. */
    public static final class PrintJob {
        public String printer;
        public String userEmail;
        public String fileName;
        public String mimeType;
        /** The uploaded file, or null when a document URL was sent. */
        public byte[] document;
        public String documentUri;
    }

    private GuestServicesServer(String baseUrl) {
        try (InputStream in = GuestServicesServer.class.getResourceAsStream("hotel.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            hotel = JsonParser.parseString(out.toString(StandardCharsets.UTF_8).replace("{base}", baseUrl)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("hotel.json", e);
        }
    }

    public static GuestServicesServer install(StandInServer s) {
        GuestServicesServer gs = new GuestServicesServer(s.baseUrl());
        s.route("POST", "/ics/WSMyAccount.asmx/getCommentCards", call -> {
            JsonObject cards = gs.hotel.getAsJsonObject("commentCards");
            JsonElement card = cards.get(str(body(call), "languageId"));
            return d(card != null ? card : cards.get("1"));
        });
        s.route("POST", "/ics/WSMyAccount.asmx/SaveCommentCardRecorder", call -> gs.saveCommentCard(xml(call)));
        s.route("POST", "/ics/WSGuestService.asmx/GetPostCard", call -> {
            JsonElement cards = gs.hotel.getAsJsonObject("postCards").get(str(body(call), "postCardId"));
            return d(cards != null ? cards : new JsonArray());
        });
        s.route("POST", "/ics/WSGuestService.asmx/SendPostcard", call -> gs.sendPostCard(body(call)));
        s.route("POST", "/ics/WSGuestUser.asmx/sendEmail", call -> {
            JsonObject mail = body(call);
            if (!EMAIL.matcher(str(mail, "emailaddress")).matches() || str(mail, "body").isEmpty()) {
                return StandInServer.Reply.json(500, "{\"Message\":\"Invalid e-mail\"}");
            }
            gs.emails.add(mail);
            return d(new com.google.gson.JsonPrimitive(true));
        });
        s.route("POST", "/ics/WSSystemFunction.asmx/PlayVideo", call -> {
            JsonObject play = body(call);
            if (str(play, "videoId").isEmpty() || str(play, "userId").isEmpty()) {
                return StandInServer.Reply.json(500, "{\"Message\":\"videoId and userId are required\"}");
            }
            gs.videoPlays.add(play);
            return d(new com.google.gson.JsonPrimitive(true));
        });
        s.route("POST", "/ics/WSSystemFunction.asmx/SaveMenuAccess", call -> {
            JsonObject access = body(call);
            if (str(access, "menuId").isEmpty() || str(access, "guestId").isEmpty()) {
                return StandInServer.Reply.json(500, "{\"Message\":\"menuId and guestId are required\"}");
            }
            gs.menuAccesses.add(access);
            return d(new com.google.gson.JsonPrimitive(true));
        });
        for (String name : new String[] {"SaveAdvertisingView", "SaveAdvertisingAccess"}) {
            s.route("POST", "/ics/WSAdvertisingService.asmx/" + name, call -> {
                Map<String, String> record = new LinkedHashMap<>();
                record.put("call", name);
                flatten(xml(call), "", record);
                gs.advertising.add(record);
                return StandInServer.Reply.xml(bool(true));
            });
        }
        s.route("POST", "/ics/WSGuestService.asmx/getHotelInfo", call -> d(gs.byLanguage("hotelInfoSections", str(body(call), "languageId"))));
        // sub menu lists (MenuFragment), by the service path the menu asks and the language
        for (String path : gs.hotel.getAsJsonObject("subMenus").keySet()) {
            s.route("POST", "/ics/" + path, call -> d(gs.byLanguage("subMenus", path, str(body(call), "languageId"))));
        }
        s.route("POST", "/ics/WSGuestService.asmx/getDailyEvents", call -> gs.dailyEvents(body(call)));
        s.route("POST", "/ics/WSGuestService.asmx/SaveGuestRequest", call -> gs.saveRequest(body(call)));
        s.route("POST", "/ics/WSGuestService.asmx/getGuestRequests", call -> {
            String guestId = str(body(call), "guestId");
            JsonArray mine = new JsonArray();
            synchronized (gs.requests) {
                for (JsonObject r : gs.requests) {
                    if (str(r, "guestId").equals(guestId)) mine.add(r);
                }
            }
            return d(mine);
        });
        s.route("POST", "/ics/WSMyAccount.asmx/getGuestFolio", call -> {
            JsonElement folio = gs.hotel.getAsJsonObject("folios").get(str(body(call), "guestId"));
            return folio == null ? StandInServer.Reply.json(500, "{\"Message\":\"No folio\"}") : d(folio);
        });
        s.route("POST", "/ics/WSSystemFunction.asmx/getWeather", call -> {
            JsonElement weather = gs.hotel.getAsJsonObject("weather").get(str(body(call), "zip"));
            return weather == null ? StandInServer.Reply.json(500, "{\"Message\":\"Unknown place\"}") : d(weather);
        });
        s.route("GET", "/directions/json", gs::directions);
        s.route("POST", "/directions/json", gs::directions);
        s.route("POST", "/printeron/DirSearch", gs::dirSearch);
        s.route("POST", "/printeron/DocApi", gs::docApi);
        return gs;
    }

    // ---------------------------------------------------------------- comment cards, post cards

    /** Takes a menu's post cards away (as the hotel's admin would): the server then has none for that menu. */
    public void removePostCards(String menuId) {
        hotel.getAsJsonObject("postCards").remove(menuId);
    }

    private StandInServer.Reply saveCommentCard(Element request) {
        String guestId = child(request, "GuestID");
        boolean knownGuest = false;
        for (JsonElement g : hotel.getAsJsonArray("guests")) {
            knownGuest |= !guestId.isEmpty() && guestId.equals(str(g.getAsJsonObject(), "GuestUserId"));
        }
        List<String> questionIds = new ArrayList<>();
        JsonObject cards = hotel.getAsJsonObject("commentCards");
        JsonObject card = cards.has(child(request, "languageId")) ? cards.getAsJsonObject(child(request, "languageId")) : cards.getAsJsonObject("1");
        for (JsonElement q : card.getAsJsonArray("Questions")) {
            questionIds.add(str(q.getAsJsonObject(), "QuestionId"));
        }
        JsonObject answers = new JsonObject();
        boolean answered = false;
        NodeList items = request.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String id = child(item, "CommentItemId");
            if (!questionIds.contains(id)) {
                return StandInServer.Reply.xml(bool(false));
            }
            answers.addProperty(id, child(item, "CommentAnswer"));
            answered |= !child(item, "CommentAnswer").isEmpty();
        }
        if (!knownGuest || !answered) {
            return StandInServer.Reply.xml(bool(false));
        }
        JsonObject record = new JsonObject();
        for (String tag : new String[] {"GuestID", "GuestName", "RoomNo", "languageId"}) {
            record.addProperty(tag, child(request, tag));
        }
        record.add("answers", answers);
        commentCards.add(record);
        return StandInServer.Reply.xml(bool(true));
    }

    private StandInServer.Reply sendPostCard(JsonObject card) {
        boolean knownImage = false;
        for (Map.Entry<String, JsonElement> e : hotel.getAsJsonObject("postCards").entrySet()) {
            for (JsonElement c : e.getValue().getAsJsonArray()) {
                knownImage |= str(c.getAsJsonObject(), "LargeImageUrl").equals(str(card, "imageUrl"));
            }
        }
        if (!knownImage || !EMAIL.matcher(str(card, "toEmail")).matches() || !EMAIL.matcher(str(card, "fromEmail")).matches()
                || str(card, "message").isEmpty()) {
            return StandInServer.Reply.json(500, "{\"Message\":\"Post card not sent\"}");
        }
        postCards.add(card);
        return d(new com.google.gson.JsonPrimitive(true));
    }

    // ---------------------------------------------------------------- hotel information, events, requests

    private JsonElement byLanguage(String section, String languageId) {
        return byLanguage(hotel.getAsJsonObject(section), languageId);
    }

    private JsonElement byLanguage(String section, String part, String languageId) {
        return byLanguage(hotel.getAsJsonObject(section).getAsJsonObject(part), languageId);
    }

    private static JsonElement byLanguage(JsonObject all, String languageId) {
        return all.has(languageId) ? all.get(languageId) : all.get("1");
    }

    private static final java.time.format.DateTimeFormatter ICS_DAY = java.time.format.DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US);
    private static final java.time.format.DateTimeFormatter ICS_DATE_TIME = java.time.format.DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US);

    /** The events of the language on the requested day ("daily" ones and those of its weekday). */
    private StandInServer.Reply dailyEvents(JsonObject request) {
        java.time.LocalDate day;
        try {
            day = java.time.LocalDate.parse(str(request, "date"), ICS_DAY);
        } catch (RuntimeException e) {
            return StandInServer.Reply.json(500, "{\"Message\":\"Bad date\"}");
        }
        String weekday = day.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.US);
        String languageId = str(request, "languageId").isEmpty() ? "1" : str(request, "languageId");
        JsonArray events = new JsonArray();
        for (JsonElement e : hotel.getAsJsonArray("dailyEvents")) {
            JsonObject event = e.getAsJsonObject();
            if (!str(event, "LanguageId").equals(languageId)) continue;
            for (JsonElement d : event.getAsJsonArray("Days")) {
                if (d.getAsString().equals("daily") || d.getAsString().equals(weekday)) {
                    events.add(event);
                    break;
                }
            }
        }
        return d(events);
    }

    private StandInServer.Reply saveRequest(JsonObject request) {
        boolean knownGuest = false;
        for (JsonElement g : hotel.getAsJsonArray("guests")) {
            knownGuest |= str(g.getAsJsonObject(), "GuestUserId").equals(str(request, "guestId")) && !str(request, "guestId").isEmpty();
        }
        List<String> types = java.util.Arrays.asList("Wake-up Call", "Valet Parking", "Custom Valet", "Concierge", "Custom Concierge", "Custom Miscellaneous");
        try {
            java.time.LocalDateTime.parse(str(request, "requestDateTime"), ICS_DATE_TIME);
        } catch (RuntimeException e) {
            knownGuest = false;
        }
        if (!knownGuest || !types.contains(str(request, "requestType"))) {
            return StandInServer.Reply.json(500, "{\"Message\":\"Request not saved\"}");
        }
        JsonObject saved = request.deepCopy();
        saved.addProperty("RequestId", "r-" + (requests.size() + 1));
        saved.addProperty("RequestType", str(request, "requestType"));
        saved.addProperty("RequestDateTime", str(request, "requestDateTime"));
        saved.addProperty("Comments", str(request, "comments"));
        saved.addProperty("Status", "Received");
        requests.add(saved);
        JsonObject answer = new JsonObject();
        answer.addProperty("Success", true);
        answer.addProperty("RequestId", str(saved, "RequestId"));
        return d(answer);
    }

    // ---------------------------------------------------------------- directions

    private StandInServer.Reply directions(StandInServer.Call call) {
        JsonObject answer = new JsonObject();
        answer.add("routes", new JsonArray());
        // Any non-empty key other than the text "null" is accepted. The Directions API checks the
        // key itself, answers REQUEST_DENIED for a wrong one too, and adds an error_message that
        // this stub leaves out.
        if (call.query.getOrDefault("key", "").isEmpty() || "null".equals(call.query.get("key"))) {
            answer.addProperty("status", "REQUEST_DENIED");
            return StandInServer.Reply.json(answer.toString());
        }
        // Only places listed in hotel.json, or bare coordinates, are found. The Directions API
        // geocodes any address and answers NOT_FOUND only when it cannot.
        JsonObject from = place(call.query.get("origin"));
        JsonObject to = place(call.query.get("destination"));
        if (from == null || to == null) {
            answer.addProperty("status", "NOT_FOUND");
            return StandInServer.Reply.json(answer.toString());
        }
        String mode = call.query.getOrDefault("mode", "driving");
        // Time comes from a fixed speed over the straight-line distance: 5 km/h walking, 20 km/h
        // transit, and 30 km/h for any other mode, bicycling included. The Directions API uses
        // roads, timetables and traffic instead. For example, 3 km walking gives round(3 / 5 × 60)
        // = 36 minutes, and the result is never below one minute.
        double kmPerHour = mode.equals("walking") ? 5 : mode.equals("transit") ? 20 : 30;
        // Metric unless units is imperial, whereas the Directions API defaults to the unit system
        // of the origin's country.
        boolean metric = !"imperial".equals(call.query.get("units"));
        double km = distanceKm(num(from, "lat"), num(from, "lng"), num(to, "lat"), num(to, "lng"));
        int minutes = (int) Math.max(1, Math.round(km / kmPerHour * 60));

        JsonObject leg = new JsonObject();
        leg.addProperty("start_address", str(from, "address"));
        leg.addProperty("end_address", str(to, "address"));
        // Distance and duration carry only text here. The Directions API also gives each a numeric
        // value in metres or seconds, and gives each route an overview_polyline and bounds.
        leg.add("distance", text(distanceText(km, metric)));
        leg.add("duration", text(minutes + " mins"));
        leg.add("start_location", latLng(from));
        leg.add("end_location", latLng(to));
        JsonArray steps = new JsonArray();
        steps.add(step("Head <b>" + compass(from, to) + "</b> toward <b>" + str(to, "name") + "</b>",
                distanceText(km, metric), minutes + " mins", polyline(from, to)));
        steps.add(step("Arrive at <b>" + str(to, "name") + "</b>", distanceText(0, metric), "1 min", polyline(to, to)));
        leg.add("steps", steps);
        JsonObject route = new JsonObject();
        JsonArray legs = new JsonArray();
        legs.add(leg);
        route.add("legs", legs);
        answer.getAsJsonArray("routes").add(route);
        answer.addProperty("status", "OK");
        return StandInServer.Reply.json(answer.toString());
    }

    /** A place from "lat,lng" or from its address or name as the app sends them (spaces as '+', no commas). */
    private JsonObject place(String query) {
        if (query == null) {
            return null;
        }
        Matcher coordinates = Pattern.compile("(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)").matcher(query);
        if (coordinates.matches()) {
            JsonObject place = new JsonObject();
            place.addProperty("lat", Double.parseDouble(coordinates.group(1)));
            place.addProperty("lng", Double.parseDouble(coordinates.group(2)));
            for (JsonElement p : hotel.getAsJsonArray("places")) {
                JsonObject known = p.getAsJsonObject();
                if (distanceKm(num(known, "lat"), num(known, "lng"), num(place, "lat"), num(place, "lng")) < 0.05) {
                    return known;
                }
            }
            place.addProperty("name", query);
            place.addProperty("address", query);
            return place;
        }
        String wanted = query.replace('+', ' ').replace(",", "").trim().toLowerCase(Locale.ROOT);
        for (JsonElement p : hotel.getAsJsonArray("places")) {
            JsonObject known = p.getAsJsonObject();
            if (wanted.equals(str(known, "address").replace(",", "").toLowerCase(Locale.ROOT))
                    || wanted.equals(str(known, "name").replace(",", "").toLowerCase(Locale.ROOT))) {
                return known;
            }
        }
        return null;
    }

    private static JsonObject step(String html, String distance, String duration, String points) {
        JsonObject step = new JsonObject();
        step.addProperty("html_instructions", html);
        step.add("distance", text(distance));
        step.add("duration", text(duration));
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", points);
        step.add("polyline", polyline);
        return step;
    }

    private static String distanceText(double km, boolean metric) {
        return metric ? String.format(Locale.ROOT, "%.1f km", km) : String.format(Locale.ROOT, "%.1f mi", km / 1.609344);
    }

    private static String compass(JsonObject from, JsonObject to) {
        double dLat = num(to, "lat") - num(from, "lat");
        double dLng = (num(to, "lng") - num(from, "lng")) * Math.cos(Math.toRadians(num(from, "lat")));
        String[] names = {"east", "northeast", "north", "northwest", "west", "southwest", "south", "southeast"};
        int sector = (int) Math.round(Math.toDegrees(Math.atan2(dLat, dLng)) / 45);
        return names[(sector + 8) % 8];
    }

    /** The encoded polyline format: signed deltas of lat/lng × 1e5, 5 bits a character plus 63. */
    private static String polyline(JsonObject from, JsonObject to) {
        StringBuilder out = new StringBuilder();
        long lat = Math.round(num(from, "lat") * 1e5);
        long lng = Math.round(num(from, "lng") * 1e5);
        encode(lat, out);
        encode(lng, out);
        encode(Math.round(num(to, "lat") * 1e5) - lat, out);
        encode(Math.round(num(to, "lng") * 1e5) - lng, out);
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- PrinterOn

    private boolean keyAccepted(String key) {
        return str(hotel.getAsJsonObject("settings").getAsJsonObject("property"), "printeron_api_key").equals(key);
    }

    private StandInServer.Reply dirSearch(StandInServer.Call call) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirSearchResponse>");
        Matcher at = Pattern.compile("(-?[\\d.]+),(-?[\\d.]+)").matcher(call.query.getOrDefault("geoLocation", ""));
        if (!keyAccepted(call.query.get("clientSWKey")) || !at.matches()) {
            return StandInServer.Reply.xml(xml.append("<returnCode>1</returnCode></DirSearchResponse>").toString());
        }
        double radius = Double.parseDouble(call.query.getOrDefault("geoProximity", "0"));
        if ("mi".equals(call.query.get("geoProximityUnits"))) {
            radius *= 1.609344;
        }
        xml.append("<returnCode>0</returnCode><printers>");
        for (JsonElement p : hotel.getAsJsonArray("printers")) {
            JsonObject printer = p.getAsJsonObject();
            if (distanceKm(Double.parseDouble(at.group(1)), Double.parseDouble(at.group(2)), num(printer, "lat"), num(printer, "lng")) <= radius) {
                xml.append("<printer><printerID>").append(str(printer, "printerID")).append("</printerID><displayName>")
                        .append(str(printer, "displayName")).append("</displayName><address>").append(str(printer, "address"))
                        .append("</address></printer>");
            }
        }
        return StandInServer.Reply.xml(xml.append("</printers></DirSearchResponse>").toString());
    }

    private StandInServer.Reply docApi(StandInServer.Call call) {
        Map<String, Part> parts = multipart(call);
        PrintJob job = new PrintJob();
        job.printer = value(parts, "jobDestination");
        job.userEmail = value(parts, "userEmail");
        job.fileName = value(parts, "fileName");
        job.mimeType = value(parts, "mimeType");
        Part document = parts.get("documentURI");
        if (document != null && document.fileName != null) {
            job.document = document.data;
        } else {
            job.documentUri = value(parts, "documentURI");
        }
        boolean knownPrinter = false;
        for (JsonElement p : hotel.getAsJsonArray("printers")) {
            knownPrinter |= str(p.getAsJsonObject(), "printerID").equals(job.printer);
        }
        boolean ok = "DocProcess".equals(value(parts, "docAPIfunc")) && keyAccepted(value(parts, "clientSWKey")) && knownPrinter
                && job.userEmail != null && EMAIL.matcher(job.userEmail).matches()
                && ((job.document != null && job.document.length > 0) || (job.documentUri != null && !job.documentUri.isEmpty()));
        if (!ok) {
            return StandInServer.Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DocProcessResponse><returnCode>2</returnCode></DocProcessResponse>");
        }
        printJobs.add(job);
        return StandInServer.Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DocProcessResponse><returnCode>0</returnCode><jobReferenceID>job-"
                + printJobs.size() + "</jobReferenceID></DocProcessResponse>");
    }

    private static final class Part {
        String fileName;
        byte[] data;
    }

    private static String value(Map<String, Part> parts, String name) {
        Part part = parts.get(name);
        return part == null ? null : new String(part.data, StandardCharsets.UTF_8);
    }

    /** The named parts of a multipart body (any multipart subtype). */
    private static Map<String, Part> multipart(StandInServer.Call call) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String type = call.header("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            return parts;
        }
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        for (String chunk : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headerEnd = chunk.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = chunk.substring(0, headerEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            Part part = new Part();
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            part.fileName = file.find() ? file.group(1) : null;
            String content = chunk.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            part.data = content.getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name.group(1), part);
        }
        return parts;
    }

    // ---------------------------------------------------------------- helpers

    private static StandInServer.Reply d(JsonElement payload) {
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("d", payload.toString());
        return StandInServer.Reply.json(wrapper.toString());
    }

    private static String bool(boolean value) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><boolean xmlns=\"http://tempuri.org/\">" + value + "</boolean>";
    }

    private static JsonObject body(StandInServer.Call call) {
        String text = call.text();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /** The XML body (a sequence of elements) under one root element. */
    private static Element xml(StandInServer.Call call) throws Exception {
        String text = call.text().replaceFirst("^<\\?xml[^>]*\\?>", "");
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<r>" + text + "</r>").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** Leaf elements as "path/to/leaf" = text. */
    private static void flatten(Element element, String prefix, Map<String, String> into) {
        boolean leaf = true;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                leaf = false;
                flatten((Element) n, prefix + n.getNodeName() + "/", into);
            }
        }
        if (leaf && !prefix.isEmpty()) {
            into.put(prefix.substring(0, prefix.length() - 1), element.getTextContent());
        }
    }

    private static String child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) {
                return n.getTextContent();
            }
        }
        return "";
    }

    private static JsonObject text(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        return o;
    }

    private static JsonObject latLng(JsonObject place) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", num(place, "lat"));
        o.addProperty("lng", num(place, "lng"));
        return o;
    }

    private static double num(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
