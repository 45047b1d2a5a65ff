package standin;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.locks.LockVendors;

/**
 * Stand-in for the lock vendors' side of the key server: the digital-key service (DKS, under /kcs/dks/api/v1)
 * that issues the codes an app install registers with a vendor's backend (the ASSA ABLOY invitation code, the
 * dormakaba/LEGIC token), and the vendors' backends that the lock SDK stand-ins ask ({@link LockVendors.Backend}):
 * they hold the keys the key server issued (not revoked), for the app install (ASSA ABLOY, dormakaba), for the
 * key material's auth code (OpenKey, Onity) or for the key id (JustIN: Salto, Hafele, Miwa).
 */
public final class LockVendorServer implements LockVendors.Backend {
    private final KeyServer kcs;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> issuedAt = new ConcurrentHashMap<>();
    /** The vendor registrations: "lock type app-install-id". */
    public final Set<String> registrations = ConcurrentHashMap.newKeySet();

    private LockVendorServer(KeyServer kcs) {
        this.kcs = kcs;
    }

    /** Also makes the lock SDK stand-ins start afresh (a new phone) with these backends. */
    public static LockVendorServer install(StandInServer s, KeyServer kcs) {
        LockVendorServer v = new LockVendorServer(kcs);
        s.route("GET", "/kcs/dks/api/v1/app_installs/{id}/assa_abloy", call -> v.issueCode(call, "assa_abloy_lock", "assa_abloy_invitation_code"));
        s.route("GET", "/kcs/dks/api/v1/app_installs/{id}/dormakaba", call -> v.issueCode(call, "dormakaba_lock", "dormakaba_token"));
        LockVendors.reset(v);
        return v;
    }

    private StandInServer.Reply issueCode(StandInServer.Call call, String lockType, String field) throws Exception {
        String userId = userOf(call);
        if (userId == null) return StandInServer.Reply.json(401, "{\"errors\":[{\"status\":\"401\"}]}");
        KeyServer.AppInstall install = kcs.appInstalls.get(call.param("id"));
        if (install == null || !install.userId.equals(userId)) return StandInServer.Reply.status(404);
        String code = UUID.randomUUID().toString();
        codes.put(lockType + " " + code, install.id);
        return StandInServer.Reply.json("{\"" + field + "\":\"" + code + "\"}");
    }

    /** The guest the request's token belongs to, as the guest API answers /v1/me; null when it refuses the token. */
    private String userOf(StandInServer.Call call) throws Exception {
        HttpURLConnection me = (HttpURLConnection) new URL(kcs.baseApi() + "/v1/me").openConnection();
        String authorization = call.header("Authorization");
        if (authorization != null) me.setRequestProperty("Authorization", authorization);
        if (me.getResponseCode() != 200) return null;
        try (Reader in = new InputStreamReader(me.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
        }
    }

    @Override
    public String register(String lockType, String code) {
        String appInstall = codes.remove(lockType + " " + code);
        if (appInstall != null && kcs.appInstalls.containsKey(appInstall)) {
            registrations.add(lockType + " " + appInstall);
            return appInstall;
        }
        return null;
    }

    @Override
    public void unregister(String lockType, String owner) {
        registrations.remove(lockType + " " + owner);
    }

    @Override
    public List<LockVendors.VendorKey> keys(String lockType, String owner) {
        List<LockVendors.VendorKey> held = new ArrayList<>();
        for (KeyServer.Key k : kcs.keys.values()) {
            if (!k.locations.get(0).lockType.equals(lockType) || k.status.equals("revoked") || !owner.equals(ownerOf(k, lockType))) continue;
            List<String> doors = new ArrayList<>();
            k.locations.forEach(l -> doors.add(l.name));
            Map<String, String> meta = new LinkedHashMap<>();
            meta.put("card_number", String.valueOf((k.id.hashCode() & 0x7fffffff) % 1000000));
            meta.put("ReservationNumber", k.reservation.externalId);
            meta.put("TimeStampUTC", issuedAt.computeIfAbsent(k.id, id -> LocalDateTime.now(ZoneOffset.UTC).toString()));
            held.add(new LockVendors.VendorKey(k.id, lockType, doors, meta));
        }
        return held;
    }

    private String ownerOf(KeyServer.Key k, String lockType) {
        if (lockType.equals("assa_abloy_lock") || lockType.equals("dormakaba_lock")) {
            return registrations.contains(lockType + " " + k.appInstallId) ? k.appInstallId : null;
        }
        // the auth code of the key material KeyServer serves at the key retrieval URL
        return lockType.equals("openkey_lock") || lockType.equals("onity_lock") ? Integer.toHexString(k.id.hashCode()) : k.id;
    }
}
