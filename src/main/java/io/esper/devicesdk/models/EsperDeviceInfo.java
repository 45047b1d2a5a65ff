/*
 * An immutable value: four strings set once by the constructor and only read through getters. Null
 * or empty values are stored as given, so callers check the serial and IMEI fields themselves.
 */
package io.esper.devicesdk.models;

/**
 * The device's Esper id, and its serial number and IMEIs where the agent reports them.
 */
public class EsperDeviceInfo {

    private final String deviceId;
    private final String serialNo;
    private final String imei1;
    private final String imei2;

    public EsperDeviceInfo(String deviceId, String serialNo, String imei1, String imei2) {
        this.deviceId = deviceId;
        this.serialNo = serialNo;
        this.imei1 = imei1;
        this.imei2 = imei2;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getImei1() {
        return imei1;
    }

    public String getImei2() {
        return imei2;
    }
}
