// Stands in for the LEGIC mobile SDK behind dormakaba locks (not served): told of what readers do.
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.LcMessageMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode;
import com.legic.mobile.sdk.api.types.LegicNeonFile;
import com.legic.mobile.sdk.api.types.RfInterface;

public interface LegicReaderEventListener {
    void readerConnectEvent(long readerIdentifier, LegicMobileSdkFileAddressingMode readerAddressingMode, int readerType, RfInterface rfInterface);

    void readerReadFileEvent(LegicNeonFile legicFile, RfInterface rfInterface);

    void readerWriteFileEvent(LegicNeonFile legicFile, RfInterface rfInterface);

    void readerLcMessageEvent(byte[] dataBuffer, LcMessageMode lcMessageMode, RfInterface rfInterface);

    void readerLcMessagePollingEvent(LcMessageMode lcMessageMode, RfInterface rfInterface);
}
