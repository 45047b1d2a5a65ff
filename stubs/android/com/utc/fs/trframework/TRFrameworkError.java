// Stands in for the UTC TRFramework behind Onity locks (not served): its error codes.
package com.utc.fs.trframework;

public enum TRFrameworkError {
    TRFrameworkErrorUndefined,
    TRFrameworkErrorInitFailureIncorrectPassword,
    TRFrameworkErrorIncorrectPinCode,
    TRFrameworkErrorBadPin,
    TRFrameworkErrorAuthorizationInvalidated,
    TRFrameworkErrorSyncActive,
    TRFrameworkErrorDeviceCommunicationFailure,
    TRFrameworkErrorUserCancelled,
    TRFrameworkErrorDeviceCommandPending,
    TRFrameworkErrorDeviceConnectionFailure,
    TRFrameworkErrorDiscoveryCancelled,
    TRFrameworkErrorTimeValidationFailed,
    TRFrameworkErrorServerTimeout,
    TRFrameworkErrorNotAuthorized,
    TRFrameworkErrorAccessDenied
}
