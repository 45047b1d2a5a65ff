/*
 * Holds the app-wide settings in one shared instance. init binds the application context, restores
 * cached values and obtains the Allatro parameter persister; the brand and property JSON responses
 * are then parsed into raw rs-prefixed strings. After each parse, populateSettings turns the raw
 * strings from both sources into typed effective fields such as URLs, device id, feature flags,
 * timeouts and currency, and fills in defaults for blank values. The locale, 24-hour and
 * temperature getters read cached preferences through the stored context and fall back to defaults
 * when no context is bound. init must run before either parse method or getAllatroSdkParams.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.text.TextUtils;

import com.tornelia.icedroidplus.core.application.IceApp;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParams;
import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParamsPersister;

import io.reactivex.Single;

import java.util.Currency;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GlobalSettings Class
 * <p/>
 * Contains various global-level settings for the application.
 * <p/>
 * Singleton class: a single shared instance holds the settings for easy global access.
 */
public class GlobalSettings {

    //App-related
    public static final String TAG = "GlobalSettings";
    // Build version
    public static final String ICS_VERSION = "4.43.4";

    // Git commit the build was made from
    public static final String GIT_COMMIT_SHA = "d39f49738";

    //General
    public static final Locale DEFAULT_LOCALE = Locale.US;
    /**
     * Splits codes on either a hyphen or an underscore, so en-US and en_US give the same two
     * parts.
     */
    private static final Pattern LOCALE_SPLIT = Pattern.compile("[-_]");
    /**
     * Created eagerly during class initialization. The constructor does nothing, so all state
     * comes from init and the parse methods.
     */
    private static final GlobalSettings INSTANCE = new GlobalSettings();
    public static final int DEFAULT_ANIMATION_MS = 250;

    //Default values
    private static final String DEFAULT_CURRENCY_CODE = "USD";
    /**
     * Kilometres, used when the configured radius is blank or not numeric.
     */
    private static final int DEFAULT_PRINTERON_SEARCH_RADIUS = 100;
    /**
     * Milliseconds, so 30 seconds of inactivity pass before dimming when idle_dim_timeout is
     * blank.
     */
    private static final int DEFAULT_WINDOW_DIM_TIMEOUT_MS = 30000;
    /**
     * Milliseconds (five minutes), and also the default update interval below.
     */
    private static final int DEFAULT_COMPLETE_TIMEOUT_MS = 300000;
    private static final long DEFAULT_UPDATE_INTERVAL = DEFAULT_COMPLETE_TIMEOUT_MS;
    /**
     * Lower bound in milliseconds for updateInterval, so a configured value of a few seconds is
     * raised to 10 seconds.
     */
    private static final long MIN_UPDATE_INTERVAL = 10000;
    /**
     * Percent, used when default_brightness_level is blank.
     */
    private static final int DEFAULT_BRIGHTNESS_LEVEL = 100;
    public final boolean isInRoomDevice = false;

    /**
     * Last seen system 24-hour preference. is24Hour returns it unchanged when no context has been
     * bound.
     */
    private boolean systemIs24Hour;
    /**
     * Application context set by setContext. It is null until then, and the getters check for that
     * before reading the cache.
     */
    private Context context;
    /**
     * Obtained in init, and every Allatro save and load goes through it.
     */
    private AllatroSdkParamsPersister persister;
    /**
     * Chosen in populateSettings from the brand device name, then the property device name, and
     * otherwise android.
     */
    public String deviceId;     //Device identifier, android, android tablet, etc
    /**
     * Restored from the userSID cache entry in init, and again after a property sid is parsed.
     */
    public String guestSID;
    /**
     * Set only through setLocale. getLocale prefers the property language over it.
     */
    private Locale locale;   //Current locale

    //General
    public int printerOnSearchRadius = DEFAULT_PRINTERON_SEARCH_RADIUS;        //Radius in kilometers to look for printers
    /**
     * Replaced only by a non-blank passcode from the brand or property, so a blank one leaves the
     * previous value.
     */
    public String passcode;
    public String bingMapsKey;                      //API key for Bing Maps
    public String directionsUrl = "https://maps.googleapis.com/maps/api/directions/json";   //Directions web service
    public String printerOnUrl = "https://www.printeron.net/";     //PrinterOn service (DirSearch, DocApi)
    /**
     * Milliseconds. populateSettings converts idle_dim_timeout from seconds into this value.
     */
    public long idleDimTimeout = DEFAULT_WINDOW_DIM_TIMEOUT_MS;             //Timeout until the application dims due to inactivity
    public long completeDimTimeout = DEFAULT_COMPLETE_TIMEOUT_MS;        //Timeout until the application is dimmed due to inactivity completely
    public boolean appLoaded;
    public boolean appInForeground;
    public boolean appIsOnIdleScreen;
    public boolean appAlive;
    //Brand-specific
    public boolean guestMessages;
    public boolean locationAllowed;
    public boolean dashboardEnabled;
    public boolean useNameAuthentication;
    public boolean useAccessCodeAuthentication;
    public boolean useSMSNotification;
    public boolean useSMSProvider;
    public boolean isGlobalUser;
    public boolean darkOnTimeout;        //Tells whether application should dim after timeout
    public boolean roomControlsEnabled;
    public boolean playWelcomeVideo;
    public boolean alwaysPlayWelcomeVideo;
    //RS values
    public boolean rsShareEnabled;
    /**
     * Raw values copied from the brand and property JSON. Each stays a string until
     * populateSettings interprets it, and optString stores an empty string for a missing key.
     */
    public String rsVenue;
    public String roomControlsUrl;
    public String feedsUrl;
    public String rsIcsUrl;
    public String rsBrandIcsUrl;
    public String brandIcsUrl;
    public String rsFeedsUrl;
    public String rsGuestSid;
    public String rsMessageType;
    public String rsSmsField;
    public String rsPasscode;
    public String rsPrinterOnApiKey;
    public String rsTabletDeviceName;
    public String rsPhoneDeviceName;
    public String rsBrandTabletDeviceName;
    public String rsBrandPhoneDeviceName;
    public String rsPrinterOnSearchRadius;
    public String rsWelcomeVideoFrequency;
    public String rsCurrencyCode;
    public String rsDashboard;
    public String rsAuthentication;
    public String rsRoomControlsUrl;
    public String rsBrandSignInUrl;
    public String rsBingMapsKey;
    public String rsBrandBingMapsKey;
    public String brandBingMapsKey;
    public String rsUpdateInterval;
    /**
     * Milliseconds, derived from rsUpdateInterval in seconds and never below MIN_UPDATE_INTERVAL
     * once populated.
     */
    public long updateInterval = DEFAULT_UPDATE_INTERVAL;
    public String rsIdleDimTimeout;
    public String rsCompleteDimTimeout;
    public String rsDarkOnTimeout;
    public String rsBrightnessControlEnabled;
    public String rsDefaultBrightnessLevel;
    public String rsRadioEnabled;
    public String rsGuestServiceEnabled;
    public String rsGNRSourceName;
    public String rsLocationAllowed;
    /**
     * Read directly from the property JSON and reset to false when the key is missing, like the
     * other booleans read the same way below.
     */
    public boolean filterMenusByAvailability;
    public String rsAcuantSdkUsername;
    public String rsAcuantSdkPassword;
    public String rsAcuantSdkSubscription;
    // Whether to enable CLDR or not
    public boolean shouldEnableCLDR;
    public boolean scheduleOrdersAutomatically;
    public boolean roomControlsAutoRegister;
    public boolean diningQuickAccessEnabled;
    public String voipQuickAccessPackage;
    public boolean storesESignatureEnabled;
    public boolean storesHotelInstructionsEnabled;
    public boolean storesDeliveryMethodsEnabled;
    /**
     * Read in parseCommonProperties, so whichever of the brand and property parses runs later
     * decides it, even when the value is empty.
     */
    public String esperSdkToken;

    /**
     * Property-only flag, read straight from idle_activity.
     */
    public boolean idleActivityEnabled;
    public String acuantSdkUsername;
    public String acuantSdkPassword;
    public String acuantSdkSubscription;
    /**
     * Base ICS URL, ending in a slash once resolved. It is restored from and saved to the icsUrl
     * cache entry.
     */
    public String icsUrl;
    /**
     * After populateSettings runs, this is a code that Currency accepts, or USD.
     */
    public String currencyCode;
    /**
     * Percent, parsed from default_brightness_level.
     */
    public int defaultBrightnessPercentLevel = DEFAULT_BRIGHTNESS_LEVEL;
    /**
     * This flag and the radio and guest-service flags default to enabled when their raw value is
     * blank.
     */
    public boolean brightnessControlEnabled;
    /**
     * True only when a PrinterOn API key was provided.
     */
    public boolean printerOnEnabled;
    public boolean radioEnabled;
    public boolean guestServicesEnabled;

    public GlobalSettings() {
        // No op
    }

    /**
     * Returns the eagerly created shared instance without checking whether init has run.
     */
    public static GlobalSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the application context, loads cached values, and obtains the Allatro persister. It must
     * run before getAllatroSdkParams or either parse method, because those use the persister and the
     * context. Returns the shared singleton, not this instance.
     */
    public GlobalSettings init(Context context) {
        // Binds the context first, so Utility and the later getters see the application context.
        setContext(context);

        //Detect if the user set their preference for 24-hour time, cache it
        systemIs24Hour = android.text.format.DateFormat.is24HourFormat(context);

        // Each cached read passes the current field value as its fallback, so a missing entry
        // leaves the field as it was, which is null if nothing has set it yet.
        roomControlsRoom = IceCache.get(context, "roomControlsRoom", roomControlsRoom);

        icsUrl = IceCache.get(context, "icsUrl", icsUrl);

        // The same userSID entry also overrides a property sid in populateSettings.
        guestSID = IceCache.get(context, "userSID", guestSID);

        developerOverrides();

        // Setup the persister
        IceApp app = IceApp.get(context);
        // The persister is set only here, so calling the Allatro methods before init fails with a
        // null reference.
        persister = app.getIceAllatroGlue().getAllatroSdkParamsPersister();

        // Returns INSTANCE rather than this, so calling init on another instance fills that
        // instance's fields but hands back the shared one.
        return INSTANCE;
    }

    public void setContext(Context context) {
        // Keeping the application context instead of the caller's means the singleton does not
        // hold on to a shorter-lived Context such as an Activity.
        this.context = context.getApplicationContext();
        // Utility receives the same application context.
        Utility.setApplicationContext(this.context);
    }

    /**
     * False when no context is bound or when the flag was never cached.
     */
    public boolean debugICEDescriptions() {
        return (context != null) ? IceCache.get(context, "debugICEDescriptions", false) : false;
    }

    public boolean is24Hour() {
        if (context != null) {
            // Refreshes the system value on each call so a changed system setting is picked up. A
            // cached time24Hour preference, when present, wins over it.
            systemIs24Hour = android.text.format.DateFormat.is24HourFormat(context); //context is needed for this
            return IceCache.get(context, "time24Hour", systemIs24Hour);
        }

        // Without a context this is the value read during init, or false if init never ran.
        return systemIs24Hour;
    }

    public boolean isCelsius() {
        // Defaults to Celsius both when no context is bound and when no weatherUnit is stored.
        return context != null ? IceCache.get(context, "weatherUnit", true) : true;
    }

    public boolean isCelsius(boolean defaultValue) {
        // Same lookup as above, but with a default chosen by the caller.
        return context != null ? IceCache.get(context, "weatherUnit", defaultValue) : defaultValue;
    }

    /**
     * Get the current Locale. The default behavior is to attempt to load it from the language defined
     * for the hotel's property, and if not available fall back to the locale set via setLocale,
     * or GlobalSettings.DEFAULT_LOCALE if none was set.
     *
     * @return Locale obj. for the hotel's specified locale
     */
    public Locale getLocale() {
        // Starts from the setLocale value or the default. The property language replaces it when
        // one loads.
        Locale locale = this.locale != null ?
                this.locale :
                DEFAULT_LOCALE;

        if (context != null) {
            try {
                String localeCode = PropertyLanguage.getInstance().getLanguageCode(context);

                // If a valid locale code was loaded, use it to build the new Locale
                if (!Utility.isStringNullOrEmpty(localeCode)) {
                    // For example, a property code of fr-CA gives a Locale with language fr and
                    // country CA.
                    locale = buildLocale(localeCode);
                }
            } catch (Exception e) {
                // Any failure while loading or building the language code is logged, and the
                // fallback locale is returned.
                IceLogger.w(TAG, "Failed to parse language code", e);
            }
        }

        return locale;
    }

    public void setLocale(String localeCode) {
        // Blank codes are ignored, so the previously set locale stays.
        if (!Utility.isStringNullOrEmpty(localeCode)) {
            locale = buildLocale(localeCode);
        }
    }

    private static Locale buildLocale(final String localeCode) {
        // Pattern.split drops trailing empty strings, so en- gives the single part en and becomes
        // new Locale("en").
        final String[] parts = LOCALE_SPLIT.split(localeCode);
        switch (parts.length) {
            case 1:
                return new Locale(parts[0]);
            case 2:
                return new Locale(parts[0], parts[1]);
            default:
                // Codes with three or more parts, such as zh-Hant-TW, are passed whole to
                // forLanguageTag as a BCP 47 tag.
                return Locale.forLanguageTag(localeCode);
        }
    }

    ///////////////// RS VALUES /////////////////////////

    private void parseCommonProperties(JSONObject propertyJson) {
        // Extract all the common properties in brand and property
        rsPrinterOnApiKey = propertyJson.optString("printeron_api_key");
        // Both parse methods call this, so these fields hold the values from whichever JSON was
        // parsed last. A missing key becomes an empty string, which populateSettings treats as
        // unset.
        rsPasscode = propertyJson.optString("passcode");
        rsPrinterOnSearchRadius = propertyJson.optString("printeron_search_distance_in_km");
        rsBingMapsKey = propertyJson.optString("bing_maps_api_key");
        rsAcuantSdkUsername = propertyJson.optString("acuant_sdk_username");
        rsAcuantSdkPassword = propertyJson.optString("acuant_sdk_password");
        rsAcuantSdkSubscription = propertyJson.optString("acuant_sdk_subscription");
        // A missing enable_cldr resets the flag to false rather than keeping an earlier value.
        shouldEnableCLDR = propertyJson.optBoolean("enable_cldr", false);
        esperSdkToken = propertyJson.optString("esper_sdk_token");
        // Unlike the fields above, these two keep their current value when the key is missing.
        directionsUrl = propertyJson.optString("directions_url", directionsUrl);
        printerOnUrl = propertyJson.optString("printeron_url", printerOnUrl);
    }

    private void parseAllatroSdkParams(JSONObject propertyJson) {
        // Missing keys become empty strings in the saved params. This needs the persister from
        // init; before init it throws a NullPointerException.
        setAllatroSdkParams(new AllatroSdkParams(
                propertyJson.optString("oauth_client_id"),
                propertyJson.optString("oauth_client_secret"),
                propertyJson.optString("oauth_redirect_url"),
                propertyJson.optString("kcs_base_url"),
                propertyJson.optString("kcs_account_base_url")));
    }

    public void parsePropertyJson(String propertyJson) {
        try {
            // Malformed JSON throws here, so no field changes and populateSettings does not run.
            JSONObject json = new JSONObject(propertyJson); //Convert response into jsonobject

            parseCommonProperties(json);

            // Only parse Allatro params from the property if the brand has no ics_url
            if (TextUtils.isEmpty(rsBrandIcsUrl)) {
                // Only parseBrandJson sets rsBrandIcsUrl. If the brand was parsed first with an
                // ics_url, the brand's Allatro params are kept. If the property is parsed first,
                // its params are saved and a later brand parse overwrites them.
                parseAllatroSdkParams(json);
            }


            // A missing ics_url leaves an empty string here, and populateSettings then keeps the
            // previous icsUrl.
            rsIcsUrl = json.optString("ics_url");
            rsFeedsUrl = json.optString("feeds_url");
            rsTabletDeviceName = json.optString("tablet_device_name");
            rsPhoneDeviceName = json.optString("phone_device_name");
            rsGuestSid = json.optString("sid");
            rsWelcomeVideoFrequency = json.optString("welcome_video_play_frequency");
            rsDashboard = json.optString("dashboard");
            rsAuthentication = json.optString("authentication");
            rsVenue = json.optString("venue");
            rsSmsField = json.optString("sms_field");
            rsMessageType = json.optString("message_type");
            rsCurrencyCode = json.optString("currency_code");
            rsRoomControlsUrl = json.optString("room_controls_server");
            //Share options default to enabled
            rsShareEnabled = json.optBoolean("share_enabled", true);
            // Seconds, converted to milliseconds in populateSettings.
            rsUpdateInterval = json.optString("update_interval_in_seconds");
            rsDarkOnTimeout = json.optString("dark_on_timeout");
            rsIdleDimTimeout = json.optString("idle_dim_timeout");
            rsCompleteDimTimeout = json.optString("complete_dim_timeout");
            rsBrightnessControlEnabled = json.optString("brightness_control_enabled");
            rsDefaultBrightnessLevel = json.optString("default_brightness_level");
            rsRadioEnabled = json.optString("radio_enabled");
            rsGuestServiceEnabled = json.optString("guest_service_enabled");
            filterMenusByAvailability =
                    json.optBoolean("filter_menus_by_availability", false);
            scheduleOrdersAutomatically =
                    json.optBoolean("schedule_orders_automatically", false);
            roomControlsAutoRegister =
                    json.optBoolean("room_controls_auto_register", false);
            diningQuickAccessEnabled =
                    json.optBoolean("dining_service_quick_access_enabled", false);
            storesESignatureEnabled =
                    json.optBoolean("stores_e_signature_enabled", false);
            storesHotelInstructionsEnabled =
                    json.optBoolean("stores_hotel_instructions_enabled", false);
            storesDeliveryMethodsEnabled =
                    json.optBoolean("stores_delivery_methods_enabled", false);
            voipQuickAccessPackage =
                    json.optString("voip_service_quick_access_package");

            idleActivityEnabled = json.optBoolean("idle_activity", false);

            // Runs with the freshly read property values together with whatever brand values were
            // stored earlier.
            populateSettings();
        } catch (JSONException e) {
            // Only JSONException is caught here. A non-numeric update interval, timeout or
            // brightness value makes populateSettings throw NumberFormatException out of this
            // method.
            IceLogger.e(TAG, "Failure", e);
        }
    }

    public void parseBrandJson(String brandJson) {
        try {
            JSONObject json = new JSONObject(brandJson);

            // Stored before anything else, so parsePropertyJson can later check whether the brand
            // supplies an ICS URL.
            rsBrandIcsUrl = json.optString("ics_url");
            parseCommonProperties(json);
            // The brand always saves its Allatro params, replacing any saved earlier.
            parseAllatroSdkParams(json);

            rsBrandTabletDeviceName = json.optString("tablet_device_name");
            rsBrandPhoneDeviceName = json.optString("phone_device_name");
            rsLocationAllowed = json.optString("location_allowed");
            rsGNRSourceName = json.optString("gnr_source_name");
            // parseCommonProperties also reads this key into rsBingMapsKey. This copy keeps the
            // brand's key separate.
            rsBrandBingMapsKey = json.optString("bing_maps_api_key");
            rsBrandSignInUrl = json.optString("fs_booking_sign_in_url");

            // Resolves with the new brand values and whatever property values were stored earlier.
            populateSettings();
        } catch (JSONException e) {
            IceLogger.e(TAG, "Failure", e);
        }
    }

    /**
     * Blank is tested with isStringNullOrEmpty, so both null (never parsed) and empty (key
     * missing) count as unset.
     */
    private void populateSettings() {
        if (!Utility.isStringNullOrEmpty(rsIcsUrl)) {
            // The resolved value is written to the icsUrl cache at the end of this method, so init
            // restores it on the next start.
            icsUrl = rsIcsUrl;
            // Appends a slash so that paths can be added: a value ending in /api becomes /api/.
            if (!icsUrl.endsWith("/")) {
                icsUrl = icsUrl + "/";
            }
        }
        if (!Utility.isStringNullOrEmpty(rsBrandIcsUrl)) {
            brandIcsUrl = rsBrandIcsUrl;
            if (!brandIcsUrl.endsWith("/")) {
                brandIcsUrl = brandIcsUrl + "/";
            }
        }
        if (!Utility.isStringNullOrEmpty(rsFeedsUrl)) {
            feedsUrl = rsFeedsUrl;
        }
        // Brand names win over property names, and android is the last fallback. For example, a
        // tablet with only tablet_device_name set gets that name.
        if (Utility.isTabletDevice(context)) {
            if (!Utility.isStringNullOrEmpty(rsBrandTabletDeviceName)) {
                deviceId = rsBrandTabletDeviceName;
            } else if (!Utility.isStringNullOrEmpty(rsTabletDeviceName)) {
                deviceId = rsTabletDeviceName;
            } else { deviceId = "android"; }
        } else {
            if (!Utility.isStringNullOrEmpty(rsBrandPhoneDeviceName)) {
                deviceId = rsBrandPhoneDeviceName;
            } else if (!Utility.isStringNullOrEmpty(rsPhoneDeviceName)) {
                deviceId = rsPhoneDeviceName;
            } else { deviceId = "android"; }
        }
        if (!Utility.isStringNullOrEmpty(rsGuestSid)) {
            guestSID = rsGuestSid;
            // When a userSID is stored in the cache, it replaces the property sid.
            guestSID =  IceCache.get(context, "userSID", guestSID);
        }
        if (!Utility.isStringNullOrEmpty(rsLocationAllowed)) {
            // Boolean.parseBoolean is true only for true, in any case, so values such as yes or 1
            // turn location off. A blank value allows location.
            locationAllowed = Boolean.parseBoolean(rsLocationAllowed);
        } else {
            locationAllowed = true;
        }
        if (!Utility.isStringNullOrEmpty(rsWelcomeVideoFrequency)) {
            // once plays the video without repeating it, always plays it every time, and any other
            // value or a blank turns it off.
            if (rsWelcomeVideoFrequency.equalsIgnoreCase("once")) {
                playWelcomeVideo = true;
                alwaysPlayWelcomeVideo = false;
            } else if (rsWelcomeVideoFrequency.equalsIgnoreCase("always")) {
                playWelcomeVideo = true;
                alwaysPlayWelcomeVideo = true;
            } else {
                playWelcomeVideo = false;
                alwaysPlayWelcomeVideo = false;
            }
        } else {
            playWelcomeVideo = false;
            alwaysPlayWelcomeVideo = false;
        }
        if (!Utility.isStringNullOrEmpty(rsDashboard)) {
            dashboardEnabled = Boolean.parseBoolean(rsDashboard);
        } else {
            dashboardEnabled = false;
        }
        if (!Utility.isStringNullOrEmpty(rsAuthentication)) {
            // both enables name and access-code sign-in, code and name enable one each, and any
            // other value or a blank disables both.
            if (rsAuthentication.equalsIgnoreCase("both")) {
                useNameAuthentication = true;
                useAccessCodeAuthentication = true;
            } else if (rsAuthentication.equalsIgnoreCase("code")) {
                useNameAuthentication = false;
                useAccessCodeAuthentication = true;
            } else if (rsAuthentication.equalsIgnoreCase("name")) {
                useNameAuthentication = true;
                useAccessCodeAuthentication = false;
            } else {
                useNameAuthentication = false;
                useAccessCodeAuthentication = false;
            }
        } else {
            useNameAuthentication = false;
            useAccessCodeAuthentication = false;
        }
        if (!Utility.isStringNullOrEmpty(rsVenue)) {
            // Only inroom clears isGlobalUser. public, unknown and blank values all set it.
            if (rsVenue.equalsIgnoreCase("public")) {
                isGlobalUser = true;
            } else if (rsVenue.equalsIgnoreCase("inroom")) {
                isGlobalUser = false;
            } else {
                isGlobalUser = true;
            }
        } else {
            isGlobalUser = true;
        }
        if (!Utility.isStringNullOrEmpty(rsSmsField)) {
            // on enables SMS notifications without the provider, legacy enables both, and anything
            // else enables neither.
            if (rsSmsField.equalsIgnoreCase("on")) {
                useSMSNotification = true;
                useSMSProvider = false;
            } else if (rsSmsField.equalsIgnoreCase("legacy")) {
                useSMSNotification = true;
                useSMSProvider = true;
            } else {
                useSMSNotification = false;
                useSMSProvider = false;
            }
        } else {
            useSMSNotification = false;
            useSMSProvider = false;
        }
        if (!Utility.isStringNullOrEmpty(rsMessageType)) {
            // Only guest, in any case, turns guest messages on.
            if (rsMessageType.equalsIgnoreCase("guest")) {
                guestMessages = true;
            } else {
                guestMessages = false;
            }
        } else {
            guestMessages = false;
        }
        if (!Utility.isStringNullOrEmpty(rsPasscode)) {
            passcode = rsPasscode;
        }
        // Currency.getInstance checks the ISO 4217 code. An unknown code falls back to USD just as
        // a blank one does.
        if (!Utility.isStringNullOrEmpty(rsCurrencyCode) && isValidCurrencyCode(rsCurrencyCode)) {
            currencyCode = rsCurrencyCode;
        } else {
            currencyCode = DEFAULT_CURRENCY_CODE;
        }
        // An empty server leaves the previous roomControlsUrl in place but turns room controls
        // off.
        if (!Utility.isStringNullOrEmpty(rsRoomControlsUrl)) {
            roomControlsUrl = rsRoomControlsUrl;
            roomControlsEnabled = true;
        } else {
            roomControlsEnabled = false;
        }

        printerOnEnabled = !Utility.isStringNullOrEmpty(rsPrinterOnApiKey);

        // isNumeric is checked before parseInt, so a text value falls back to 100 km instead of
        // throwing.
        if (!Utility.isStringNullOrEmpty(rsPrinterOnSearchRadius) && Utility.isNumeric(rsPrinterOnSearchRadius)) {
            printerOnSearchRadius = Integer.parseInt(rsPrinterOnSearchRadius);
        } else {
            printerOnSearchRadius = DEFAULT_PRINTERON_SEARCH_RADIUS;
        }
        if (!Utility.isStringNullOrEmpty(rsUpdateInterval)) {
            // Converts seconds to milliseconds with a 10-second floor: 5 gives 5000, raised to
            // 10000, while 60 gives 60000.
            updateInterval = Math.max(Long.parseLong(rsUpdateInterval) * 1000L, MIN_UPDATE_INTERVAL);
        } else {
            updateInterval = DEFAULT_UPDATE_INTERVAL;
        }
        // Dimming stays on when the value is blank.
        if (!Utility.isStringNullOrEmpty(rsDarkOnTimeout)) {
            darkOnTimeout = Boolean.parseBoolean(rsDarkOnTimeout);
        } else {
            darkOnTimeout = true;
        }
        // Blank keys and credentials become empty strings rather than null.
        if (!Utility.isStringNullOrEmpty(rsBingMapsKey)) {
            bingMapsKey = rsBingMapsKey;
        } else {
            bingMapsKey = "";
        }
        if (!Utility.isStringNullOrEmpty(rsBrandBingMapsKey)) {
            brandBingMapsKey = rsBrandBingMapsKey;
        } else {
            brandBingMapsKey = "";
        }
        if (!Utility.isStringNullOrEmpty(rsAcuantSdkUsername)) {
            acuantSdkUsername = rsAcuantSdkUsername;
        } else {
            acuantSdkUsername = "";
        }
        if (!Utility.isStringNullOrEmpty(rsAcuantSdkPassword)) {
            acuantSdkPassword = rsAcuantSdkPassword;
        } else {
            acuantSdkPassword = "";
        }
        if (!Utility.isStringNullOrEmpty(rsAcuantSdkSubscription)) {
            acuantSdkSubscription = rsAcuantSdkSubscription;
        } else {
            acuantSdkSubscription = "";
        }

        // Converts seconds to milliseconds, so 45 gives 45000. A blank value falls back to 30000
        // here and 300000 for the complete timeout. Unlike the radius, these values are parsed
        // without a numeric check.
        idleDimTimeout = !Utility.isStringNullOrEmpty(rsIdleDimTimeout) ? TimeUnit.SECONDS.toMillis(Long.parseLong(rsIdleDimTimeout)) : DEFAULT_WINDOW_DIM_TIMEOUT_MS;
        completeDimTimeout = !Utility.isStringNullOrEmpty(rsCompleteDimTimeout) ? TimeUnit.SECONDS.toMillis(Long.parseLong(rsCompleteDimTimeout)) : DEFAULT_COMPLETE_TIMEOUT_MS;
        // A blank value means enabled. Otherwise only true enables it, so false or any other text
        // disables it.
        brightnessControlEnabled = Utility.isStringNullOrEmpty(rsBrightnessControlEnabled) || Boolean.parseBoolean(rsBrightnessControlEnabled);
        defaultBrightnessPercentLevel = !Utility.isStringNullOrEmpty(rsDefaultBrightnessLevel) ? Integer.parseInt(rsDefaultBrightnessLevel) : DEFAULT_BRIGHTNESS_LEVEL;
        radioEnabled = Utility.isStringNullOrEmpty(rsRadioEnabled) || Boolean.parseBoolean(rsRadioEnabled);
        guestServicesEnabled = Utility.isStringNullOrEmpty(rsGuestServiceEnabled) || Boolean.parseBoolean(rsGuestServiceEnabled);

        //Persist the resolved ICS URL
        IceCache.put(context, "icsUrl", icsUrl);
        developerOverrides();
    }

    private boolean isValidCurrencyCode(String currencyCode) {
        try {
            // getInstance throws IllegalArgumentException for a code it does not support, and that
            // is reported as invalid. The caller passes only non-blank codes.
            return Currency.getInstance(currencyCode) != null;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * @return an Rx single for the allatro sdk params
     */
    public Single<AllatroSdkParams> getAllatroSdkParams() {
        // Delegates to the persister, which init must have set.
        return persister.getAllatroSdkParams();
    }

    /**
     * Saves a new set of allatro sdk params for use. This is used when parsing the brand or property
     * responses
     * @param allatroSdkParams params to use during runtime
     */
    private void setAllatroSdkParams(AllatroSdkParams allatroSdkParams) {
        // Called on each brand parse, and on property parses when the brand has no ICS URL.
        persister.saveAllatroSdkParams(allatroSdkParams);
    }

    ///////////////// GLOBAL VALUES /////////////////////////

    public String roomControlsRoom;

    ///////////////// DEVELOPER OVERRIDES /////////////////////////

    private void developerOverrides() {
        // no op
    }

}
