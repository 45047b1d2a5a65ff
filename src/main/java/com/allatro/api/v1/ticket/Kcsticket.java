/*
 * Retrofit service with one blocking POST that sends a TicketDetailsRequest body and returns the
 * reply's ticket id.
 */
package com.allatro.api.v1.ticket;

import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Ticket service: guest requests to the hotel staff.
 */
public interface Kcsticket {

    @POST("/v1/service_requests")
    TicketDetailsResponse submitServiceRequest(@Body TicketDetailsRequest request);
}
