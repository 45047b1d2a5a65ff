/*
 * A check-in that also sends card data: token, credit type, first and last digits, and expiry.
 */
package com.allatro.api.v1;

public class CheckInWithCCRequest extends CheckInRequest {
    public String ccToken;
    public String creditType;
    public String first6Digits;
    public String last4Digits;
    public String expMonth;
    public String expYear4;
}
