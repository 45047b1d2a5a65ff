// Stand-in for SimpleZXing's QR-code scanner screen (com.acker.simplezxing, not served by Maven Central).
// There is no camera here: the scanner "sees" the code the test or the start holds in front of it
// (codeInView) and answers it as the "SCAN_RESULT" extra; with nothing in view it is cancelled.
package com.acker.simplezxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    /** The text of the QR code in front of the camera, null for none. */
    public static volatile String codeInView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = codeInView;
        if (code != null) {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
