package io.esper.devicesdk.exceptions;

/**
 * The Esper agent does not offer this feature.
 */
public class FeatureNotSupportedException extends Exception {
}
