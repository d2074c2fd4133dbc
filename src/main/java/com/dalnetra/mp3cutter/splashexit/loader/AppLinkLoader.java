/*
 * Fetches lists of promoted apps from the server with Volley for the splash and exit screens and
 * hands them to the calling context through AppLinkCallback. Each load joins AppConfig's base URL,
 * a path and the app id into a URL and sends a GET on a fresh queue. It stores the raw reply
 * through PrefsHelper and parses its "data" array into AppItem objects. The splash load also
 * copies the privacy and ac links into AppConfig. The handlers shown pass null to the callback
 * when a request fails or the reply cannot be read, and the context must implement AppLinkCallback
 * or the cast throws.
 */
package com.dalnetra.mp3cutter.splashexit.loader;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalnetra.mp3cutter.splashexit.model.AppItem;
import com.dalnetra.mp3cutter.splashexit.global.AppConfig;
import com.dalnetra.mp3cutter.splashexit.global.PrefsHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppLinkLoader {

    /**
     * Reassigned from the given context at the start of each load, before any reply can arrive.
     */
    private PrefsHelper prefs;

    /**
     * Reads three string keys from each element. A missing key or a non-object element makes the
     * whole result null rather than a partial list. An empty array gives an empty list.
     */
    public ArrayList<AppItem> parseAppList(JSONArray jsonArray) {
        ArrayList<AppItem> appItems = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                AppItem appItem = new AppItem();
                appItem.setName(jsonArray.getJSONObject(i).getString("application_name"));
                appItem.setLink(jsonArray.getJSONObject(i).getString("application_link"));
                appItem.setIconLink(jsonArray.getJSONObject(i).getString("icon_link"));
                appItems.add(appItem);
            }
        } catch (Exception e) {
            return null;
        }
        return appItems;
    }

    // Set from the calling context, which is expected to implement AppLinkCallback.
    AppLinkCallback callback;

    public void loadSplashApps(final Context context, String pathLink) {
        prefs = PrefsHelper.getInstance(context);
        try {
            final RequestQueue queue = Volley.newRequestQueue(context);
            // The queue serves this one request, so it is stopped once the request finishes.
            queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<JSONObject>() {
                @Override
                public void onRequestFinished(Request<JSONObject> request) {
                    queue.stop();
                }
            });
            // With the defaults and the splash path this gives
            // ".../service/app_link/unique_splash/327".
            String url = AppConfig.baseUrl + pathLink + "/" + AppConfig.appId;
            // The empty JSONObject is sent as the body.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    Request.Method.GET, url, new JSONObject(),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("reponse H splash", response.toString());
                                // The raw reply is stored under "splash1_json" before any field is
                                // read, so it is kept even when parsing below fails.
                                prefs.putString("splash1_json",response.toString());

                                if (response != null) {
                                    // getString throws if a key is missing, which leads to the
                                    // catch and a null callback. privacyLink is assigned first, so
                                    // it can already be updated when ac_link is missing.
                                    AppConfig.privacyLink = response.getString("privacy_link");
                                    AppConfig.acLink = response.getString("ac_link");
                                    // getJSONArray throws on a missing or non-array "data" rather
                                    // than returning null, so that case also ends in the catch.
                                    JSONArray array = response.getJSONArray("data");
                                    if (array != null) {
                                        callback = (AppLinkCallback) context;
                                        // parseAppList can itself return null for a malformed
                                        // entry, so a successful reply can still deliver null.
                                        callback.onSplashLoaded(parseAppList(array));
                                    }
                                } else {
                                    callback = (AppLinkCallback) context;
                                    callback.onSplashLoaded(null);
                                }
                            } catch (Exception je) {
                                je.printStackTrace();
                                callback = (AppLinkCallback) context;
                                callback.onSplashLoaded(null);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Covers network and HTTP errors. Volley calls this instead of onResponse.
                    Log.e("Error", "Error: " + error.getMessage());
                    callback = (AppLinkCallback) context;
                    callback.onSplashLoaded(null);

                }
            });
            queue.add(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
            callback = (AppLinkCallback) context;
            callback.onSplashLoaded(null);
        }
    }

    /**
     * Follows the same steps as loadSplashApps, but leaves AppConfig's links untouched and stores
     * the reply under "exit_json".
     */
    public void loadExitApps(final Context context, String path) {
        prefs = PrefsHelper.getInstance(context);
        try {
            final RequestQueue queue = Volley.newRequestQueue(context);
            // The queue serves this one request, so it is stopped once the request finishes.
            queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<JSONObject>() {
                @Override
                public void onRequestFinished(Request<JSONObject> request) {
                    queue.stop();
                }
            });
            String url = AppConfig.baseUrl + path + "/" + AppConfig.appId;
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    Request.Method.GET, url, new JSONObject(),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("reponse H exit", response.toString());

                                if (response != null) {
                                    prefs.putString("exit_json",response.toString());
                                    JSONArray array = response.getJSONArray("data");
                                    if (array != null) {
                                        callback = (AppLinkCallback) context;
                                        callback.onExitLoaded(parseAppList(array));
                                    }
                                } else {
                                    callback = (AppLinkCallback) context;
                                    callback.onExitLoaded(null);
                                }
                            } catch (Exception je) {
                                je.printStackTrace();
                                callback = (AppLinkCallback) context;
                                callback.onExitLoaded(null);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Error", "Error: " + error.getMessage());
                    callback = (AppLinkCallback) context;
                    callback.onExitLoaded(null);
                }
            });
            queue.add(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
            callback = (AppLinkCallback) context;
            callback.onExitLoaded(null);
        }
    }


    /**
     * Implemented by the screen that starts a load. A null list signals failure, while an empty
     * list means the server sent no entries.
     */
    public interface AppLinkCallback {
        void onSplashLoaded(ArrayList<AppItem> apps);

        void onExitLoaded(ArrayList<AppItem> apps);
    }
}
