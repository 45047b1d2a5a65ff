/*
 * Schedules, cancels and previews up to two alarms that open AlarmOnIceActivity, through one
 * lazily created shared instance. setAlarmNumber must run first: it picks the PendingIntent
 * request code and the IceCache keys for slot 1 or 2, and setAlarm, clearAlarm and
 * checkAlarmExists all depend on that choice. setAlarm and clearAlarm keep the system AlarmManager
 * and the cached time, status and sound in step, then notify the listener. previewAlarm plays a
 * sound at full alarm volume with music muted for ten seconds, and stopPreview, run by a timer or
 * called directly, puts both volumes back.
 */
package com.tornelia.icedroidplus.core.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.tornelia.icedroidplus.core.activities.AlarmOnIceActivity;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class IceAlarmManager {

    public static final String TAG = "IceAlarmManager";

    private static IceAlarmManager instance;

    public static IceAlarmManager getInstance(){
        if(instance == null){
            instance = new IceAlarmManager();
        }

        return instance;
    }

    /**
     * These keys and alarmIdentifier are set only by setAlarmNumber; before it runs they are null
     * and 0.
     */
    public String alarmTimeKey;
    private String alarmStatusKey;
    public String alarmSoundKey;
    public int alarmNumber;
    private int alarmIdentifier;

    private int maxVolume;
    private AudioManager audio;

    private MediaPlayer mediaPlayer;

    /**
     * Volumes saved before a preview changes them; null means nothing is saved, which tells
     * stopPreview whether to restore anything.
     */
    private Integer previousMusicVolume;
    private Integer previousAlarmVolume;

    /**
     * Ten seconds in milliseconds.
     */
    private static long PREVIEW_LENGTH = 1000 * 10;
    private Timer timer;

    /**
     * theSound is a raw resource id and theTime a wall-clock time in epoch milliseconds, as
     * RTC_WAKEUP and AlarmClockInfo expect.
     */
    public void setAlarm(Context theApp, int theSound, long theTime){

        IceLogger.d(TAG, "Setting alarm");

        Intent intent = new Intent(theApp, AlarmOnIceActivity.class);
        intent.putExtra("AlarmNumKey", alarmNumber);
        intent.putExtra("AlarmSoundKey", theSound);
        intent.putExtra("timeZone", IceCalendarManager.getTimeZone().getID());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_NO_CREATE only looks up an existing PendingIntent with this request code and an
        // equal intent, returning null if none; extras are not part of that match.
        PendingIntent pendingIntent = PendingIntent.getActivity(theApp, alarmIdentifier, intent, PendingIntent.FLAG_NO_CREATE);

        AlarmManager alarmManager = (AlarmManager) theApp.getSystemService(Context.ALARM_SERVICE);

        if (pendingIntent != null){

            IceLogger.d(TAG, "Pending intent exists");

            // Cancels previous alarms if present.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();

            IceCache.remove(theApp, alarmTimeKey);

        }
        else {

            IceLogger.d(TAG, "Pending intent didn't exist");

        }

        IceLogger.d(TAG, "Storing time: " + theTime + ", " + new Date(theTime).toString());
        IceLogger.d(TAG, "Storing sound: " + Integer.toHexString(theSound));

        // Store data for retrieval when the alarm activity starts at alarm time.
        IceCache.put(theApp, alarmTimeKey, theTime);
        // Status is written as true here and as false by clearAlarm rather than being removed.
        IceCache.put(theApp, alarmStatusKey, true);
        IceCache.put(theApp, alarmSoundKey, theSound);

        // Set up alarm manager to pull us back into the view
        pendingIntent = PendingIntent.getActivity(theApp, alarmIdentifier, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // FLAG_UPDATE_CURRENT above replaces the extras of a matching PendingIntent. From API 21
        // setAlarmClock also passes the same PendingIntent as the intent shown for the alarm;
        // older versions get a plain RTC_WAKEUP alarm.
        if(Build.VERSION.SDK_INT >= 21) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(theTime, pendingIntent), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, theTime, pendingIntent);
        }

        // The listener receives the slot number after both setting and clearing, so the call alone
        // does not say which happened.
        if (this.alarmSetListener != null) {
            this.alarmSetListener.alarmSet(alarmNumber);
        }
    }

    public boolean checkAlarmExists(Context theApp, long theTime){
        // Compares theTime with the time stored for the other slot, not the selected one: with
        // slot 1 selected it reads AlarmMSTime2. A missing entry reads as 0, so if slot 2 holds
        // 5000, checkAlarmExists(app, 5000) from slot 1 returns true, and passing 0 returns true
        // when slot 2 is unset.
        long currentTime = IceCache.get(theApp, alarmNumber == 1 ? "AlarmMSTime2" : "AlarmMSTime1", 0L);
        boolean result = theTime == currentTime;

        return result;
    }


    public void clearAlarm(Context theApp){

        IceLogger.d(TAG, "Clearing alarm");

        // Built without the extras setAlarm adds; extras are not compared when matching, so this
        // still finds the PendingIntent that setAlarm registered.
        Intent intent = new Intent(theApp, AlarmOnIceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(theApp, alarmIdentifier, intent, PendingIntent.FLAG_NO_CREATE);

        AlarmManager alarmManager = (AlarmManager) theApp.getSystemService(Context.ALARM_SERVICE);

        if (pendingIntent != null){

            IceLogger.d(TAG, "Pending intent exists");

            // Cancels previous alarms if present.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();

            IceCache.remove(theApp, alarmTimeKey);


        }
        else {
            IceLogger.d(TAG, "Pending intent didn't exist");
        }

        // Runs whether or not a PendingIntent was found, so the cache is cleared even when the
        // system alarm is already gone.
        IceCache.put(theApp, alarmStatusKey, false);
        IceCache.remove(theApp, alarmTimeKey);
        IceCache.remove(theApp, alarmSoundKey);

        if (this.alarmSetListener != null) {
            this.alarmSetListener.alarmSet(alarmNumber);
        }

    }

    public void setAlarmNumber(int theAlarmNum){

        alarmNumber = theAlarmNum;

        // Any value other than 1, such as 0 or 3, selects slot 2. Each slot has its own request
        // code, so the two slots' PendingIntents stay separate.
        if (alarmNumber == 1) {

            IceLogger.d(TAG, "Working on alarm 1");

            alarmIdentifier = 0xBB7DA17A;
            alarmTimeKey = "AlarmMSTime1";
            alarmStatusKey = "AlarmStatus1";
            alarmSoundKey = "AlarmSound1";

        }
        else {

            IceLogger.d(TAG, "Working on alarm 2");

            alarmIdentifier = 0xBF251CB2;
            alarmTimeKey = "AlarmMSTime2";
            alarmStatusKey = "AlarmStatus2";
            alarmSoundKey = "AlarmSound2";

        }

    }

    private OnAlarmSetListener alarmSetListener;

    public interface OnAlarmSetListener {
        void alarmSet(int alarmNum);
    }

    public void setOnAlarmSetListener(OnAlarmSetListener l) {
        this.alarmSetListener = l;
    }

    public void previewAlarm(final Context theApp, int theSound){


        audio = (AudioManager) theApp.getSystemService(Context.AUDIO_SERVICE);

        // Get music level and set to 0 for preview.
        if (previousMusicVolume == null){
            // Saved only when nothing is saved yet, so a second preview before stopPreview keeps
            // the original levels instead of recording the muted music and maximum alarm volume
            // set by the first.
            previousMusicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        // Grab alarm volume.
        if (previousAlarmVolume == null){
            previousAlarmVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        }

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

        mediaPlayer.setLooping(false);

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // Volumes change and playback starts only once the player reports that it is
                // prepared.
                maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);

                // Set to full alarm volume
                audio.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
                // Mute music
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

                mediaPlayer.start();

            }
        });

        try{
            // Builds an android.resource URI from the package name and the numeric resource id. If
            // loading fails the error is only logged and the timer is still scheduled, so
            // stopPreview still runs and restores any saved volumes.
            mediaPlayer.setDataSource(theApp, Uri.parse("android.resource://"+theApp.getPackageName()+"/"+theSound));
            mediaPlayer.prepare();
        }
        catch (Exception ex){

            IceLogger.e(TAG, "Failure", ex);

        }

        // Stop the preview after PREVIEW_LENGTH.

        if (timer == null){
            timer = new Timer();
        }
        else{

            // A cancelled Timer cannot schedule new tasks, so the old one, which may still hold a
            // pending stop, is replaced.
            timer.cancel();
            timer = new Timer();
        }


        Date theDate = new Date();
        // The stop runs on the Timer's own thread ten seconds from now.
        Date theScheduled = new Date(theDate.getTime() + PREVIEW_LENGTH);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopPreview(theApp);
            }
        }, theScheduled);

    }


    public void stopPreview(Context theApp){

        // Fetched again because stopPreview can run before any previewAlarm has set this field.
        audio = (AudioManager) theApp.getSystemService(Context.AUDIO_SERVICE);

        if (mediaPlayer != null){

            // stop is called only while playing; reset and release then free the player, and
            // clearing the field makes a later call skip this block.
            if (mediaPlayer.isPlaying()){

                mediaPlayer.stop();

            }

            // Free up the memory.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

        }

        // Stop timer if running.
        if (timer != null){

            // The timer is cancelled but kept; previewAlarm replaces it on the next preview.
            timer.cancel();

        }


        // Reset music volume

        if (previousMusicVolume != null){

            // Restoring and then nulling each saved volume lets the next preview capture fresh
            // levels.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC,previousMusicVolume, 0);

            previousMusicVolume = null;

        }

        if (previousAlarmVolume != null){

            audio.setStreamVolume(AudioManager.STREAM_ALARM, previousAlarmVolume, 0);

            previousAlarmVolume = null;

        }


    }

}
