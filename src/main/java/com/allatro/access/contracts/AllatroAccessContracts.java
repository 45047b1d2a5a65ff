package com.allatro.access.contracts;

import android.net.Uri;

/**
 * Content URIs of the device-management app "com.allatro.access", whose provider takes the requests
 * (actions) as inserts.
 */
public final class AllatroAccessContracts {

    public static final String AUTHORITY = "com.allatro.access";

    private AllatroAccessContracts() {
    }

    public static final class PackageManagerAccess {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/package_manager");

        private PackageManagerAccess() {
        }
    }

    public static final class AccountManagement {
        public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/account_management");

        private AccountManagement() {
        }
    }
}
