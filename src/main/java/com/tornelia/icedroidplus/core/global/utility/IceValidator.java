package com.tornelia.icedroidplus.core.global.utility;

import android.util.Patterns;
import android.widget.EditText;

/** Checks of the guests' form fields. */
public class IceValidator {

    public static boolean isFieldEmpty(EditText field) {
        return field.getText().toString().trim().isEmpty();
    }

    public static boolean isEmailValid(EditText field) {
        return Patterns.EMAIL_ADDRESS.matcher(field.getText().toString().trim()).matches();
    }

    public static boolean isPhoneNumberValid(EditText field) {
        return Patterns.PHONE.matcher(field.getText().toString().trim()).matches();
    }
}
