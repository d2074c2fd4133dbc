/*
 * On every broadcast it receives, this receiver calls back into the screen it was built with. A
 * SplashActivity gets setupAds and an ExitActivity gets loadApps.
 */
package com.dalnetra.mp3cutter.splashexit.global;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dalnetra.mp3cutter.splashexit.activity.ExitActivity;
import com.dalnetra.mp3cutter.splashexit.activity.SplashActivity;

public class NetworkChangeReceiver extends WakefulBroadcastReceiver {
    Context context;

    public NetworkChangeReceiver(Context context){
        this.context=context;
    }

    /**
     * With this constructor the stored context stays null, so both instanceof checks fail and
     * onReceive does nothing.
     */
    public NetworkChangeReceiver(){

    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Dispatches on the context given at construction, not on the context passed in with the
        // broadcast.
        if (this.context instanceof SplashActivity){
            ((SplashActivity) this.context).setupAds();
        } else if (this.context instanceof ExitActivity){
            ((ExitActivity) this.context).loadApps();
        }
    }

}
