/*
 * Location-type resource whose only attribute is a description.
 */
package com.allatro.api.v1;

public class LocationTypeData extends Entity {
    public Attributes attributes;

    public static class Attributes {
        public String description;
    }
}
