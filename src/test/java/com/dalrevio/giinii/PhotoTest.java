/*
 * Drives the photo list and photo viewer screens through Robolectric, against the camera's card
 * folder on one side and the phone's ImgBean table on the other. Camera photos are real JPEG files
 * under card/Photo whose modification times are spaced from BASE, while phone photos are a file
 * plus a DAO row whose time string is written directly. Each test opens screens from the intents
 * the app starts, runs the main looper until the grid's adapter reaches the expected count, and
 * compares the rows' time labels with labels built from BASE by the same formatter. Intents going
 * to the viewer and results coming back are copied through a Parcel, as a phone would deliver
 * them.
 */
package com.dalrevio.giinii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dalrevio.giinii.base.CommonCache;
import com.dalrevio.giinii.entity.ImgBean;
import com.dalrevio.giinii.ui.FailureActivity;
import com.dalrevio.giinii.ui.PersonalCenterActivity;
import com.dalrevio.giinii.ui.PhotoActivity;
import com.dalrevio.giinii.ui.ShowImagesActivity;
import com.dalrevio.giinii.util.DBHelper;
import com.j256.ormlite.dao.Dao;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * BASE is read in the system default zone, and time() formats in that zone too, so expected labels
 * match the screen's labels wherever the test runs.
 */
public class PhotoTest extends CameraTestBase {
    // Photo k is taken at 10:00 + k * 15 min (camera) or + k min (phone): 12:xx times included.
    private static final long BASE = LocalDateTime.of(2024, 5, 1, 10, 0)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

    @Test
    public void cameraPhotosListNewestFirstNineAtATime() throws Exception {
        // Ten card photos, PIC-0 to PIC-9, so a first page of nine leaves exactly one file for the
        // next page.
        for (int k = 0; k < 10; k++) cardPhoto(k);
        PersonalCenterActivity center = open(PersonalCenterActivity.class, new Intent(app, PersonalCenterActivity.class));
        // While the app's record flag is set, the camera photos entry is expected to show the
        // hint7 toast and start no activity.
        DrivingApplication.getInstance().setRecord(true);
        center.findViewById(R.id.pic_tv1).performClick();
        assertEquals(app.getString(R.string.screen_preview_hint7), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(center).getNextStartedActivity());
        DrivingApplication.getInstance().setRecord(false);
        // The same tap with the flag cleared starts PhotoActivity, whose intent nextStarted waits
        // for.
        center.findViewById(R.id.pic_tv1).performClick();
        GridView grid = grid(open(PhotoActivity.class, nextStarted(center)));
        // The first page arrives after the screen opens, so waitFor keeps running the looper until
        // nine rows are there.
        waitFor(() -> grid.getAdapter().getCount() == 9);
        // cardTimes(9, 1) gives the labels for k = 9 down to 1: newest first, so the oldest photo,
        // PIC-0, is the one left for page two.
        assertEquals(cardTimes(9, 1), rowTimes(grid));
        // scrolled to the end: the last row is on screen when the scroll stops
        idle();
        // Position 8 is the ninth row, so every row of the first page is on screen.
        assertEquals(8, grid.getLastVisiblePosition());
        // A scroll can't be performed by touch here, so the grid's listener is read from its
        // private mOnScrollListener field and told the scroll stopped, with the last row visible.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(grid, "mOnScrollListener");
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> grid.getAdapter().getCount() == 10);  // the next page: one file
        // Page two appends PIC-0, giving all ten labels from k = 9 down to 0.
        assertEquals(cardTimes(9, 0), rowTimes(grid));
    }

    @Test
    public void localPhotosListDatabaseRows() throws Exception {
        // Rows are inserted out of time order (0, 150, 60 minutes), so the expected order 150, 60,
        // 0 shows the list sorts newest first rather than by insertion.
        phonePhoto("a.jpg", 0);
        phonePhoto("c.jpg", 150);
        phonePhoto("b.jpg", 60);
        PersonalCenterActivity center = open(PersonalCenterActivity.class, new Intent(app, PersonalCenterActivity.class));
        // No waitFor follows: the local rows are expected in the grid as soon as the activity is
        // set up.
        center.findViewById(R.id.pic_tv).performClick();
        GridView grid = grid(open(PhotoActivity.class, nextStarted(center)));
        assertEquals(times(150, 60, 0), rowTimes(grid));
        // FailureActivity's photo entry is expected to open the same local list with the same
        // order.
        FailureActivity failure = open(FailureActivity.class, new Intent(app, FailureActivity.class));
        failure.findViewById(R.id.photo_layout).performClick();
        assertEquals(times(150, 60, 0), rowTimes(grid(open(PhotoActivity.class, nextStarted(failure)))));
    }

    @Test
    public void deleteCheckedPhotosOnCamera() throws Exception {
        for (int k = 0; k < 3; k++) cardPhoto(k);
        PhotoActivity photos = cameraPhotos(3);
        GridView grid = grid(photos);
        View delete = photos.findViewById(R.id.delete);
        // Rows are newest first, so row 0 is PIC-2 and row 2 is PIC-0.
        checkRows(delete, grid, 0, 2);
        // Cancelling the confirm dialog must leave all three files on the card and all three rows
        // in the grid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, new File(card, "Photo").list().length);
        assertEquals(cardTimes(2, 0), rowTimes(grid));
        // The rows are checked again, since the cancelled round is not relied on to keep the
        // selection.
        checkRows(delete, grid, 0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 1);
        // Only PIC-1, the unchecked middle row, is left on the card, and it is the grid's only
        // row.
        assertArrayEquals(new String[] {"PIC-1.JPG"}, new File(card, "Photo").list());
        assertEquals(cardTimes(1, 1), rowTimes(grid));
    }

    @Test
    public void deleteCheckedPhotosOnPhone() throws Exception {
        // b is newer (60 minutes) so it is row 0; only it gets checked.
        File a = phonePhoto("a.jpg", 0), b = phonePhoto("b.jpg", 60);
        PhotoActivity photos = open(PhotoActivity.class, new Intent(app, PhotoActivity.class).putExtra("isLocal", true));
        GridView grid = grid(photos);
        // isLocal=true opens the phone list; row 0 is b, the newer photo.
        checkRows(photos.findViewById(R.id.delete), grid, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After one idle the row and the file are gone while a is kept.
        assertEquals(1, dao().countOf());
        assertFalse(b.exists());
        assertTrue(a.exists());
        // The grid is expected to keep both rows at first and drop the deleted one only once the
        // looper clock moves 2.6 s on.
        assertEquals(2, grid.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(times(0), rowTimes(grid));
    }

    @Test
    public void tapOpensViewerPagingAndBackReturnsList() throws Exception {
        for (int k = 0; k < 3; k++) cardPhoto(k);
        PhotoActivity photos = cameraPhotos(3);
        GridView grid = grid(photos);
        // Row 1 of three newest-first rows is PIC-1.
        Intent show = tapRow(photos, grid, 1);
        ShowImagesActivity viewer = open(ShowImagesActivity.class, show);
        // Title "1.JPG" and counter "2/3": the second of three photos.
        assertViewer(viewer, "1.JPG", "2/3");
        // Paging to item 2 reaches the last, oldest photo, PIC-0, shown as 3/3.
        viewer.<ViewPager>findViewById(R.id.shop_detail_pic_vp).setCurrentItem(2);
        idle();
        assertViewer(viewer, "0.JPG", "3/3");
        back(viewer, photos, show);
        // Paging alone deletes nothing, so the list still holds all three labels.
        assertEquals(cardTimes(2, 0), rowTimes(grid));
    }

    @Test
    public void viewerDownloadsAndDeletesCameraPhoto() throws Exception {
        for (int k = 0; k < 3; k++) cardPhoto(k);
        PhotoActivity photos = cameraPhotos(3);
        GridView grid = grid(photos);
        // Row 0 is the newest photo, PIC-2, which is the file down and delete act on.
        Intent show = tapRow(photos, grid, 0);
        ShowImagesActivity viewer = open(ShowImagesActivity.class, show);
        File onCard = new File(card, "Photo/PIC-2.JPG");
        File saved = new File(CommonCache.getImageShottFolder(), "PIC-2.JPG");
        viewer.findViewById(R.id.down).performClick();
        // Downloading is done when a row appears in the ImgBean table; its name is the saved
        // file's full path, and the bytes must match the card's file.
        waitFor(() -> dao().countOf() == 1);
        assertEquals(saved.getPath(), dao().queryForAll().get(0).getName());
        assertArrayEquals(Files.readAllBytes(onCard.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(app.getString(R.string.message_command_succeed), ShadowToast.getTextOfLatestToast());

        viewer.findViewById(R.id.delete).performClick();
        // The viewer's delete asks in a plain Dialog with a confirm view, not an AlertDialog
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Both the file's removal and the counter dropping to 1/2 are waited on, since the delete
        // runs against the camera.
        waitFor(() -> !onCard.exists() && counter(viewer).equals("1/2"));
        // After PIC-2 goes, the viewer is expected to show PIC-1 as the first of two.
        assertViewer(viewer, "1.JPG", "1/2");
        back(viewer, photos, show);
        // The result sent back from the viewer must make the list drop the deleted row, leaving k
        // = 1 and 0.
        assertEquals(cardTimes(1, 0), rowTimes(grid));
    }

    @Test
    public void viewerSharesAndDeletesPhonePhoto() throws Exception {
        // Three phone photos, so the list reads c, b, a and row 0 is c.
        phonePhoto("a.jpg", 0);
        File b = phonePhoto("b.jpg", 60);
        phonePhoto("c.jpg", 120);
        PhotoActivity photos = open(PhotoActivity.class, new Intent(app, PhotoActivity.class).putExtra("isLocal", true));
        ShowImagesActivity viewer = open(ShowImagesActivity.class, tapRow(photos, grid(photos), 0));
        // Paging to item 1 shows b, the second of three.
        viewer.<ViewPager>findViewById(R.id.shop_detail_pic_vp).setCurrentItem(1);
        idle();
        assertViewer(viewer, "b.jpg", "2/3");
        viewer.findViewById(R.id.share).performClick();
        // Share must start a chooser over ACTION_SEND whose stream is b's file URI.
        assertEquals(Uri.fromFile(b), sharedStream(shadowOf(viewer).getNextStartedActivity()));

        viewer.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        idle();
        // Deleting b removes exactly its row by name and leaves the other two; the viewer moves on
        // to c as 1/2.
        assertTrue(dao().queryForEq("name", b.getPath()).isEmpty());
        assertEquals(2, dao().countOf());
        assertViewer(viewer, "c.jpg", "1/2");
    }

    // ---- helpers ----

    private static void idle() {
        // Runs only the tasks that are due now; unlike idleFor it does not move the looper clock
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dao<ImgBean, Integer> dao() throws Exception {
        // The app's own database helper, so rows written here are the ones the screens read.
        return DBHelper.getInstance().getImgBeanDao();
    }

    private static String time(long ms) {
        // The same pattern as the grid's time labels; for example BASE plus 150 minutes formats as
        // the base day at 12:30:00.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private static File jpeg(File f, long modified) throws Exception {
        f.getParentFile().mkdirs();
        // An 8x8 RGB image written by ImageIO gives a real, decodable JPEG.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        // The modification time is what places a card photo in the list, so it must be set after
        // writing.
        f.setLastModified(modified);
        return f;
    }

    private void cardPhoto(int k) throws Exception {
        // For example k = 2 gives PIC-2.JPG, dated BASE + 1,800,000 ms, that is 30 minutes later.
        jpeg(new File(card, "Photo/PIC-" + k + ".JPG"), BASE + k * 900_000L);
    }

    /** The list times of camera photos k = from down to to. */
    private static List<String> cardTimes(int from, int to) {
        List<String> out = new ArrayList<>();
        // Counts down, so cardTimes(2, 0) gives the labels of PIC-2, PIC-1 and PIC-0 in that
        // order; from below to gives an empty list.
        for (int k = from; k >= to; k--) out.add(time(BASE + k * 900_000L));
        return out;
    }

    /** A photo on the phone: a file and its ImgBean row, taken at 10:00 + minutes. */
    private File phonePhoto(String name, int minutes) throws Exception {
        // The file's own time is left at 0: a phone photo's time in the list comes from the row,
        // not the file.
        File f = jpeg(new File(tmp.getRoot(), "phone/" + name), 0);
        ImgBean row = new ImgBean();
        row.setName(f.getPath());
        // The row's name is the file's full path, which is how later checks find the row again.
        row.setTime(time(BASE + minutes * 60_000L));
        dao().create(row);
        return f;
    }

    private static List<String> times(int... minutes) {
        List<String> out = new ArrayList<>();
        // Keeps the given order, so times(150, 60, 0) is the expected newest-first list.
        for (int m : minutes) out.add(time(BASE + m * 60_000L));
        return out;
    }

    private static GridView grid(PhotoActivity photos) {
        return photos.findViewById(R.id.gridview);
    }

    private static List<String> rowTimes(GridView grid) {
        Adapter adapter = grid.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with a null convertView builds each row afresh, so labels are read even for
            // rows not laid out on screen.
            out.add(((TextView) adapter.getView(i, null, grid).findViewById(R.id.item_time)).getText().toString());
        }
        return out;
    }

    private PhotoActivity cameraPhotos(int count) throws Exception {
        PhotoActivity photos = open(PhotoActivity.class, new Intent(app, PhotoActivity.class));
        // The camera list loads after the screen opens, so the caller's count is waited for.
        waitFor(() -> grid(photos).getAdapter().getCount() == count);
        return photos;
    }

    /** Delete button, check the given rows' boxes, delete button again (it asks to confirm). */
    private static void checkRows(View delete, GridView grid, int... rows) {
        // The first tap is expected to show the checkboxes; idle lets the grid lay out its
        // children before they are looked up.
        delete.performClick();
        idle();
        for (int row : rows) {
            // getChildAt counts laid-out children, so the row indices must be on screen.
            View box = grid.getChildAt(row).findViewById(R.id.checkbox);
            assertEquals(View.VISIBLE, box.getVisibility());
            box.performClick();
        }
        // The second tap with boxes checked raises the confirm dialog the caller answers.
        delete.performClick();
    }

    private static Intent tapRow(PhotoActivity photos, GridView grid, int row) throws Exception {
        // The grid must be laid out before getChildAt returns a row.
        idle();
        grid.getChildAt(row).findViewById(R.id.item_layout).performClick();
        Intent show = nextStarted(photos);
        assertEquals(ShowImagesActivity.class.getName(), show.getComponent().getClassName());
        // Returns a parceled copy, so the viewer reads its extras from a marshalled intent, not
        // from the object the list built.
        return parceled(show);
    }

    /** A copy of the intent as it reaches the other activity on a phone: parceled, not shared. */
    private static Intent parceled(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // Rewinding to the start is needed before reading; otherwise createFromParcel would read
        // from where writing stopped.
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        // recycle hands the Parcel back to its pool; the copy no longer needs it.
        p.recycle();
        return copy;
    }

    private static String counter(ShowImagesActivity viewer) {
        return viewer.<TextView>findViewById(R.id.shop_detail_textview).getText().toString();
    }

    private static void assertViewer(ShowImagesActivity viewer, String title, String counter) {
        assertEquals(title, viewer.<TextView>findViewById(R.id.tv_title).getText().toString());
        assertEquals(counter, counter(viewer));
    }

    /** Back in the viewer; its result goes to the grid as the phone would deliver it. */
    private static void back(ShowImagesActivity viewer, PhotoActivity photos, Intent show) {
        viewer.onBackPressed();
        // The result is matched to the request by the original show intent; the result intent is
        // parceled like any delivered one.
        shadowOf(photos).receiveResult(show, shadowOf(viewer).getResultCode(), parceled(shadowOf(viewer).getResultIntent()));
        idle();
    }
}
