/*
 * Boots the app under Robolectric against a PromoBackend that serves stubs/promo-data.json. It
 * points AppConfig.baseUrl at the backend and prepares storage, the ringtone and the device id. It
 * then builds whichever activity the manifest names as launcher and steps the main looper until a
 * RecyclerView holds items or the retries run out. Afterwards it prints the activity class and
 * every visible non-empty text.
 */
package com.dalnetra.mp3cutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.dalnetra.mp3cutter.splashexit.global.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.PromoBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: runs the app as a phone would, in Robolectric (mvn -q test -Dtest=AppStart), against
 * the promoted-apps stand-in and prints what the launcher screen shows. Not a test: surefire's
 * default names leave it out of the suite. Under native graphics (-Drobolectric.graphicsMode=NATIVE;
 * Linux x86_64, macOS, Windows) it also writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        PromoBackend backend = PromoBackend.start(new File("stubs/promo-data.json"));
        // Set before the activity is built, since the launcher's onCreate starts the promoted-apps
        // load.
        AppConfig.baseUrl = backend.baseUrl();
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,
                Uri.parse("content://media/internal/audio/media/1"));
        // A fixed device id, which SplashActivity passes to TokenUploadTask.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        // The launch intent comes from the manifest, so the run follows whichever activity is
        // declared as launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        // At most 100 rounds. Each sleeps 50 ms of real time so background work can move on, then
        // runs 50 ms of main-looper time, so the wait ends within about 5 s or as soon as apps
        // show.
        for (int i = 0; i < 100 && !appsShown(root); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        System.out.println("Activity: " + activity.getClass().getName());
        printTexts(root);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            File png = new File("target/screen.png");
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        }
        backend.stop();
    }

    /**
     * Depth-first. A RecyclerView answers for itself and its children are not searched; one with
     * no adapter or no items counts as empty.
     */
    private static boolean appsShown(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            return adapter != null && adapter.getItemCount() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (appsShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
