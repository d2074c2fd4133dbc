/*
 * Plays the audio file whose path arrives in the "audio" intent extra, using the player shared
 * through AudioRepository. While it plays, it shows the file name, a rotating round image, a
 * circular seek bar with elapsed and total time, and a live waveform. onCreate starts playback and
 * only then builds the Visualizer, because the visualizer is tied to that player's audio session.
 * The play button and the round image both toggle pause and resume, and they keep the icon, the
 * rotation and the visualizer in step. Each resume restarts progress updates, which arrive as what
 * == 1 messages on progressHandler. An interstitial ad is loaded at creation and loaded again
 * after each close.
 */
package com.dalnetra.mp3cutter.mp3cutter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.util.AudioRepository;
import com.dalnetra.mp3cutter.mp3cutter.widgets.CircularSeekBar;
import com.dalnetra.mp3cutter.mp3cutter.widgets.MusicWave;

import de.hdodenhof.circleimageview.CircleImageView;

public class AudioPlayerActivity extends AppCompatActivity {

    /**
     * Full path taken from the intent; the part after the last '/' becomes the displayed song
     * name.
     */
    private String audioPath;
    LinearLayout doneButton;
    CircleImageView albumArt;
    CircularSeekBar seekBar;
    TextView songName, totalTime, currentTime;
    ImageView playButton;
    Animation rotateAnimation;
    /**
     * Attached to the shared player's session in setupVisualizer, enabled only while audio plays,
     * and released in onDestroy.
     */
    private Visualizer visualizer;
    private MusicWave waveView;

    /**
     * Created in initAds; requestAd does nothing while this is still null.
     */
    private InterstitialAd interstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        // initAds must come before requestAd, since requestAd skips loading while the ad object is
        // null.
        initAds(this);
        requestAd();
        audioPath = getIntent().getStringExtra("audio");
        doneButton = findViewById(R.id.done);
        albumArt = findViewById(R.id.circleimg);
        seekBar = findViewById(R.id.musicseek);
        currentTime = findViewById(R.id.baseedit_nowtime);
        totalTime = findViewById(R.id.baseedit_alltime);
        songName = findViewById(R.id.songname);
        playButton = findViewById(R.id.baseedit_playorpause);
        waveView = findViewById(R.id.musicWave);
        rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_img);
        // Example: "/music/a/song.mp3" gives "song.mp3"; a path with no '/' gives lastIndexOf -1,
        // so substring(0) keeps the whole path.
        String songname = audioPath.substring(audioPath.lastIndexOf("/") + 1);
        songName.setText(songname);
        // Playback starts first because setupVisualizer reads the audio session id of
        // AudioRepository.mediaPlayer.
        AudioRepository.startPlayback(audioPath);
        setupVisualizer();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On pause, the pending idleRunnable is removed from the shared uiHandler; on
                // resume, it is posted again 1500 ms later. Removing it on pause and on completion
                // cancels a post left from an earlier resume.
                if (AudioRepository.mediaPlayer.isPlaying()) {
                    AudioRepository.uiHandler.removeCallbacks(idleRunnable);
                    AudioRepository.mediaPlayer.pause();
                    visualizer.setEnabled(false);
                    playButton.setImageResource(R.drawable.play_icon);
                    albumArt.clearAnimation();
                } else {
                    AudioRepository.mediaPlayer.start();
                    albumArt.startAnimation(rotateAnimation);
                    visualizer.setEnabled(true);
                    AudioRepository.uiHandler.postDelayed(idleRunnable, 1500);
                    playButton.setImageResource(R.drawable.pause_icon);
                    // Each resume sets the total time and the seek bar maximum again and restarts
                    // progress messages.
                    startProgressUpdates();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                // Only user drags move the player. The seek bar maximum is the duration in
                // milliseconds, so progress is used directly as a position in milliseconds.
                if (fromUser) {
                    AudioRepository.mediaPlayer.seekTo(progress);
                    // The position is read back from the player after seeking and passed to
                    // formatDuration as a string.
                    currentTime.setText(AudioRepository.formatDuration("" + AudioRepository.mediaPlayer.getCurrentPosition()));
                }
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }
        });

        // Same toggle as the play button, except that idleRunnable is neither posted nor removed
        // here.
        albumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AudioRepository.mediaPlayer.isPlaying()) {
                    AudioRepository.mediaPlayer.pause();
                    visualizer.setEnabled(false);
                    playButton.setImageResource(R.drawable.play_icon);
                    albumArt.clearAnimation();
                } else {
                    AudioRepository.mediaPlayer.start();
                    albumArt.startAnimation(rotateAnimation);
                    visualizer.setEnabled(true);
                    playButton.setImageResource(R.drawable.pause_icon);
                    startProgressUpdates();
                }
            }
        });
        AudioRepository.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // At the end of the track, the pending idleRunnable is cancelled, and the icon and
                // rotation go back to the paused look.
                AudioRepository.uiHandler.removeCallbacks(idleRunnable);

                AudioRepository.mediaPlayer.pause();
                playButton.setImageResource(R.drawable.play_icon);
                albumArt.clearAnimation();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }


    private void setupVisualizer() {
        // The visualizer captures the output of the player's session; index 1 of
        // getCaptureSizeRange is the largest capture size allowed.
        visualizer = new Visualizer(AudioRepository.mediaPlayer.getAudioSessionId());
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Only waveform data is requested (waveform true, FFT false), at half the highest capture
        // rate the platform allows; each capture is handed to waveView.
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                waveView.setWaveData(bytes);
            }

            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);

    }

    /**
     * Built on the thread that creates the activity. Only what == 1 messages are handled: each one
     * copies the player position into the seek bar and the elapsed-time text.
     */
    private Handler progressHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                int currentPos = AudioRepository.mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPos);
                currentTime.setText("" + AudioRepository.formatDuration("" + currentPos));
            }
        }
    };

    /**
     * A new AudioRepository instance is created only to post progress messages to progressHandler;
     * total time and seek maximum both come from getDuration in milliseconds.
     */
    public void startProgressUpdates() {
        new AudioRepository().startProgressUpdates(progressHandler);
        totalTime.setText("" + AudioRepository.formatDuration("" + AudioRepository.mediaPlayer.getDuration()));
        seekBar.setMax(AudioRepository.mediaPlayer.getDuration());
    }


    Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player lives in AudioRepository and outlasts this activity; it is paused here, not
        // released, and lets go of this activity's listener. The visualizer is this activity's.
        AudioRepository.mediaPlayer.pause();
        AudioRepository.mediaPlayer.setOnCompletionListener(null);
        // Frees the audio effect that setupVisualizer created; the field must not be used after
        // this.
        visualizer.release();
        albumArt.clearAnimation();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so that the finishing activity leaves with the top_out
        // and top_in animations.
        overridePendingTransition(R.anim.top_out, R.anim.top_in);
    }


    /**
     * Only the close callback does work, requesting the next ad so one is ready again; the other
     * callbacks pass straight to the base class.
     */
    private void initAds(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.admob_inter));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                requestAd();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });

    }

    private void requestAd() {
        if (interstitialAd != null) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

    }

}
