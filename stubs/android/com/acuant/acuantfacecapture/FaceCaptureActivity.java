// Stands in for Acuant's face capture screen (Acuant SDK, not served): without an initialised SDK it
// captures nothing and closes at once, cancelled.
package com.acuant.acuantfacecapture;

import android.app.Activity;
import android.os.Bundle;

public class FaceCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
