/*
 * JSON model of a hotel resource: Entity's id and type plus Attributes with name, contact and
 * address fields, the ID-check settings and Config. Config's flags are boxed Booleans, so a flag
 * absent from the JSON stays null instead of reading as false.
 */
package com.allatro.api.v1;

import org.threeten.bp.LocalTime;

/**
 * A hotel.
 */
public class AffiliateData extends Entity {
    public Attributes attributes;

    public static class Attributes {
        public String name;
        public String phone;
        public String postalCode;
        public String province;
        public String city;
        public String address1;
        public String address2;
        public String country;
        public String timezone;
        public IdVerificationConfiguration idVerificationConfig;
        public Config config;
    }

    public static class Config {
        public Boolean ccOnFile;
        public Boolean ccManualEntryEnabled;
        public String tosUrl;
        public LocalTime checkInTime;
        public String expeditedCheckinEnabled;
    }
}
