/*
 * Filled only through setters with a phone plus a channel and a locale; the enums serialize to
 * their @SerializedName codes, e.g. SMS as "sms" and EN as "en".
 */
package com.allatro.api.v1;

public class PhoneImportValidationRequest {
    private String phone;
    private TwilioVerificationChannel channel;
    private TwilioVerificationLocale locale;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setChannel(TwilioVerificationChannel channel) {
        this.channel = channel;
    }

    public void setLocale(TwilioVerificationLocale locale) {
        this.locale = locale;
    }
}
