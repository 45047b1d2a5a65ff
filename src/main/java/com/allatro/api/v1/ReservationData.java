/*
 * Reservation resource in three parts: Attributes with its state, stay dates as Instants and guest
 * details; Meta with canCheckIn, canCheckOut and a folio URL; Relationships naming its locations
 * and affiliate by id and type. isIdVerified is a boxed Boolean, so an absent value stays null,
 * while Meta's primitive flags default to false.
 */
package com.allatro.api.v1;

import java.util.Map;
import org.threeten.bp.Instant;

/**
 * A reservation of the signed-in guest.
 */
public class ReservationData extends Entity {
    public Attributes attributes;
    public Meta meta;
    public Relationships relationships;

    public Attributes getAttributes() {
        return attributes;
    }

    public Relationships getRelationships() {
        return relationships;
    }

    public static class Attributes {
        public ReservationState state;
        public String externalId;
        public String confirmationId;
        public Instant checkinDate;
        public Instant checkoutDate;
        public String firstName;
        public String lastName;
        public String middleName;
        public String email;
        public Map<String, Boolean> metaFields;
        public Boolean isIdVerified;
        public Instant identityVerificationPassedTimestamp;

        public ReservationState getState() {
            return state;
        }
    }

    public static class Meta {
        public boolean canCheckIn;
        public boolean canCheckOut;
        public String folioDetailsUrl;
    }

    public static class Relationships {
        public Entity.ToMany locations;
        public Entity.ToOne affiliate;
    }
}
