// Stands in for the ASSA ABLOY mobile keys SDK (not served): the configuration the SDK is started with.
package com.assaabloy.mobilekeys.api;

public final class ApiConfiguration {
}
