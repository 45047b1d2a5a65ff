/*
 * Ticket body: a free-form body map, reservation and hotel references, room and floor, a notify
 * flag and the acting user; field names go out unchanged under the ticket Gson policy.
 */
package com.allatro.api.v1.ticket;

import java.util.Map;

public class TicketDetailsRequest {
    public Map<String, String> body;
    public String reservationId;
    public String reservationState;
    public String confirmationNum;
    public String affiliateId;
    public String room;
    public String floor;
    public boolean notify;
    public String type;
    public String guestName;
    public String source;
    public String actingUserFullName;
    public String actingUser;
}
