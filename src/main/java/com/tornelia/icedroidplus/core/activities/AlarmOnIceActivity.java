/*
 * Screen shown when an alarm fires: it plays the chosen sound in a loop and offers stop and
 * snooze. Both buttons go through alarmManager, which points the IceAlarmManager instance at the
 * slot named in the intent before acting, and then close the screen. However the screen is left,
 * onDestroy releases the player, which ends the sound. The time shown follows the device's 12 or
 * 24 hour setting.
 */
package com.tornelia.icedroidplus.core.activities;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import com.tornelia.android.widget.DateViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.IceAlarmManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * The ringing alarm, started by IceAlarmManager at the alarm's time (extras "AlarmNumKey" = the slot,
 * "AlarmSoundKey" = the sound's raw resource, the device's alarm sound when it has none). The sound
 * loops on the alarm stream over the lock screen until the guest stops it (the slot is cleared) or
 * snoozes it (the slot rings again SNOOZE_MINUTES later).
 */
public class AlarmOnIceActivity extends BaseIceActivity {

    public static final String TAG = "AlarmOnIceActivity";
    public static final int SNOOZE_MINUTES = 9;

    private MediaPlayer mediaPlayer;
    private DateViewPlus time;
    private Button snooze;
    private Button stop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags let the screen show over the lock screen, turn the display on and keep it on
        // while the alarm rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Sets the layout and runs getViews, setListeners and setIceDescriptions before the sound
        // starts.
        super.onCreate(savedInstanceState, R.layout.alarm_on_activity_layout);
        ring();
    }

    @Override
    protected void getViews() {
        time = findViewById(R.id.alarmon_time);
        snooze = findViewById(R.id.alarmon_snooze);
        stop = findViewById(R.id.alarmon_stop);
        time.setDateString(IceCalendarManager.is24h(this) ? "HH:mm" : "h:mm a");
        // The clock text is set once here; nothing in this screen calls updateClock again.
        time.updateClock();
        snooze.setBackground(mTheme.buttonSnoozeBgPressedSelector(this));
        stop.setBackground(mTheme.buttonStopBgPressedSelector(this));
    }

    @Override
    protected void setListeners() {
        stop.setOnClickListener(v -> {
            // Clears the slot named by the intent before the screen closes.
            alarmManager().clearAlarm(this);
            finish();
        });
        snooze.setOnClickListener(v -> {
            // Re-arms the same slot with the same sound for SNOOZE_MINUTES from now: 9 × 60,000 ms
            // = 540,000 ms. The long literal keeps the product in long arithmetic.
            alarmManager().setAlarm(this, getIntent().getIntExtra("AlarmSoundKey", 0),
                    System.currentTimeMillis() + SNOOZE_MINUTES * 60_000L);
            finish();
        });
    }

    @Override
    protected void setIceDescriptions() {
        String snoozeLabel = IceDescriptions.get("alarm", "snoozeLabel");
        String stopLabel = IceDescriptions.get("alarm", "stopLabel");
        if (!snoozeLabel.isEmpty()) {
            snooze.setText(snoozeLabel);
        }
        if (!stopLabel.isEmpty()) {
            stop.setText(stopLabel);
        }
    }

    private IceAlarmManager alarmManager() {
        IceAlarmManager alarms = IceAlarmManager.getInstance();
        // Slot 1 is used when the intent carries no "AlarmNumKey".
        alarms.setAlarmNumber(getIntent().getIntExtra("AlarmNumKey", 1));
        return alarms;
    }

    private void ring() {
        int sound = getIntent().getIntExtra("AlarmSoundKey", 0);
        // A raw resource is addressed by an android.resource URI built from the package name and
        // the id. 0, the default when the extra is absent, selects the device's default alarm
        // sound.
        Uri uri = sound != 0 ? Uri.parse("android.resource://" + getPackageName() + "/" + sound)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        try {
            mediaPlayer = new MediaPlayer();
            // The alarm stream makes the sound follow the alarm volume rather than the media
            // volume.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
            mediaPlayer.setDataSource(this, uri);
            // Playback starts once asynchronous preparation finishes, so onCreate is not blocked
            // while the sound loads.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            IceLogger.e(TAG, "Alarm sound not played", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            // Releasing stops the looping sound and frees the player; the field is cleared so the
            // player is not released twice.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
