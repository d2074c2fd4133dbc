/*
 * Home screen whose three image buttons open the music picker, open the contact picker, or open an
 * external link from AppConfig. onCreate creates and requests two interstitial ads. The first two
 * buttons start their activity and then show one ad, but only if it has already loaded. Each ad
 * requests a new one when dismissed, so a later click can find one ready. onResume fills the
 * shared AudioRepository lists while they are empty, so the picker screens read tracks and
 * contacts that are already loaded.
 */
package com.dalnetra.mp3cutter.mp3cutter.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.dalnetra.mp3cutter.mp3cutter.util.AudioRepository;
import com.dalnetra.mp3cutter.splashexit.global.AppConfig;

public class MainActivity extends AppCompatActivity {

    ImageView ringtoneButton, contactsButton, moreAppsButton;
    /**
     * Created in initAdMob and reused across requests; a null field makes the load and show
     * helpers do nothing.
     */
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    private InterstitialAd fbInterstitial;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each init must run before its load call, because the load helpers skip the request while
        // the ad field is still null.
        initAdMob(this);
        loadAdMobRequest();
        initFbAd(this);
        loadFbAd();
        TextView actionTitle = findViewById(R.id.actionbar_title);
        actionTitle.setText(getString(R.string.app_name));
        ringtoneButton = findViewById(R.id.ringtone);
        contactsButton = findViewById(R.id.contacts);
        moreAppsButton = findViewById(R.id.moreapps);


        ringtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, MusicSelectionActivity.class);
                startActivity(intent);
                // The picker starts first, then the ad shows only if a load has finished; an ad
                // that is not ready is skipped, not waited for.
                showAdMob();

            }
        });
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ContactSelectionActivity.class);
                startActivity(intent);
                // Same pattern as the ringtone button but with the com.facebook.ads interstitial,
                // so the two buttons draw from separate ad instances.
                showFbAd();
            }
        });
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link opens only when AppConfig reports a network and acLink is set; any
                // other case shows a toast.
                if (AppConfig.isNetworkAvailable(MainActivity.this) && AppConfig.acLink != null) {
                    openPlayStore(AppConfig.acLink);
                } else {
                    Toast.makeText(MainActivity.this, "No Internet Connection..", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only while the shared track list is empty, so returning to this screen does not
        // query MediaStore again. getAudioFolders reads audioTracks, so it has to run after the
        // assignment above it.
        if (AudioRepository.audioTracks.size() <= 0 && AudioRepository.audioTracks != null) {
            AudioRepository.audioTracks = AudioRepository.loadAudioTracks(this);
            AudioRepository.audioFolders = AudioRepository.getAudioFolders();
            AudioRepository.createAppDirectories(this);
        }
        // loadContacts appends to the shared list without clearing it, so this empty check keeps
        // repeated resumes from adding duplicate entries.
        if (AudioRepository.contacts.size() <= 0 && AudioRepository.contacts != null) {
            AudioRepository.loadContacts(this);
        }
    }

    /**
     * Has the View-parameter signature of a layout click handler; it just closes this screen.
     */
    public void actionbarBack(View view) {
        finish();
    }

    /**
     * Any link string is parsed and sent as ACTION_VIEW. If no installed app handles it,
     * ActivityNotFoundException is caught and a toast is shown.
     */
    public void openPlayStore(String link) {
        Uri uri = Uri.parse(link);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }
    private void initAdMob(Context context) {

        adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
        adMobInterstitial.setAdUnitId(context.getResources().getString(R.string.admob_inter));

        // Of these overrides, only onAdClosed does its own work, starting the next request; the
        // rest just call the base class.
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

    /**
     * Each call builds a fresh AdRequest; before initAdMob it does nothing.
     */
    private void loadAdMobRequest() {
        if (adMobInterstitial != null) {
            adMobInterstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    private void showAdMob() {
        // The ad is shown only when the instance exists and an ad has loaded.
        if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
            adMobInterstitial.show();
        }

    }


    private void initFbAd(Context context) {
        // The placement id comes from resources, and the activity itself is the context.
        fbInterstitial = new InterstitialAd(this, context.getResources().getString(R.string.fb_inter));
        fbInterstitial.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // A dismissed ad triggers the next load; errors below are only logged.
                loadFbAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("error ads", " " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
    }

    private void loadFbAd() {
        if (fbInterstitial != null) {
            fbInterstitial.loadAd();
        }
    }

    /**
     * Public, unlike showAdMob, but with the same guard: it shows only when the instance exists
     * and reports a loaded ad.
     */
    public void showFbAd() {
        if (fbInterstitial != null && fbInterstitial.isAdLoaded()) {
            fbInterstitial.show();
        }
    }

}
