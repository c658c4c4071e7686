package com.dalrevio.giinii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalrevio.giinii.base.CommonCache;
import com.dalrevio.giinii.entity.VideoBean;
import com.dalrevio.giinii.ui.PersonalCenterActivity;
import com.dalrevio.giinii.ui.ScreenPreviewActvity;
import com.dalrevio.giinii.util.DBHelper;

import camera.StandInCamera;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PreviewTest extends CameraTestBase {
    private ScreenPreviewActvity a;

    /** Sends a Config.cgi request to the camera, as another client of it would. */
    private String ask(String query) throws Exception {
        // The query is appended as given, so callers pass already-formed name=value pairs;
        // try-with-resources closes the stream after the whole reply is read.
        try (InputStream in = new URL("http://" + camera.address() + "/cgi-bin/Config.cgi?" + query).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private ScreenPreviewActvity openPreview() {
        // mRecordStatus is static and outlives an activity, so it is cleared before each new
        // screen.
        ScreenPreviewActvity.mRecordStatus = "";
        a = Robolectric.buildActivity(ScreenPreviewActvity.class).setup().get();
        return a;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private boolean buttonsSay(int res) {
        // Both record labels must show the same string for the state to count as shown.
        return text(R.id.rec_tv).equals(a.getString(res)) && text(R.id.rec_tv2).equals(a.getString(res));
    }

    private File[] files(String folder) {
        // listFiles gives null when the folder does not exist yet, for example before anything was
        // recorded, so an empty array is used.
        File[] f = new File(card, folder).listFiles();
        return f == null ? new File[0] : f;
    }

    @Test
    public void openingSetsClockUprightReadsStateAndPlaysLiveView() throws Exception {
        // Puts the camera upside down and recording before the screen opens, so the checks below
        // can see what opening changes.
        assertTrue(ask("action=set&property=UpsideDown&value=Upsidedown&property=Video&value=record").contains("OK"));
        openPreview();
        // Opening is expected to set UpsideDown back to Normal, write the camera clock, and show
        // the recording label hint4.
        waitFor(() -> "Normal".equals(camera.setting("UpsideDown")) && camera.setting("TimeSettings") != null
                && buttonsSay(R.string.screen_preview_hint4));
        // The clock uses $ between fields; parsed back, it must be within a minute of the phone's
        // time.
        long clock = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss").parse(camera.setting("TimeSettings")).getTime();
        assertTrue("camera clock " + camera.setting("TimeSettings"), Math.abs(clock - System.currentTimeMillis()) < 60_000);
        // The player's private mUri field holds the RTSP address built from the camera's host and
        // port.
        Object uri = ReflectionHelpers.getField(a.findViewById(R.id.player_surface), "mUri");
        assertEquals(Uri.parse("rtsp://" + camera.address() + "/liveRTSP/av4"), uri);
    }

    @Test
    public void recordButtonsStopAndStartRecordingAndNoCardShowsSdError() throws Exception {
        ask("action=set&property=Video&value=record");
        openPreview();
        waitFor(() -> buttonsSay(R.string.screen_preview_hint4));

        // Stopping is expected to end with hint2 labels, a Standby status, one finished file in
        // DCIM, no REC label and the app flag cleared.
        click(R.id.rec_relayout);
        waitFor(() -> buttonsSay(R.string.screen_preview_hint2));
        assertEquals("Standby", camera.setting("Camera.Preview.MJPEG.status.record"));
        assertEquals(1, files("DCIM").length);
        assertEquals(View.GONE, shown(R.id.player_rec_tv));
        assertFalse(DrivingApplication.getInstance().getRecord());

        // The second record button starts recording again and sets the app flag.
        click(R.id.rec_relayout2);
        waitFor(() -> buttonsSay(R.string.screen_preview_hint4));
        assertEquals("Recording", camera.setting("Camera.Preview.MJPEG.status.record"));
        assertTrue(DrivingApplication.getInstance().getRecord());
        // the REC label blinks once a second
        int rec = shown(R.id.player_rec_tv);
        // One second on the label's visibility has flipped, two seconds on it is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(rec, shown(R.id.player_rec_tv));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(rec, shown(R.id.player_rec_tv));

        // A camera made with a null card; the same record tap must end in the SD error toast.
        StandInCamera noCard = new StandInCamera(null);
        noCard.start();
        try {
            setCameraIp(noCard.address());
            click(R.id.rec_relayout);
            waitFor(() -> a.getString(R.string.label_sd_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Stopped in finally so its server closes even if waitFor fails.
            noCard.stop();
        }
    }

    /** Waits out the 30 s countdown, then checks the newest Share clip is downloaded, stored and shared. */
    private void shortClipShared(int rows) throws Exception {
        // The clip's progress dialog must appear, with the hint5 text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.screen_preview_hint5),
                ((TextView) progress.findViewById(R.id.type_dialog)).getText().toString());
        // Moves the looper clock through the whole 30 s countdown at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The chooser's stream is a file URI, so its path names the downloaded file.
        File got = new File(sharedStream(nextStarted(a)).getPath());

        File newest = null;
        for (File f : files("Share")) {
            // The newest Share clip by modification time is the one just made.
            if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
        }
        // The clip must be saved under the video folder with the card's file name and the same
        // bytes.
        assertEquals(new File(CommonCache.getVedioFolder(), newest.getName()), got);
        assertArrayEquals(Files.readAllBytes(newest.toPath()), Files.readAllBytes(got.toPath()));
        List<VideoBean> stored = DBHelper.getInstance().getVideoBeanDao().queryForAll();
        assertEquals(rows, stored.size());
        // Each shared clip adds one VideoBean row, and the last row names the file just shared.
        assertEquals(got.getPath(), stored.get(rows - 1).getName());
        assertFalse(progress.isShowing());
    }

    @Test
    public void shortClipStartsRecordingIfNeededThenDownloadsAndShares() throws Exception {
        openPreview();
        click(R.id.vedio_relayout); // camera in standby: records first, then the clip
        shortClipShared(1);
        // The clip leaves the camera recording and the labels at hint4.
        assertEquals("Recording", camera.setting("Camera.Preview.MJPEG.status.record"));
        assertTrue(buttonsSay(R.string.screen_preview_hint4));

        Thread.sleep(20); // the second clip is newer on the card
        // Full screen is switched on before the second clip button is tapped.
        click(R.id.quan_ping_layout);
        click(R.id.vedio_relayout2); // recording: only the clip
        shortClipShared(2);
        // Two clips on the card: one per request.
        assertEquals(2, files("Share").length);
        assertEquals("Recording", camera.setting("Camera.Preview.MJPEG.status.record"));
    }

    @Test
    public void photoButtonTakesCameraPhotoAndAsksForScreenCapture() throws Exception {
        openPreview();
        click(R.id.take_photo_relayout);
        // The camera photo is a file in card/Photo; waited for since it is made by the camera.
        waitFor(() -> files("Photo").length == 1);
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        // The activity must then ask for screen capture with request code 100.
        assertEquals(100, capture.requestCode);
        MediaProjectionManager mpm = (MediaProjectionManager) a.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // filterEquals compares action, data, type, class and categories, not extras.
        assertTrue(mpm.createScreenCaptureIntent().filterEquals(capture.intent));
    }

    @Test
    public void fullScreenAndBackSwitchLayouts() throws Exception {
        openPreview();
        // Two rounds: the first leaves full screen by its back view, the second by the system
        // Back.
        for (int round = 0; round < 2; round++) {
            click(R.id.quan_ping_layout);
            assertEquals(View.GONE, shown(R.id.layout_top));
            assertEquals(View.VISIBLE, shown(R.id.layout_button));
            assertEquals(View.VISIBLE, shown(R.id.back_layout));
            // Full screen hides the top bar, shows the button bar and back view, and asks for
            // sensor landscape.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
            if (round == 0) {
                click(R.id.back_layout);
            } else {
                a.onBackPressed(); // only in full screen: outside it Back ends the process
            }
            assertEquals(View.VISIBLE, shown(R.id.layout_top));
            assertEquals(View.GONE, shown(R.id.layout_button));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
            // Leaving full screen must go back to portrait with the top bar, without finishing the
            // activity.
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void meOpensPersonalCenter() throws Exception {
        openPreview();
        click(R.id.me_layout);
        // The me entry must start PersonalCenterActivity, which then opens without finishing.
        Intent next = nextStarted(a);
        assertEquals(PersonalCenterActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(open(PersonalCenterActivity.class, next).isFinishing());
    }
}
