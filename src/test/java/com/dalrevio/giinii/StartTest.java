/*
 * Robolectric tests of how the app moves between its start, preview, failure and personal-center
 * screens, depending on Wi-Fi and on whether the camera answers. Each test builds an activity and
 * then triggers it with setup, a click, a key or a connectivity broadcast. It then checks which
 * activity was started next and whether the first one is finishing. The camera, app, Wi-Fi switch
 * and the open and nextStarted helpers are inherited from CameraTestBase. Within a test, the
 * camera is stopped or Wi-Fi turned off only after the checks that still need them.
 */
package com.dalrevio.giinii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;

import com.dalrevio.giinii.ui.AddDeviceActivity;
import com.dalrevio.giinii.ui.FailureActivity;
import com.dalrevio.giinii.ui.GeneralSettingActivity;
import com.dalrevio.giinii.ui.PersonalCenterActivity;
import com.dalrevio.giinii.ui.PhotoActivity;
import com.dalrevio.giinii.ui.ScreenPreviewActvity;
import com.dalrevio.giinii.ui.VideoActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends CameraTestBase {

    @Test
    public void startWithCameraOpensPreview() throws Exception {
        // With the camera reachable, setting up the start screen is enough to launch the next
        // screen; no click is needed.
        AddDeviceActivity start = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        Intent next = nextStarted(start);
        assertEquals(ScreenPreviewActvity.class.getName(), next.getComponent().getClassName());
        // Opening the started intent shows that the preview itself can be created from what the
        // start screen sent.
        ScreenPreviewActvity preview = open(ScreenPreviewActvity.class, next);
        System.out.println("Screen reached: " + preview.getClass().getSimpleName());
    }

    @Test
    public void startWithoutCameraOpensFailureAfterDelay() throws Exception {
        // An empty address, then a camera that no longer answers.
        setCameraIp("");
        // The first case fails because the address is empty.
        assertFailureAfterDelay();
        // The address is restored before the camera is stopped, so the second case fails only
        // because the host no longer answers.
        setCameraIp(camera.address());
        camera.stop();
        assertFailureAfterDelay();
    }

    private void assertFailureAfterDelay() throws Exception {
        // The uptime clock is read before setup, so the 1500 ms bound covers the whole wait of the
        // start screen, not just the part after it started.
        long t0 = SystemClock.uptimeMillis();
        AddDeviceActivity start = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        assertStarted(FailureActivity.class, nextStarted(start));
        assertTrue(SystemClock.uptimeMillis() - t0 >= 1500);
        assertTrue(start.isFinishing());
        // 20 rounds advance the looper another 2 s, giving any late retry time to start a second
        // screen.
        runLooper(20);
        assertNull(shadowOf(start).getNextStartedActivity()); // it opens one screen, asks nothing more
    }

    /** Runs the main looper for n times 100 ms, letting HTTP answers arrive. */
    private static void runLooper(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // idleFor moves Robolectric's clock and runs due tasks, while the real 50 ms sleep
            // lets background threads finish their requests. With n = 20 that is 2 s of looper
            // time and about 1 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void failureRetryNeedsWifiThenOpensPreview() throws Exception {
        FailureActivity failure = Robolectric.buildActivity(FailureActivity.class).setup().get();
        // With Wi-Fi off the refresh click must stop at the hint toast, without asking the camera.
        setWifi(false);
        failure.findViewById(R.id.refresh_tv).performClick();
        assertEquals(app.getString(R.string.connect_hint), ShadowToast.getTextOfLatestToast());
        // The camera answers: had the app asked it, the preview would now open.
        runLooper(10);
        // The progress dialog never opened, and no screen followed even after 1 s of looper time,
        // so no request was made.
        assertFalse(failure.dialog.isShowing());
        assertNull(shadowOf(failure).getNextStartedActivity());

        setWifi(true);
        failure.findViewById(R.id.refresh_tv).performClick();
        // Once Wi-Fi is back, the same click reaches the camera and opens the preview; the failure
        // screen finishes and its dialog is closed.
        assertStarted(ScreenPreviewActvity.class, nextStarted(failure));
        assertTrue(failure.isFinishing());
        assertFalse(failure.dialog.isShowing());
    }

    @Test
    public void failureEntriesOpenLocalMediaWifiAndSettings() throws Exception {
        PersonalCenterActivity other = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        FailureActivity failure = Robolectric.buildActivity(FailureActivity.class).setup().get();
        // The personal center was built first, and the test expects it to be finishing once the
        // failure screen exists.
        assertTrue(other.isFinishing());
        assertFalse(failure.isFinishing());

        failure.findViewById(R.id.photo_layout).performClick();
        // getNextStartedActivity removes the intent it returns, so each click below is checked
        // against its own intent only.
        Intent photo = shadowOf(failure).getNextStartedActivity();
        assertStarted(PhotoActivity.class, photo);
        assertTrue(photo.getBooleanExtra("isLocal", false));
        failure.findViewById(R.id.video_layout).performClick();
        Intent video = shadowOf(failure).getNextStartedActivity();
        assertStarted(VideoActivity.class, video);
        assertTrue(video.getBooleanExtra("isLocal", false));
        failure.findViewById(R.id.wifi_layout).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(failure).getNextStartedActivity().getAction());
        failure.findViewById(R.id.wo_layout).performClick();
        assertStarted(GeneralSettingActivity.class, shadowOf(failure).getNextStartedActivity());
    }

    @Test
    public void losingWifiOnPreviewOpensFailure() throws Exception {
        ScreenPreviewActvity preview = Robolectric.buildActivity(ScreenPreviewActvity.class).setup().get();
        // Idling and clearing here drops whatever the preview started during startup, so only the
        // broadcasts below count.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(preview).clearNextStartedActivities();
        // A connectivity change that keeps Wi-Fi leaves the preview alone.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(preview).getNextStartedActivity());
        assertFalse(preview.isFinishing());

        // The same broadcast, now with Wi-Fi off, must send the preview to the failure screen and
        // finish it.
        setWifi(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(FailureActivity.class, shadowOf(preview).getNextStartedActivity());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void personalCenterBackGoesToPreviewOrFailure() throws Exception {
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        // Both the down and the up event are sent, because back is handled as a full key press.
        center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent next = nextStarted(center);
        assertStarted(ScreenPreviewActvity.class, next);
        // CLEAR_TOP is expected so that going back reuses an existing preview instead of stacking
        // a new one.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(center.isFinishing());

        setWifi(false);
        // Two failure paths are checked in turn: no Wi-Fi, then Wi-Fi on but the camera stopped.
        assertBackOpensFailure();
        setWifi(true);
        camera.stop();
        assertBackOpensFailure();
    }

    private void assertBackOpensFailure() throws Exception {
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        // The on-screen back entry is expected to behave like the back key in both failure cases.
        center.findViewById(R.id.back_layout).performClick();
        assertStarted(FailureActivity.class, nextStarted(center));
        assertTrue(center.isFinishing());
    }

    private static void assertStarted(Class<? extends Activity> type, Intent intent) {
        // Only the class name of the target component is compared; extras and flags are ignored.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }
}
