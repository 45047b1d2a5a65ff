/*
 * Reply of a ticket submission, holding only the ticket id.
 */
package com.allatro.api.v1.ticket;

/**
 * The ticket the service made from a request.
 */
public class TicketDetailsResponse {
    public String id;
}
