/*
 * Holds the signed-in guest's profile as a lazily created singleton, fills it from server JSON,
 * and tracks whether premium access is active. Each public parse method ends by asking
 * ActivityAccess to refresh user properties, and parseJson resets the profile through clearUser
 * when parsing fails. When an update finds premium active, or finds that it has just ended, a
 * runnable is posted to a main-thread handler. That runnable passes the current premium state to
 * each live registered PremiumAdapter and, while premium lasts, reposts itself to run just after
 * premiumExpiration so that adapters also learn of the expiry.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Handler;
import android.os.Looper;

import com.tornelia.icedroidplus.core.adapters.PremiumAdapter;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestUserInfo {

    public static final String TAG = "GuestUserInfo";

    /**
     * JSON keys read by updateObjectFromJson. The payment flag is read from the PremiumBlocked
     * key.
     */
    public static final String TYPE = "__type";
    public static final String GUEST_USER_ID = "GuestUserId";
    public static final String LOGIN_ID = "LoginId";
    public static final String GUEST_NAME = "GuestName";
    public static final String DISPLAY_NAME = "DisplayName";
    public static final String TELEPHONE = "Telephone";
    public static final String PHONE_CARRIER = "PhoneCarrier";
    public static final String ROOM_NUM = "RoomNo";
    public static final String EMAIL = "Email";
    public static final String LAST_LOGIN_DATE = "LastLoginDate";
    public static final String STATUS = "Status";
    public static final String DESCRIPTION = "Description";
    public static final String HOME_VIDEO = "HomeVideo";
    public static final String HOME_VIDEO_ID = "HomeVideoId";
    public static final String RATE_CODE = "RateCode";
    public static final String WELCOME_MESSAGE = "WelcomeMessage";
    public static final String MESSASE_NUM = "MessageNumber";
    public static final String PAYMENT_BLOCKED = "PremiumBlocked";
    public static final String PREMIUM_EXPIRATION = "PremiumExpireTime";
    public static final String RESERVATION_ID = "ReservationId";
    public static final String RESERVATION_STATUS = "ReservationStatus";
    public static final String ERROR_MESSAGE = "ErrorMessage";
    public static final String CHECKIN_DATE = "CheckinDate";
    public static final String CHECKOUT_DATE = "CheckoutDate";
    public static final String CONFIRMATION_NO = "ConfirmationNumber";


    /**
     * Fields are public and are written directly during parsing. Strings read with optString
     * become empty strings rather than null when their key is absent.
     */
    public String type;
    public String guestUserId;
    public String loginId;
    public String guestName;
    public String displayName;
    public String telephone;
    public String phoneCarrier;
    public String roomNo;
    public String email;
    public String lastLoginDate;
    public String status;
    public String description;
    public String homeVideo;
    public String homeVideoId;
    public String rateCode;
    public String welcomeMessage;
    public int messageNumber;
    public boolean paymentBlocked;
    /**
     * Null means no premium, and isPremiumAllowed then returns false.
     */
    public DateTime premiumExpiration;
    public String reservationId;
    public String reservationStatus;
    public String errorMessage;

    public String confirmationNumber;
    public DateTime checkInDate;
    public DateTime checkOutDate;

    /**
     * The parse methods and clearUser leave these fields alone; only clearCachedData resets them.
     */
    public String mAuthLastName;
    public String mAuthRoomNumber;
    public String mAuthFullName;
    public DateTime mAuthArrivalDate;

    //---------------------premium tracking ------------------
    private final List<WeakReference<PremiumAdapter>> premiumAdapters = new LinkedList<WeakReference<PremiumAdapter>>();
    /**
     * Bound to the main looper, so the premium runnable and the adapter callbacks run on the UI
     * thread, whichever thread parsed the JSON.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private static GuestUserInfo instance;
    /**
     * Synchronized so that concurrent first calls still share one instance.
     */
    public synchronized static GuestUserInfo getInstance(){
        if(instance == null){
            instance = new GuestUserInfo();
        }

        return instance;
    }

    /**
     * Any exception, such as a missing MessageNumber or an unparsable date, is logged and clears
     * the profile, including the fields assigned before the failure. The finally block refreshes
     * ActivityAccess whether or not parsing succeeded.
     */
    public void parseJson(String data){
        try{
            updateObjectFromJson(data);
        } catch (Exception e) {
            this.clearUser();
            IceLogger.e(TAG, "Parsing failed", e);
        }
        finally {
            ActivityAccess.getInstance().updateUserProperties();
        }
    }

    /**
     * Same recovery as the String overload, without the text-to-JSON step.
     */
    public void parseJson(JSONObject data){
        try{
            updateObjectFromJson(data);
        } catch (Exception e) {
            this.clearUser();
            IceLogger.e(TAG, "Parsing failed", e);
        }
        finally {
            ActivityAccess.getInstance().updateUserProperties();
        }
    }

    /**
     * Unlike parseJson, this lets a JSONException reach the caller and keeps the fields assigned
     * before the failure, but it still refreshes ActivityAccess in its finally block.
     */
    public void updateObjectFromJson(String data) throws JSONException{
        try{
            JSONObject json = new JSONObject(data);
            updateObjectFromJson(json);
        } finally {
            ActivityAccess.getInstance().updateUserProperties();
        }
    }

    private void updateObjectFromJson(JSONObject json) throws JSONException{
        // Read before any field changes so that a switch from premium to expired can be detected
        // after the update.
        final boolean oldPremium = isPremiumAllowed();

        // Check-in and check-out dates arrive as month/day/year with 12-hour time and an AM/PM
        // marker.
        DateTimeFormatter dateFormat = IceCalendarManager.getDateTimeFormatICS("M/d/yyyy h:mm:ss a");
        // The dates are replaced only when the key holds a non-empty value; otherwise the previous
        // dates remain.
        if(!Utility.isStringNullOrEmpty(json.optString(CHECKIN_DATE)))
            this.checkInDate = dateFormat.parseDateTime(json.optString(CHECKIN_DATE));
        if(!Utility.isStringNullOrEmpty(json.optString(CHECKOUT_DATE)))
            this.checkOutDate = dateFormat.parseDateTime(json.optString(CHECKOUT_DATE));

        this.guestUserId = json.optString(GUEST_USER_ID);
        this.loginId = json.optString(LOGIN_ID);
        this.guestName = json.optString(GUEST_NAME);
        this.displayName = json.optString(DISPLAY_NAME);
        this.telephone = json.optString(TELEPHONE);
        this.phoneCarrier = json.optString(PHONE_CARRIER);
        this.roomNo = json.optString(ROOM_NUM);
        this.email = json.optString(EMAIL);
        this.lastLoginDate = json.optString(LAST_LOGIN_DATE);
        this.status = json.optString(STATUS);
        this.description = json.optString(DESCRIPTION);
        this.homeVideo = (json.has(HOME_VIDEO) ? json.optString(HOME_VIDEO) : "");
        this.homeVideoId = (json.has(HOME_VIDEO_ID) ? json.optString(HOME_VIDEO_ID) : "");
        this.rateCode = json.optString(RATE_CODE);
        this.welcomeMessage = json.optString(WELCOME_MESSAGE);
        // getInt, getBoolean and getString throw when MessageNumber, PremiumBlocked or
        // ReservationId is missing or cannot be converted, and the update stops partway.
        this.messageNumber = json.getInt(MESSASE_NUM);
        this.errorMessage = json.optString(ERROR_MESSAGE);
        this.paymentBlocked = json.getBoolean(PAYMENT_BLOCKED);
        this.premiumExpiration = IceCalendarManager.parseDateTime(json.optString(PREMIUM_EXPIRATION));
        this.reservationId = json.getString(RESERVATION_ID);
        this.confirmationNumber = (json.has(CONFIRMATION_NO) ? json.optString(CONFIRMATION_NO) : "");
        this.reservationStatus = (json.has(RESERVATION_STATUS) ? json.optString(RESERVATION_STATUS) : "");

        // Cancels any queued run first, so only one expiry timer exists. A run is posted when
        // premium is active, or when it was active and no longer is; if premium was off and stays
        // off, adapters hear nothing.
        mainThread.removeCallbacks(notifyPremiumChanged);
        if(this.isPremiumAllowed()){
            mainThread.post(notifyPremiumChanged);
        } else if(oldPremium){
            IceLogger.d(TAG, "premium has expired");
            mainThread.post(notifyPremiumChanged);
        }
    }

    /**
     * True only when an expiration is set and the calendar manager reports that it is still before
     * that instant.
     */
    public boolean isPremiumAllowed(){
        if(premiumExpiration != null)
            return IceCalendarManager.getInstance().isBefore(premiumExpiration);

        return false;
    }

    //-------------------------------Premium Tracking--------------------------------------------------

    public void registerAdapter(PremiumAdapter lister){
        // Once the list holds more than 100 entries, the oldest entry is dropped before the new
        // one is added, so at most 101 references are kept. Adapters are held weakly, so
        // registering one does not keep it alive.
        if(this.premiumAdapters.size() > 100){
            this.premiumAdapters.remove(0);
        }

        this.premiumAdapters.add(new WeakReference<PremiumAdapter>(lister));
    }

    /**
     * Removes every entry that refers to lister by identity, so duplicate registrations are all
     * removed, and prunes collected references along the way.
     */
    public void removeAdapter(PremiumAdapter lister){
        Iterator<WeakReference<PremiumAdapter>> ir = this.premiumAdapters.iterator();
        while(ir.hasNext()){
            WeakReference<PremiumAdapter> ref = ir.next();
            PremiumAdapter t = ref.get();
            if((t == null) || (t == lister)){
                ir.remove();
            }
        }
    }

    /**
     * After notifying, the runnable reschedules itself while premium is active. The delay is the
     * whole seconds until expiry plus one: with 90 s left it waits 91 s (91000 ms), so that run
     * sees premium expired, delivers false and stops.
     */
    private final Runnable notifyPremiumChanged = new Runnable() {
        @Override
        public void run() {
            final boolean newPremium = isPremiumAllowed();
            notifyPremiumChanged(newPremium);
            if(newPremium) {
                // reschedule to fire one second after the premium expires
                long seconds = Seconds.secondsBetween(IceCalendarManager.getInstance(), premiumExpiration).getSeconds() + 1;
                IceLogger.d(TAG, "premium expires: (" + IceCalendarManager.getInstance()
                        + ") - (" + IceCalendarManager.printDateTime(premiumExpiration) +")"
                        + " = " + seconds + "s");
                // Drops any other queued copy, so the repost replaces rather than adds a timer.
                mainThread.removeCallbacks(this);
                mainThread.postDelayed(this, seconds * 1000);
            }
        }
    };

    /**
     * Drops references whose adapter has been garbage collected and calls each remaining adapter
     * in registration order.
     */
    private void notifyPremiumChanged(boolean premiumAllowed){
        IceLogger.d(TAG, "notifyPremiumChanged("+premiumAllowed+")");
        Iterator<WeakReference<PremiumAdapter>> ir = premiumAdapters.iterator();
        while (ir.hasNext()) {
            WeakReference<PremiumAdapter> adapterReference = ir.next();
            PremiumAdapter adapter = adapterReference.get();
            if(adapter == null){
                ir.remove();
            } else {
                adapter.notifyPremiumChanged(premiumAllowed);
            }
        }
    }

    /**
     * Resets profile fields to null, zero or false, which makes isPremiumAllowed false. It posts
     * no premium notification itself.
     */
    public void clearUser()
    {
        this.type = null;
        this.guestUserId = null;
        this.loginId = null;
        this.guestName = null;
        this.telephone = null;
        this.phoneCarrier = null;
        this.roomNo = null;
        this.email = null;
        this.lastLoginDate = null;
        this.status = null;
        this.description = null;
        this.homeVideo = null;
        this.homeVideoId = null;
        this.rateCode = null;
        this.welcomeMessage = null;
        this.messageNumber = 0;
        this.errorMessage = null;
        this.paymentBlocked = false;
        this.premiumExpiration = null;
        this.reservationId = null;
        this.confirmationNumber = null;
        this.reservationStatus = null;
    }

    /**
     * Clears only the mAuth fields, independently of clearUser.
     */
    public void clearCachedData(){
        this.mAuthLastName = null;
        this.mAuthRoomNumber = null;
        this.mAuthFullName = null;
        this.mAuthArrivalDate = null;
    }
}
