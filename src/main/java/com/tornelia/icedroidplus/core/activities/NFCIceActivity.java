/*
 * The result is set to RESULT_CANCELED in onCreate, so every exit other than a successful read
 * reports a cancel. Foreground dispatch is enabled in onResume and disabled in onPause, which
 * sends tag intents back to this same single-top activity. onNewIntent then takes the first record
 * that yields a URI, returns it as RESULT_OK data and finishes.
 */
package com.tornelia.icedroidplus.core.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Reads an NFC tag for the guest's location (e.g. a sun lounger's tag): shows the prompt
 * ("KEY_PROMPT") and, while open, takes the first tag read; its URI comes back as the result's data.
 * Cancelled without NFC or when the guest goes back.
 */
public class NFCIceActivity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_activity_layout);
        ((TextView) findViewById(R.id.nfcactivity_prompt)).setText(getIntent().getStringExtra("KEY_PROMPT"));
        Button cancel = findViewById(R.id.nfcactivity_cancel);
        cancel.setText(IceDescriptions.get("stores", "cancelLabel"));
        cancel.setOnClickListener(v -> finish());
        // Set before anything can finish the screen, so the back key, the Cancel button and a
        // device without NFC all return RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // SINGLE_TOP makes the tag intent arrive in onNewIntent of this instance instead of
            // starting a new one.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With null filters and tech lists, every tag is dispatched here while the screen is
            // in front.
            nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, 0), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Dispatch is turned off on every pause, matching the enable in onResume, so it is
            // active only while the screen is in the foreground.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // Scans messages in order and the records within each, skipping records whose toUri() is
        // null. A tag with no URI at all leaves the screen open for another read.
        for (int i = 0; messages != null && i < messages.length; i++) {
            for (NdefRecord record : ((NdefMessage) messages[i]).getRecords()) {
                Uri uri = record.toUri();
                if (uri != null) {
                    setResult(RESULT_OK, new Intent().setData(uri));
                    finish();
                    return;
                }
            }
        }
    }
}
