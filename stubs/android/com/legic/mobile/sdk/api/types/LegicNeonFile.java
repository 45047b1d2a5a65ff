// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): a neon file (a key) deployed to the phone, with its meta data and the doors it opens.
package com.legic.mobile.sdk.api.types;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LegicNeonFile {
    private final byte[] fileId;
    private final Map<String, LegicNeonFileMetaValue> metaData = new LinkedHashMap<>();
    private final List<String> doors;

    public LegicNeonFile(String fileId, Map<String, String> meta, List<String> doors) {
        this.fileId = fileId.getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<String, String> e : meta.entrySet()) metaData.put(e.getKey(), new LegicNeonFileMetaValue(e.getValue()));
        this.doors = doors;
    }

    public byte[] getFileId() {
        return fileId;
    }

    public Map<String, LegicNeonFileMetaValue> getMetaData() {
        return metaData;
    }

    /**
     * The state is always DEPLOYED in this stub, whereas the SDK reports the file's actual state
     * on the phone.
     */
    public LegicNeonFileState getState() {
        return LegicNeonFileState.DEPLOYED;
    }

    /** Whether the lock of the door lets this file in. */
    public boolean opens(String door) {
        return doors.contains(door);
    }

    @Override
    public String toString() {
        return "LegicNeonFile(" + new String(fileId, StandardCharsets.UTF_8) + ")";
    }
}
