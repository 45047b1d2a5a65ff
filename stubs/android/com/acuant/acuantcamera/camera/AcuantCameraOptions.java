// Stands in for the options of Acuant's document camera (Acuant SDK, not served).
package com.acuant.acuantcamera.camera;

import java.io.Serializable;

public class AcuantCameraOptions implements Serializable {
    public final boolean allowBox;
    public final boolean autoCapture;

    AcuantCameraOptions(boolean allowBox, boolean autoCapture) {
        this.allowBox = allowBox;
        this.autoCapture = autoCapture;
    }

    public static class DocumentCameraOptionsBuilder {
        private boolean allowBox;
        private boolean autoCapture = true;

        public DocumentCameraOptionsBuilder setAllowBox(boolean allowBox) {
            this.allowBox = allowBox;
            return this;
        }

        public DocumentCameraOptionsBuilder setAutoCapture(boolean autoCapture) {
            this.autoCapture = autoCapture;
            return this;
        }

        public AcuantCameraOptions build() {
            return new AcuantCameraOptions(allowBox, autoCapture);
        }
    }
}
