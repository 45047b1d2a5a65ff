/*
 * Reply document of a user: UserData adds name and email Attributes to Entity's id and type.
 */
package com.allatro.api.v1;

public class UserResponse {
    public UserData data;

    public static class UserData extends Entity {
        public Attributes attributes;
    }

    public static class Attributes {
        public String firstName;
        public String lastName;
        public String email;
    }
}
