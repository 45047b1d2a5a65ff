package io.esper.devicesdk.exceptions;

/**
 * The Esper agent reported no such path.
 */
public class PathNotFoundException extends Exception {
}
