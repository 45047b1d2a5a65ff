// Stands in for the UTC TRFramework behind Onity locks (not served): what a sync with the server fetches.
package com.utc.fs.trframework;

public enum TRSyncType {
    TRSyncTypeCredentials
}
