package io.esper.devicesdk.exceptions;

/**
 * The call needs an activated SDK and the SDK is not activated.
 */
public class InactiveSDKException extends Exception {
}
