package io.esper.devicesdk.exceptions;

/**
 * The call is not available on this Android version.
 */
public class InvalidAndroidSdkException extends Exception {
}
