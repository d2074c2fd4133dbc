/*
 * Robolectric tests of the splash and exit screens against PromoBackend, a local HTTP server
 * loaded from stubs/promo-data.json that serves promoted-app lists and collects device tokens.
 * setUp starts a server and points the static AppConfig at it. It also clears the lists and links,
 * which, being static, would otherwise carry over from one test to the next. Network replies and
 * uploads finish on other threads, so the tests poll with waitFor, which keeps idling the main
 * looper until a condition holds.
 */
package com.dalnetra.mp3cutter.splashexit;

import static android.os.Looper.getMainLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.activity.MainActivity;
import com.dalnetra.mp3cutter.splashexit.activity.ExitActivity;
import com.dalnetra.mp3cutter.splashexit.activity.MyCreationActivity;
import com.dalnetra.mp3cutter.splashexit.activity.SplashActivity;
import com.dalnetra.mp3cutter.splashexit.global.AppConfig;
import com.dalnetra.mp3cutter.splashexit.global.PrefsHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.PromoBackend;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * The splash names expected from the data file, in the order the list shows them.
     */
    private static final List<String> SPLASH_APPS = Arrays.asList("Video Cutter", "Photo Editor", "Voice Recorder");
    private PromoBackend backend;

    @Before
    public void setUp() throws Exception {
        // A relative File resolves against the JVM's working directory, so the tests must run from
        // the folder that holds stubs.
        backend = PromoBackend.start(new File("stubs/promo-data.json"));
        AppConfig.baseUrl = backend.baseUrl();
        // Emptied before each launch, so a list or link found afterwards came from this test's
        // reply or cache.
        AppConfig.splashApps = new ArrayList<>();
        AppConfig.exitApps = new ArrayList<>();
        AppConfig.privacyLink = "";
        AppConfig.acLink = "";
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    // as the launcher starts it
    private SplashActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    // Volley and AsyncTask work on their own threads and deliver on the main looper.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 s; each pass idles the main looper so that posted callbacks run, then
        // sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Idles first so a pending adapter change is laid out; getChildCount counts only the rows laid
     * out on screen, not all of the adapter's items.
     */
    private static List<String> shownNames(RecyclerView list) {
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    private static RecyclerView appList(SplashActivity splash) {
        return (RecyclerView) splash.findViewById(R.id.rvSplashApps);
    }

    /**
     * Sets the active network to Wi-Fi in a connected or disconnected state, which is what
     * getActiveNetworkInfo then returns.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void showsBackendAppsKeepsLinksAndLeadsOn() throws Exception {
        SplashActivity splash = launch();
        RecyclerView list = appList(splash);
        // The test treats a set adapter as the sign that the splash reply was handled.
        waitFor(() -> list.getAdapter() != null);

        assertEquals(SPLASH_APPS, shownNames(list));
        assertEquals(3, AppConfig.splashApps.size());
        assertEquals("https://example.com/mp3cutter/privacy.html", AppConfig.privacyLink);
        assertEquals("https://play.google.com/store/apps/developer?id=Dalnetra", AppConfig.acLink);

        splash.findViewById(R.id.txtPrivacy).performClick();
        // getNextStartedActivity removes the oldest recorded start, so the three clicks are read
        // back in the order they happened.
        Intent view = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppConfig.privacyLink, view.getDataString());
        splash.findViewById(R.id.btnStart).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        splash.findViewById(R.id.btnMyCreation).performClick();
        assertEquals(MyCreationActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postsDeviceTokenForApp327() throws Exception {
        // Fixes the Settings.Secure.ANDROID_ID value that the launch is expected to post as the
        // device token for app id 327.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-42");
        launch();
        waitFor(() -> backend.tokens("327").contains("device-42"));
    }

    @Test
    public void offlineShowsCachedAppsThenNetworkChangeLoadsAgain() throws Exception {
        // Seeds the preference cache under "splash1_json" with one app and its own links, so an
        // offline launch can only show this app.
        PrefsHelper.getInstance(RuntimeEnvironment.getApplication()).putString("splash1_json",
                "{\"privacy_link\":\"https://cached/privacy\",\"ac_link\":\"https://cached/ac\",\"data\":"
                        + "[{\"application_name\":\"Cached App\",\"application_link\":\"x\",\"icon_link\":\"\"}]}");
        setOnline(false);
        SplashActivity splash = launch();
        RecyclerView list = appList(splash);

        assertEquals(Arrays.asList("Cached App"), shownNames(list));
        assertEquals("https://cached/privacy", AppConfig.privacyLink);

        setOnline(true);
        // After the switch to online, this broadcast is expected to make the splash fetch again;
        // the three backend apps then replace the cached one.
        splash.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(SPLASH_APPS, shownNames(list));
    }

    @Test
    public void backOpensExitWhoseButtonsCloseOrReturn() throws Exception {
        SplashActivity splash = launch();
        // Back finishes the splash and starts ExitActivity; that recorded intent is then used to
        // build the exit screen.
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        Intent exitIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exitIntent.getComponent().getClassName());

        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, exitIntent).setup().get();
        GridView grid = (GridView) exit.findViewById(R.id.gvAppList);
        // The exit list comes from the backend's "exit" reply and is expected to hold two apps;
        // getView(1) builds the second cell directly.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("Audio Merger", ((TextView) cell.findViewById(R.id.txtName)).getText().toString());

        exit.findViewById(R.id.btnYes).performClick();
        assertTrue(exit.isFinishing());

        // A fresh exit screen for the No button, since the first one is already finishing.
        ExitActivity again = Robolectric.buildActivity(ExitActivity.class, exitIntent).setup().get();
        again.findViewById(R.id.btnNo).performClick();
        assertTrue(again.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void malformedReplyGivesEmptyList() throws Exception {
        // The default server is stopped and replaced by one whose only splash entry for app 327
        // has a name but no application_link or icon_link.
        backend.stop();
        File data = Files.createTempFile("promo", ".json").toFile();
        Files.write(data.toPath(), ("{\"327\":{\"splash\":{\"privacy_link\":\"p\",\"ac_link\":\"a\","
                + "\"data\":[{\"application_name\":\"No link\"}]}}}").getBytes());
        backend = PromoBackend.start(data);
        // The new server listens on a different free port, so baseUrl must be set again.
        AppConfig.baseUrl = backend.baseUrl();

        RecyclerView list = appList(launch());
        waitFor(() -> list.getAdapter() != null);
        // The adapter is still set, but with no rows, and AppConfig.splashApps stays empty.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(AppConfig.splashApps.isEmpty());
    }
}
