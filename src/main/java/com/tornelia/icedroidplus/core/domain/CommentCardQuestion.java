/*
 * Holds one survey question as parsed by CommentCard, plus the guest's reply fields, which parsing
 * leaves null.
 */
package com.tornelia.icedroidplus.core.domain;

/**
 * One comment card question. A "Free Form" question takes a typed answer; the other types take a
 * rating. answer and rating are filled in by the guest.
 */
public class CommentCardQuestion {

    public String id;
    public String question;
    public String type;
    public String answer;
    public String rating;
}
