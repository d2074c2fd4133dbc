/*
 * Screen for cutting one audio track: it decodes the file into a scrollable waveform with start
 * and end markers, plays parts of it, and writes either the selected range or the file minus that
 * range to storage. Positions live as waveform pixels in startPos, endPos and maxPosition at the
 * current zoom and are turned into milliseconds, seconds or frames through WaveformView and
 * SoundFile. Two background threads started by loadAudio build the MediaPlayer with its Visualizer
 * and decode the SoundFile, then hand control back through uiHandler to onSoundFileLoaded. The
 * main controls play between markers through playFromPosition and updateWaveformDisplay, while the
 * preview button plays the kept audio in trim or delete mode and drives a seek bar through
 * progressTask. Saving goes through saveSelection in trim mode or through SaveTask, which writes
 * the parts before and after the selection to temporary files and joins them, and both end in
 * onSaveFinished, which adds the file to MediaStore.
 */
package com.dalnetra.mp3cutter.mp3cutter.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.model.MusicTrack;
import com.dalnetra.mp3cutter.mp3cutter.util.AudioRepository;
import com.dalnetra.mp3cutter.mp3cutter.widgets.MusicWave;
import com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile.MarkerView;
import com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile.SeekSupport;
import com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile.SongMetadata;
import com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile.SoundFile;
import com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile.WaveformView;
import com.dalnetra.mp3cutter.splashexit.activity.MyCreationActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Mp3CutterActivity extends AppCompatActivity implements MarkerView.MarkerListener, WaveformView.WaveformListener {
    /**
     * When set, onSoundFileLoaded starts playback at the start marker as soon as the waveform is
     * ready.
     */
    boolean scrollToStart = false;
    /**
     * True while a finger is down on the waveform or a marker; setScrollOffset drops new targets
     * and the eased scroll in updateWaveformDisplay pauses, so only the drag moves the view.
     */
    boolean touchActive;
    /**
     * Written by the first loading thread from SeekSupport; while false, every playback path keeps
     * its current source and seeks instead of opening a byte range of the file.
     */
    boolean seekSupported;
    /**
     * Set by the marker nudge callbacks and cleared by onWaveformIdle and onMarkerMoveEnd; while
     * set, onWaveformChanged skips redraws that only a pending scroll target would cause.
     */
    boolean markerAdjusting;
    /**
     * Returned by the decode progress listener; cancelling the load dialog turns it false, and the
     * decode thread then finishes the activity instead of showing the waveform.
     */
    boolean loadingActive;
    boolean startMarkerVisible;
    boolean mediaReady = false;
    boolean endMarkerVisible;
    /**
     * True only while playback started by playFromPosition runs; pausePlayback clears it, and
     * cursor tracking in updateWaveformDisplay depends on it.
     */
    boolean playing;
    /**
     * Full width of the waveform in pixels at the current zoom; it is 0 until a sound file is set,
     * so clampToRange pins every position to 0 before loading ends.
     */
    int maxPosition;
    int startDragStart;
    int endDragStart;
    int scrollDragStart;
    /**
     * Last marker values written to the time fields by updateTimeTask; setting them to -1 forces
     * the next run to write both fields.
     */
    int lastStartTime;
    int lastEndTime;
    int markerTopMargin;
    /**
     * Selection markers in waveform pixels at the current zoom, kept within 0..maxPosition by
     * clampToRange; the zoom buttons reload them because a pixel covers a different time after
     * zooming.
     */
    int endPos;
    int startPos;
    /**
     * File time in ms of the player's position 0: playStartPos after a byte-range source is
     * prepared, 0 with a whole-file source. Adding it to getCurrentPosition gives file time, and
     * subtracting it from a file time gives a seekTo argument.
     */
    int seekOffset;
    /**
     * Scroll position the view eases toward; viewOffset is the waveform pixel at the left edge of
     * the view and viewWidth the measured waveform width.
     */
    int targetOffset;
    int viewOffset;
    int viewWidth;
    /**
     * Range in file milliseconds of the current playback; the display updates stop playback at
     * playEndPos, and the skip buttons clamp to both ends.
     */
    int playStartPos;
    int playEndPos;
    String songTitle, artist, extension;
    String tempPath;
    String tempPath1;
    float touchX;
    private ImageView trimButton;
    private ImageView deleteButton;
    String filePath = "record";
    File audioFile;
    SoundFile soundFile;
    int markerBottomMargin;
    int startMarkerOffset;
    int endMarkerOffset;
    /**
     * Scroll speed in pixels per second with the fling's sign flipped, decayed by 80 on each
     * display update until it reaches 0.
     */
    int flingVelocity;
    /**
     * Time of the last load-dialog progress update, used to limit updates to one per 100 ms.
     */
    long loadStartTime;
    /**
     * Set on waveform touch-down; a touch shorter than 300 ms counts as a tap in
     * onWaveformTouchUp.
     */
    long touchDownTime;
    float density;
    ProgressDialog progressDialog;
    MediaPlayer mediaPlayer;
    /**
     * These handlers are created on the UI thread together with the activity, so tasks posted to
     * them from the loading and save threads run on that thread.
     */
    Handler uiHandler = new Handler();
    Handler playerHandler = new Handler();
    LinearLayout helpButton;
    ImageView helpIcon;
    TextView selectionTimeText, elapsedText, totalTimeText, titleText, startTimeText;
    SeekBar seekBar;
    /**
     * Length in ms of the audio before the start marker, kept by updateTimeTask in delete mode;
     * the preview seek bar uses it to tell the head from the tail.
     */
    private int startSkipMs;
    /**
     * Length in ms from the end marker to the end of the file; it is updated only while the end
     * marker is before the end, so it keeps its old value once the marker reaches the end.
     */
    private int remainingMs = 0;
    /**
     * Length in ms of what the preview plays: the selection in trim mode, the file minus the
     * selection in delete mode; startProgressBar uses it as the seek bar maximum.
     */
    private int selectionDuration;
    /**
     * Selection length in ms, shown in totalTimeText in either mode.
     */
    private int selectionLengthMs;

    // Refreshes the marker times and the selection durations every 100 ms
    Runnable updateTimeTask = new Runnable() {
        @Override
        @SuppressLint({"DefaultLocale", "SetTextI18n"})
        public void run() {
            if (!previewMode) {
                // A field with focus is being typed into, so it is not overwritten; comparing with
                // the cached value means setText runs only after the marker moved.
                if (startPos != lastStartTime && !startText.hasFocus()) {
                    startText.setText(formatTime(startPos));
                    lastStartTime = startPos;
                }
                if (endPos != lastEndTime && !endText.hasFocus()) {
                    endText.setText(formatTime(endPos));
                    lastEndTime = endPos;
                }
                if (mediaPlayer != null) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    // Shows the main player's position; in preview mode elapsedText is moved by
                    // progressTask instead.
                    startTimeText.setText("" + AudioRepository.formatDuration("" + currentPosition));
                }
            }
            // Example: a selection of 75,400 ms gives 1 minute and 75 − 60 = 15 seconds, shown as
            // 01:15.
            selectionLengthMs = pixelsToMs(endPos - startPos);
            totalTimeText.setText(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(selectionLengthMs),
                    TimeUnit.MILLISECONDS.toSeconds(selectionLengthMs)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(selectionLengthMs))));
            if (trimMode) {
                selectionDuration = pixelsToMs(endPos - startPos);
                selectionTimeText.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(selectionDuration),
                        TimeUnit.MILLISECONDS.toSeconds(selectionDuration)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(selectionDuration))));
            } else {
                // Delete mode keeps what lies outside the markers. With a 180 s file and markers
                // at 30 s and 50 s, the pixel sum converts to 160,000 ms and shows 02:40.
                selectionDuration = pixelsToMs(maxPosition - endPos + startPos);
                selectionTimeText.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(selectionDuration),
                        TimeUnit.MILLISECONDS.toSeconds(selectionDuration)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(selectionDuration))));
                startSkipMs = pixelsToMs(startPos);
                if (endPos < maxPosition) {
                    remainingMs = pixelsToMs(maxPosition - endPos);
                }
            }
            // The task reposts itself, so it runs until removed from uiHandler. onPause and save
            // remove it only when the player is playing at that moment; onDestroy always does.
            uiHandler.postDelayed(updateTimeTask, 100);
        }
    };

    /**
     * Main play button; it leaves preview mode and toggles marker playback through
     * playFromPosition.
     */
    ImageView playPauseButton;

    @SuppressLint("HandlerLeak")
    Handler progressHandler = new Handler();
    /**
     * Last player position read while the delete-mode head plays; reset to 0 when a preview
     * starts.
     */
    private int playbackPosition = 0;
    Handler playbackHandler = new Handler();
    CircleImageView albumArt;
    /**
     * waveView shows the visualizer's data during main playback and selectionWave during preview;
     * setupVisualizer chooses between them by previewMode.
     */
    MusicWave waveView;
    MusicWave selectionWave;

    // Moves the preview seek bar along with the player
    Runnable progressTask = new Runnable() {
        @Override
        @SuppressLint("SetTextI18n")
        public void run() {
            // Once preview mode is left the task does not post itself again, which ends its chain.
            if (previewMode) {
                if (trimMode) {
                    // In trim mode the player's own position is the seek bar value, and the seek
                    // bar listener seeks with that same value.
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress(currentPosition);
                    elapsedText.setText("" + AudioRepository.formatDuration("" + currentPosition));
                    progressHandler.postDelayed(progressTask, 100);
                } else {
                    // The delete-mode head plays from the file start, so its player position
                    // already matches the kept audio's timeline.
                    if (!reachedEnd) {
                        playbackPosition = mediaPlayer.getCurrentPosition();
                        seekBar.setProgress(playbackPosition);
                        elapsedText.setText("" + AudioRepository.formatDuration("" + playbackPosition));
                    } else {
                        // In the tail, the head length is added to place the bar after the removed
                        // part. Example: a 30,000 ms head and 4,000 ms into a tail source give
                        // 34,000.
                        int position = startSkipMs + mediaPlayer.getCurrentPosition();
                        seekBar.setProgress(position);
                        elapsedText.setText("" + AudioRepository.formatDuration("" + position));
                    }
                    progressHandler.postDelayed(progressTask, 100);
                }
            }
        }
    };
    ImageView playButton;
    LinearLayout saveButton;

    /**
     * Delayed start of a preview; kept in a field so pause, save and destroy can remove it from
     * playbackHandler before it runs.
     */
    private Runnable startPlaybackTask;

    /**
     * Spins the album art while audio plays; cleared on pause and on completion.
     */
    Animation rotateAnimation;

    ImageView fastForwardButton;
    ImageView rewindButton;
    ImageView zoomOutButton;
    ImageView zoomInButton;
    WaveformView waveform;
    MarkerView startMarker;
    MarkerView endMarker;
    TextView startText;
    TextView endText;
    Visualizer visualizer;
    MusicTrack track;
    /**
     * True after the preview button is used and until the main play button is pressed; it decides
     * which wave view gets visualizer data and whether progressTask keeps running.
     */
    private boolean previewMode = false;
    /**
     * True keeps and saves the selection; false removes it and keeps the head and tail.
     */
    private boolean trimMode = true;
    /**
     * Delete-mode preview: set once the head has finished or the seek bar jumps into the tail,
     * which switches progressTask to tail positions.
     */
    private boolean reachedEnd = false;
    /**
     * Delete-mode preview: a head completion or a seek into the tail starts the tail only while
     * this is false.
     */
    private boolean finishedSegment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mp3_cutter);

        // The caller passes the track as a Serializable extra under "music"; its path is the file
        // that is loaded and cut.
        track = (MusicTrack) getIntent().getSerializableExtra("music");
        filePath = track.getPath();

        titleText = findViewById(R.id.actionbar_title);
        titleText.setSelected(true);
        titleText.setText(track.getTitle());
        helpButton = findViewById(R.id.actionbar_help);
        helpIcon = findViewById(R.id.help);
        helpIcon.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
        // Load the sound file in a background thread
        loadAudio();

        // loadAudio only starts threads; their results reach onSoundFileLoaded through uiHandler,
        // which cannot run before onCreate returns, so the waveform and markers found here exist
        // by then.
        initViews();

        // Started after the views are found because the task writes to them on every run.
        uiHandler.postDelayed(updateTimeTask, 100);
    }

    private void showHelpDialog() {
        // Full-screen translucent help dialog; it is not cancelable, so only its close image
        // dismisses it.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = (int) (displaymetrics.heightPixels * 1.0);
        int width = (int) (displaymetrics.widthPixels * 1.0);

        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setLayout(width, height);
        dialog.setContentView(R.layout.help_dialog);

        ImageView close = dialog.findViewById(R.id.guideclose);

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    public void actionbarBack(View v) {
        // Leaves with RESULT_CANCELED; the player is released here only when mediaReady is set.
        setResult(RESULT_CANCELED);
        if (mediaReady) {
            mediaPlayer.release();
        }
        finish();
    }

    private void initViews() {
        // setupControls finds the waveform, markers and main controls and reads the display
        // density; the rest of this method wires the preview area and the save button.
        setupControls();


        waveView = findViewById(R.id.musicWave);
        elapsedText = findViewById(R.id.nowtime);

        startTimeText = findViewById(R.id.starttime);
        seekBar = findViewById(R.id.seeksong);
        selectionTimeText = findViewById(R.id.alltime1);
        totalTimeText = findViewById(R.id.alltime);
        albumArt = findViewById(R.id.circleimg);

        playButton = findViewById(R.id.yrplay);

        selectionWave = findViewById(R.id.musicWave1);

        saveButton = findViewById(R.id.savesong);




        rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation_img);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player and visualizer come from the loading thread; until then a tap does
                // nothing.
                if (mediaPlayer == null || visualizer == null) {
                    return;
                }
                // Main playback is stopped through pausePlayback so its playing flag and cursor
                // are cleared before the preview takes over the player.
                if(previewMode == false){
                    if (mediaPlayer.isPlaying()) pausePlayback();
                }

                // Visualizer output will now go to the preview wave view; it is turned back on
                // when the preview starts.
                visualizer.setEnabled(false);
                previewMode = true;


                // A tap while the preview plays only pauses it; the next tap reloads the source
                // and starts the preview range again.
                if (mediaPlayer.isPlaying()) {
                    playerHandler.removeCallbacks(progressTask);
                    mediaPlayer.pause();
                    visualizer.setEnabled(false);
                    playButton.setImageResource(R.drawable.play_icon);
                    albumArt.clearAnimation();
                } else {
                    // Trim mode plays the selection.
                    if (trimMode == true) {
                        try {
                            playbackPosition = 0;
                            // playStartPos loads the start position of your current mediaplayer
                            playStartPos = waveform.pixelsToMs(startPos);
                            if (startPos < startPos) {
                                // loads the preview end postion, simply converting the endposition to the duration
                                playEndPos = waveform.pixelsToMs(startPos);
                            } else if (startPos > endPos) {
                                playEndPos = waveform.pixelsToMs(maxPosition);
                            } else {
                                playEndPos = waveform.pixelsToMs(endPos);
                            }
                            // When the device supports seeking in files, the source becomes just
                            // the bytes of the range: milliseconds become seconds, then frames,
                            // then byte offsets. With a negative offset the source is left as it
                            // is.
                            seekOffset = 0;
                            int startFrame = waveform.secondsToFrames(playStartPos * 0.001);
                            int endFrame = waveform.secondsToFrames(playEndPos * 0.001);
                            int startByte = soundFile.frameToByteOffset(startFrame);
                            int endByte = soundFile.frameToByteOffset(endFrame);
                            if (seekSupported && startByte >= 0 && endByte >= 0) {
                                try {
                                    mediaPlayer.reset();
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    FileInputStream subsetInputStream = new FileInputStream(
                                            audioFile.getAbsolutePath());
                                    FileDescriptor fd = subsetInputStream.getFD();
                                    mediaPlayer.setDataSource(fd, startByte,
                                            endByte - startByte);
                                    subsetInputStream.close();
                                    mediaPlayer.prepare();
                                    // Position 0 of this source is playStartPos in the file, which
                                    // is why seekOffset takes that value.
                                    seekOffset = playStartPos;
                                } catch (Exception e) {
                                    System.out.println("Exception trying to play file subset");
                                    mediaPlayer.reset();
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                                    mediaPlayer.prepare();
                                    seekOffset = 0;
                                }
                            }

                            // Only a whole-file source needs a seek; a byte-range source already
                            // begins at playStartPos.
                            if (seekOffset == 0) { mediaPlayer.seekTo(playStartPos);}
                            // The start runs 500 ms later on playbackHandler; once running,
                            // progressTask is posted after 1500 ms and, through startProgressBar,
                            // after 100 ms.
                            startPlaybackTask = new Runnable() {
                                public void run() {
                                    mediaPlayer.start();
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaplayer) {
                                            albumArt.clearAnimation();
                                            playButton.setImageResource(R.drawable.play_icon);
                                        }
                                    });
                                    albumArt.startAnimation(rotateAnimation);
                                    visualizer.setEnabled(true);
                                    playerHandler.postDelayed(progressTask, 1500);
                                    playButton.setImageResource(R.drawable.pause_icon);
                                    // startProgressBar also sets the seek bar maximum from
                                    // selectionDuration as last computed by updateTimeTask.
                                    startProgressBar();
                                    updatePreviewDisplay();
                                }
                            };
                            playbackHandler.postDelayed(startPlaybackTask, 500);

                        } catch (Exception e) {
                            showErrorResId(e, R.string.play_error);
                        }
                    }
                    else {
                        // Delete mode plays the head from 0 to the start marker first; its
                        // completion listener then plays the tail from the end marker to the end
                        // of the file, skipping the selection.
                        try {
                        // Both flags are reset so the head's completion can start the tail again.
                        reachedEnd = false;
                        finishedSegment = false;

                        playbackPosition = 0;
                        // playStartPos loads the start position of your current mediaplayer
                        playStartPos = 0;
                        // loads the preview end postion, simply converting the endposition to the duration
                        playEndPos = waveform.pixelsToMs(startPos);

                        seekOffset = 0;
                        int startFrame = waveform.secondsToFrames(playStartPos * 0.001);
                        int endFrame = waveform.secondsToFrames(playEndPos * 0.001);
                        int startByte = soundFile.frameToByteOffset(startFrame);
                        int endByte = soundFile.frameToByteOffset(endFrame);
                        if (seekSupported && startByte >= 0 && endByte >= 0) {
                            try {
                                mediaPlayer.reset();
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                FileInputStream subsetInputStream = new FileInputStream(
                                        audioFile.getAbsolutePath());
                                FileDescriptor fd = subsetInputStream.getFD();
                                mediaPlayer.setDataSource(fd, startByte,
                                        endByte - startByte);
                                subsetInputStream.close();
                                mediaPlayer.prepare();
                                seekOffset = playStartPos;
                            } catch (Exception e) {
                                System.out.println("Exception trying to play file subset");
                                mediaPlayer.reset();
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                                mediaPlayer.prepare();
                                seekOffset = 0;
                            }
                        }

                        if (seekOffset == 0) {
                            mediaPlayer.seekTo(playStartPos);
                        }

                        startPlaybackTask = new Runnable() {
                            public void run() {
                                mediaPlayer.start();
                                albumArt.startAnimation(rotateAnimation);
                                visualizer.setEnabled(true);
                                playerHandler.postDelayed(progressTask, 1500);
                                playButton.setImageResource(R.drawable.pause_icon);
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer mp) {


                                        // The head has ended, so progressTask switches to tail
                                        // positions.
                                        reachedEnd = true;

                                        if (!finishedSegment) {
                                            // With the end marker at the end there is no tail to
                                            // play.
                                            if (endPos < maxPosition) {
                                                try {

                                                    playStartPos = waveform.pixelsToMs(endPos);
                                                    // loads the preview end postion, simply converting the endposition to the duration
                                                    playEndPos = waveform.pixelsToMs(maxPosition);

                                                    seekOffset = 0;
                                                    int startFrame = waveform.secondsToFrames(playStartPos * 0.001);
                                                    int endFrame = waveform.secondsToFrames(playEndPos * 0.001);
                                                    int startByte = soundFile.frameToByteOffset(startFrame);
                                                    int endByte = soundFile.frameToByteOffset(endFrame);
                                                    if (seekSupported && startByte >= 0 && endByte >= 0) {
                                                        try {
                                                            mediaPlayer.reset();
                                                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                            FileInputStream subsetInputStream = new FileInputStream(
                                                                    audioFile.getAbsolutePath());
                                                            FileDescriptor fd = subsetInputStream.getFD();
                                                            mediaPlayer.setDataSource(fd, startByte,
                                                                    endByte - startByte);
                                                            subsetInputStream.close();
                                                            mediaPlayer.prepare();
                                                            seekOffset = playStartPos;
                                                        } catch (Exception e) {
                                                            System.out.println("Exception trying to play file subset");
                                                            mediaPlayer.reset();
                                                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                            mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                                                            mediaPlayer.prepare();
                                                            seekOffset = 0;
                                                        }
                                                    }

                                                    if (seekOffset == 0) {
                                                        mediaPlayer.seekTo(playStartPos);
                                                    }
                                                    // This listener replaces the head's, so the tail's
                                                    // end stops the animation instead of starting the
                                                    // tail again.
                                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                        @Override
                                                        public void onCompletion(MediaPlayer mp) {
                                                            finishedSegment = true;
                                                            albumArt.clearAnimation();
                                                            playButton.setImageResource(R.drawable.play_icon);
                                                        }
                                                    });
                                                    mediaPlayer.start();
                                                    updatePreviewDisplay();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Also set when there is no tail, which marks the
                                            // preview as done.
                                            finishedSegment = true;
                                        }
                                    }
                                });
                                startProgressBar();
                                updatePreviewDisplay();
                            }
                        };
                        playbackHandler.postDelayed(startPlaybackTask, 500);

                        } catch (Exception e) {
                            showErrorResId(e, R.string.play_error);
                        }
                    }
                }
            }
        });

        // seekbar for prview waveform

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progress set by progressTask comes back with fromUser
                // false.
                if (fromUser) {
                    elapsedText.setText(AudioRepository.formatDuration("" + mediaPlayer.getCurrentPosition()));
                    if(trimMode == true) {


                        // In trim mode the bar uses the player's own timeline, so progress goes
                        // straight to seekTo.
                        mediaPlayer.seekTo(progress);
                        elapsedText.setText(AudioRepository.formatDuration("" + mediaPlayer.getCurrentPosition()));
                    } else {

                        Log.e("value1", " " + startSkipMs);
                        Log.e("value2", " " + remainingMs);
                        Log.e("progress", " " + progress);
                        Log.e("mPlayer.getCurrent", " " + mediaPlayer.getCurrentPosition());

                        // Delete mode: progress is on the kept timeline, where the first
                        // startSkipMs ms are the head and the rest is the tail.
                        if (progress <= startSkipMs) {

                            // A position in the head reloads the head source and seeks within it;
                            // the head starts at file time 0, so progress is a valid head position
                            // with either source.
                            try {
                                reachedEnd = false;
                                finishedSegment = false;

                                playbackPosition = 0;
                                // playStartPos loads the start position of your current mediaplayer
                                playStartPos = 0;
                                // loads the preview end postion, simply converting the endposition to the duration
                                playEndPos = waveform.pixelsToMs(startPos);

                                seekOffset = 0;
                                int startFrame = waveform.secondsToFrames(playStartPos * 0.001);
                                int endFrame = waveform.secondsToFrames(playEndPos * 0.001);
                                int startByte = soundFile.frameToByteOffset(startFrame);
                                int endByte = soundFile.frameToByteOffset(endFrame);
                                if (seekSupported && startByte >= 0 && endByte >= 0) {
                                    try {
                                        mediaPlayer.reset();
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        FileInputStream subsetInputStream = new FileInputStream(
                                                audioFile.getAbsolutePath());
                                        FileDescriptor fd = subsetInputStream.getFD();
                                        mediaPlayer.setDataSource(fd, startByte,
                                                endByte - startByte);
                                        subsetInputStream.close();
                                        mediaPlayer.prepare();
                                        seekOffset = playStartPos;
                                    } catch (Exception e) {
                                        System.out.println("Exception trying to play file subset");
                                        mediaPlayer.reset();
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                                        mediaPlayer.prepare();
                                        seekOffset = 0;
                                    }
                                }

                                mediaPlayer.seekTo(progress);
                                mediaPlayer.start();

                                albumArt.startAnimation(rotateAnimation);
                                visualizer.setEnabled(true);
                                playerHandler.postDelayed(progressTask, 1500);
                                playButton.setImageResource(R.drawable.pause_icon);
                                // Same chaining as in the preview button: the head's end loads and
                                // starts the tail.
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        reachedEnd = true;

                                        if (!finishedSegment) {
                                            if (endPos < maxPosition) {
                                                try {
                                                    playStartPos = waveform.pixelsToMs(endPos);
                                                    // loads the preview end postion, simply converting the endposition to the duration
                                                    playEndPos = waveform.pixelsToMs(maxPosition);

                                                    seekOffset = 0;
                                                    int startFrame = waveform.secondsToFrames(playStartPos * 0.001);
                                                    int endFrame = waveform.secondsToFrames(playEndPos * 0.001);
                                                    int startByte = soundFile.frameToByteOffset(startFrame);
                                                    int endByte = soundFile.frameToByteOffset(endFrame);
                                                    if (seekSupported && startByte >= 0 && endByte >= 0) {
                                                        try {
                                                            mediaPlayer.reset();
                                                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                            FileInputStream subsetInputStream = new FileInputStream(
                                                                    audioFile.getAbsolutePath());
                                                            FileDescriptor fd = subsetInputStream.getFD();
                                                            mediaPlayer.setDataSource(fd, startByte,
                                                                    endByte - startByte);
                                                            subsetInputStream.close();
                                                            mediaPlayer.prepare();
                                                            seekOffset = playStartPos;
                                                        } catch (Exception e) {
                                                            System.out.println("Exception trying to play file subset");
                                                            mediaPlayer.reset();
                                                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                            mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                                                            mediaPlayer.prepare();
                                                            seekOffset = 0;
                                                        }
                                                    }

                                                    if (seekOffset == 0) {
                                                        mediaPlayer.seekTo(playStartPos);
                                                    }
                                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                                        @Override
                                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                                            finishedSegment = true;
                                                            albumArt.clearAnimation();
                                                            playButton.setImageResource(R.drawable.play_icon);
                                                        }
                                                    });
                                                    mediaPlayer.start();
                                                    updatePreviewDisplay();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                });
                                updatePreviewDisplay();
                            } catch (Exception e) {
                            }
                        } else {
                            // A position in the tail: the tail is loaded and started at the
                            // matching point, unless it was already started.
                            reachedEnd = true;

                            if (!finishedSegment) {
                                if (endPos < maxPosition) {
                                    try {
                                        // The tail runs from the end marker to the file end.
                                        // Example: head 30,000 ms, end marker at 50,000 ms,
                                        // progress 35,000: the file time is 55,000, so a
                                        // byte-range source seeks to 5,000 and a whole-file source
                                        // to 55,000.
                                        playStartPos = waveform.pixelsToMs(endPos);
                                        // loads the preview end postion, simply converting the endposition to the duration
                                        playEndPos = waveform.pixelsToMs(maxPosition);

                                        seekOffset = 0;
                                        int startFrame = waveform.secondsToFrames(playStartPos * 0.001);
                                        int endFrame = waveform.secondsToFrames(playEndPos * 0.001);
                                        int startByte = soundFile.frameToByteOffset(startFrame);
                                        int endByte = soundFile.frameToByteOffset(endFrame);
                                        if (seekSupported && startByte >= 0 && endByte >= 0) {
                                            try {
                                                mediaPlayer.reset();
                                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                FileInputStream subsetInputStream = new FileInputStream(
                                                        audioFile.getAbsolutePath());
                                                FileDescriptor fd = subsetInputStream.getFD();
                                                mediaPlayer.setDataSource(fd, startByte,
                                                        endByte - startByte);
                                                subsetInputStream.close();
                                                mediaPlayer.prepare();
                                                seekOffset = playStartPos;
                                            } catch (Exception e) {
                                                System.out.println("Exception trying to play file subset");
                                                mediaPlayer.reset();
                                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                                mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                                                mediaPlayer.prepare();
                                                seekOffset = 0;
                                            }
                                        }

                                        // A whole-file source counts from the file's start, a
                                        // byte range from playStartPos.
                                        mediaPlayer.seekTo(playStartPos + progress - startSkipMs - seekOffset);
                                        mediaPlayer.start();


                                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                            @Override
                                            public void onCompletion(MediaPlayer mediaPlayer) {
                                                finishedSegment = true;
                                                albumArt.clearAnimation();
                                                playButton.setImageResource(R.drawable.play_icon);
                                            }
                                        });
                                        updatePreviewDisplay();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A playing preview is paused and its queued tasks removed before saving, so none
                // of them restarts the player during the save.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        visualizer.setEnabled(false);
                        playButton.setImageResource(R.drawable.play_icon);
                        albumArt.clearAnimation();
                        playerHandler.removeCallbacks(progressTask);
                        uiHandler.removeCallbacks(updateTimeTask);
                        playbackHandler.removeCallbacks(startPlaybackTask);

                    }
                }
                saveOutput();
            }
        });





    }

    /**
     * Starts the preview progress chain after 100 ms and sizes the seek bar to selectionDuration.
     */
    public void startProgressBar() {
        startProgressUpdates(progressHandler);
        seekBar.setMax(selectionDuration);
    }

    public void startProgressUpdates(Handler handler) {
        progressHandler.postDelayed(progressTask, 100);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing player is paused; nothing is released here.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                visualizer.setEnabled(false);
                playButton.setImageResource(R.drawable.play_icon);
                playPauseButton.setImageResource(R.drawable.ic_music_pause);
                albumArt.clearAnimation();
                playerHandler.removeCallbacks(progressTask);
                uiHandler.removeCallbacks(updateTimeTask);
                playbackHandler.removeCallbacks(startPlaybackTask);

            }
        }


    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tasks read the player, so they are removed before it is released.
        playerHandler.removeCallbacks(progressTask);
        progressHandler.removeCallbacks(progressTask);
        uiHandler.removeCallbacks(updateTimeTask);
        playbackHandler.removeCallbacks(startPlaybackTask);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                visualizer.setEnabled(false);
                playButton.setImageResource(R.drawable.play_icon);
                playPauseButton.setImageResource(R.drawable.ic_music_pause);
                albumArt.clearAnimation();


            }
            mediaPlayer.release();
        }
        if (visualizer != null) {
            visualizer.release();
        }


    }

    private void loadAudio() {
        audioFile = new File(filePath);
        extension = extensionOf(filePath);
        // The window title becomes the song title, with " - artist" added when the metadata has an
        // artist.
        SongMetadata metadata = new SongMetadata(this, filePath);
        songTitle = metadata.title;
        artist = metadata.artist;
        String title = songTitle;
        if (artist != null && artist.length() > 0) {
            title += " - " + artist;
        }
        setTitle(title);

        loadStartTime = System.currentTimeMillis();
        loadingActive = true;

        // Cancelable load dialog; cancelling only clears loadingActive, and decoding learns of it
        // when the progress listener next returns that value.
        progressDialog = new ProgressDialog(Mp3CutterActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                loadingActive = false;
            }
        });
        progressDialog.show();

        final SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
            public boolean onProgress(double fractionComplete) {
                long now = System.currentTimeMillis();
                // Dialog updates are limited to one per 100 ms. Example: fraction 0.25 with the
                // dialog's maximum of 100 sets progress 25.
                if (now - loadStartTime > 100) {
                    progressDialog.setProgress(
                            (int) (progressDialog.getMax() * fractionComplete));
                    loadStartTime = now;
                }
                return loadingActive;
            }
        };

        // Cleared before the thread starts, so playback begun before the check ends uses the
        // whole-file path.
        seekSupported = false;
        // First thread: checks seek support, then builds and prepares a MediaPlayer on the whole
        // file and attaches the visualizer. playFromPosition and the preview button return early
        // while mediaPlayer is null.
        new Thread() {
            public void run() {
                seekSupported = SeekSupport.checkSeekSupport(getPreferences(MODE_PRIVATE));
                Log.e("Seek test done", "  creating media player.");
                System.out.println("Seek test done, creating media player.");

                // Any earlier player is stopped and reset before being replaced.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }

                    mediaPlayer.reset();

                    mediaPlayer = null;

                }
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepare();

                    // The visualizer needs the prepared player's audio session, so it is created
                    // after prepare.
                    setupVisualizer();

                } catch (final IOException e) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            logFatalError("ReadError", getResources().getText(R.string.read_error),
                                    e);
                        }
                    });
                }

            }
        }.start();

        // Load the sound file in a background thread
        new Thread() {
            public void run() {
                try {
                    // A null result is treated as an unsupported format, and the message names the
                    // file's extension or says it has none. Example: "song.OGG" lower-cases to
                    // "song.ogg", splits into two parts, and "ogg" is added to the message.
                    soundFile = SoundFile.create(audioFile.getAbsolutePath(), listener);

                    if (soundFile == null) {
                        progressDialog.dismiss();
                        String[] components = audioFile.getName().toLowerCase().split("\\.");
                        String message;
                        if (components.length < 2) {
                            message = getResources().getString(
                                    R.string.no_extension_error);
                        } else {
                            message = getResources().getString(
                                    R.string.bad_extension_error) + " " +
                                    components[components.length - 1];
                        }
                        final String finalMessage = message;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                logFatalError("UnsupportedExtension", finalMessage, new Exception());
                            }
                        });
                        return;
                    }
                    // After a cancel, loadingActive is false and the activity finishes instead of
                    // showing the waveform.
                    progressDialog.dismiss();
                    if (loadingActive) {
                        // onSoundFileLoaded touches views, so it is posted to the UI thread.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                onSoundFileLoaded();
                            }
                        });
                    } else {
                        finish();
                    }
                } catch (final Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    uiHandler.post(new Runnable() {
                        public void run() {
                            logFatalError("ReadError", getResources().getText(R.string.read_error),
                                    e);
                        }
                    });
                }
            }
        }.start();
    }


    private void setupVisualizer() {

        // Feeds the player's waveform to the main or the preview wave view
        visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
        // Uses the largest capture size the device allows.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Captures waveform data only, at half the maximum rate; each capture goes to the main
        // wave view or, in preview mode, to the preview one.
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                                              public void onWaveFormDataCapture(Visualizer visualizer,
                                                                                byte[] bytes, int samplingRate) {
                                                  if (previewMode == false) {
                                                      waveView.setWaveData(bytes);
                                                  } else {
                                                      selectionWave.setWaveData(bytes);
                                                  }
                                              }

                                              public void onFftDataCapture(Visualizer visualizer,
                                                                           byte[] bytes, int samplingRate) {
                                          }

                                          }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    private String extensionOf(String fileName) {
        // The result keeps the dot, for example ".mp3" from "/x/song.mp3", and it is appended to
        // output names. A path without a '.' gives "", and the decoder reports it.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot, fileName.length());
    }

    private void onSoundFileLoaded() {
        waveform.setSoundFile(soundFile);
        waveform.setDensity(density);
        // maxPosition becomes the waveform's full width in pixels, and clampToRange uses it from
        // here on.
        maxPosition = waveform.getMaxPixels();
        // -1 forces updateTimeTask to write both times on its next run.
        lastStartTime = -1;
        lastEndTime = -1;

        touchActive = false;

        // The view starts at the left edge with no scroll animation or fling.
        viewOffset = 0;
        targetOffset = 0;
        flingVelocity = 0;
        resetMarkers();
        // resetMarkers converts through secondsToPixels, so endPos is clamped to the last pixel
        // here.
        if (endPos > maxPosition) {
            endPos = maxPosition;
        }

        updateWaveformDisplay();

        if (scrollToStart) {
            playFromPosition(startPos);
        }

    }

    private void logFatalError(CharSequence title, CharSequence message, Exception exception) {
        Log.i("Ringdroid", "handleFatalError");
    }

    private void setupControls() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;

        // Marker offsets and margins are in dp; at density 2.0 the start offset is 92 px and the
        // end offset 96 px.
        startMarkerOffset = (int) (46 * density);
        endMarkerOffset = (int) (48 * density);
        markerTopMargin = (int) (10 * density);
        markerBottomMargin = (int) (10 * density);

        startText = findViewById(R.id.starttext);
        // Both watchers, this one and endText's, handle both fields: only the focused field is
        // applied, and its text is read as seconds, so "12.5" moves that marker to the pixel of
        // 12.5 s. Text that does not parse leaves the marker where it is. Because updateTimeTask
        // skips a focused field, its own setText calls do not feed back here.
        startText.addTextChangedListener(new TextWatcher() {
                                             @Override
                                             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                             }

                                             @Override
                                             public void onTextChanged(CharSequence s, int start, int before, int count) {
                                             }

                                             @Override
                                             public void afterTextChanged(Editable s) {
                                                 if (startText.hasFocus()) {
                                                     try {
                                                         startPos = waveform.secondsToPixels(Double.parseDouble(startText.getText().toString()));
                                                         updateWaveformDisplay();
                                                     } catch (NumberFormatException e) {
                                                     }
                                                 }
                                                 if (endText.hasFocus()) {
                                                     try {
                                                         endPos = waveform.secondsToPixels(Double.parseDouble(endText.getText().toString()));
                                                         updateWaveformDisplay();
                                                     } catch (NumberFormatException e) {

                                                     }
                                                 }
                                             }
                                         }

        );

        endText = findViewById(R.id.endtext);
        endText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (startText.hasFocus()) {
                    try {
                        startPos = waveform.secondsToPixels(Double.parseDouble(startText.getText().toString()));
                        updateWaveformDisplay();
                    } catch (NumberFormatException e) {

                    }

                }
                if (endText.hasFocus()) {
                    try {
                        endPos = waveform.secondsToPixels(Double.parseDouble(endText.getText().toString()));
                        updateWaveformDisplay();
                    } catch (NumberFormatException e) {

                    }
                }
            }
        }

        );

        playPauseButton = findViewById(R.id.play);

        // Stops any preview, leaves preview mode and toggles marker playback from the start
        // marker.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {


                if(previewMode == true) {
                    if (mediaPlayer.isPlaying()) {
                        playerHandler.removeCallbacks(progressTask);
                        mediaPlayer.pause();
                        visualizer.setEnabled(false);
                        playButton.setImageResource(R.drawable.play_icon);
                        albumArt.clearAnimation();

                    }
                }

                previewMode = false;
                playFromPosition(startPos);
            }
        });

         /* Trimming mode radio btn */

        trimButton = findViewById(R.id.btnTrim);

        // Only the mode and the icons change; the preview and save paths read trimMode when they
        // run.
        trimButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {

                trimMode = true;
                trimButton.setImageResource(R.drawable.trim2);
                deleteButton.setImageResource(R.drawable.remove_midale);

            }
        });

        deleteButton = findViewById(R.id.btnDelete);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {
                trimMode = false;
                deleteButton.setImageResource(R.drawable.remove_midale2);
                trimButton.setImageResource(R.drawable.trim);

            }
        });

        rewindButton = findViewById(R.id.rew);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {
                if (playing) {

                    // File time is the player's position plus seekOffset, as in
                    // updateWaveformDisplay.
                    int newPos = mediaPlayer.getCurrentPosition() + seekOffset - 5000;
                    // The jump back is clamped to the start of the current range. Example: range
                    // from 10,000 ms, player at 3,000 with seekOffset 10,000: 13,000 − 5,000 =
                    // 8,000 becomes 10,000, so seekTo(0).
                    if (newPos < playStartPos)
                        newPos = playStartPos;
                    mediaPlayer.seekTo(newPos - seekOffset);
                } else {
                    // When stopped, the start marker is focused and the view scrolls to centre it.
                    startMarker.requestFocus();
                    onMarkerMoveEnd(startMarker);
                }
            }
        });

        fastForwardButton = findViewById(R.id.ffwd);
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {
                if (playing) {
                    // Forward 5 s in file time, clamped to playEndPos and turned back into the
                    // player's timeline.
                    int newPos = mediaPlayer.getCurrentPosition() + seekOffset + 5000;
                    if (newPos > playEndPos)
                        newPos = playEndPos;
                    mediaPlayer.seekTo(newPos - seekOffset);

                } else {
                    endMarker.requestFocus();
                    onMarkerMoveEnd(endMarker);
                }
            }
        });


        zoomInButton = findViewById(R.id.mZoomInButton);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {
                waveform.zoomIn();
                // Positions are in pixels of the current zoom, so the waveform's recomputed start,
                // end, width and offset are copied back.
                startPos = waveform.getStart();
                endPos = waveform.getEnd();
                maxPosition = waveform.getMaxPixels();
                viewOffset = waveform.getOffset();
                // The target equals the new offset, so no eased scroll follows the zoom.
                targetOffset = viewOffset;
                updateZoomButtons();
                updateWaveformDisplay();
            }
        });

        zoomOutButton = findViewById(R.id.mZoomOutButton);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {
                waveform.zoomOut();
                startPos = waveform.getStart();
                endPos = waveform.getEnd();
                maxPosition = waveform.getMaxPixels();
                viewOffset = waveform.getOffset();
                targetOffset = viewOffset;
                updateZoomButtons();
                updateWaveformDisplay();
            }
        });


        waveform = findViewById(R.id.waveform);
        waveform.setListener(this);

        // Until the sound file loads, maxPosition is 0 and every clamped position is 0.
        maxPosition = 0;
        lastStartTime = -1;
        lastEndTime = -1;

        // If the decode thread already finished, the waveform gets the file here.
        if (soundFile != null) {
            waveform.setSoundFile(soundFile);
            waveform.setDensity(density);
            maxPosition = waveform.getMaxPixels();
        }

        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(255);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(255);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        updateWaveformDisplay();
    }

    private void updatePlayButton() {
        // Only the main play button changes; the album-art animation is cleared in both states.
        if (playing) {
            playPauseButton.setImageResource(R.drawable.ic_music_pause);
            playPauseButton.setContentDescription(getResources().getText(R.string.stop));
            visualizer.setEnabled(true);
            albumArt.clearAnimation();
        } else {
            playPauseButton.setImageResource(R.drawable.ic_music_play);
            playPauseButton.setContentDescription(getResources().getText(R.string.play));
            albumArt.clearAnimation();
        }
    }

    /**
     * Redraws one step: follows the play cursor, advances a fling or the eased scroll, then places
     * the waveform selection and both markers. Each call moves the view only one step, so smooth
     * motion needs repeated calls, as onWaveformChanged makes.
     */
    private synchronized void updateWaveformDisplay() {
        if (playing) {
            // File time is the player's position plus seekOffset; the target offset is set so the
            // cursor sits in the middle of the view.
            int now = mediaPlayer.getCurrentPosition() + seekOffset;
            int frames = waveform.msToPixels(now);
            waveform.setPlayback(frames);
            setScrollOffset(frames - (viewWidth / 2));

            // Playback stops at the end of its range even when the source runs on, as a whole-file
            // source does.
            if (now >= playEndPos) {
                pausePlayback();
            }
        }

        if (!touchActive) {
            if (flingVelocity != 0) {
                // A fling moves velocity/30 px per call and loses 80 each time. Example: 400 gives
                // steps of 13, 10, 8, 5 and 2, then stops.
                int offsetDelta = flingVelocity / 30;
                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else if (flingVelocity < -80) {
                    flingVelocity += 80;
                } else {
                    flingVelocity = 0;
                }

                viewOffset += offsetDelta;
                // The view may not scroll past the point where its middle reaches the end, nor
                // before 0; hitting either stops the fling.
                if (viewOffset + viewWidth / 2 > maxPosition) {
                    viewOffset = maxPosition - viewWidth / 2;
                    flingVelocity = 0;
                }
                if (viewOffset < 0) {
                    viewOffset = 0;
                    flingVelocity = 0;
                }
                targetOffset = viewOffset;
            } else {
                // Move the view offset a step towards the target offset
                int offsetDelta = targetOffset - viewOffset;
                // Moves a tenth of the gap, at least 1 px. Example: a gap of 250 moves 25, then 22
                // of the remaining 225, and so on.
                if (offsetDelta > 10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta > 0) {
                    offsetDelta = 1;
                } else if (offsetDelta < -10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta < 0) {
                    offsetDelta = -1;
                } else {
                    offsetDelta = 0;
                }

                viewOffset += offsetDelta;
            }
        }

        waveform.setSelection(startPos, endPos, viewOffset);
        waveform.invalidate();


        startMarker.setContentDescription(
                getResources().getText(R.string.start_marker) + " " +
                        formatTime(startPos));
        endMarker.setContentDescription(
                getResources().getText(R.string.end_marker) + " " +
                        formatTime(endPos));

        // Marker x in the view is its pixel minus the scroll offset, shifted by the density-scaled
        // offset. A marker wholly left of the view is hidden with alpha 0 and pinned at x 0.
        int startX = startPos - viewOffset - startMarkerOffset;
        if (startX + startMarker.getWidth() < 0) {
            if (startMarkerVisible) {
                startMarker.setAlpha(0);
                startMarkerVisible = false;
            }
            startX = 0;
        } else {
            if (!startMarkerVisible) {
                // Showing the marker again is posted to the next loop turn rather than done
                // inline.
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        startMarkerVisible = true;
                        startMarker.setAlpha(255);
                    }
                }, 0);
            }
        }

        // Fixed shifts in raw pixels, not scaled by density, are applied after the visibility
        // test.
        startX += 47;
        int endX = endPos - viewOffset - endMarker.getWidth() + endMarkerOffset;
        if (endX + endMarker.getWidth() < 0) {
            if (endMarkerVisible) {
                endMarker.setAlpha(0);
                endMarkerVisible = false;
            }
            endX = 0;
        } else {
            if (!endMarkerVisible) {
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        endMarkerVisible = true;
                        endMarker.setAlpha(255);
                    }
                }, 0);

            }
        }

        endX -= 50;
        startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                startX, markerTopMargin));

        // The end marker sits at the bottom of the waveform, above markerBottomMargin.
        endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                endX, waveform.getMeasuredHeight() - endMarker.getHeight() - markerBottomMargin));
    }



    // update display for preview mode
    private synchronized void updatePreviewDisplay() {
        // Same steps as updateWaveformDisplay, but the cursor follows the player only in preview
        // mode and only while the player reports playing, without the playing flag.
        if (previewMode) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    int now = mediaPlayer.getCurrentPosition() + seekOffset;
                    int frames = waveform.msToPixels(now);
                    waveform.setPlayback(frames);
                    setScrollOffset(frames - (viewWidth / 2));

                    // pausePlayback here also clears the main playing flag and hides the cursor.
                    if (now >= playEndPos) {
                        pausePlayback();
                    }
                }
            }
        }

        if (!touchActive) {
            if (flingVelocity != 0) {
                int offsetDelta = flingVelocity / 30;
                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else if (flingVelocity < -80) {
                    flingVelocity += 80;
                } else {
                    flingVelocity = 0;
                }

                viewOffset += offsetDelta;
                if (viewOffset + viewWidth / 2 > maxPosition) {
                    viewOffset = maxPosition - viewWidth / 2;
                    flingVelocity = 0;
                }
                if (viewOffset < 0) {
                    viewOffset = 0;
                    flingVelocity = 0;
                }
                targetOffset = viewOffset;
            } else {
                int offsetDelta = targetOffset - viewOffset;
                if (offsetDelta > 10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta > 0) {
                    offsetDelta = 1;
                } else if (offsetDelta < -10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta < 0) {
                    offsetDelta = -1;
                } else {
                    offsetDelta = 0;
                }

                viewOffset += offsetDelta;
            }
        }

        waveform.setSelection(startPos, endPos, viewOffset);
        waveform.invalidate();

        startMarker.setContentDescription(
                getResources().getText(R.string.start_marker) + " " +
                        formatTime(startPos));
        endMarker.setContentDescription(
                getResources().getText(R.string.end_marker) + " " +
                        formatTime(endPos));

        int startX = startPos - viewOffset - startMarkerOffset;
        if (startX + startMarker.getWidth() < 0) {
            if (startMarkerVisible) {
                startMarker.setAlpha(0);
                startMarkerVisible = false;
            }
            startX = 0;
        } else {
            if (!startMarkerVisible) {
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        startMarkerVisible = true;
                        startMarker.setAlpha(255);
                    }
                }, 0);
            }
        }

        int endX = endPos - viewOffset - endMarker.getWidth() + endMarkerOffset;
        if (endX + endMarker.getWidth() < 0) {
            if (endMarkerVisible) {
                endMarker.setAlpha(0);
                endMarkerVisible = false;
            }
            endX = 0;
        } else {
            if (!endMarkerVisible) {
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        endMarkerVisible = true;
                        endMarker.setAlpha(255);
                    }
                }, 0);
            }
        }

        startX = startX + 47;
        endX = endX - 50;

        startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                startX, markerTopMargin));

        endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(
                AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                endX, waveform.getMeasuredHeight() - endMarker.getHeight() - markerBottomMargin));

    }

    /*
     * Key handling and waveform / marker callbacks
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Space toggles marker playback from the start marker; other keys get the default
        // handling.
        boolean handled = false;
        switch (keyCode) {

            case KeyEvent.KEYCODE_SPACE:
                playFromPosition(startPos);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public void onWaveformChanged() {
        // The width is refreshed on every call; a redraw follows only while a scroll target is
        // pending with no marker nudge, while playing, or while a fling runs.
        viewWidth = waveform.getMeasuredWidth();
        if (targetOffset != viewOffset && !markerAdjusting) {
            updateWaveformDisplay();
        } else if (playing) {
            updateWaveformDisplay();
        } else if (flingVelocity != 0) {
            updateWaveformDisplay();
        }
    }

    @Override
    public void onWaveformTouchDown(float pixel) {
        touchActive = true;
        touchX = pixel;
        // Drag offsets are measured from the scroll position at touch-down, and any fling is
        // stopped.
        scrollDragStart = viewOffset;
        flingVelocity = 0;
        touchDownTime = System.currentTimeMillis();
    }

    @Override
    public void onWaveformDrag(float pixel) {
        // Moving the finger right scrolls toward the start. Example: touch-down at 300, finger now
        // at 360, offset 1000 at touch-down: 1000 + (300 − 360) = 940.
        viewOffset = (int) (scrollDragStart + (touchX - pixel));
        viewOffset = clampToRange(viewOffset);
        updateWaveformDisplay();
    }

    @Override
    public void onWaveformTouchUp() {
        touchActive = false;
        // The view stays where the drag left it.
        targetOffset = viewOffset;

        // A touch under 300 ms is a tap. While playing, a tap inside the playing range seeks there
        // and a tap outside stops; when stopped, playback starts at the tapped pixel.
        if ((System.currentTimeMillis() - touchDownTime) < 300) {
            if (playing) {
                // The tap becomes a file time from the touch-down x plus the scroll offset.
                int timeMs = waveform.pixelsToMs((int) (touchX + viewOffset));

                if (timeMs >= playStartPos && timeMs < playEndPos) {
                    mediaPlayer.seekTo(timeMs - seekOffset);
                } else {
                    pausePlayback();
                }
            } else {
                int clickPixels = (int) (touchX + viewOffset);
                playFromPosition(clickPixels);
            }
        }
    }

    @Override
    public void onWaveformFling(float pixelsPerSecond) {
        touchActive = false;
        targetOffset = viewOffset;
        // The sign is flipped so a rightward swipe scrolls toward the start, as a drag does.
        flingVelocity = (int) (-pixelsPerSecond);

        updateWaveformDisplay();
    }

    @Override
    public void onWaveformTap() {

    }

    @Override
    public void onMarkerTouchDown(MarkerView marker, float pixel) {
        touchActive = true;
        touchX = pixel;
        // Both markers' positions are kept because dragging the start marker moves the whole
        // selection.
        startDragStart = startPos;
        endDragStart = endPos;
    }

    @Override
    public void onMarkerDrag(MarkerView marker, float pixel) {
        float delta = pixel - touchX;

        if (marker == startMarker) {
            // Each end is clamped on its own, so at an edge the selection shrinks. Example: start
            // 50, end 150, drag −80: start 0, end 70.
            startPos = clampToRange((int) (startDragStart + delta));
            endPos = clampToRange((int) (delta + endDragStart));
        } else {
            endPos = clampToRange((int) (delta + endDragStart));
            // The end marker cannot pass the start marker.
            if (endPos < startPos) {
                endPos = startPos;
            }
        }

        updateWaveformDisplay();
    }

    @Override
    public void onMarkerTouchUp(MarkerView marker) {
        touchActive = false;

        // After a drag the view eases to centre the marker that was moved.
        if (marker == startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }
    }

    @Override
    public void onMarkerMoveBack(MarkerView marker, int pixelTimes) {
        // Blocks scroll-only redraws in onWaveformChanged until onWaveformIdle or onMarkerMoveEnd
        // clears it.
        markerAdjusting = true;
        if (marker == startMarker) {
            int oldStart = startPos;
            startPos = clampToRange(startPos - pixelTimes);
            int newStart = startPos;
            // The end moves by how far the start actually moved after clamping. Example: start 10,
            // step 25: start becomes 0 and end moves back 10.
            endPos = clampToRange(endPos - (oldStart - newStart));
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            // With both markers together, stepping the end back moves both, so the end never goes
            // before the start.
            if (endPos == startPos) {
                startPos = clampToRange(startPos - pixelTimes);
                endPos = startPos;
            } else {
                endPos = clampToRange(endPos - pixelTimes);
            }
            scrollToEndMarker();
        }
        updateWaveformDisplay();
    }

    @Override
    public void onMarkerMoveForward(MarkerView marker, int pixelTimes) {
        markerAdjusting = true;
        if (marker == startMarker) {
            int oldStart = startPos;
            // The start is capped at maxPosition, and the end follows by the same actual amount,
            // capped too.
            startPos += pixelTimes;
            if (startPos > maxPosition)
                startPos = maxPosition;
            int newStart = startPos;
            endPos += (newStart - oldStart);
            if (endPos > maxPosition)
                endPos = maxPosition;
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            endPos += pixelTimes;
            if (endPos > maxPosition)
                endPos = maxPosition;
            scrollToEndMarker();
        }
        updateWaveformDisplay();
    }

    @Override
    public void onMarkerTap(MarkerView marker) {

    }


    @Override
    public void onWaveformIdle() {
        markerAdjusting = false;
        updateWaveformDisplay();
    }

    @Override
    public void onMarkerMoveEnd(MarkerView marker) {
        markerAdjusting = false;
        if (marker == startMarker) {
            // Sets the scroll target to centre the marker; the redraw that begins the easing runs
            // 100 ms later.
            setOffsetToStartMarker();
        } else {
            setOffsetToEndMarker();
        }
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                updateWaveformDisplay();
            }
        }, 100);


    }


    /**
     * Selection and scrolling of the markers.
     */

    private void resetMarkers() {
        startPos = waveform.secondsToPixels(0.0);
        endPos = waveform.secondsToPixels(maxPosition);
    }

    /**
     * Limits a pixel position to 0..maxPosition; with no sound file loaded every value becomes 0.
     */
    private int clampToRange(int pixelTimes) {
        if (pixelTimes < 0) {
            pixelTimes = 0;
        } else if (pixelTimes > maxPosition) {
            pixelTimes = maxPosition;
        }
        return pixelTimes;
    }

    /**
     * Targets the start marker at mid-view and redraws at once, while setOffsetToStartMarker only
     * sets the target.
     */
    private void scrollToStartMarker() {
        scrollTo(startPos - viewWidth / 2);
    }

    private void setOffsetToStartMarker() {
        setScrollOffset(startPos - viewWidth / 2);
    }

    private void scrollToEndMarker() {
        scrollTo(endPos - viewWidth / 2);
    }

    private void setOffsetToEndMarker() {
        setScrollOffset(endPos - viewWidth / 2);
    }

    private void scrollTo(int offset) {
        setScrollOffset(offset);
        updateWaveformDisplay();
    }

    private void setScrollOffset(int offset) {
        // During a touch the finger decides the offset, so targets are dropped.
        if (touchActive)
            return;

        targetOffset = offset;

        // Clamped so the view's middle stays within the waveform. Example: maxPosition 2000,
        // viewWidth 800: offset 1800 becomes 1600; a waveform narrower than half the view gives 0.
        if (targetOffset + viewWidth / 2 > maxPosition)
            targetOffset = maxPosition - viewWidth / 2;

        if (targetOffset < 0)
            targetOffset = 0;
    }


    /**
     * Empty until the waveform has a sound file; otherwise seconds with two decimals.
     */
    private String formatTime(int pixelTimes) {
        if (waveform != null && waveform.hasSoundFile()) {
            return formatSeconds(waveform.pixelsToSeconds(pixelTimes));
        } else {
            return "";
        }
    }

    /**
     * Returns 0 before loading, so the durations shown by updateTimeTask read 00:00.
     */
    private int pixelsToMs(int pixelTimes) {
        if (waveform != null && waveform.hasSoundFile()) {
            return waveform.pixelsToMs(pixelTimes);
        } else {
            return 0;
        }
    }


    private String formatSeconds(double time) {
        int wholeSeconds = (int) time;
        // Hundredths are rounded and carried into the seconds. Example: 12.996 gives 12 and 100,
        // which becomes 13 and 0, shown as "13.00"; 3.5 gives "3.50".
        int hundredths = (int) (100.0 * (time - wholeSeconds) + 0.5);

        if (hundredths >= 100) {
            wholeSeconds = wholeSeconds + 1;
            hundredths = hundredths - 100;

            if (hundredths < 10) {
                hundredths = hundredths * 10;
            }
        }
        if (hundredths < 10) {
            return "" + wholeSeconds + ".0" + hundredths;
        } else {
            return "" + wholeSeconds + "." + hundredths;
        }
    }

    private synchronized void pausePlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                visualizer.setEnabled(false);
            }
        }
        // -1 hides the play cursor.
        waveform.setPlayback(-1);
        playing = false;

        updatePlayButton();
    }

    private synchronized void playFromPosition(int startPosition) {
        // Works as a toggle: a call while playing only stops.
        if (playing) {
            pausePlayback();
            return;
        }

        if (mediaPlayer == null) {
            return;
        }

        try {


            // -1 means there is no position to play from.
            if (startPosition == -1) {
                return;
            }

            // The end depends on where playback starts. Example: markers at 10 s and 20 s; from 5
            // s it plays to 10 s, from 25 s to the end of the file, from 15 s to 20 s.
            playStartPos = waveform.pixelsToMs(startPosition);
            if (startPosition < startPos) {
                playEndPos = waveform.pixelsToMs(startPos);
            } else if (startPosition > endPos) {
                playEndPos = waveform.pixelsToMs(maxPosition);
            } else {
                playEndPos = waveform.pixelsToMs(endPos);
            }

            seekOffset = 0;

            // The times become frames, then byte offsets, so a seek-capable device can give the
            // player just that range.
            int startFrame = waveform.secondsToFrames(playStartPos * 0.001);
            int endFrame = waveform.secondsToFrames(playEndPos * 0.001);
            int startByte = soundFile.frameToByteOffset(startFrame);
            int endByte = soundFile.frameToByteOffset(endFrame);

            if (seekSupported && startByte >= 0 && endByte >= 0) {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    FileInputStream subsetInputStream = new FileInputStream(
                            audioFile.getAbsolutePath());
                    FileDescriptor fd = subsetInputStream.getFD();
                    mediaPlayer.setDataSource(fd, startByte,
                            endByte - startByte);
                    subsetInputStream.close();
                    mediaPlayer.prepare();
                    seekOffset = playStartPos;
                } catch (Exception e) {
                    System.out.println("Exception trying to play file subset");
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                    mediaPlayer.prepare();
                    seekOffset = 0;
                }
            }

            // At the end of the source, the playing state, cursor and button are reset.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                synchronized public void onCompletion(MediaPlayer arg0) {

                    pausePlayback();
                }
            });

            // Set before starting so updateWaveformDisplay below follows the cursor.
            playing = true;

            if (seekOffset == 0)
                mediaPlayer.seekTo(playStartPos);
            mediaPlayer.start();



            updateWaveformDisplay();
            updatePlayButton();

        } catch (Exception e) {
            showErrorResId(e, R.string.play_error);
            return;
        }
    }

    private void saveOutput() {
        if (playing) {
            pausePlayback();
        }

        if (trimMode == true) {
            // The output name is the track title, "Mp3 Cutter_" and a yyyyMMdd_HHmmss timestamp;
            // the extension is added later when the path is built.
            String newId = track.getTitle() + "Mp3 Cutter_" +
                    (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());

            File outputFile = new File(AudioRepository.storageDirectory, newId);
            outputFile.renameTo(outputFile);

            MediaScannerConnection.scanFile(this, new String[]{outputFile.getPath()}, new String[]{newId}, null);
            String fileUri = "file://" + AudioRepository.storageDirectory + "/" + newId;
            MediaScannerConnection.scanFile(this, new String[]{outputFile.getPath()}, new String[]{fileUri}, null);
            String plainPath = AudioRepository.storageDirectory + "/" + newId;
            MediaScannerConnection.scanFile(this, new String[]{outputFile.getPath()}, new String[]{plainPath}, null);
            // Trim mode writes only the selection.
            saveSelection(newId);
        } else {

            // Delete mode uses the temp names "Temp" and "Temp1" for the head and tail before
            // joining them into the named output.
            File headFile = new File(AudioRepository.tempDirectory, "Temp");
            headFile.renameTo(headFile);
            tempPath = AudioRepository.tempDirectory + "Temp";

            File tailFile = new File(AudioRepository.tempDirectory, "Temp1");
            tailFile.renameTo(tailFile);
            tempPath1 = AudioRepository.tempDirectory + "/" + "Temp1";

            String newId = track.getTitle() + "Mp3 Cutter_" +
                    (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());

            File outputFile = new File(AudioRepository.storageDirectory, newId);
            outputFile.renameTo(outputFile);

            MediaScannerConnection.scanFile(this, new String[]{outputFile.getPath()}, new String[]{newId}, null);
            String fileUri = "file://" + AudioRepository.storageDirectory + "/" + newId;
            MediaScannerConnection.scanFile(this, new String[]{outputFile.getPath()}, new String[]{fileUri}, null);
            String plainPath = AudioRepository.storageDirectory + "/" + newId;
            MediaScannerConnection.scanFile(this, new String[]{outputFile.getPath()}, new String[]{plainPath}, null);

            saveDeletedSelection("Temp", "Temp1", newId);
        }


    }

    private void saveSelection(final CharSequence title) {

        final String outPath = buildOutputPath(title, extension);
        if (outPath == null) {
            showErrorResId(new Exception(), R.string.no_unique_filename);
            return;
        }

        // Positions go from pixels to seconds to frames. The duration is in milliseconds, as
        // MediaStore keeps it, so 12.6 s gives 12600.
        final double startTimeInSeconds = waveform.pixelsToSeconds(startPos);
        final double endTimeInSeconds = waveform.pixelsToSeconds(endPos);
        final int startFrame = waveform.secondsToFrames(startTimeInSeconds);
        final int endFrame = waveform.secondsToFrames(endTimeInSeconds);
        final int duration = (int) ((endTimeInSeconds - startTimeInSeconds) * 1000 + 0.5);

        // The dialog stays up until the writer thread ends, which dismisses it on either result.
        progressDialog = createSaveProgressDialog(this);
        progressDialog.show();

        new Thread() {
            public void run() {
                final File outFile = new File(outPath);
                try {
                    // Writes the selected frames to the output, then decodes the new file once
                    // with a listener that never cancels.
                    soundFile.writeSegment(outFile, startFrame, endFrame - startFrame);
                    SoundFile.create(outPath, new SoundFile.ProgressListener() {
                        @Override
                        public boolean onProgress(double fractionComplete) {
                            return true;
                        }
                    });

                    progressDialog.dismiss();
                    uiHandler.post(new Runnable() {
                        public void run() {

                            // onSaveFinished checks the size and adds the media entry on the UI
                            // thread.
                            onSaveFinished(title, outPath, outFile,
                                    duration);

                        }
                    });
                } catch (Exception e) {
                    progressDialog.dismiss();

                    Exception error = e;
                    CharSequence errorMessage;
                    // A full device gets its own message, and the exception passed on becomes null
                    // in that case.
                    if ("No space left on device".equals(error.getMessage())) {
                        errorMessage = getResources().getText(
                                R.string.no_space_error);
                        error = null;
                    } else {
                        errorMessage = getResources().getText(
                                R.string.write_error);
                    }

                    final CharSequence finalErrorMessage = errorMessage;
                    final Exception finalE = error;
                    uiHandler.post(new Runnable() {
                        public void run() {
                            logSaveError("WriteError", finalErrorMessage,
                                    finalE);
                        }
                    });
                }

            }


        }.start();
    }

    public static void concatenateFiles(String file1, String file2, String output) throws IOException {
        // Copies every byte of file1 and then of file2 into output, one byte per read and write;
        // output is created or overwritten. No audio headers are rewritten, so the result is the
        // two files end to end.
        FileInputStream fis1 = new FileInputStream(file1);
        FileInputStream fis2 = new FileInputStream(file2);
        SequenceInputStream sis = new SequenceInputStream(fis1, fis2);
        FileOutputStream fos = new FileOutputStream(output);
        int ch;
        while ((ch = sis.read()) != -1)
            fos.write(ch);
        fos.close();
        sis.close();
        fis1.close();
        fis2.close();
    }



    // Saves the audio without the selected part

    @SuppressLint("DefaultLocale")
    private void saveDeletedSelection(final CharSequence title, final CharSequence title1, final CharSequence title2) {

        // The paths are checked here, but SaveTask receives the titles and builds the same paths
        // again.
        final String tempPath = buildTempPath(title, extension);

        final String tempPath1 = buildTempPath(title1, extension);

        final String finalPath = buildFinalPath(title2, extension);

        if (tempPath == null) {
            showErrorResId(new Exception(), R.string.no_unique_filename);
            return;
        }
        if (tempPath1 == null) {
            showErrorResId(new Exception(), R.string.no_unique_filename);
            return;
        }
        if (finalPath == null) {
            showErrorResId(new Exception(), R.string.no_unique_filename);
            return;
        } else {


            new SaveTask().execute(title, title1, title2);


        }
    }

    public ProgressDialog createSaveProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        try {
            // show runs first and setContentView afterwards swaps in the custom layout; a
            // BadTokenException from a window that is gone is ignored.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
        }
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.save_progressdialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setMessage("Please Wait Until File Is Saved....");
        return dialog;
    }

    private String buildOutputPath(CharSequence title, String extension) {

        // Example: title "Song" and extension ".mp3" give the absolute path of Song.mp3 under the
        // storage directory.
        File outputFile = new File(AudioRepository.storageDirectory, title + extension);
        if (outputFile.exists()) {

        }
        return outputFile.getAbsolutePath();
    }

    private String buildTempPath(CharSequence title, String extension) {
        File outputFile = new File(AudioRepository.tempDirectory, title + extension);
        if (outputFile.exists()) {

        }
        return outputFile.getAbsolutePath();
    }

    private String buildFinalPath(CharSequence title, String extension) {
        File outputFile = new File(AudioRepository.storageDirectory, title + extension);
        if (outputFile.exists()) {

        }
        return outputFile.getAbsolutePath();
    }



    private void showErrorResId(Exception exception, int messageResId) {
        showErrorMessage(exception, getResources().getText(messageResId));
    }

    private void showErrorMessage(Exception exception, CharSequence message) {
        CharSequence title;
        // With an exception, the trace is logged, the result becomes RESULT_CANCELED and the
        // dialog is titled as a failure. In both cases OK finishes the activity.
        if (exception != null) {
            Log.e("", "Error: " + message);
            Log.e("", stackTraceOf(exception));
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.i("Ringdroid", "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }

        new AlertDialog.Builder(this,android.R.style.Theme_Translucent)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    private void onSaveFinished(
            CharSequence title,
            final String outPath,
            final File outFile,
            final int duration) {


        // A file of 512 bytes or less is deleted and reported as too small, and the activity stays
        // open.
        if (outFile.length() <= 512) {
            outFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton(R.string.alert_ok_button, null)
                    .setCancelable(false)
                    .show();
            return;
        }

        long fileSize = outFile.length();
        ContentValues values = new ContentValues();
        // The media row carries the path, track title, size, MP3 type, duration in ms and music
        // flags.
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, track.getTitle());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, "Lumen Audio");
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        values.put("album_art", String.valueOf((new SimpleDateFormat("yyyyMMdd_HHmmss"))));

        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

        // The content URI is chosen from the path, and the inserted row's URI goes back to the
        // caller in the result.
        Uri newUri = MediaStore.Audio.Media.getContentUriForPath(outPath);

        Uri uri1 = getContentResolver().insert(newUri, values);

        setResult(RESULT_OK, new Intent().setData(uri1));


        // The creations screen opens and this one closes.
        Intent intent = new Intent(this, MyCreationActivity.class);
        startActivity(intent);

        finish();
    }


    private void logSaveError(CharSequence title, CharSequence message, Exception err) {
        // Shows the message with a plain OK, so unlike showErrorMessage the activity stays open.
        Log.i("Ringdroid", "handleFatalError");
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_failure)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button, null)
                .setCancelable(false)
                .show();
    }

    private String stackTraceOf(Exception e) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        // Auto-flush makes the trace reach the buffer as printStackTrace writes its lines.
        PrintWriter ps = new PrintWriter(bas, true);
        e.printStackTrace(ps);
        return bas.toString();
    }

    private void updateZoomButtons() {
        // Each zoom button is disabled once the waveform reaches that zoom limit.
        zoomInButton.setEnabled(waveform.canZoomIn());
        zoomOutButton.setEnabled(waveform.canZoomOut());
    }

    /**
     * Runs the delete-mode save: the dialog is shown before and dismissed after on the UI thread,
     * and performSave runs in between on a worker thread.
     */
    class SaveTask extends AsyncTask<CharSequence, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = createSaveProgressDialog(Mp3CutterActivity.this);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(CharSequence... params) {

            return performSave(params);
        }

        // Writes the parts before and after the selection and joins them
        protected Void performSave(CharSequence... params) {
            CharSequence title = params[0];
            CharSequence title1 = params[1];
            CharSequence title2 = params[2];

            // The titles become the same paths saveDeletedSelection checked.
            final String tempPath = buildTempPath(title, extension);
            final String tempPath1 = buildTempPath(title1, extension);
            final String finalPath = buildFinalPath(title2, extension);

            try {

                // The head runs from pixel 0 to the start marker.
                final double tempStartTime = waveform.pixelsToSeconds(0);
                final double tempEndTime = waveform.pixelsToSeconds(startPos);
                final int tempStartFrame = waveform.secondsToFrames(tempStartTime);
                final int tempEndFrame = waveform.secondsToFrames(tempEndTime);
                final File tempFile = new File(tempPath);
                soundFile.writeSegment(tempFile, tempStartFrame, tempEndFrame - tempStartFrame);
                SoundFile.create(tempPath, new SoundFile.ProgressListener() {
                    @Override
                    public boolean onProgress(double fractionComplete) {
                        return true;
                    }
                });

                // Rounded to whole seconds for the log. Example: a head of 30.6 s logs 31.
                int durationInSeconds = (int) (tempEndTime - tempStartTime + 0.5);
                Log.e("temppath time", " " + durationInSeconds);

                // The tail runs from the end marker to the last pixel.
                double tempStartTime1 = waveform.pixelsToSeconds(endPos);
                double tempEndTime1 = waveform.pixelsToSeconds(maxPosition);
                int tempStartFrame1 = waveform.secondsToFrames(tempStartTime1);
                int tempEndFrame1 = waveform.secondsToFrames(tempEndTime1);

                int durationInSeconds1 = (int) (tempEndTime1 - tempStartTime1 + 0.5);
                File tempFile1 = new File(tempPath1);
                soundFile.writeSegment(tempFile1, tempStartFrame1, tempEndFrame1 - tempStartFrame1);
                SoundFile.create(tempPath1, new SoundFile.ProgressListener() {
                    @Override
                    public boolean onProgress(double fractionComplete) {
                        return true;
                    }
                });
                Log.e("temppath 1 time", " " + durationInSeconds1);

                final File finalFile = new File(finalPath);

                Log.e("temap path", " " +tempPath);
                Log.e("temap path1", " " +tempPath1);
                Log.e("final path", " " + finalPath);
                // A failed join ends the save like any other failure below.
                try {
                    concatenateFiles(tempPath, tempPath1, finalPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }

                // The joined file's duration is read back for the log and the media entry.
                Uri u = Uri.parse(finalPath);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getApplicationContext(), u);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The retriever gives the duration in ms as text; a missing value makes parseInt
                // throw, and the save is reported as failed.
                int file_duration = Integer.parseInt(duration);
                Log.e("final total time", " " + String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(file_duration),
                        TimeUnit.MILLISECONDS.toSeconds(file_duration) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(file_duration))));
                // onSaveFinished shows dialogs and starts My creations, so it runs on the UI
                // thread, as saveSelection does.
                uiHandler.post(new Runnable() {
                    public void run() {
                        onSaveFinished(title1, finalPath, finalFile,
                                file_duration);
                    }
                });




            } catch (final Exception e) {


                // Any failure is reported as a write error, and the dialog is still dismissed in
                // onPostExecute.
                e.printStackTrace();
                uiHandler.post(new Runnable() {
                    public void run() {
                        logSaveError("WriteError", getResources().getText(R.string.write_error), e);
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs after performSave returns, whether it succeeded or not.
            dismissSaveDialog(aVoid);
        }

        protected void dismissSaveDialog(Void aVoid) {
            super.onPostExecute(aVoid);

            progressDialog.dismiss();
        }
    }
}
