package com.dalrevio.giinii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;
import com.yanzhenjie.permission.PermissionActivity;

import camera.StandInCamera;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The phone of the screen tests: joined to the stand-in camera's Wi-Fi (camera_ip points at it on
 * 127.0.0.1), storage mounted, storage permissions given, FileDownloader's service bound. The
 * camera's card is a fresh folder per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;
    protected File card;
    protected StandInCamera camera;
    private HttpServer other;

    @Before
    public void joinCamera() throws Exception {
        app = RuntimeEnvironment.getApplication();
        card = tmp.newFolder("card");
        camera = new StandInCamera(card);
        camera.start();
        setCameraIp(camera.address());
        setWifi(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        FileDownloadService service = Robolectric.buildService(
                FileDownloadService.SeparateProcessService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.onBind(intent));
        // On a phone the service runs in its own process; here the new service has just taken the
        // one message flow of this JVM, so it is handed back to the app's side.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    @After
    public void leaveCamera() {
        camera.stop();
        if (other != null) other.stop(0);
    }

    /**
     * Points camera_ip at another camera on 127.0.0.1, one that answers each request (path and
     * query) with the text that reply gives, or with HTTP 500 where it gives null.
     */
    protected void replyWith(Function<String, String> reply) throws IOException {
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            String text = reply.apply(ex.getRequestURI().toString());
            byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(text == null ? 500 : 200, text == null ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        setCameraIp("127.0.0.1:" + other.getAddress().getPort());
    }

    /** Answers the storage prompt that the activity raised, as the user would. */
    protected void answerPrompt(Activity a, boolean grant) {
        open(PermissionActivity.class, shadowOf(a).getNextStartedActivity()); // no rationale: it asks
        PermissionActivity prompt = open(PermissionActivity.class, shadowOf(a).getNextStartedActivity());
        String[] asked = shadowOf(prompt).getLastRequestedPermission().requestedPermissions;
        if (grant) shadowOf(app).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        prompt.onRequestPermissionsResult(1, asked, results);
    }

    protected void setCameraIp(String ip) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("camera_ip", ip).commit();
    }

    protected void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
    }

    /** Runs the main looper in 100 ms steps until the condition holds (at most about 15 s). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Checks the intent is a chooser over ACTION_SEND and returns the stream it shares. */
    protected static Uri sharedStream(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** Opens the activity the intent names, as the phone would. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
