// Stands in for the ASSA ABLOY mobile keys SDK (not served): scans for readers and opens the ones the opening
// triggers ask for with the phone's mobile key for the configured lock service codes; the lock answers with a
// payload (first byte 1: unlocked; else 0 and a reason: 1 no key offered, 2 the key does not open this door).
package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import java.util.concurrent.Future;

import standin.locks.LockVendors;

public final class ReaderConnectionController {
    private final MobileKeys mobileKeys;
    private final ScanConfiguration scanConfiguration;
    private Future<?> scan;

    public ReaderConnectionController(MobileKeys mobileKeys, ScanConfiguration scanConfiguration) {
        this.mobileKeys = mobileKeys;
        this.scanConfiguration = scanConfiguration;
    }

    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    public synchronized boolean isScanning() {
        return scan != null;
    }

    public synchronized void startScanning() {
        if (scan != null) return;
        for (TapOpeningTrigger t : scanConfiguration.getRootOpeningTrigger().triggers) t.onCreate();
        scan = LockVendors.watch("assa_abloy_lock", radio -> {
            Reader reader = new Reader(radio);
            for (TapOpeningTrigger t : scanConfiguration.getRootOpeningTrigger().triggers) {
                if (t.onScanReceived(reader) == OpeningTriggerAction.OPEN_PROXIMITY) open(reader);
            }
        });
    }

    public synchronized void stopScanning() {
        if (scan == null) return;
        scan.cancel(false);
        scan = null;
        for (TapOpeningTrigger t : scanConfiguration.getRootOpeningTrigger().triggers) t.onDestroy();
    }

    /** NFC taps are not modelled: the stand-in opens over BLE only. */
    public void enableHce() {
    }

    public void disableHce() {
    }

    private void open(Reader reader) {
        // Every attempt here ends in onReaderConnectionClosed, with REJECTED for refusals, and
        // onReaderConnectionFailed is never called; in the SDK a connection that breaks is
        // reported there.
        for (ReaderConnectionListener l : ReaderConnectionCallback.LISTENERS) l.onReaderConnectionOpened(reader, OpeningType.PROXIMITY);
        MobileKey offered = null;
        try {
            for (MobileKey key : mobileKeys.listMobileKeys()) {
                for (int code : scanConfiguration.lockServiceCodes) {
                    if (String.valueOf(code).equals(key.getCardNumber())) offered = key;
                }
            }
        } catch (MobileKeysException e) {
            offered = null;
        }
        boolean opens = offered != null && offered.opens(reader.radio.door);
        OpeningResult result = new OpeningResult(opens ? OpeningStatus.SUCCESS : OpeningStatus.REJECTED,
                opens ? new byte[]{1} : new byte[]{0, (byte) (offered == null ? 1 : 2)});
        for (ReaderConnectionListener l : ReaderConnectionCallback.LISTENERS) l.onReaderConnectionClosed(reader, result);
    }
}
