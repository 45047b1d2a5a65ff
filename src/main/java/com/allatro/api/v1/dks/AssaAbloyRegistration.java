/*
 * Reply of a registration endpoint: one invitation code string.
 */
package com.allatro.api.v1.dks;

public class AssaAbloyRegistration {
    public String assaAbloyInvitationCode;
}
