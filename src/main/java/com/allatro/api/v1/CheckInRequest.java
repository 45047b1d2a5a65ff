/*
 * Check-in body carrying the ID document and user picture attachments.
 */
package com.allatro.api.v1;

public class CheckInRequest {
    public CheckInAttachment idVerifyDocumentAttachment;
    public CheckInAttachment idVerifyUserPictureAttachment;
}
