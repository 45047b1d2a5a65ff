package io.esper.devicesdk.exceptions;

/**
 * The Esper agent refused the activation key.
 */
public class ActivationFailedException extends Exception {
}
