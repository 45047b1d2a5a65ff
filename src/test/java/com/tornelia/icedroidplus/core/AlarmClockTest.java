/*
 * Robolectric tests of IceAlarmManager against the shadowed AlarmManager. They check that setting
 * a slot schedules one alarm whose intent opens AlarmOnIceActivity with the slot and sound as
 * extras, and that IceCache keeps the time and on/off status under keys ending in the slot number.
 * They also drive the ringing screen's snooze and stop buttons and the sound preview's volume
 * handling. The slot is state held by the IceAlarmManager singleton, so setAlarmNumber has to be
 * called before each call that acts on a slot.
 */
package com.tornelia.icedroidplus.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import com.tornelia.icedroidplus.core.activities.AlarmOnIceActivity;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.utility.IceAlarmManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Alarm clock: two slots scheduled with AlarmManager, the ringing screen, the sound preview. */
@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {

    /**
     * JUnit makes a new instance for every test, so these fields are read again per test, but the
     * IceAlarmManager singleton and IceCache values are not renewed.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final IceAlarmManager alarms = IceAlarmManager.getInstance();
    /**
     * One hour ahead of the real clock, so the scheduled time always lies in the future.
     */
    private final long inAnHour = System.currentTimeMillis() + 3_600_000L;

    /**
     * ShadowMediaPlayer cannot prepare a source that has no registered MediaInfo, so the playable
     * sounds are registered with durations of 30 s and 5 s and no preparation delay.
     */
    @Before
    public void sounds() {
        // the device's alarm sound and one of the app's, as playable media
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/7")),
                new ShadowMediaPlayer.MediaInfo(5_000, 0));
    }

    /**
     * Fails unless exactly one alarm is scheduled, so an alarm that was added again instead of
     * replaced is caught wherever this is used.
     */
    private ShadowAlarmManager.ScheduledAlarm only() {
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        return shadowOf(alarmManager).peekNextScheduledAlarm();
    }

    @Test
    public void alarmIsScheduledReplacedCheckedAndCleared() {
        // setAlarm takes no slot argument; the AlarmNumKey extra of 1 shows that it uses the slot
        // set here.
        alarms.setAlarmNumber(1);
        alarms.setAlarm(app, 7, inAnHour);
        // This is the Intent wrapped in the scheduled PendingIntent, which is what the system
        // would deliver when the alarm fires.
        Intent ring = shadowOf(only().operation).getSavedIntent();
        assertEquals(AlarmOnIceActivity.class.getName(), ring.getComponent().getClassName());
        // A default of 0 means a missing extra fails the check instead of matching.
        assertEquals(1, ring.getIntExtra("AlarmNumKey", 0));
        assertEquals(7, ring.getIntExtra("AlarmSoundKey", 0));
        assertEquals(inAnHour, only().triggerAtTime);
        // Slot 1 stores under AlarmMSTime1 and AlarmStatus1; slot 2 would use the keys ending in
        // 2.
        assertEquals(inAnHour, IceCache.get(app, "AlarmMSTime1", 0L));
        assertTrue(IceCache.get(app, "AlarmStatus1", false));

        // setting the slot again replaces its alarm
        alarms.setAlarm(app, 7, inAnHour + 60_000);
        // There is still exactly one alarm, now at the new time, so setting a slot again replaces
        // its pending alarm.
        assertEquals(inAnHour + 60_000, only().triggerAtTime);

        // the second slot sees a time the first one already has
        alarms.setAlarmNumber(2);
        // From slot 2 the check finds slot 1's current time, inAnHour + 60000. The replaced time
        // inAnHour is no longer found.
        assertTrue(alarms.checkAlarmExists(app, inAnHour + 60_000));
        assertFalse(alarms.checkAlarmExists(app, inAnHour));

        alarms.setAlarmNumber(1);
        // The slot is switched back first because clearAlarm acts on the current slot.
        alarms.clearAlarm(app);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        // The default of true means this passes only if false was actually stored.
        assertFalse(IceCache.get(app, "AlarmStatus1", true));
        assertEquals(0L, IceCache.get(app, "AlarmMSTime1", 0L));
    }

    @Test
    public void ringingAlarmSnoozesOrStops() {
        alarms.setAlarmNumber(2);
        // Uses slot 2 with sound 0, so its keys end in 2.
        alarms.setAlarm(app, 0, inAnHour);
        Intent ring = shadowOf(only().operation).getSavedIntent();

        // The screen is started from the exact intent the alarm would deliver, as when it fires.
        AlarmOnIceActivity ringing = Robolectric.buildActivity(AlarmOnIceActivity.class, ring).setup().get();
        assertFalse(((android.widget.TextView) ringing.findViewById(R.id.alarmon_time)).getText().toString().isEmpty());
        // Read before the click, so it is a lower bound for the time snooze schedules.
        long before = System.currentTimeMillis();
        ringing.findViewById(R.id.alarmon_snooze).performClick();
        assertTrue(ringing.isFinishing());
        long snoozed = only().triggerAtTime;
        // The single remaining alarm is at least SNOOZE_MINUTES later than the click, and the slot
        // stays on.
        assertTrue(snoozed >= before + AlarmOnIceActivity.SNOOZE_MINUTES * 60_000L);
        assertTrue(IceCache.get(app, "AlarmStatus2", false));

        // A fresh screen is needed because the first one is already finishing after snooze.
        ringing = Robolectric.buildActivity(AlarmOnIceActivity.class, ring).setup().get();
        ringing.findViewById(R.id.alarmon_stop).performClick();
        // Stop cancels the slot's alarm and stores the slot as off.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertFalse(IceCache.get(app, "AlarmStatus2", true));
    }

    @Test
    public void previewPlaysAtFullAlarmVolumeAndRestoresTheLevels() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Levels below the maximum are set, so the raise during the preview and the restore
        // afterwards can both be told apart.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        alarms.previewAlarm(app, 7);
        // Runs what is pending on the main looper before the levels are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // During the preview the alarm stream is at its maximum and music is at 0.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        alarms.stopPreview(app);
        // stopPreview brings back the levels from before the preview (2 and 5), so it must follow
        // previewAlarm on the same instance.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
