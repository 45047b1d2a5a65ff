/*
 * Reply of a registration endpoint: one token string.
 */
package com.allatro.api.v1.dks;

public class DormakabaRegistration {
    public String dormakabaToken;
}
