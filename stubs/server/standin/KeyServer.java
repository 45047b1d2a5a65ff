package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stand-in for the mobile-key backend (the key server, "KCS") under /kcs: the account server's sign-in
 * pages and OAuth tokens, the guest API (/v1/me, app installs, reservations and their import, asynchronous
 * check-in/check-out and ID checks as tasks, digital keys), the folio pages, the ticket service, guest
 * messages, the payment gateway, the log service and the e-mail invitations' deep-link sign-in. Hotels, guests
 * and reservations are the hotel's data, added by the caller (the reservation system's side); what the app
 * sends is kept here and answered from.
 * The payment gateway answers unpaid until {@link #setPaymentGatewayPaid} says otherwise.
 */
public final class KeyServer {

    /** A guest account of the account server. */
    public static final class Guest {
        public final String id = UUID.randomUUID().toString();
        public final String email;
        final String password;
        public String firstName;
        public String lastName;

        Guest(String email, String password, String firstName, String lastName) {
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    /** A hotel (an "affiliate") and its check-in rules. */
    public static final class Hotel {
        public final String id = UUID.randomUUID().toString();
        public final String name;
        public String phone = "+1 555 0100";
        public String address = "1 Harbour Road";
        public String city = "Springfield";
        public String country = "US";
        public String timezone = "America/New_York";
        public String checkInTime = "15:00";
        /** A payment card is needed for check-in. */
        public boolean cardRequired;
        /** The guest may enter a card in the app. */
        public boolean cardEntryAllowed = true;
        public boolean expeditedCheckIn = true;
        /** "simple-id-capture", "incode" or null (no ID check). */
        public String idVerificationProvider;
        public final List<Location> locations = new CopyOnWriteArrayList<>();

        Hotel(String name) {
            this.name = name;
        }

        /** A room with a lock of the given type (lock_type value, e.g. "openkey_lock"). */
        public Location addRoom(String roomName, String lockType) {
            Location room = new Location(roomName, lockType);
            locations.add(room);
            return room;
        }
    }

    /** A room or other place with a lock. */
    public static final class Location {
        public final String id = UUID.randomUUID().toString();
        public final String typeId = UUID.randomUUID().toString();
        public final String name;
        public final String lockType;
        public String description = "Guest room";
        public String floor = "1";
        public Double latitude = 40.7128;
        public Double longitude = -74.006;
        public Float radiusM;

        Location(String name, String lockType) {
            this.name = name;
            this.lockType = lockType;
        }
    }

    /** A line of a folio. */
    public static final class Charge {
        public final LocalDate date;
        public final String description;
        public final double amount;

        Charge(LocalDate date, String description, double amount) {
            this.date = date;
            this.description = description;
            this.amount = amount;
        }
    }

    /** A reservation of the hotel's reservation system. */
    public static final class Reservation {
        public final String id = UUID.randomUUID().toString();
        public final Hotel hotel;
        public final String confirmation;
        public final String externalId = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 999999));
        public String firstName;
        public String lastName;
        public String email;
        public String phone;
        public String loyaltyNumber;
        public volatile String state = "reserved";
        public Instant checkIn = Instant.now().minusSeconds(3600);
        public Instant checkOut = Instant.now().plusSeconds(2 * 86400);
        /** The room; given at check-in when not set before. */
        public volatile Location room;
        public volatile boolean cardOnFile;
        public volatile boolean idVerified;
        /** The guest who imported it into the app. */
        public volatile Guest owner;
        public final List<Charge> charges = new CopyOnWriteArrayList<>();
        /** The ID photo and selfie sent at check-in. */
        public final List<JsonObject> attachments = new CopyOnWriteArrayList<>();
        final String folioToken = UUID.randomUUID().toString();
        volatile String matchedDocument;

        Reservation(Hotel hotel, String confirmation, String firstName, String lastName) {
            this.hotel = hotel;
            this.confirmation = confirmation;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public void addCharge(LocalDate date, String description, double amount) {
            charges.add(new Charge(date, description, amount));
        }
    }

    /** A registration of the app on a device. */
    public static final class AppInstall {
        public final String id = UUID.randomUUID().toString();
        public final String userId;
        public final JsonObject attributes;

        AppInstall(String userId, JsonObject attributes) {
            this.userId = userId;
            this.attributes = attributes;
        }
    }

    /** A digital key. */
    public static final class Key {
        public final String id = UUID.randomUUID().toString();
        public final Reservation reservation;
        public final String appInstallId;
        public final List<Location> locations;
        public volatile String status = "pending";

        Key(Reservation reservation, String appInstallId, List<Location> locations) {
            this.reservation = reservation;
            this.appInstallId = appInstallId;
            this.locations = locations;
        }
    }

    /** A message to the guest of a reservation. */
    public static final class Message {
        public final String id = UUID.randomUUID().toString();
        public final Reservation reservation;
        public final JsonObject json = new JsonObject();

        Message(Reservation reservation) {
            this.reservation = reservation;
        }
    }

    /** An e-mail the server sent. */
    public static final class Email {
        public final String to;
        public final String subject;
        public final String body;

        Email(String to, String subject, String body) {
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    private static final class Task {
        final String id = UUID.randomUUID().toString();
        final String kind;
        final Reservation reservation;
        final JsonObject request;
        final byte[] image;
        volatile String status = "PENDING";
        volatile JsonElement result = JsonNull.INSTANCE;

        Task(String kind, Reservation reservation, JsonObject request, byte[] image) {
            this.kind = kind;
            this.reservation = reservation;
            this.request = request;
            this.image = image;
        }
    }

    private static final class Token {
        final Guest guest;
        final String clientId;
        volatile long expiresAt;

        Token(Guest guest, String clientId, long expiresAt) {
            this.guest = guest;
            this.clientId = clientId;
            this.expiresAt = expiresAt;
        }
    }

    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final Gson GSON = new Gson();

    private final String base;
    private final Map<String, Guest> guests = new ConcurrentHashMap<>();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, String[]> authCodes = new ConcurrentHashMap<>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Hotel> hotels = new ConcurrentHashMap<>();
    private final Map<String, Reservation> reservations = new ConcurrentHashMap<>();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, String[]> idDocuments = new ConcurrentHashMap<>();
    private final Map<String, Boolean> interviews = new ConcurrentHashMap<>();
    private final Map<String, String> verificationCodes = new ConcurrentHashMap<>();
    private volatile boolean paymentGatewayPaid;
    /** Invitations of the hotel's e-mail deep links: invite code -> token, reservation id, guest id. */
    private final Map<String, String[]> invites = new ConcurrentHashMap<>();

    /** App installs, by id. */
    public final Map<String, AppInstall> appInstalls = new ConcurrentHashMap<>();
    public final Map<String, Key> keys = new ConcurrentHashMap<>();
    public final List<Message> messages = new CopyOnWriteArrayList<>();
    /** Service requests (tickets) as received. */
    public final List<JsonObject> tickets = new CopyOnWriteArrayList<>();
    public final List<Email> sentEmails = new CopyOnWriteArrayList<>();
    /** Text messages and calls with verification codes: phone, channel, locale, code. */
    public final List<String[]> sentVerifications = new CopyOnWriteArrayList<>();
    /** Uploaded log files, by name. */
    public final Map<String, String> uploadedLogs = new ConcurrentHashMap<>();

    private KeyServer(StandInServer server) {
        this.base = server.baseUrl() + "/kcs";
        // the app's OAuth client, as the hotel's settings documents (hotel.json) name it
        try (java.io.InputStreamReader in = new java.io.InputStreamReader(
                KeyServer.class.getResourceAsStream("hotel.json"), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> doc : JsonParser.parseReader(in).getAsJsonObject()
                    .getAsJsonObject("settings").entrySet()) {
                JsonObject settings = doc.getValue().getAsJsonObject();
                if (settings.has("oauth_client_id")) {
                    addOAuthClient(settings.get("oauth_client_id").getAsString(), settings.get("oauth_client_secret").getAsString());
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("hotel.json", e);
        }
    }

    public static KeyServer install(StandInServer s) {
        KeyServer k = new KeyServer(s);
        k.accountRoutes(s);
        k.guestApiRoutes(s);
        k.serviceRoutes(s);
        k.deepLinkRoutes(s);
        return k;
    }

    // ------------------------------------------------------------------ the hotel's side

    /** The base URL of the guest API (the SDK's base API). */
    public String baseApi() {
        return base;
    }

    /** The base URL of the account server (sign-in pages, tokens). */
    public String accountApi() {
        return base + "/account";
    }

    public void addOAuthClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    public Guest addGuest(String email, String password, String firstName, String lastName) {
        Guest guest = new Guest(email, password, firstName, lastName);
        guests.put(guest.id, guest);
        return guest;
    }

    public Hotel addHotel(String name) {
        Hotel hotel = new Hotel(name);
        hotels.put(hotel.id, hotel);
        return hotel;
    }

    public Reservation addReservation(Hotel hotel, String confirmation, String firstName, String lastName) {
        Reservation reservation = new Reservation(hotel, confirmation, firstName, lastName);
        reservations.put(reservation.id, reservation);
        return reservation;
    }

    /** An ID document as the document-scanning service read it. */
    public void addIdDocument(String documentId, String lastName) {
        idDocuments.put(documentId, new String[]{lastName});
    }

    /** An ID interview of the Incode service and whether the guest passed it. */
    public void addIncodeInterview(String interviewId, boolean passed) {
        interviews.put(interviewId, passed);
    }

    public Message addOffer(Reservation reservation, String text, Instant endTime) {
        Message offer = new Message(reservation);
        offer.json.addProperty("message_type", "offer");
        offer.json.addProperty("message", text);
        JsonObject payload = new JsonObject();
        payload.addProperty("end_time", endTime == null ? null : endTime.atOffset(ZoneOffset.UTC).toString());
        payload.addProperty("img_source", "&#x41;");
        payload.addProperty("link", "https://hotel.example/offers/" + offer.id);
        offer.json.add("notification_payload", payload);
        addMessage(offer, offer.id);
        return offer;
    }

    public void setPaymentGatewayPaid(boolean paid) {
        paymentGatewayPaid = paid;
    }

    /** Makes every access token handed out so far expire now. */
    public void expireAccessTokens() {
        for (Token t : accessTokens.values()) t.expiresAt = 0;
    }

    /** Refuses every refresh token handed out so far (e.g. the account was signed out elsewhere). */
    public void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    public Reservation reservation(String id) {
        return reservations.get(id);
    }

    // ------------------------------------------------------------------ account server

    private void accountRoutes(StandInServer s) {
        s.route("GET", "/kcs/account/oauth/authorize", call -> {
            String clientId = call.query.get("client_id");
            if (!"code".equals(call.query.get("response_type")) || !clients.containsKey(String.valueOf(clientId))) {
                return html(400, "<p>Unknown client</p>");
            }
            // no session in the browser: on to the sign-in page, which comes back here once signed in
            return StandInServer.Reply.status(302).header("Location", base + "/account/login?next="
                    + enc(authorizePath(clientId, call.query.get("redirect_uri"))));
        });
        s.route("GET", "/kcs/account/login", call -> {
            String next = String.valueOf(call.query.get("next"));
            Map<String, String> authorize = form(next.substring(next.indexOf('?') + 1));
            if (!next.startsWith("/oauth/authorize?") || !clients.containsKey(String.valueOf(authorize.get("client_id")))) {
                return html(400, "<p>Unknown client</p>");
            }
            return html(200, loginPage(authorize.get("client_id"), authorize.get("redirect_uri"), ""));
        });
        s.route("POST", "/kcs/account/login", call -> {
            Map<String, String> form = form(call.text());
            Guest guest = guests.values().stream()
                    .filter(g -> g.email.equalsIgnoreCase(form.getOrDefault("email", "")) && g.password.equals(form.get("password")))
                    .findFirst().orElse(null);
            if (guest == null) {
                return html(200, loginPage(form.get("client_id"), form.get("redirect_uri"), "<p>Wrong e-mail or password</p>"));
            }
            String code = UUID.randomUUID().toString();
            authCodes.put(code, new String[]{guest.id, form.get("client_id"), form.get("redirect_uri")});
            return StandInServer.Reply.status(302).header("Location", form.get("redirect_uri") + "?code=" + code);
        });
        s.route("GET", "/kcs/account/register", call -> html(200, "<form method='post' action='" + base
                + "/account/register'><input name='next' type='hidden' value='" + esc(call.query.get("next")) + "'>"
                + "<input name='first_name'><input name='last_name'><input name='email'><input name='password' type='password'>"
                + "<button type='submit'>Create account</button></form>"));
        s.route("POST", "/kcs/account/register", call -> {
            Map<String, String> form = form(call.text());
            String email = form.getOrDefault("email", "");
            if (email.isEmpty() || guests.values().stream().anyMatch(g -> g.email.equalsIgnoreCase(email))) {
                return html(409, "<p>This e-mail has an account</p>");
            }
            addGuest(email, form.getOrDefault("password", ""), form.get("first_name"), form.get("last_name"));
            // on to the page the app named (a path of the account server), else the "account is ready" page
            String next = form.getOrDefault("next", "");
            return StandInServer.Reply.status(302).header("Location", base + "/account" + (next.startsWith("/") ? next : "/register/complete"));
        });
        s.route("GET", "/kcs/account/register/complete", call -> html(200, "<p>Your account is ready. Please sign in.</p>"));
        s.route("POST", "/kcs/account/oauth/token", call -> {
            Map<String, String> form = form(call.text());
            String clientId = form.get("client_id");
            if (clientId == null || !Objects.equals(clients.get(clientId), form.get("client_secret"))) {
                return StandInServer.Reply.json(401, "{\"error\":\"invalid_client\"}");
            }
            Guest guest = null;
            if ("authorization_code".equals(form.get("grant_type"))) {
                String[] code = authCodes.remove(String.valueOf(form.get("code")));
                // a code of a deep-link sign-in was given without a redirect
                if (code != null && code[1].equals(clientId) && (code[2] == null || code[2].equals(form.get("redirect_uri")))) {
                    guest = guests.get(code[0]);
                }
            } else if ("refresh_token".equals(form.get("grant_type"))) {
                Token refresh = refreshTokens.get(String.valueOf(form.get("refresh_token")));
                if (refresh != null && refresh.clientId.equals(clientId)) {
                    guest = refresh.guest;
                }
            }
            if (guest == null) {
                return StandInServer.Reply.json(400, "{\"error\":\"invalid_grant\"}");
            }
            String access = UUID.randomUUID().toString();
            String refresh = UUID.randomUUID().toString();
            accessTokens.put(access, new Token(guest, clientId, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000));
            refreshTokens.put(refresh, new Token(guest, clientId, Long.MAX_VALUE));
            JsonObject tokens = new JsonObject();
            tokens.addProperty("access_token", access);
            tokens.addProperty("refresh_token", refresh);
            tokens.addProperty("token_type", "bearer");
            tokens.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
            return json(tokens);
        });
    }

    private String loginPage(String clientId, String redirectUri, String error) {
        return error + "<form method='post' action='" + base + "/account/login'>"
                + "<input name='client_id' type='hidden' value='" + esc(clientId) + "'>"
                + "<input name='redirect_uri' type='hidden' value='" + esc(redirectUri) + "'>"
                + "<input name='email'><input name='password' type='password'><button type='submit'>Sign in</button></form>"
                + "<a href='" + base + "/account/register?next=" + enc(authorizePath(clientId, redirectUri)) + "'>Create an account</a>";
    }

    private static String authorizePath(String clientId, String redirectUri) {
        return "/oauth/authorize?response_type=code&client_id=" + enc(clientId) + "&redirect_uri=" + enc(String.valueOf(redirectUri));
    }

    // ------------------------------------------------------------------ guest API

    private interface GuestRoute {
        StandInServer.Reply handle(StandInServer.Call call, Guest guest) throws Exception;
    }

    /** A route of the guest API: the bearer token must be valid. */
    private void api(StandInServer s, String method, String path, GuestRoute route) {
        s.route(method, path, call -> {
            Guest guest = guestOf(call);
            return guest == null ? StandInServer.Reply.json(401, "{\"errors\":[{\"status\":\"401\"}]}") : route.handle(call, guest);
        });
    }

    private Guest guestOf(StandInServer.Call call) {
        String header = call.header("Authorization");
        if (header == null || !header.startsWith("Bearer")) return null;
        Token token = accessTokens.get(header.substring("Bearer".length()).replaceFirst("^[: ]", "").trim());
        return token == null || token.expiresAt < System.currentTimeMillis() ? null : token.guest;
    }

    private void guestApiRoutes(StandInServer s) {
        api(s, "GET", "/kcs/v1/me", (call, guest) -> {
            JsonObject attributes = new JsonObject();
            attributes.addProperty("first_name", guest.firstName);
            attributes.addProperty("last_name", guest.lastName);
            attributes.addProperty("email", guest.email);
            return json(document(resource(guest.id, "user", attributes)));
        });
        api(s, "POST", "/kcs/v1/users/{user}/app_installs", (call, guest) -> {
            if (!guest.id.equals(call.param("user"))) return StandInServer.Reply.status(403);
            JsonObject data = body(call).getAsJsonObject("data");
            if (data == null || !"app_install".equals(str(data, "type"))) return StandInServer.Reply.status(400);
            AppInstall install = new AppInstall(guest.id, data.getAsJsonObject("attributes"));
            appInstalls.put(install.id, install);
            return json(201, document(resource(install.id, "app_install", install.attributes)));
        });
        api(s, "GET", "/kcs/v1/users/{user}/app_installs/{id}", (call, guest) -> {
            AppInstall install = installOf(call, guest);
            return install == null ? StandInServer.Reply.status(404) : json(document(resource(install.id, "app_install", install.attributes)));
        });
        api(s, "PATCH", "/kcs/v1/users/{user}/app_installs/{id}", (call, guest) -> {
            AppInstall install = installOf(call, guest);
            if (install == null) return StandInServer.Reply.status(404);
            JsonObject data = body(call).getAsJsonObject("data");
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("attributes").entrySet()) {
                install.attributes.add(e.getKey(), e.getValue());
            }
            return json(document(resource(install.id, "app_install", install.attributes)));
        });
        api(s, "DELETE", "/kcs/v1/users/{user}/app_installs/{id}", (call, guest) -> {
            AppInstall install = installOf(call, guest);
            if (install == null) return StandInServer.Reply.status(404);
            appInstalls.remove(install.id);
            keys.values().stream().filter(k -> k.appInstallId.equals(install.id)).forEach(k -> k.status = "revoked");
            return StandInServer.Reply.status(204);
        });
        api(s, "GET", "/kcs/v1/reservations/active", (call, guest) -> {
            List<Reservation> active = new ArrayList<>();
            for (Reservation r : reservations.values()) {
                if (r.owner == guest && !r.state.equals("archived") && !r.state.equals("canceled")) active.add(r);
            }
            return json(reservationDocument(active, call.query.get("include"), true));
        });
        api(s, "POST", "/kcs/v1/reservations/import", (call, guest) -> {
            JsonObject attributes = body(call).getAsJsonObject("data").getAsJsonObject("attributes");
            Reservation found = reservations.values().stream()
                    .filter(r -> r.confirmation.equalsIgnoreCase(str(attributes, "import_code"))).findFirst().orElse(null);
            if (found == null) return StandInServer.Reply.json(404, "{\"errors\":[{\"status\":\"404\"}]}");
            if (!found.lastName.equalsIgnoreCase(str(attributes, "last_name")) || (found.owner != null && found.owner != guest)) {
                return StandInServer.Reply.json(400, "{\"errors\":[{\"status\":\"400\"}]}");
            }
            found.owner = guest;
            return json(reservationDocument(Collections.singletonList(found), call.query.get("include"), false));
        });
        api(s, "POST", "/kcs/v1/reservations/loyalty_import", (call, guest) -> {
            JsonObject attributes = body(call).getAsJsonObject("data").getAsJsonObject("attributes");
            List<Reservation> found = new ArrayList<>();
            for (Reservation r : reservations.values()) {
                if (r.loyaltyNumber != null && r.loyaltyNumber.equals(str(attributes, "loyalty_number"))) found.add(r);
            }
            if (found.isEmpty()) return StandInServer.Reply.json(404, "{\"errors\":[{\"status\":\"404\"}]}");
            for (Reservation r : found) {
                if (!r.lastName.equalsIgnoreCase(str(attributes, "last_name"))) return StandInServer.Reply.json(400, "{\"errors\":[{\"status\":\"400\"}]}");
            }
            found.forEach(r -> r.owner = guest);
            return json(reservationDocument(found, call.query.get("include"), true));
        });
        api(s, "POST", "/kcs/reservations/v1/verify-phone", (call, guest) -> {
            JsonObject request = body(call);
            String phone = str(request, "phone");
            if (phone == null || !phone.matches("\\+?[0-9 ]{6,}")) return StandInServer.Reply.json(400, "{\"error\":\"invalid phone\"}");
            String code = String.format(Locale.US, "%06d", ThreadLocalRandom.current().nextInt(1000000));
            verificationCodes.put(digits(phone), code);
            // The code is only recorded here with its phone, channel and locale. No text message
            // or call goes out, as a real phone verification would send one. To pass
            // import-by-phone, a caller reads the code back from sentVerifications.
            sentVerifications.add(new String[]{phone, str(request, "channel"), str(request, "locale"), code});
            return StandInServer.Reply.json(200, "{}");
        });
        api(s, "POST", "/kcs/reservations/v1/import-by-phone", (call, guest) -> {
            JsonObject request = body(call);
            String phone = digits(String.valueOf(str(request, "phone")));
            if (!Objects.equals(verificationCodes.get(phone), str(request, "code"))) return StandInServer.Reply.json(403, "{\"error\":\"wrong code\"}");
            verificationCodes.remove(phone);
            JsonArray imported = new JsonArray();
            for (Reservation r : reservations.values()) {
                if (r.phone != null && digits(r.phone).equals(phone) && r.lastName.equalsIgnoreCase(str(request, "last_name"))
                        && (r.owner == null || r.owner == guest)) {
                    r.owner = guest;
                    imported.add(reservationJson(r));
                }
            }
            return json(imported);
        });
        api(s, "GET", "/kcs/v1/reservations/{id}", (call, guest) -> {
            Reservation r = ownReservation(call, guest);
            return r == null ? StandInServer.Reply.status(404) : json(reservationDocument(Collections.singletonList(r), call.query.get("include"), false));
        });
        api(s, "PUT", "/kcs/v1/reservations/{id}/async_check_in", (call, guest) -> startTask(call, guest, "check_in", null));
        api(s, "PUT", "/kcs/v1/reservations/{id}/async_check_in_with_cc", (call, guest) -> startTask(call, guest, "check_in", null));
        api(s, "PUT", "/kcs/v1/reservations/{id}/async_check_out", (call, guest) -> startTask(call, guest, "check_out", null));
        api(s, "PUT", "/kcs/v1/reservations/{id}/acuant_name_match", (call, guest) -> startTask(call, guest, "name_match", null));
        api(s, "PUT", "/kcs/v1/reservations/{id}/acuant_face_match", (call, guest) -> startTask(call, guest, "face_match", call.body));
        api(s, "GET", "/kcs/v1/tasks/{id}", (call, guest) -> {
            Task task = tasks.get(call.param("id"));
            if (task == null || task.reservation.owner != guest) return StandInServer.Reply.status(404);
            // The task does all its work here, on the first poll, and ends then as SUCCESS or
            // FAILURE. So a poll never sees it PENDING, unlike an asynchronous service, whose work
            // runs apart from polling and may still be pending when polled.
            if (task.status.equals("PENDING")) runTask(task);
            return json(taskDocument(task));
        });
        api(s, "POST", "/kcs/v1/reservations/{id}/incode", (call, guest) -> {
            Reservation r = ownReservation(call, guest);
            if (r == null) return StandInServer.Reply.status(404);
            boolean valid = interviews.getOrDefault(String.valueOf(str(body(call), "interview_id")), false);
            if (valid) r.idVerified = true;
            return StandInServer.Reply.json("{\"id_valid\":" + valid + "}");
        });
        api(s, "POST", "/kcs/v1/reservations/{id}/keys", (call, guest) -> {
            Reservation r = ownReservation(call, guest);
            if (r == null) return StandInServer.Reply.status(404);
            JsonObject attributes = body(call).getAsJsonObject("data").getAsJsonObject("attributes");
            AppInstall install = appInstalls.get(String.valueOf(str(attributes, "app_install_id")));
            if (!r.state.equals("checked_in") || install == null || !install.userId.equals(guest.id)) {
                return StandInServer.Reply.json(422, "{\"errors\":[{\"status\":\"422\"}]}");
            }
            List<Location> locations = new ArrayList<>();
            for (JsonElement l : attributes.getAsJsonArray("locations")) {
                String locationId = str(l.getAsJsonObject(), "id");
                r.hotel.locations.stream().filter(x -> x.id.equals(locationId)).findFirst().ifPresent(locations::add);
            }
            if (locations.isEmpty()) return StandInServer.Reply.json(422, "{\"errors\":[{\"status\":\"422\"}]}");
            Key key = new Key(r, install.id, locations);
            keys.put(key.id, key);
            return json(201, document(keyJson(key)));
        });
        api(s, "PUT", "/kcs/v1/reservations/{id}/keys/{key}/activate", (call, guest) -> {
            Key key = keys.get(call.param("key"));
            if (key == null || key.reservation != ownReservation(call, guest) || key.status.equals("revoked")) return StandInServer.Reply.status(404);
            key.status = "active";
            return json(document(keyJson(key)));
        });
        api(s, "GET", "/kcs/v1/reservations/{id}/keys", (call, guest) -> {
            Reservation r = ownReservation(call, guest);
            if (r == null) return StandInServer.Reply.status(404);
            JsonArray data = new JsonArray();
            for (Key key : keys.values()) {
                if (key.reservation == r && (call.query.get("app_install_id") == null || key.appInstallId.equals(call.query.get("app_install_id")))
                        && (call.query.get("status") == null || key.status.equalsIgnoreCase(call.query.get("status")))) {
                    data.add(keyJson(key));
                }
            }
            JsonObject list = new JsonObject();
            list.add("data", data);
            return json(list);
        });
    }

    private StandInServer.Reply startTask(StandInServer.Call call, Guest guest, String kind, byte[] image) {
        Reservation r = ownReservation(call, guest);
        if (r == null) return StandInServer.Reply.status(404);
        Task task = new Task(kind, r, image == null ? body(call) : new JsonObject(), image);
        tasks.put(task.id, task);
        JsonObject document = taskDocument(task);
        if (kind.endsWith("match")) document.getAsJsonObject("data").remove("attributes");
        return json(document);
    }

    /** Does the work of a task; the task ends with its outcome. */
    private void runTask(Task task) {
        Reservation r = task.reservation;
        boolean ok;
        switch (task.kind) {
            case "check_in":
                ok = checkIn(r, task.request);
                break;
            case "check_out":
                ok = r.state.equals("checked_in");
                if (ok) {
                    r.state = "checked_out";
                    keys.values().stream().filter(k -> k.reservation == r).forEach(k -> k.status = "revoked");
                }
                break;
            case "name_match":
                String[] document = idDocuments.get(String.valueOf(str(task.request, "document_id")));
                boolean match = document != null && document[0].equalsIgnoreCase(r.lastName);
                if (match) r.matchedDocument = str(task.request, "document_id");
                task.result = new JsonPrimitive(match);
                ok = true;
                break;
            default: // face_match: the selfie must be a JPEG photo and the guest's ID document must have matched
                // No face comparison happens. Any selfie of more than three bytes that begins with
                // the JPEG start marker passes, whatever face it shows, as long as a name match
                // stored matchedDocument before. A face-matching service would compare the selfie
                // with the document's photo.
                boolean jpeg = task.image.length > 3 && (task.image[0] & 0xff) == 0xff && (task.image[1] & 0xff) == 0xd8;
                task.result = new JsonPrimitive(jpeg && r.matchedDocument != null);
                if (jpeg && r.matchedDocument != null) r.idVerified = true;
                ok = true;
        }
        task.status = ok ? "SUCCESS" : "FAILURE";
    }

    private boolean checkIn(Reservation r, JsonObject request) {
        if (!canCheckIn(r)) return false;
        boolean cardGiven = request.has("cc_token");
        if (cardGiven && !paymentGatewayPaid) return false;
        if (r.hotel.cardRequired && !r.cardOnFile && !cardGiven) return false;
        if ("simple-id-capture".equals(r.hotel.idVerificationProvider) && !r.idVerified
                && !(request.has("id_verify_document_attachment") && request.has("id_verify_user_picture_attachment"))) {
            return false;
        }
        for (String name : new String[]{"id_verify_document_attachment", "id_verify_user_picture_attachment"}) {
            if (request.has(name)) r.attachments.add(request.getAsJsonObject(name));
        }
        if (r.room == null) {
            r.room = r.hotel.locations.stream()
                    .filter(l -> reservations.values().stream().noneMatch(o -> o.room == l && o.state.equals("checked_in")))
                    .findFirst().orElse(null);
            if (r.room == null) return false;
        }
        if (cardGiven) r.cardOnFile = true;
        r.state = "checked_in";
        return true;
    }

    private static boolean canCheckIn(Reservation r) {
        return (r.state.equals("reserved") || r.state.equals("pre_checked_in"))
                && Instant.now().isAfter(r.checkIn.minusSeconds(86400)) && Instant.now().isBefore(r.checkOut);
    }

    // ------------------------------------------------------------------ folio, tickets, messages, payment, logs

    private void serviceRoutes(StandInServer s) {
        s.route("GET", "/kcs/folio/{token}", call -> {
            Reservation r = reservations.values().stream().filter(x -> x.folioToken.equals(call.param("token"))).findFirst().orElse(null);
            if (r == null) return StandInServer.Reply.status(404);
            JsonArray bills = new JsonArray();
            bills.add(folio(r));
            JsonObject response = new JsonObject();
            response.add("bills", bills);
            return json(response);
        });
        s.route("GET", "/kcs/keys/{key}/material", call -> {
            Key key = keys.get(call.param("key"));
            if (key == null || key.status.equals("revoked")) return StandInServer.Reply.status(404);
            JsonObject material = new JsonObject();
            material.addProperty("key_id", key.id);
            material.addProperty("lock_type", key.locations.get(0).lockType);
            JsonArray rooms = new JsonArray();
            key.locations.forEach(l -> rooms.add(l.name));
            material.add("rooms", rooms);
            material.add("reservation_room_names", rooms); // OpenKey's name for them
            material.addProperty("auth_code", Integer.toHexString(key.id.hashCode()));
            JsonObject response = new JsonObject();
            response.addProperty("key_material", material.toString());
            return json(response);
        });
        api(s, "POST", "/kcs/ticket/v1/service_requests", (call, guest) -> {
            JsonObject ticket = body(call);
            Reservation r = reservations.values().stream()
                    .filter(x -> x.id.replace("-", "").equals(str(ticket, "reservationId")) && x.owner == guest).findFirst().orElse(null);
            if (r == null) return StandInServer.Reply.status(404);
            String id = UUID.randomUUID().toString();
            ticket.addProperty("id", id);
            tickets.add(ticket);
            JsonObject body = ticket.getAsJsonObject("body");
            if ("email_folio".equals(str(ticket, "type"))) {
                // The folio e-mail is only appended to sentEmails and nothing is delivered,
                // whereas a real mail service would send it to the given address.
                sentEmails.add(new Email(str(body, "email"), "Your folio - " + r.hotel.name, folio(r).toString()));
            } else {
                Message update = new Message(r);
                update.json.addProperty("message_type", "service-request");
                update.json.addProperty("message", "We have your request: " + str(ticket, "type").replace('_', ' '));
                JsonObject payload = new JsonObject();
                payload.addProperty("service_name", str(ticket, "type"));
                payload.addProperty("service_ticket_id", id);
                payload.addProperty("service_request_state", "new");
                update.json.add("notification_payload", payload);
                addMessage(update, id);
            }
            JsonObject response = new JsonObject();
            response.addProperty("id", id);
            return json(201, response);
        });
        api(s, "GET", "/kcs/cacao/v1/reservations/{id}/messages", (call, guest) -> {
            JsonArray data = new JsonArray();
            for (Message m : messages) {
                if (m.reservation.owner == guest && m.reservation.id.replace("-", "").equals(call.param("id"))) data.add(m.json);
            }
            JsonObject response = new JsonObject();
            response.add("data", data);
            return json(response);
        });
        api(s, "PUT", "/kcs/cacao/v1/reservations/{id}/messages/{message}/read", (call, guest) -> flagMessage(call, guest, "read_flag", "is_read"));
        api(s, "PUT", "/kcs/cacao/v1/reservations/{id}/messages/{message}/dismiss", (call, guest) -> flagMessage(call, guest, "dismiss_flag", "is_dismissed"));
        api(s, "POST", "/kcs/mycheck/api/v1/refresh_token", (call, guest) -> {
            String affiliateId = str(body(call), "affiliate_id");
            if (affiliateId == null || !hotels.containsKey(affiliateId)) return StandInServer.Reply.json(404, "{\"error\":\"unknown affiliate\"}");
            if (!paymentGatewayPaid) return StandInServer.Reply.json(402, "{\"error\":\"payment gateway is not paid for\"}");
            JsonObject token = new JsonObject();
            token.addProperty("refresh_token", UUID.randomUUID().toString());
            token.addProperty("publishable_key", "pk_" + affiliateId.replace("-", ""));
            return json(token);
        });
        api(s, "POST", "/kcs/mix/v1/logs/url", (call, guest) -> {
            JsonObject request = body(call);
            String name = str(request, "device_type") + "-" + guest.id + "-" + str(request, "log_name");
            return StandInServer.Reply.json("{\"url\":\"" + base + "/mix/upload/" + enc(name) + "\"}");
        });
        s.route("PUT", "/kcs/mix/upload/{name}", call -> {
            uploadedLogs.put(call.param("name"), call.text());
            return StandInServer.Reply.status(200);
        });
    }

    private StandInServer.Reply flagMessage(StandInServer.Call call, Guest guest, String flag, String requestField) {
        for (Message m : messages) {
            if (m.id.equals(call.param("message")) && m.reservation.owner == guest) {
                m.json.addProperty(flag, body(call).get(requestField).getAsBoolean());
                return StandInServer.Reply.status(204);
            }
        }
        return StandInServer.Reply.status(404);
    }

    private void addMessage(Message m, String threadId) {
        m.json.addProperty("id", m.id);
        m.json.addProperty("thread_id", threadId);
        m.json.addProperty("reservation_id", m.reservation.id.replace("-", ""));
        m.json.addProperty("created", Instant.now().atOffset(ZoneOffset.UTC).toString());
        m.json.addProperty("read_flag", false);
        m.json.addProperty("dismiss_flag", false);
        messages.add(m);
    }

    private JsonObject folio(Reservation r) {
        JsonArray items = new JsonArray();
        double balance = 0;
        for (Charge c : r.charges) {
            JsonObject item = new JsonObject();
            item.add("amount", money(c.amount));
            item.addProperty("date", c.date.toString());
            item.addProperty("description", c.description);
            item.addProperty("transactionCode", c.amount < 0 ? "PAY" : "CHG");
            item.addProperty("originalRoom", r.room == null ? null : r.room.name);
            items.add(item);
            balance += c.amount;
        }
        JsonObject bill = new JsonObject();
        bill.add("billItems", items);
        bill.add("currentBalance", money(balance));
        return bill;
    }

    private static JsonObject money(double amount) {
        JsonObject money = new JsonObject();
        money.addProperty("amount", amount);
        money.addProperty("currencyCode", "USD");
        return money;
    }

    // ------------------------------------------------------------------ deep links

    /** Invites the guest to the reservation by an e-mail link; returns its invite code and token. */
    public String[] addInvite(Reservation reservation, Guest guest) {
        String inviteCode = UUID.randomUUID().toString().substring(0, 8);
        String token = UUID.randomUUID().toString();
        invites.put(inviteCode, new String[]{token, reservation.id, guest.id});
        return new String[]{inviteCode, token};
    }

    /** The app hands on the link's invite: the guest is signed in (an OAuth code) and owns the reservation. */
    private void deepLinkRoutes(StandInServer s) {
        s.route("POST", "/kcs/v1/reservations/deep-link", call -> {
            JsonObject request = body(call);
            String[] invite = invites.get(String.valueOf(str(request, "invite_code")));
            String clientId = str(request, "client_id");
            if (invite == null || !invite[0].equals(str(request, "token")) || clientId == null || !clients.containsKey(clientId)) {
                return StandInServer.Reply.json(403, "{\"error\":\"invalid invite\"}");
            }
            reservations.get(invite[1]).owner = guests.get(invite[2]);
            String code = UUID.randomUUID().toString();
            authCodes.put(code, new String[]{invite[2], clientId, null});
            JsonObject response = new JsonObject();
            response.addProperty("code", code);
            response.addProperty("reservation_id", invite[1]);
            return json(response);
        });
    }

    // ------------------------------------------------------------------ JSON:API documents

    private JsonObject reservationDocument(List<Reservation> list, String include, boolean asList) {
        List<String> wanted = include == null ? Collections.emptyList() : Arrays.asList(include.split(","));
        Map<String, JsonObject> included = new LinkedHashMap<>();
        JsonArray data = new JsonArray();
        for (Reservation r : list) {
            data.add(reservationJson(r));
            if (wanted.contains("affiliate")) included.put(r.hotel.id, hotelJson(r.hotel));
            if (r.room != null && wanted.contains("locations")) included.put(r.room.id, locationJson(r.room));
            if (r.room != null && wanted.contains("locations.location_type")) {
                JsonObject attributes = new JsonObject();
                attributes.addProperty("description", r.room.description);
                included.put(r.room.typeId, resource(r.room.typeId, "location_type", attributes));
            }
            if (wanted.contains("keys")) keys.values().stream().filter(k -> k.reservation == r).forEach(k -> included.put(k.id, keyJson(k)));
        }
        JsonObject document = new JsonObject();
        document.add("data", asList ? data : data.get(0));
        JsonArray includedArray = new JsonArray();
        included.values().forEach(includedArray::add);
        document.add("included", includedArray);
        return document;
    }

    private JsonObject reservationJson(Reservation r) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("state", r.state);
        attributes.addProperty("external_id", r.externalId);
        attributes.addProperty("confirmation_id", r.confirmation);
        attributes.addProperty("checkin_date", r.checkIn.toString());
        attributes.addProperty("checkout_date", r.checkOut.toString());
        attributes.addProperty("first_name", r.firstName);
        attributes.addProperty("last_name", r.lastName);
        attributes.addProperty("email", r.email);
        JsonObject metaFields = new JsonObject();
        metaFields.addProperty("cc_on_file", r.cardOnFile);
        attributes.add("meta_fields", metaFields);
        attributes.addProperty("is_id_verified", r.idVerified);
        JsonObject json = resource(r.id, "reservation", attributes);
        JsonObject meta = new JsonObject();
        meta.addProperty("can_check_in", canCheckIn(r));
        meta.addProperty("can_check_out", r.state.equals("checked_in"));
        meta.addProperty("folio_details_url", r.state.equals("checked_in") || r.state.equals("checked_out") ? base + "/folio/" + r.folioToken : null);
        json.add("meta", meta);
        JsonObject relationships = new JsonObject();
        JsonArray locations = new JsonArray();
        if (r.room != null) locations.add(reference(r.room.id, "location"));
        relationships.add("locations", wrap(locations));
        relationships.add("affiliate", wrap(reference(r.hotel.id, "affiliate")));
        json.add("relationships", relationships);
        return json;
    }

    private static JsonObject hotelJson(Hotel h) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("name", h.name);
        attributes.addProperty("phone", h.phone);
        attributes.addProperty("address1", h.address);
        attributes.addProperty("city", h.city);
        attributes.addProperty("country", h.country);
        attributes.addProperty("timezone", h.timezone);
        JsonObject idCheck = new JsonObject();
        idCheck.addProperty("enabled", h.idVerificationProvider != null);
        idCheck.addProperty("provider", h.idVerificationProvider);
        attributes.add("id_verification_config", idCheck);
        JsonObject config = new JsonObject();
        config.addProperty("cc_on_file", h.cardRequired);
        config.addProperty("cc_manual_entry_enabled", h.cardEntryAllowed);
        config.addProperty("tos_url", "https://hotel.example/terms");
        config.addProperty("check_in_time", h.checkInTime);
        config.addProperty("expedited_checkin_enabled", String.valueOf(h.expeditedCheckIn));
        attributes.add("config", config);
        return resource(h.id, "affiliate", attributes);
    }

    private static JsonObject locationJson(Location l) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("lock_type", l.lockType);
        attributes.addProperty("latitude", l.latitude);
        attributes.addProperty("longitude", l.longitude);
        attributes.addProperty("radius_m", l.radiusM);
        attributes.addProperty("name", l.name);
        attributes.addProperty("description", l.description);
        attributes.addProperty("floor_number", l.floor);
        JsonObject json = resource(l.id, "location", attributes);
        JsonObject relationships = new JsonObject();
        relationships.add("location_type", wrap(reference(l.typeId, "location_type")));
        json.add("relationships", relationships);
        return json;
    }

    private JsonObject keyJson(Key key) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("status", key.status);
        attributes.addProperty("key_retrieval_url", base + "/keys/" + key.id + "/material");
        return resource(key.id, "key", attributes);
    }

    private static JsonObject taskDocument(Task task) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("status", task.status);
        attributes.add("result", task.result);
        return document(resource(task.id, "task", attributes));
    }

    private static JsonObject resource(String id, String type, JsonObject attributes) {
        JsonObject json = reference(id, type);
        json.add("attributes", attributes);
        return json;
    }

    private static JsonObject reference(String id, String type) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("type", type);
        return json;
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject json = new JsonObject();
        json.add("data", data);
        return json;
    }

    private static JsonObject document(JsonObject data) {
        return wrap(data);
    }

    // ------------------------------------------------------------------ helpers

    private Reservation ownReservation(StandInServer.Call call, Guest guest) {
        Reservation r = reservations.get(call.param("id"));
        return r != null && r.owner == guest ? r : null;
    }

    private AppInstall installOf(StandInServer.Call call, Guest guest) {
        AppInstall install = appInstalls.get(call.param("id"));
        return install != null && install.userId.equals(guest.id) && guest.id.equals(call.param("user")) ? install : null;
    }

    private static JsonObject body(StandInServer.Call call) {
        String text = call.text();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static String str(JsonObject json, String name) {
        JsonElement e = json == null ? null : json.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
    }

    private static StandInServer.Reply html(int code, String body) {
        return StandInServer.Reply.text(code, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
    }

    private static StandInServer.Reply json(JsonElement json) {
        return json(200, json);
    }

    private static StandInServer.Reply json(int code, JsonElement json) {
        return StandInServer.Reply.json(code, GSON.toJson(json));
    }
}
