/*
 * Shows an exit screen with a grid of promoted apps, where "yes" closes the screen and "no"
 * returns to SplashActivity. onCreate creates the loader and prefs, wires the buttons, then calls
 * loadApps. When online, AppLinkLoader is asked for the exit apps and its result arrives in
 * onExitLoaded, which stores it in the shared AppConfig.exitApps and shows it. When offline, a
 * JSON string cached in prefs under "exit_json" is parsed instead. showApps refills the `apps`
 * list that backs the grid, and a network receiver is registered in onResume and unregistered in
 * onPause.
 */
package com.dalnetra.mp3cutter.splashexit.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.splashexit.adapter.AppListAdapter;
import com.dalnetra.mp3cutter.splashexit.model.AppItem;
import com.dalnetra.mp3cutter.splashexit.loader.AppLinkLoader;
import com.dalnetra.mp3cutter.splashexit.global.AppConfig;
import com.dalnetra.mp3cutter.splashexit.global.NetworkChangeReceiver;
import com.dalnetra.mp3cutter.splashexit.global.PrefsHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitActivity extends AppCompatActivity implements AppLinkLoader.AppLinkCallback {

	GridView appGrid;

	private TextView noButton, yesButton;
	AppLinkLoader loader;
	BroadcastReceiver networkReceiver;
	private PrefsHelper prefs;
	/**
	 * Backing list handed to AppListAdapter, which keeps it by reference, so showApps clears and
	 * refills this same list.
	 */
	ArrayList<AppItem> apps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exit);
		loader = new AppLinkLoader();
		prefs = PrefsHelper.getInstance(this);
		initViews();
		loadApps();
	}

	// initialize views
	private void initViews() {
		apps = new ArrayList<AppItem>();
		appGrid = findViewById(R.id.gvAppList);
		noButton = findViewById(R.id.btnNo);
		yesButton = findViewById(R.id.btnYes);

		yesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ExitActivity.this,
						SplashActivity.class);
				startActivity(intent);
				finish();

			}
		});

	}

	/**
	 * Left empty so the back key does nothing, which means the screen is left only through the two
	 * buttons.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onSplashLoaded(ArrayList<AppItem> apps) {

	}

	@Override
	public void onExitLoaded(ArrayList<AppItem> apps) {
		// A null or empty result replaces AppConfig.exitApps with an empty list, and the grid is
		// then set to show no apps.
		if (apps != null && apps.size() > 0) {
			AppConfig.exitApps = apps;
			showApps(apps);
		} else {
			AppConfig.exitApps = new ArrayList<AppItem>();
			showApps(AppConfig.exitApps);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new receiver is made on every resume, so onPause must unregister this exact instance
		// before the next resume registers another.
		networkReceiver = new NetworkChangeReceiver(this);
		registerReceiver(networkReceiver, new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// onPause always follows onResume, so networkReceiver holds the instance registered there.
		unregisterReceiver(networkReceiver);
	}

	// when online requests the exit apps, otherwise shows the cached ones
	public void loadApps() {
		if (AppConfig.isNetworkAvailable(this)) {
			requestApps();
			// When an earlier load left apps in AppConfig.exitApps, they are shown at once, before
			// the new request calls onExitLoaded.
			if (AppConfig.exitApps.size() > 0) {
				showApps(AppConfig.exitApps);
			} else {
				requestApps();
			}

		} else {
			loadCachedApps();
		}
	}

	// shows exit apps cached in local storage
	private void loadCachedApps() {
		// The cache must be a JSON object with a "data" array. Malformed JSON is only logged, and
		// an empty array leaves the grid as it was.
		String data = prefs.getString("exit_json");
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject jObj = new JSONObject(data);
				JSONArray dataArray = jObj.getJSONArray("data");

				if (dataArray.length() != 0) {
					ArrayList<AppItem> apps = loader.parseAppList(dataArray);
					showApps(apps);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	// loads exit apps from AppLinkLoader
	private void requestApps() {
		loader.loadExitApps(this, AppConfig.exitPath);
	}

	// sets exit apps in the grid
	private void showApps(ArrayList<AppItem> newApps) {

		apps.clear();

		for (int i = 0; i < newApps.size(); i++) {
			apps.add(newApps.get(i));

			Log.d("size", "setRecyclerView: " + apps.size());

		}
		final AppListAdapter adapter = new AppListAdapter(this, apps);
		// Posting through runOnUiThread keeps setAdapter on the main thread whichever thread calls
		// showApps.
		runOnUiThread(new Runnable() {
			public void run() {
				appGrid.setAdapter(adapter);
			}
		});

		appGrid.setVisibility(View.VISIBLE);
	}

}
