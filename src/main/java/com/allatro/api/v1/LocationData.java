/*
 * Location resource with a lock type, boxed coordinates and radiusM that stay null when the JSON
 * omits them, name texts, and a locationType relationship holding only an id and type.
 */
package com.allatro.api.v1;

/**
 * A room or other place of a hotel with a lock.
 */
public class LocationData extends Entity {
    public Attributes attributes;
    public Relationships relationships;

    public static class Attributes {
        public LockType lockType;
        public Double latitude;
        public Double longitude;
        public Float radiusM;
        public String name;
        public String description;
        public String floorNumber;
    }

    public static class Relationships {
        public Entity.ToOne locationType;
    }
}
