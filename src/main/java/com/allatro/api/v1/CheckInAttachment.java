/*
 * One file of a check-in request, given by name and type.
 */
package com.allatro.api.v1;

public class CheckInAttachment {
    public String name;
    public String type;
    /** Base64 of the file. */
    public String content;
}
