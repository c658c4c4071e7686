/*
 * Robolectric tests of the video lists and the video player, for clips on the camera's card and
 * clips kept on the phone. Card clips are files written under card. The tests expect them listed,
 * played from the camera's /SD/DCIM/ HTTP path, deleted and downloaded. Phone clips are temporary
 * files, each with a VideoBean row in DBHelper, and the list and player read those rows. Small
 * helpers create clips, find grid rows and action-bar views, tap a row into the player and confirm
 * deletion. The tests then follow the data through list, player and activity result back to the
 * list.
 */
package com.dalrevio.giinii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.base.CommonCache;
import com.dalrevio.giinii.entity.VideoBean;
import com.dalrevio.giinii.ui.FailureActivity;
import com.dalrevio.giinii.ui.PersonalCenterActivity;
import com.dalrevio.giinii.ui.VideoActivity;
import com.dalrevio.giinii.ui.VideoPlayActivity;
import com.dalrevio.giinii.util.DBHelper;
import com.frank.ijkvideoplayer.widget.media.IjkVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class VideoTest extends CameraTestBase {
    /**
     * The pattern matches the text of item_time, so a clip's lastModified formatted here must
     * equal what its row shows.
     */
    private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** A clip of the given size on the card, modified the given minutes ago. */
    private File clip(String folder, String name, int minutesAgo, long size) throws Exception {
        // The folder picks the list the clip belongs to: DCIM for normal videos, Event for event
        // videos.
        File f = new File(card, folder + "/" + name);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // setLength sets the size without writing data, so the list's capacity text depends
            // only on the size given.
            r.setLength(size);
        }
        // The stamp is cut to whole seconds: now = 1 700 000 000 123 ms with minutesAgo = 10 gives
        // (1 700 000 000 − 600) · 1000. Larger minutesAgo means older, so it sets the newest-first
        // order.
        f.setLastModified((System.currentTimeMillis() / 1000 - minutesAgo * 60L) * 1000);
        return f;
    }

    /** A clip on the phone and its VideoBean row. */
    private File localClip(String name, String when) throws Exception {
        File f = tmp.newFile(name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // 2 MiB, which the phone list shows as 2M.
            r.setLength(2 * 1024 * 1024);
        }
        VideoBean b = new VideoBean();
        // The row's name is the full path, which later tests compare with the file and with the
        // player's URI.
        b.setName(f.getPath());
        b.setAttr("RW");
        b.setTime(when);
        b.setSize("" + f.length());
        // Ftime 12 and Fsize 1280x720 appear in the row as 12s and 720p.
        b.setFtime("12");
        b.setFfps("30");
        b.setFsize("1280x720");
        DBHelper.getInstance().getVideoBeanDao().create(b);
        return f;
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.gridview);
    }

    private static View row(Activity a, int pos) {
        // Passing a null convertView makes the adapter build a fresh view from its current data,
        // so each call shows the rows as they are now.
        return grid(a).getAdapter().getView(pos, null, grid(a));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View bar(BaseActivity a, int id) {
        return a.getSupportActionBar().getCustomView().findViewById(id);
    }

    private static int imageWidth(View row) {
        // Reads the width of the bitmap now shown as the row's thumbnail; tests poll it until the
        // loaded image arrives.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.item_img)).getDrawable()).getBitmap().getWidth();
    }

    private VideoActivity cameraList(int rows) throws Exception {
        VideoActivity list = open(VideoActivity.class, new Intent(app, VideoActivity.class));
        // Camera rows arrive over HTTP, so the list is only returned once the expected count is
        // reached.
        waitFor(() -> grid(list).getCount() == rows);
        return list;
    }

    private VideoActivity phoneList() {
        // isLocal=true selects the phone list; its rows come from the database and are counted
        // right after opening, without waiting.
        return open(VideoActivity.class, new Intent(app, VideoActivity.class).putExtra("isLocal", true));
    }

    /** Taps the row and opens the player the list starts for result 1001. */
    private static IntentForResult tap(VideoActivity list, int pos) {
        // The row view and its position are passed as a real tap would pass them.
        grid(list).performItemClick(row(list, pos), pos, 0);
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The request code must be 1001, because the list reads the player's result back under
        // that code.
        assertEquals(1001, started.requestCode);
        return started;
    }

    private static String uri(VideoPlayActivity player) {
        // Reads the private mUri field of the player view by reflection, so tests can compare the
        // address being played.
        return ReflectionHelpers.getField(player.findViewById(R.id.videoview1), "mUri");
    }

    private static void confirmDelete(VideoPlayActivity player) {
        player.findViewById(R.id.delete).performClick();
        // The delete button only opens a dialog; nothing is deleted until its confirm view is
        // clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    private static PopupWindow formatPop(PersonalCenterActivity hub) {
        hub.findViewById(R.id.vedio_tv2).performClick();
        // Returns the latest popup, or null when the click opened none, as happens while
        // recording.
        return shadowOf(hub.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void cameraVideosListDcimWithThumbnails() throws Exception {
        // The older clip is 3 MiB plus 5 bytes and is expected to show as 3M. The newer one is 100
        // bytes.
        File older = clip("DCIM", "A.MOV", 10, 3 * 1024 * 1024 + 5);
        File newer = clip("DCIM", "B.MOV", 5, 100);
        // A 20×10 JPEG with the same base name as A.MOV serves as that clip's thumbnail.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", new File(card, "DCIM/A.JPG"));
        // An Event clip, which must stay out of the DCIM list.
        clip("Event", "E.MOV", 1, 100);
        PersonalCenterActivity hub = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        DrivingApplication.getInstance().setRecord(true);
        // While recording, the format menu must not open; the test expects only the hint toast.
        assertNull(formatPop(hub));
        assertEquals(hub.getString(R.string.screen_preview_hint7), ShadowToast.getTextOfLatestToast());
        DrivingApplication.getInstance().setRecord(false);
        PopupWindow pop = formatPop(hub);
        // Cancel closes the popup; a fresh popup is then opened to pick the first list.
        pop.getContentView().findViewById(R.id.format_cancel).performClick();
        assertFalse(pop.isShowing());
        formatPop(hub).getContentView().findViewById(R.id.form_one).performClick();
        VideoActivity list = open(VideoActivity.class, nextStarted(hub));
        assertEquals(hub.getString(R.string.format_one), text(bar(list, R.id.tv_title), R.id.tv_title));
        waitFor(() -> grid(list).getCount() == 2);
        View first = row(list, 0), second = row(list, 1);
        // Newest first: B.MOV (5 minutes ago) comes before A.MOV (10 minutes ago).
        assertEquals(time.format(newer.lastModified()), text(first, R.id.item_time));
        assertEquals(time.format(older.lastModified()), text(second, R.id.item_time));
        assertEquals("3M 1080p 0s", text(second, R.id.capacity) + " " + text(second, R.id.qinxi_tv)
                + " " + text(second, R.id.play_time));
        // first's thumbnail request (404) is served before second's
        waitFor(() -> imageWidth(second) == 20);
        // B.MOV has no JPEG, so its row keeps an image other than the 20-pixel one.
        assertNotEquals(20, imageWidth(first));
    }

    @Test
    public void eventVideosCome120AtATimeNewestFirst() throws Exception {
        File[] clips = new File[121];
        // E000 is 0 minutes old and E120 is 120 minutes old, so the index is also the expected row
        // position.
        for (int i = 0; i < clips.length; i++) clips[i] = clip("Event", String.format("E%03d.MOV", i), i, 10);
        clip("DCIM", "D.MOV", 0, 10);
        PersonalCenterActivity hub = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        DrivingApplication.getInstance().setRecord(false);
        formatPop(hub).getContentView().findViewById(R.id.form_two).performClick();
        VideoActivity list = open(VideoActivity.class, nextStarted(hub));
        assertEquals(hub.getString(R.string.format_two), text(bar(list, R.id.tv_title), R.id.tv_title));
        // the clock stands still: only the first page arrives
        for (int i = 0; i < 200 && grid(list).getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(120, grid(list).getCount());
        // waitFor is what lets the delayed fetch run; it adds the one clip beyond the first 120.
        waitFor(() -> grid(list).getCount() == 121); // the fetch 500 ms later brings the rest
        assertEquals(time.format(clips[0].lastModified()), text(row(list, 0), R.id.item_time));
        // The oldest clip ends up last, at row 120.
        assertEquals(time.format(clips[120].lastModified()), text(row(list, 120), R.id.item_time));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a video file decodes to no image, as on a phone
    public void phoneVideosListTheirRows() throws Exception {
        localClip("a.mp4", "2024-01-01 10:00:00");
        File newer = localClip("b.mp4", "2024-02-01 10:00:00");
        // the clip's first frame, which Robolectric's retriever gives getFrameAtTime() from time 1
        ShadowMediaMetadataRetriever.addFrame(newer.getPath(), 1, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        PersonalCenterActivity hub = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        hub.findViewById(R.id.vedio_tv).performClick();
        VideoActivity list = open(VideoActivity.class, nextStarted(hub));
        assertEquals(2, grid(list).getCount());
        View first = row(list, 0);
        assertEquals("2024-02-01 10:00:00", text(first, R.id.item_time));
        assertEquals("2M 720p 12s", text(first, R.id.capacity) + " " + text(first, R.id.qinxi_tv)
                + " " + text(first, R.id.play_time));
        // The 320-pixel frame is expected back as a 64-pixel-wide thumbnail.
        waitFor(() -> imageWidth(first) == 64); // the clip's first frame, as a thumbnail
        FailureActivity failure = Robolectric.buildActivity(FailureActivity.class).setup().get();
        failure.findViewById(R.id.video_layout).performClick();
        // The failure screen's video entry opens the same phone list, with the same two rows.
        assertEquals(2, grid(open(VideoActivity.class, nextStarted(failure))).getCount());
    }

    @Test
    public void cameraListAsksAgainAfterAnHttpError() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The first request gets a null reply, which is the error case; every later one gets a
        // one-file DCIM listing.
        replyWith(q -> asked.getAndIncrement() == 0 ? null : "<DCIM><file><name>/SD/DCIM/A.MOV</name>"
                + "<attr>RW</attr><size>10</size><time>2024-01-01 10:00:00</time></file><amount>1</amount></DCIM>");
        VideoActivity list = open(VideoActivity.class, new Intent(app, VideoActivity.class));
        // 40 rounds of 50 ms is 2 s of real time, with no clock movement, so any retry scheduled
        // for later cannot have run yet.
        for (int i = 0; i < 40; i++) { // the clock stands still while the first request fails
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one request was made, so the list does not retry at once.
        assertEquals(1, asked.get());
        waitFor(() -> grid(list).getCount() == 1); // the fetch 500 ms later is made
    }

    @Test
    public void checkedCameraVideosLeaveTheCard() throws Exception {
        clip("DCIM", "A.MOV", 3, 10);
        clip("DCIM", "B.MOV", 2, 10);
        clip("DCIM", "C.MOV", 1, 10);
        VideoActivity list = cameraList(3);
        // The first delete click only switches the rows to checkboxes.
        bar(list, R.id.delete).performClick();
        row(list, 0).findViewById(R.id.checkbox).performClick();
        // Rows are newest first, so positions 0 and 2 are C.MOV and A.MOV, which leaves B.MOV.
        row(list, 2).findViewById(R.id.checkbox).performClick();
        bar(list, R.id.delete).performClick();
        // The second delete click asks for confirmation; the positive button deletes the checked
        // clips.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid(list).getCount() == 1);
        assertArrayEquals(new String[]{"B.MOV"}, new File(card, "DCIM").list());
    }

    @Test
    public void checkedPhoneVideoLosesRowAndFile() throws Exception {
        File older = localClip("a.mp4", "2024-01-01 10:00:00");
        File newer = localClip("b.mp4", "2024-02-01 10:00:00");
        // With write permission denied, deleting must first ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoActivity list = phoneList();
        bar(list, R.id.delete).performClick();
        CheckBox box = row(list, 0).findViewById(R.id.checkbox);
        // Row 0 is b.mp4, dated 2024-02-01, the newer of the two.
        box.performClick();
        bar(list, R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the prompt is still up
        // Three seconds pass with the prompt unanswered, and both rows are still there, so nothing
        // is deleted before permission.
        assertEquals(2, grid(list).getCount());
        // Granting the prompt lets the deletion run: the row, the file and the database entry of
        // b.mp4 all go.
        answerPrompt(list, true);
        assertEquals(1, grid(list).getCount());
        assertFalse(newer.exists());
        assertTrue(older.exists());
        List<VideoBean> rows = DBHelper.getInstance().getVideoBeanDao().queryForAll();
        assertEquals(1, rows.size());
        assertEquals(older.getPath(), rows.get(0).getName());
    }

    @Test
    public void tappedCameraClipPlaysAndStepsThroughTheList() throws Exception {
        clip("DCIM", "A.MOV", 3, 10);
        clip("DCIM", "B.MOV", 2, 10);
        clip("DCIM", "C.MOV", 1, 10);
        // Rows are C, B, A, so position 1 is B.MOV.
        VideoPlayActivity player = open(VideoPlayActivity.class, tap(cameraList(3), 1).intent);
        IjkVideoView view = player.findViewById(R.id.videoview1);
        String dcim = "http://" + camera.address() + "/SD/DCIM/";
        assertEquals(dcim + "B.MOV", uri(player));
        // The player starts playing as soon as it opens.
        assertTrue(ReflectionHelpers.<Boolean>getField(view, "mPlaying"));
        // Expected URI after each click. next_iv moves toward older clips and stays on A.MOV at
        // the end. next_up_iv moves toward newer clips and stays on C.MOV at the start.
        String[] afterEach = {"A.MOV", "A.MOV", "B.MOV", "C.MOV", "C.MOV"};
        for (int i = 0; i < afterEach.length; i++) {
            (i < 2 ? view.getNext_iv() : view.getNext_up_iv()).performClick();
            assertEquals(dcim + afterEach[i], uri(player));
        }
    }

    @Test
    public void cameraClipDeletedInPlayerLeavesCardAndList() throws Exception {
        clip("DCIM", "A.MOV", 2, 10);
        clip("DCIM", "B.MOV", 1, 10);
        VideoActivity list = cameraList(2);
        // Position 1 is the older clip, A.MOV.
        IntentForResult started = tap(list, 1);
        VideoPlayActivity player = open(VideoPlayActivity.class, started.intent);
        confirmDelete(player);
        // Deletion goes over the network, so the player finishes only once the camera has
        // answered.
        waitFor(player::isFinishing);
        assertArrayEquals(new String[]{"B.MOV"}, new File(card, "DCIM").list());
        // Robolectric does not hand the player's result to the list by itself. receiveResult
        // passes it on, so the list can drop the deleted row.
        shadowOf(list).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(1, grid(list).getCount());
        assertEquals(time.format(new File(card, "DCIM/B.MOV").lastModified()), text(row(list, 0), R.id.item_time));
    }

    @Test
    public void cameraClipDownloadsIntoPhoneVideos() throws Exception {
        clip("DCIM", "A.MOV", 1, 3000);
        VideoActivity list = cameraList(1);
        IntentForResult started = tap(list, 0);
        VideoPlayActivity player = open(VideoPlayActivity.class, started.intent);
        bar(player, R.id.down).performClick();
        // A download is expected to land under the phone's video folder, keeping the clip's name.
        File local = new File(CommonCache.getVedioFolder(), "A.MOV");
        // The copy must be complete (3000 bytes) and recorded as exactly one VideoBean row before
        // the download counts as done.
        waitFor(() -> local.length() == 3000 && DBHelper.getInstance().getVideoBeanDao().countOf() == 1);
        // The new row's name is the local file path, so the phone list will find the copy.
        assertEquals(local.getPath(), DBHelper.getInstance().getVideoBeanDao().queryForAll().get(0).getName());
        assertFalse(player.dialog.isShowing());
        // the same player still deletes the clip on the card
        confirmDelete(player);
        waitFor(player::isFinishing);
        // Only the card copy is removed; the list then shows no rows.
        assertArrayEquals(new String[0], new File(card, "DCIM").list());
        shadowOf(list).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(0, grid(list).getCount());
    }

    @Test
    public void downloadFromAGoneCameraSoonCloses() throws Exception {
        clip("DCIM", "A.MOV", 1, 3000);
        VideoPlayActivity player = open(VideoPlayActivity.class, tap(cameraList(1), 0).intent);
        camera.stop();
        bar(player, R.id.down).performClick();
        // The download dialog appears at once, even though the camera no longer answers.
        assertTrue(player.dialog.isShowing());
        for (int i = 0; i < 60 && player.dialog.isShowing(); i++) { // about 3 s
            // Each round moves the looper 100 ms, so up to 6 s of looper time can pass while
            // waiting for the dialog to close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertFalse(player.dialog.isShowing());
        // A failed download leaves no VideoBean row.
        assertEquals(0, DBHelper.getInstance().getVideoBeanDao().countOf());
    }

    @Test
    public void phoneClipSharesAsksForCaptureAndDeletes() throws Exception {
        localClip("a.mp4", "2024-01-01 10:00:00");
        File newer = localClip("b.mp4", "2024-02-01 10:00:00");
        VideoActivity list = phoneList();
        IntentForResult started = tap(list, 0);
        VideoPlayActivity player = open(VideoPlayActivity.class, started.intent);
        // A phone clip plays straight from its file path.
        assertEquals(newer.getPath(), uri(player));

        bar(player, R.id.share).performClick();
        // Sharing sends the clip as a file URI.
        assertEquals(Uri.fromFile(newer), sharedStream(shadowOf(player).getNextStartedActivity()));

        player.findViewById(R.id.shot_img).performClick();
        IntentForResult capture = shadowOf(player).getNextStartedActivityForResult();
        // Screen capture is requested with code 100, using the system's own screen-capture intent.
        assertEquals(100, capture.requestCode);
        MediaProjectionManager projection = player.getSystemService(MediaProjectionManager.class);
        assertTrue(capture.intent.filterEquals(projection.createScreenCaptureIntent()));

        confirmDelete(player);
        // A phone clip is deleted without a network call, so the player is already finishing when
        // the confirm click returns.
        assertTrue(player.isFinishing());
        // One of the two database rows is left, and the list shows one row once it gets the
        // player's result.
        assertEquals(1, DBHelper.getInstance().getVideoBeanDao().countOf());
        shadowOf(list).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(1, grid(list).getCount());
    }
}
