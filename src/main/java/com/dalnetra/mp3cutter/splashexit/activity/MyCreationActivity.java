/*
 * Lists the audio files saved in the "Mp3 Cutter" folder on external storage and lets the user
 * play, share or delete each one; it also loads a Facebook and an AdMob interstitial and asks for
 * RECORD_AUDIO. onCreate clears the static creations list, fills it with collectAudioFiles, sorts
 * it and hands the same list to CreationAdapter. The adapter calls back through CreationListener
 * with positions that index into that list. Deleting removes the entry from disk and from the
 * list, then notifies the adapter so every row is bound again.
 */
package com.dalnetra.mp3cutter.splashexit.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.activity.AudioPlayerActivity;
import com.dalnetra.mp3cutter.splashexit.adapter.CreationAdapter;
import com.dalnetra.mp3cutter.splashexit.global.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyCreationActivity extends AppCompatActivity implements CreationAdapter.CreationListener {

    RecyclerView recycler;

    TextView title;
    ImageView backButton;

    CreationAdapter adapter;
    private TextView emptyView;

    /**
     * Static, so it is shared across instances and outlives this screen. It is also the very list
     * CreationAdapter reads, so its order and contents define the row positions.
     */
    public static ArrayList<String> creations = new ArrayList<String>();

    /**
     * Matched against the requestCode in onRequestPermissionsResult to recognise this screen's own
     * RECORD_AUDIO request.
     */
    int permissionRequestCode = 1;

    private int counter = 0;


    private InterstitialAd interstitialAd;
    private com.google.android.gms.ads.InterstitialAd admobInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);

        // The Facebook ad is shown as soon as it finishes loading, because its onAdLoaded calls
        // showInterstitialAd.
        initInterstitialAd(MyCreationActivity.this);
        loadInterstitialAd();

        initAdmobInterstitial(MyCreationActivity.this);
        reloadAdmobAd();

        backButton = findViewById(R.id.iv_back);
        title = findViewById(R.id.textTitle);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Cleared first because the list is static, and a second visit would otherwise list every
        // file twice.
        creations.clear();
        // Scans the folder at the external storage root plus "/Mp3 Cutter/".
        collectAudioFiles(new File(Environment.getExternalStorageDirectory()
                .getPath() + "/Mp3 Cutter/"));

        emptyView = findViewById(R.id.novideoimage);

        recycler = findViewById(R.id.rv_mycreation);

        // initialize recyclerview

        recycler.setHasFixedSize(true);

        recycler.setLayoutManager(new LinearLayoutManager(this));

        // With no qualifying files, only the empty-state view is visible and the list is hidden.
        if (creations.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recycler.setVisibility(View.VISIBLE);
            // sort audio
            Collections.sort(creations, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return compareNames(lhs, rhs);
                }

                public int compareNames(String object1, String object2) {
                    // The whole paths are compared ignoring case. All entries share the same
                    // folder prefix, so the order follows the file names, e.g. ".../a.mp3" sorts
                    // before ".../B.mp3".
                    return object1.compareToIgnoreCase(object2);
                }
            });
            // show audio
            adapter = new CreationAdapter(this, this, creations);
            // The activity serves as both the context and the listener, so row taps land in
            // onItemClick, onShareClick and onDeleteClick below.
            recycler.setAdapter(adapter);
        }

        requestRecordPermission();
    }

    // request permission for record audio(API 23 +)
    private void requestRecordPermission() {
        // Runtime permission requests exist only from API 23. Below that, the permission is
        // granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{android.Manifest.permission.RECORD_AUDIO},
                            permissionRequestCode);

                }
            }
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // A denial triggers another request while RECORD_AUDIO is still not granted, unless the
        // user chose never to be asked again.
        if (requestCode == permissionRequestCode) {
            // An empty grantResults array means the request was interrupted, so in that case
            // nothing is asked again.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (checkSelfPermission(
                        android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        && shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)) {
                    requestPermissions(
                            new String[]{android.Manifest.permission.RECORD_AUDIO},
                            permissionRequestCode);
                }
            }
        }
    }

    // collects mp3 and aac files larger than 1 KB from the folder
    public static void collectAudioFiles(File aFile) {

        // listFiles returns null when the folder does not exist or is not a directory, which leads
        // to the "Empty Folder" log below.
        File[] listFiles = aFile.listFiles();

        if (listFiles != null) {

            // The loop walks backwards, but onCreate sorts the list afterwards, so this order
            // never reaches the screen there. Only the folder's direct entries are checked, and
            // subfolders are not scanned.
            for (int i = listFiles.length - 1; i >= 0; i--) {

                String path = listFiles[i].toString();

                File file = new File(path);
                Log.d("" + file.length(), "" + file.length());

                // Only files over 1024 bytes are kept. A file of exactly 1024 bytes is skipped,
                // and length() is 0 for anything unreadable.
                if (file.length() > 1024) {
                    // The match looks for the substring anywhere in the path, so a name such as
                    // "x.mp3.bak" is accepted as well.
                    if (file.toString().contains(".mp3")|| file.toString().contains(".aac")) {
                        creations.add(path);
                    }
                } else {
                    Log.i("Invalid Audio", "Delete Audio");
                }

                Log.e("H", " " + path);
            }
        } else {
            Log.e("H", " Empty Folder");
        }
    }

    // when user want to listen audio
    @Override
    public void onItemClick(int pos) {
        // Passes the chosen file's path to AudioPlayerActivity under the "audio" extra.
        startActivity(new Intent(this, AudioPlayerActivity.class).putExtra("audio", creations.get(pos)));
        overridePendingTransition(R.anim.top_out, R.anim.top_in);

    }

    // when usar want to share audio
    @Override
    public void onShareClick(int pos) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_TEXT, AppConfig.appTitle + " Create By : " + AppConfig.playStoreLink);
        // The file is attached as a file-scheme Uri built from its path, and the text carries the
        // app title and store link from AppConfig.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(creations.get(pos))));
        startActivity(Intent.createChooser(share, "Share Image using"));
    }

    // when user want to delete audio
    @Override
    public void onDeleteClick(final int pos) {
        AlertDialog.Builder adb = new AlertDialog.Builder(MyCreationActivity.this);
        adb.setMessage("Are you sure you want delete this?");
        adb.setIcon(R.drawable.success_delete);
        adb.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The entry is removed from the list whether or not the file existed or was
                // deleted.
                File file = new File(creations.get(pos));
                if (file.exists()) {
                    file.delete();
                }

                creations.remove(pos);
                // A full refresh rebinds every row, so the click positions captured at bind time
                // shift to match the shortened list.
                adapter.notifyDataSetChanged();

                // Deleting the last file switches the screen to the empty-state view.
                if (creations.size() == 0) {
                    Toast.makeText(MyCreationActivity.this, "No Audio Found..",
                            Toast.LENGTH_SHORT).show();
                    emptyView.setVisibility(View.VISIBLE);
                    recycler.setVisibility(View.GONE);
                }
            }
        });
        adb.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        adb.show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Destroying the Facebook interstitial drops its listener, which holds this screen and
        // would still show an ad that loads after it is gone.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    private void initInterstitialAd(Context context) {
        interstitialAd = new InterstitialAd(this, context.getResources().getString(R.string.fb_inter));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Shows the ad as soon as it loads, so opening this screen displays it once the
                // network request completes.
                showInterstitialAd();

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
    }

    private void loadInterstitialAd() {

        if (interstitialAd != null)
            interstitialAd.loadAd();
    }

    public void showInterstitialAd() {
        // show() is called only after isAdLoaded confirms a loaded ad.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    private void initAdmobInterstitial(Context context) {
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
        admobInterstitial.setAdUnitId(context.getResources().getString(R.string.admob_inter));
        admobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // A fresh AdMob ad is requested after each close so that one stays loaded for the
                // next display.
                reloadAdmobAd();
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

    private void reloadAdmobAd() {
        if (admobInterstitial != null) {
            admobInterstitial.loadAd(new AdRequest.Builder().build());
        }
    }
}
