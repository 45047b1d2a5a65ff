/*
 * Runs static checks on an EditText's current text, each trimming surrounding blanks first.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.util.Patterns;
import android.widget.EditText;

/**
 * Checks of the text in form fields.
 */
public class IceValidator {

    /** Nothing but blanks. */
    public static boolean isFieldEmpty(EditText field) {
        return field.getText() == null || field.getText().toString().trim().isEmpty();
    }

    public static boolean isEmailValid(EditText field) {
        // Applies the platform's email pattern to the trimmed text, so an empty field fails.
        return Patterns.EMAIL_ADDRESS.matcher(field.getText().toString().trim()).matches();
    }

    /** Digits with an optional leading +, and spaces, dots, dashes or brackets between them (7 to 15 digits). */
    public static boolean isPhoneNumberValid(EditText field) {
        String phone = field.getText().toString().trim();
        String digits = phone.replaceAll("[^0-9]", "");
        // Both tests must pass: "+1 (555) 123-4567" has allowed signs and 11 digits, while
        // "555-12" has only 5 digits and fails.
        return phone.matches("\\+?[0-9 ().-]+") && digits.length() >= 7 && digits.length() <= 15;
    }
}
