package io.esper.devicesdk.exceptions;

/**
 * No Esper agent service could be bound on this device.
 */
public class EsperSDKNotFoundException extends Exception {
}
