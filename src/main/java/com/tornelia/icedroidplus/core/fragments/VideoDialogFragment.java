/*
 * Plays a video from a URL argument in a dialog with its own play/pause button, a seek bar scaled
 * 0 to 1000, elapsed time, a loading spinner and a restart overlay. Playback runs through
 * startPlayback and the showProgress runnable, which reposts itself on the seek bar while the
 * video plays and reveals the video once the position advances. While attached, the fragment
 * watches the radio playback stream and resumes the radio on dismiss if it was playing or
 * buffering at any point. It lets the activity rotate freely while open and restores the earlier
 * orientation in onDestroy. A welcome video is recorded as watched in the cache and on the server.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tornelia.android.widget.IceAlertDialog;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IHeartRadioManager;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import io.reactivex.disposables.CompositeDisposable;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class VideoDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "VideoDialogFragment";
    /**
     * Scale of the seek bar: the position is mapped to 0..1000. The same constant also serves as
     * milliseconds per second when the refresh delay is chosen.
     */
    private static final int MAX_PROGRESS = 1000;

    private LinearLayout restart;
    private SeekBar progress;
    private ProgressBar loadingProgress;
    private TextView currentTime;
    private Button play;
    private VideoView video;

    private String videoUrl;

    /**
     * Set from the isWelcomeVideo argument; when true, a successful prepare records the video as
     * watched.
     */
    private boolean isWelcomevideo;

    private IHeartRadioManager iHeartRadioManager;

    /**
     * Guards the error alert so repeated errors show it only once per fragment instance.
     */
    private boolean errorDialogShown;

    /**
     * Holds the activity orientation captured in onCreate so that onDestroy can restore it.
     */
    private int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    private boolean resumeRadioOnDismiss = false;

    /**
     * Formats a position in ms as minutes and two-digit seconds. The UTC zone keeps the count from
     * being shifted by an offset, so 75000 prints as 1:15.
     */
    private final DateTimeFormatter timeFormat = DateTimeFormat.forPattern("m:ss").withLocale(GlobalSettings.getInstance().getLocale()).withZone(DateTimeZone.UTC);

    private CompositeDisposable disposable = new CompositeDisposable();

    @Override
    protected void setIceDescriptions() {
        //NOOP
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        iHeartRadioManager = IHeartRadioManager.getInstance(context);

        // The flag is ORed with its previous value, so once any state is playing or buffering it
        // stays true for the rest of the attachment. The subscription is cleared in onDetach.
        disposable.add(iHeartRadioManager.getPlayback().subscribe(s -> resumeRadioOnDismiss = resumeRadioOnDismiss || s.getState() == PlaybackStateCompat.STATE_PLAYING || s.getState() == PlaybackStateCompat.STATE_BUFFERING));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, videoUrl stays null and the welcome flag stays false.
        if (getArguments() != null) {
            isWelcomevideo = getArguments().getBoolean("isWelcomeVideo");
            videoUrl = getArguments().getString("url");

            IceLogger.d(TAG, "playing: " + videoUrl);
        }

        //Remember the activity's orientation and allow rotation while the video is shown
        requestedOrientation = getActivity().getRequestedOrientation();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        iHeartRadioManager.sync();
        super.onCreateView(inflater, R.layout.video_dialog_fragment_layout);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // video is null until loadFragment has run, so earlier configuration changes skip the
        // resize.
        if (video != null) {
            video.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.video_dialog_width));
            video.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.video_dialog_height));
            video.requestLayout();
        }
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.videodialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        view.findViewById(R.id.videodialog_restartbutton).setBackground(mTheme.iconVideoReplay(context));

        progress = (SeekBar) view.findViewById(R.id.videodialog_progress);
        progress.setProgressDrawable(mTheme.seekBarSolidBgStyle(context));
        progress.setEnabled(false);
        progress.setProgress(0);
        progress.setMax(MAX_PROGRESS);

        loadingProgress = (ProgressBar) view.findViewById(R.id.videodialog_loadingprogress);

        video = (VideoView) view.findViewById(R.id.videodialog_video);
        video.setVideoURI(Uri.parse(videoUrl));
        // Any pending progress update is removed before startPlayback posts a new one, so only one
        // update chain is queued.
        video.setOnPreparedListener(mediaPlayer -> {
            progress.removeCallbacks(showProgress);
            startPlayback();
            play.setBackground(mTheme.iconVideoStop(context));

            //Record the welcome video watched
            if(isWelcomevideo) {
                recordVideoWatched();
            }

        });

        // Places the video surface above the dialog window so the window does not hide it.
        video.setZOrderOnTop(true);

        video.setOnErrorListener((MediaPlayer mp, int what, int extra) -> {
            IceLogger.e(TAG, "Video can't be played. what=" + what + ". extra=" + extra);

            if (!errorDialogShown) {
                final IceAlertDialog noSupportDialog = new IceAlertDialog(getActivity());
                noSupportDialog.setMessage(IceDescriptions.get("video", "noSupportText"));
                noSupportDialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
                noSupportDialog.setGrayButtonClickListener(v -> {
                    noSupportDialog.dismiss();
                    dismissAllowingStateLoss();
                });
                noSupportDialog.show();
                errorDialogShown = true;
            }

            // Returning true marks the error as handled, so the completion listener is not called
            // for it.
            return true;
        });

        // Setting progress to MAX_PROGRESS is what makes the play button switch to restart
        // afterwards.
        video.setOnCompletionListener(mp -> {
            progress.removeCallbacks(showProgress);
            progress.setProgress(MAX_PROGRESS);
            play.setBackground(mTheme.iconVideoPlay(context));
            restart.setVisibility(View.VISIBLE);
            restart.animate().alpha(1.0f);
        });

        play = (Button) view.findViewById(R.id.videodialog_play);
        // Stays disabled until showProgress sees playback under way.
        play.setEnabled(false);
        play.setBackground(mTheme.iconVideoPlay(context));
        play.setOnClickListener(v -> {
            if (video.isPlaying()) {
                play.setBackground(mTheme.iconVideoPlay(context));
                video.pause();
            } else {
                // Once the video has ended, play behaves like the restart overlay.
                if (progress.getProgress() >= MAX_PROGRESS) {
                    restart.callOnClick();
                } else {
                    play.setBackground(mTheme.iconVideoStop(context));
                    video.start();
                    // Restarts the progress chain, which stops by itself whenever the video is not
                    // playing.
                    progress.post(showProgress);
                }
            }
        });

        restart = (LinearLayout) view.findViewById(R.id.videodialog_restart);
        restart.setOnClickListener(v -> {
            // Resets the bar before startPlayback hides the video until new progress appears.
            progress.setProgress(0);
            startPlayback();
            play.setBackground(mTheme.iconVideoStop(context));
            restart.setVisibility(View.GONE);
            restart.setAlpha(0);
        });

        currentTime = (TextView) view.findViewById(R.id.videodialog_currenttime);

        ImageButton close = view.findViewById(R.id.videodialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(v -> dismissAllowingStateLoss());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Resumes the radio only if it was seen playing or buffering while the fragment was
        // attached.
        if (resumeRadioOnDismiss)
            iHeartRadioManager.play();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Failures while stopping playback are ignored so that the progress callback is still
        // removed below.
        try {
            video.stopPlayback();
        } catch (Exception ex) {
            //NOOP
        }

        // Stops pending progress updates from touching views after they are destroyed.
        progress.removeCallbacks(showProgress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the orientation captured in onCreate, undoing the free rotation.
        getActivity().setRequestedOrientation(requestedOrientation);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the radio subscription; a new attach subscribes again.
        disposable.clear();
        iHeartRadioManager = null;
    }

    @Override
    protected void lockOrientation() {
        //NOOP
    }

    private void recordVideoWatched() {
        //Cache the video Id so on reopening the app it does not play the welcome video again
        IceCache.put(context, "welcomeVideoID", GuestUserInfo.getInstance().homeVideoId);

        //Cache the user Id
        IceCache.put(context, "welcomeVideoUser", GuestUserInfo.getInstance().guestUserId);

        // The play report is sent on a plain thread because the post blocks; its response is not
        // checked.
        new Thread(() -> {
            JSONBuilder args = new JSONBuilder();
            args.addField("videoId", GuestUserInfo.getInstance().homeVideoId);
            args.addField("userId", GuestUserInfo.getInstance().guestUserId);
            args.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));

            Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/PlayVideo", args.toString());
        }).start();
    }

    /**
     * Hides the video, disables play and shows the spinner, then starts playback and the update
     * chain. showProgress undoes the hiding once progress lies strictly between 0 and
     * MAX_PROGRESS.
     */
    private void startPlayback() {
        play.setEnabled(false);
        video.setAlpha(0);
        loadingProgress.setVisibility(View.VISIBLE);
        video.start();
        progress.post(showProgress);
    }

    /**
     * Refreshes the seek bar, buffer level and elapsed time, then reposts itself while the video
     * plays.
     */
    private final Runnable showProgress = new Runnable() {
        @Override
        public void run() {
            try {
                int duration = video.getDuration();
                int position = video.getCurrentPosition();
                int percent = video.getBufferPercentage();

                //Get the "time to show progress" -- the position in ms of the next
                //video second minor position. We'll set it to update only when we really need.
                long delay = MAX_PROGRESS - (position % MAX_PROGRESS);

                // With a known duration the delay becomes one thousandth of it, capped at one
                // second: 120000 ms gives 120 ms, and position 30000 gives value 250. Otherwise
                // the remainder to the next whole second is kept, e.g. 700 ms at position 2300.
                if (duration > 0) {
                    delay = Math.min((duration / MAX_PROGRESS), 1000);
                    int value = MAX_PROGRESS * position / duration;

                    //Once playback has advanced, show the video and enable the controls.
                    if (value > 0 && value < MAX_PROGRESS) {
                        play.setEnabled(true);
                        video.setAlpha(1);
                        loadingProgress.setVisibility(View.GONE);
                    }

                    progress.setProgress(value);
                } else {
                    progress.setProgress(0);
                }

                progress.setSecondaryProgress(percent);
                currentTime.setText(timeFormat.print(position));

                //
                // Video is playing, schedule when next update should occur
                //
                if (video.isPlaying()) {
                    // A paused or finished video ends the chain; the play and restart handlers
                    // post it again.
                    progress.postDelayed(showProgress, delay);
                }
            } catch (Exception ex) {
                // A failure is logged and the chain ends, since no next update is posted.
                IceLogger.e(TAG, "Failure", ex);
            }
        }
    };
}
