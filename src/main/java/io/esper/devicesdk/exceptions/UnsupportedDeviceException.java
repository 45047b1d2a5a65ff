/*
 * A checked exception whose only constructor requires a message, so every throw states its reason.
 */
package io.esper.devicesdk.exceptions;

/**
 * The call needs a device kind (e.g. an EEA device) that this device is not.
 */
public class UnsupportedDeviceException extends Exception {

    public UnsupportedDeviceException(String message) {
        super(message);
    }
}
