// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): registers the phone with the vendor's
// backend (a registration id ending in "-<app install id>" and the token the digital-key service issued for that
// app install), synchronizes the neon files (keys) the backend holds for it, and, while the default file is
// active, lets the readers in range read it; a reader answers an LC message with [0] when the file opens its
// door, else [1, 3]. Backend and reader events come on the radio thread.
package com.legic.mobile.sdk.api;

import com.legic.mobile.sdk.api.exception.LegicMobileSdkException;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkRegistrationEventListener;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkSynchronizeEventListener;
import com.legic.mobile.sdk.api.listener.LegicNeonFileEventListener;
import com.legic.mobile.sdk.api.listener.LegicReaderEventListener;
import com.legic.mobile.sdk.api.types.LcConfirmationMethod;
import com.legic.mobile.sdk.api.types.LcMessageMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;
import com.legic.mobile.sdk.api.types.LegicNeonFile;
import com.legic.mobile.sdk.api.types.LegicNeonFileDefaultMode;
import com.legic.mobile.sdk.api.types.LegicNeonFileState;
import com.legic.mobile.sdk.api.types.RfInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import standin.locks.LockVendors;

public final class LegicMobileSdkManager {
    private static final String LOCK_TYPE = "dormakaba_lock";

    private final Set<LegicMobileSdkRegistrationEventListener> registrationListeners = new CopyOnWriteArraySet<>();
    private final Set<LegicMobileSdkSynchronizeEventListener> synchronizeListeners = new CopyOnWriteArraySet<>();
    private final Set<LegicNeonFileEventListener> fileListeners = new CopyOnWriteArraySet<>();
    private final Set<LegicReaderEventListener> readerListeners = new CopyOnWriteArraySet<>();
    private final Set<RfInterface> activeInterfaces = new CopyOnWriteArraySet<>();
    private volatile boolean started;
    private volatile boolean lcProjectAddressingMode;
    private volatile String pendingRegistration;
    private volatile String registeredAppInstall;
    private volatile List<LegicNeonFile> files = new ArrayList<>();
    private volatile LegicNeonFile activeFile;
    private volatile LegicNeonFile defaultFile;
    private volatile LockVendors.Reader connectedReader;
    private Future<?> radio;

    LegicMobileSdkManager() {
    }

    public boolean isStarted() {
        return started;
    }

    public void start(long walletId, String walletUserName, String walletPassword, String serverUrl) throws LegicMobileSdkException {
        // The wallet id, credentials and server URL go unread and nothing is contacted; the LEGIC
        // SDK starts by connecting to that backend.
        started = true;
    }

    public boolean isRegisteredToBackend() throws LegicMobileSdkException {
        requireStarted();
        return registeredAppInstall != null;
    }

    public boolean isRfInterfaceSupported(RfInterface rfInterface) {
        // Fixed to BLE here; the LEGIC SDK answers from the phone's hardware, so NFC can be
        // supported too.
        return rfInterface == RfInterface.BLE;
    }

    public boolean isRfInterfaceActive(RfInterface rfInterface) {
        return activeInterfaces.contains(rfInterface);
    }

    public void activateRfInterface(RfInterface rfInterface) throws LegicMobileSdkException {
        activeInterfaces.add(rfInterface);
    }

    public boolean getLcProjectAddressingMode() {
        return lcProjectAddressingMode;
    }

    public void setLcProjectAddressingMode(boolean lcProjectAddressingMode) {
        this.lcProjectAddressingMode = lcProjectAddressingMode;
    }

    public void registerForRegistrationEvents(LegicMobileSdkRegistrationEventListener listener) {
        registrationListeners.add(listener);
    }

    public void unregisterForRegistrationEvents(LegicMobileSdkRegistrationEventListener listener) {
        registrationListeners.remove(listener);
    }

    public void registerForSynchronizeEvents(LegicMobileSdkSynchronizeEventListener listener) {
        synchronizeListeners.add(listener);
    }

    public void unregisterForSynchronizeEvents(LegicMobileSdkSynchronizeEventListener listener) {
        synchronizeListeners.remove(listener);
    }

    public void registerForFileEvents(LegicNeonFileEventListener listener) {
        // Listeners added here never get an event, while the LEGIC SDK reports file changes to
        // them.
        fileListeners.add(listener);
    }

    public void registerForReaderEvents(LegicReaderEventListener listener) {
        readerListeners.add(listener);
    }

    public void unregisterAnyEvents(Object listener) {
        registrationListeners.remove(listener);
        synchronizeListeners.remove(listener);
        fileListeners.remove(listener);
        readerListeners.remove(listener);
    }

    public void initiateRegistration(String registrationId, List<RfInterface> rfInterfaces, LcConfirmationMethod confirmationMethod)
            throws LegicMobileSdkException {
        requireStarted();
        // rfInterfaces and confirmationMethod are ignored here, while the LEGIC SDK sends them to
        // its backend with the registration.
        pendingRegistration = registrationId;
        LockVendors.later(0, () -> {
            for (LegicMobileSdkRegistrationEventListener l : registrationListeners) l.backendRegistrationStartDoneEvent(LegicMobileSdkStatus.ok());
        });
    }

    public void register(String token) throws LegicMobileSdkException {
        requireStarted();
        LockVendors.later(0, () -> {
            String appInstall = LockVendors.backend().register(LOCK_TYPE, token);
            String pending = pendingRegistration;
            boolean ok = appInstall != null && pending != null && pending.endsWith("-" + appInstall);
            if (ok) registeredAppInstall = appInstall;
            LegicMobileSdkStatus status = ok ? LegicMobileSdkStatus.ok() : LegicMobileSdkStatus.failed("Registration refused");
            for (LegicMobileSdkRegistrationEventListener l : registrationListeners) l.backendRegistrationFinishedDoneEvent(status);
        });
    }

    public void unregister() throws LegicMobileSdkException {
        requireStarted();
        LockVendors.later(0, () -> {
            if (registeredAppInstall != null) LockVendors.backend().unregister(LOCK_TYPE, registeredAppInstall);
            registeredAppInstall = null;
            files = new ArrayList<>();
            for (LegicMobileSdkRegistrationEventListener l : registrationListeners) l.backendUnregisterDoneEvent(LegicMobileSdkStatus.ok());
        });
    }

    /** Replaces the phone's files with those the backend holds for it (revoked keys go). */
    public void synchronizeWithBackend() throws LegicMobileSdkException {
        requireStarted();
        LockVendors.later(0, () -> {
            for (LegicMobileSdkSynchronizeEventListener l : synchronizeListeners) l.backendSynchronizeStartEvent();
            String appInstall = registeredAppInstall;
            LegicMobileSdkStatus status = LegicMobileSdkStatus.failed("Not registered");
            if (appInstall != null) {
                List<LegicNeonFile> synced = new ArrayList<>();
                for (LockVendors.VendorKey k : LockVendors.backend().keys(LOCK_TYPE, appInstall)) synced.add(new LegicNeonFile(k.id, k.meta, k.doors));
                files = synced;
                status = LegicMobileSdkStatus.ok();
            }
            for (LegicMobileSdkSynchronizeEventListener l : synchronizeListeners) l.backendSynchronizeDoneEvent(status);
        });
    }

    public List<LegicNeonFile> getAllFiles() throws LegicMobileSdkException {
        requireStarted();
        return new ArrayList<>(files);
    }

    public List<LegicNeonFile> getAllFilesWithState(LegicNeonFileState state) throws LegicMobileSdkException {
        List<LegicNeonFile> found = new ArrayList<>();
        for (LegicNeonFile f : getAllFiles()) if (f.getState() == state) found.add(f);
        return found;
    }

    public void activateFile(LegicNeonFile file) throws LegicMobileSdkException {
        requireStarted();
        activeFile = file;
    }

    /** The default file of the LC project is the one readers read; while it is active the radio scans. */
    public synchronized void setDefault(LegicNeonFile file, LegicNeonFileDefaultMode mode, boolean isDefault) throws LegicMobileSdkException {
        defaultFile = isDefault ? file : null;
        if (isDefault && file == activeFile && radio == null) radio = LockVendors.watch(LOCK_TYPE, this::readerArrived);
    }

    public synchronized void deactivateFile(LegicNeonFile file) throws LegicMobileSdkException {
        if (file != activeFile) return;
        activeFile = null;
        if (radio != null) radio.cancel(false);
        radio = null;
    }

    public void sendLcMessage(byte[] message, LcMessageMode mode, RfInterface rfInterface) throws LegicMobileSdkException {
        // The message bytes and mode are never read: the reply depends only on the active default
        // file and the reader's door, whereas the LEGIC SDK passes the message on to the reader.
        LockVendors.Reader reader = connectedReader;
        LegicNeonFile file = activeFile;
        if (reader == null) throw new LegicMobileSdkException("No reader connected");
        byte[] reply = file != null && file == defaultFile && file.opens(reader.door) ? new byte[]{0} : new byte[]{1, 3};
        LockVendors.later(0, () -> {
            for (LegicReaderEventListener l : readerListeners) l.readerLcMessageEvent(reply, mode, rfInterface);
        });
    }

    private void readerArrived(LockVendors.Reader reader) {
        LegicNeonFile file = defaultFile;
        if (file == null || file != activeFile || !activeInterfaces.contains(RfInterface.BLE)) return;
        connectedReader = reader;
        for (LegicReaderEventListener l : readerListeners) {
            l.readerConnectEvent(reader.door.hashCode(), LegicMobileSdkFileAddressingMode.LC_PROJECT, 1, RfInterface.BLE);
            l.readerReadFileEvent(file, RfInterface.BLE);
        }
    }

    private void requireStarted() throws LegicMobileSdkException {
        if (!started) throw new LegicMobileSdkException("The SDK is not started");
    }
}
