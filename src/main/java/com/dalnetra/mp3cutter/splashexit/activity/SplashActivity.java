/*
 * Runs the launcher screen. onCreate builds a three-column grid for the promoted apps and fills
 * it, either from the network through AppLinkLoader or, when offline, from the JSON cached under
 * "splash1_json". It also starts a TokenUploadTask with the device id. The cached path ends in
 * onSplashLoaded, which stores the list in the static AppConfig.splashApps and hands it to a
 * RecyclerAppAdapter. The cache read also sets the static AppConfig.privacyLink and acLink. A
 * NetworkChangeReceiver stays registered only between onResume and onPause.
 */
package com.dalnetra.mp3cutter.splashexit.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.activity.MainActivity;
import com.dalnetra.mp3cutter.splashexit.adapter.RecyclerAppAdapter;
import com.dalnetra.mp3cutter.splashexit.global.AppConfig;
import com.dalnetra.mp3cutter.splashexit.global.NetworkChangeReceiver;
import com.dalnetra.mp3cutter.splashexit.global.PrefsHelper;
import com.dalnetra.mp3cutter.splashexit.loader.AppLinkLoader;
import com.dalnetra.mp3cutter.splashexit.model.AppItem;
import com.dalnetra.mp3cutter.splashexit.task.TokenUploadTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen. Shows the promoted apps from the network or the local cache, posts the device
 * token, and leads on to the home screen, My creations and the privacy policy. Back opens the exit
 * screen.
 */
public class SplashActivity extends AppCompatActivity implements AppLinkLoader.AppLinkCallback {

    /**
     * Gets an adapter only in onSplashLoaded, so until a list arrives the grid shows nothing.
     */
    RecyclerView appList;

    private TextView startButton, creationButton, privacyText;
    /**
     * loadCachedApps also uses it to parse the cached array, so cached and fresh lists are read
     * the same way.
     */
    AppLinkLoader loader;
    BroadcastReceiver networkReceiver;
    private PrefsHelper prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The loader and prefs must be set before setupAds, which reads both on the offline path.
        loader = new AppLinkLoader();
        prefs = PrefsHelper.getInstance(this);
        initViews();
        // Runs after initViews because a cached list is shown at once through appList, which would
        // still be null before it.
        setupAds();
        // The device's own id stands in for a push token.
        new TokenUploadTask(this).execute(Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID));
    }

    // initialize views
    private void initViews() {
        appList = findViewById(R.id.rvSplashApps);
        appList.setLayoutManager(new GridLayoutManager(this, 3));
        startButton = findViewById(R.id.btnStart);
        creationButton = findViewById(R.id.btnMyCreation);
        privacyText = findViewById(R.id.txtPrivacy);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The splash is not finished here, so Back from the home screen returns to it.
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
            }
        });

        creationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SplashActivity.this, MyCreationActivity.class));
            }
        });

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.privacyLink)));
                } catch (ActivityNotFoundException e) {
                    // An empty link (no reply yet) or no browser opens nothing.
                    Toast.makeText(SplashActivity.this, R.string.splash_no_privacy, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Back leaves through the exit screen, whose "no" starts a new splash screen.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ExitActivity.class));
        // Finishing keeps this instance off the back stack, so the exit screen never sits above an
        // old splash.
        finish();
    }

    /**
     * A null or empty result replaces AppConfig.splashApps with an empty list and empties the list.
     */
    @Override
    public void onSplashLoaded(ArrayList<AppItem> apps) {
        if (apps != null && apps.size() > 0) {
            AppConfig.splashApps = apps;
        } else {
            AppConfig.splashApps = new ArrayList<AppItem>();
        }
        // A new adapter is built on every call, so a repeated load replaces the grid's contents
        // rather than adding to them.
        appList.setAdapter(new RecyclerAppAdapter(this, AppConfig.splashApps));
    }

    @Override
    public void onExitLoaded(ArrayList<AppItem> apps) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver is made on every resume, so the one from the previous resume must already
        // be unregistered.
        networkReceiver = new NetworkChangeReceiver(this);
        registerReceiver(networkReceiver, new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Without this, each resume would leave one more receiver registered.
        unregisterReceiver(networkReceiver);
    }

    // when online requests the splash apps, otherwise shows the cached ones
    public void setupAds() {
        // When offline with an empty cache, the grid never gets an adapter.
        if (AppConfig.isNetworkAvailable(this)) {
            loader.loadSplashApps(this, AppConfig.splashPath);
        } else {
            loadCachedApps();
        }
    }

    // shows splash apps and links cached in local storage, read as the loader reads a reply
    private void loadCachedApps() {
        String data = prefs.getString("splash1_json");
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jObj = new JSONObject(data);
                // Both links are set before the array is read, so a cache without "data" still
                // updates them but shows no list. Any missing key ends in the catch with no
                // adapter set.
                AppConfig.privacyLink = jObj.getString("privacy_link");
                AppConfig.acLink = jObj.getString("ac_link");
                onSplashLoaded(loader.parseAppList(jObj.getJSONArray("data")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
