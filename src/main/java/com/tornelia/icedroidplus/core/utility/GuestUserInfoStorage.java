/*
 * Both entry points build a JSON body and hand it to load. load posts it, waits for the reply and
 * parses it into the GuestUserInfo singleton only when the reply is successful and non-empty. A
 * failed call leaves the previous guest data untouched. The post waits on the network, so these
 * calls block their thread.
 */
package com.tornelia.icedroidplus.core.utility;

import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.GuestReservation;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

/**
 * Signs the guest in with the property server and keeps the answer in {@link GuestUserInfo}: by the
 * device's guest SID, or by a reservation (guest name record).
 */
public class GuestUserInfoStorage {

    /** @return true when the server answered; the guest may still be unknown (empty guest id). */
    public static boolean loadGuestUserInfo(String languageId) {
        JSONBuilder body = new JSONBuilder();
        body.addField("sid", GlobalSettings.getInstance().guestSID);
        body.addField("languageId", languageId);
        return load(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getGuestUserInfo", body);
    }

    /**
     * Takes the server address as an argument rather than from GlobalSettings; like icsUrl, it
     * must end with a slash.
     */
    public static boolean loadGuestUserInfoByGNR(GuestReservation reservation, String icsUrl, String languageId) {
        JSONBuilder body = new JSONBuilder();
        body.addField("confirmationNumber", reservation.confirmationNumber);
        body.addField("lastName", reservation.lastName);
        body.addField("languageId", languageId);
        return load(icsUrl + "WSGuestUser.asmx/getGuestUserInfoByReservation", body);
    }

    private static boolean load(String url, JSONBuilder body) {
        ServiceResponse response = Utility.post(url, body.toString());
        // An empty body counts as failure, so parseJson never receives one.
        if (response.success() && !Utility.isStringNullOrEmpty(response.mResponse)) {
            GuestUserInfo.getInstance().parseJson(response.mResponse);
            return true;
        }
        return false;
    }
}
