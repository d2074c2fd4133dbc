/*
 * Shows the shared AudioRepository track list in a RecyclerView, or an empty-state text when no
 * tracks are loaded. The activity is also the adapter's click listener. A tapped track larger than
 * 512 bytes is sent as an extra to Mp3CutterActivity, followed by the AdMob interstitial if one is
 * loaded, and a smaller file gets a blocking alert instead. The interstitial is requested in
 * onCreate and again after each close.
 */
package com.dalnetra.mp3cutter.mp3cutter.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.adapter.MusicAdapter;
import com.dalnetra.mp3cutter.mp3cutter.util.AudioRepository;

import java.io.File;
import java.util.Collections;

public class MusicSelectionActivity extends AppCompatActivity implements MusicAdapter.OnSongClickListener {

    RecyclerView musicList;
    TextView emptyView;
    MusicAdapter adapter;
    private InterstitialAd adMobInterstitial;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_selection);
        initAdMob(this);
        loadAdMobRequest();

        TextView actionTitle = findViewById(R.id.actionbar_title);
        actionTitle.setText(getString(R.string.musicselection));
        musicList = findViewById(R.id.rvMusicList);
        emptyView = findViewById(R.id.nomusicfound);
        // Lets the RecyclerView skip re-measuring itself when item content changes.
        musicList.setHasFixedSize(true);
        musicList.setLayoutManager(new LinearLayoutManager(this));
        // No loading happens here; the screen shows whatever MainActivity.onResume put into the
        // shared list.
        if (AudioRepository.audioTracks.size() <= 0 && AudioRepository.audioTracks != null) {
            emptyView.setVisibility(View.VISIBLE);
            musicList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            musicList.setVisibility(View.VISIBLE);
            // Sorts the shared folder list in place; the track list keeps the artist order set by
            // loadAudioTracks.
            Collections.sort(AudioRepository.audioFolders);
            // The activity is passed twice, and pos in onSongClick is used as an index into
            // AudioRepository.audioTracks, so the adapter's order has to match that list.
            adapter = new MusicAdapter(this, this, AudioRepository.audioTracks);
            musicList.setAdapter(adapter);
        }
    }

    public void actionbarBack(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSongClick(int pos) {
        // File.length gives 0 for a missing file, so a missing file also goes to the alert branch.
        // For example, a 300-byte file shows the alert and a 513-byte file opens the cutter.
        final File file = new File(AudioRepository.audioTracks.get(pos).getPath());
        long filesize = file.length();
        if (filesize <= 512) {
            // The dialog cannot be cancelled by tapping outside it, and its OK button has no
            // listener, so it only dismisses the alert.
            new AlertDialog.Builder(MusicSelectionActivity.this)
                    .setTitle(R.string.alertfile)
                    .setMessage(R.string.alertmsg)
                    .setPositiveButton(R.string.alert_ok_button, null)
                    .setCancelable(false)
                    .show();

        } else {

            // The MusicTrack itself travels as the extra, which putExtra accepts only as a
            // Serializable or Parcelable.
            Intent cutSongIntent = new Intent(this, Mp3CutterActivity.class).putExtra("music", AudioRepository.audioTracks.get(pos));
            startActivity(cutSongIntent);
            showAdMob();
        }
    }
    /**
     * Each activity builds its own interstitial instance with the same unit id as MainActivity;
     * this one lives only as long as this screen.
     */
    private void initAdMob(Context context) {
        adMobInterstitial = new InterstitialAd(context);
        adMobInterstitial.setAdUnitId(context.getResources().getString(R.string.admob_inter));

        adMobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAdMobRequest();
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

    private void loadAdMobRequest() {
        if (adMobInterstitial != null) {
            adMobInterstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Shows the interstitial only when it exists and has finished loading; otherwise it does
     * nothing.
     */
    private void showAdMob() {
        if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
            adMobInterstitial.show();
        }

    }
}
