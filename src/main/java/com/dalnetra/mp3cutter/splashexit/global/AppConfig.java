/*
 * Holds process-wide settings in mutable static fields that any class can read or overwrite. The
 * loaders join baseUrl, a path and appId into request URLs, and a splash reply writes privacyLink
 * and acLink. It also has a connectivity check.
 */
package com.dalnetra.mp3cutter.splashexit.global;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

import com.dalnetra.mp3cutter.splashexit.model.AppItem;

public class AppConfig {
    public static ArrayList<AppItem> splashApps = new ArrayList<AppItem>(),
            exitApps = new ArrayList<AppItem>();

    public static String baseUrl = "https://api.example/service",
            appId = "327";

    public static String splashPath = "/app_link/unique_splash",
            exitPath = "/app_link/unique_exit";
    public static String privacyLink = "";
    public static String acLink = "";
    public static String appName = "Mp3 Cutter", appTitle = "Mp3 Cutter";
    public static String playStoreLink = "https://play.google.com/store/apps/details?id=com.dalnetra.mp3cutter&hl=en";
    public static ArrayList<String> pendingNames = new ArrayList<String>();


    /**
     * Returns false when there is no active network, or when there is one that is not connected.
     * The context must be able to supply the connectivity service.
     */
    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()) {
            return false;
        }
        return true;
    }


}
