/*
 * Covers the settings screens: the recorder settings list built from the camera's menu XML,
 * changing a setting and the camera clock, formatting the card, the camera's Wi-Fi name and key,
 * and the phone-side general settings, manual and upgrade pages. The expected lists begin with a
 * Connection settings row followed by one row per camera menu, and settingsList waits until more
 * than that first row is there. choose() drives a row's picker dialog; replyWith swaps in a server
 * that answers with fixed XML so odd menus can be checked; cameras made with no card check the
 * failure toasts.
 */
package com.dalrevio.giinii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrevio.giinii.adapter.MeauSettingAdapter;
import com.dalrevio.giinii.base.CommonCache;
import com.dalrevio.giinii.entity.ImgBean;
import com.dalrevio.giinii.entity.VideoBean;
import com.dalrevio.giinii.ui.AboutActivity;
import com.dalrevio.giinii.ui.ConnectionSettingActivity;
import com.dalrevio.giinii.ui.FailureActivity;
import com.dalrevio.giinii.ui.GeneralSettingActivity;
import com.dalrevio.giinii.ui.PersonalCenterActivity;
import com.dalrevio.giinii.ui.RecordSettingActivity;
import com.dalrevio.giinii.ui.UserMenuActivity;
import com.dalrevio.giinii.util.DBHelper;

import camera.StandInCamera;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SettingsTest extends CameraTestBase {

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View row(ListView lv, int i) {
        // getView with a null convertView builds the row afresh, so rows not on screen can still
        // be read.
        return lv.getAdapter().getView(i, null, lv);
    }

    /** RecordSettingActivity's list, once the camera's menus have arrived. */
    private static ListView settingsList(RecordSettingActivity a) throws Exception {
        ListView lv = a.findViewById(R.id.set_lv);
        // The Connection settings row is not one of the camera's menus, so a count above one means
        // at least one menu has arrived.
        waitFor(() -> lv.getAdapter().getCount() > 1);
        return lv;
    }

    private static ListView openSettings() throws Exception {
        return settingsList(Robolectric.buildActivity(RecordSettingActivity.class).setup().get());
    }

    /** Taps a row with items, checks the dialog's preselected item, picks another and confirms. */
    private static void choose(ListView lv, int row, int preselected, int pick) {
        // Tapping a row's item layout is expected to open a picker dialog.
        row(lv, row).findViewById(R.id.item_layout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ListView items = d.findViewById(R.id.lv_meau);
        // getSelectP is the picker's preselected index, which must match the camera's current
        // value.
        assertEquals(preselected, ((MeauSettingAdapter) items.getAdapter()).getSelectP());
        // A null view and id 0 are enough here: the position alone picks the item.
        items.performItemClick(null, pick, 0);
        // The confirm view's id is spelled confrim in the layout; tapping it sends the choice.
        d.findViewById(R.id.confrim).performClick();
    }

    @Test
    public void recorderSettingsListCameraMenusUnlessRecording() throws Exception {
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        // With the app's record flag set, the recorder settings entry must show the hint7 toast
        // and start nothing.
        DrivingApplication.getInstance().setRecord(true);
        center.findViewById(R.id.setting2).performClick();
        assertEquals(app.getString(R.string.screen_preview_hint7), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(center).getNextStartedActivity());

        DrivingApplication.getInstance().setRecord(false);
        center.findViewById(R.id.setting2).performClick();
        Intent next = nextStarted(center);
        assertEquals(RecordSettingActivity.class.getName(), next.getComponent().getClassName());
        ListView lv = settingsList(open(RecordSettingActivity.class, next));
        // Values are item texts, not ids: 1080P 30fps stands for the id 720P30's sibling list
        // entry; rows without a value, such as Connection settings and DATE/TIME, show an empty
        // string.
        String[][] want = {{"Connection settings", ""}, {"VIDEORES", "1080P 30fps"},
                {"UPSIDEDOWN", "Normal"}, {"DATE/TIME", ""}};
        assertEquals(want.length, lv.getAdapter().getCount());
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i][0], text(row(lv, i), R.id.item_name));
            assertEquals(want[i][1], text(row(lv, i), R.id.item_vaule));
        }
    }

    @Test
    public void changingSettingSetsCameraAndVideoresResetsUpsideDown() throws Exception {
        ListView lv = openSettings();
        // UPSIDEDOWN row, preselected 0 (Normal), picks item 1; the camera must then hold
        // Upsidedown and the row show its text.
        choose(lv, 2, 0, 1);  // UPSIDEDOWN: Normal -> Upside down
        waitFor(() -> "Upsidedown".equals(camera.setting("UpsideDown")));
        assertEquals("Upside down", text(row(lv, 2), R.id.item_vaule));

        // After changing VIDEORES the camera's UpsideDown must read Normal again, and the list
        // shows both new values.
        choose(lv, 1, 0, 1);  // VIDEORES: 1080P 30fps -> 720P 30fps
        waitFor(() -> "720P30".equals(camera.setting("Videores")));
        waitFor(() -> "Normal".equals(camera.setting("UpsideDown")));
        assertEquals("720P 30fps", text(row(lv, 1), R.id.item_vaule));
        assertEquals("Normal", text(row(lv, 2), R.id.item_vaule));
    }

    @Test
    public void dateTimeRowSetsCameraClockToPhoneTime() throws Exception {
        ListView lv = openSettings();
        // The DATE/TIME row opens no picker: tapping it writes the phone's time to the camera.
        row(lv, 3).findViewById(R.id.item_layout).performClick();
        waitFor(() -> camera.setting("TimeSettings") != null);
        long set = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss").parse(camera.setting("TimeSettings")).getTime();
        // The written clock, parsed with its $ separators, must be within a minute of the phone's
        // time.
        assertTrue(Math.abs(System.currentTimeMillis() - set) < 60_000);
        waitFor(() -> app.getString(R.string.message_command_succeed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void menusWithoutSelOrWithOneItemAreListedUpToABrokenOne() throws Exception {
        // Every request gets this XML. Mode has no sel, so its value is empty; Beep has one item
        // and sel On; Reset has no items; Untitled has no title.
        replyWith(q -> "<camera><menu id=\"Mode\" title=\"MODE\"><item id=\"A\">Auto select</item><item id=\"B\">B</item>"
                + "</menu><menu id=\"Beep\" title=\"BEEP\" sel=\"On\"><item id=\"On\">On</item></menu>"
                + "<menu id=\"Reset\" title=\"RESET ITEMS\"/><menu id=\"Untitled\"/></camera>");
        ListView lv = openSettings();
        // The list must stop before the untitled menu and raise the failed toast, keeping the rows
        // read so far.
        String[][] want = {{"Connection settings", ""}, {"MODE", ""}, {"BEEP", "On"}, {"RESET ITEMS", ""}};
        assertEquals(want.length, lv.getAdapter().getCount());
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i][0], text(row(lv, i), R.id.item_name));
            assertEquals(want[i][1], text(row(lv, i), R.id.item_vaule));
        }
        assertEquals(app.getString(R.string.message_command_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatCardEmptiesCameraCard() throws Exception {
        // One clip under DCIM; formatting must leave the card folder empty, subfolders included.
        File clip = new File(card, "DCIM/20240101_120000.MOV");
        clip.getParentFile().mkdirs();
        clip.createNewFile();
        RecordSettingActivity a = Robolectric.buildActivity(RecordSettingActivity.class).setup().get();
        a.findViewById(R.id.format_card).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.message_command_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, card.listFiles().length);
    }

    @Test
    public void formatWithoutCardShowsFailure() throws Exception {
        // A camera with a null card; the confirmed format must end in the failed toast.
        StandInCamera noCard = new StandInCamera(null);
        noCard.start();
        try {
            setCameraIp(noCard.address());
            RecordSettingActivity a = Robolectric.buildActivity(RecordSettingActivity.class).setup().get();
            a.findViewById(R.id.format_card).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> app.getString(R.string.message_command_failed).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Stopped in finally so its server closes even if waitFor fails.
            noCard.stop();
        }
    }

    @Test
    public void wifiSettingsShowUpdateAndRestart() throws Exception {
        RecordSettingActivity settings = Robolectric.buildActivity(RecordSettingActivity.class).setup().get();
        // Row 0, Connection settings, opens ConnectionSettingActivity.
        row(settingsList(settings), 0).findViewById(R.id.item_layout).performClick();
        Intent next = nextStarted(settings);
        ConnectionSettingActivity a = open(ConnectionSettingActivity.class, next);
        TextView ssid = a.findViewById(R.id.ssid_et), key = a.findViewById(R.id.password_et);
        // The SSID and key are filled from the camera after the screen opens, so the SSID is
        // waited for.
        waitFor(() -> "StandInCam".equals(ssid.getText().toString()));
        assertEquals("12345678", key.getText().toString());

        // An SSID of a single space counts as empty and gives the hint7 toast; an empty key gives
        // hint8, and nothing is sent.
        ssid.setText(" ");
        key.setText("newkey99");
        a.findViewById(R.id.update).performClick();
        assertEquals(app.getString(R.string.connection_setting_hint7), ShadowToast.getTextOfLatestToast());
        ssid.setText("My Cam & Co #1");
        key.setText("");
        a.findViewById(R.id.update).performClick();
        assertEquals(app.getString(R.string.connection_setting_hint8), ShadowToast.getTextOfLatestToast());

        // Spaces, &, # and = must reach the camera exactly as typed, which in a query string holds
        // only if they are encoded.
        key.setText("new key=99");
        a.findViewById(R.id.update).performClick();
        waitFor(() -> app.getString(R.string.message_command_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("My Cam & Co #1", camera.setting("Net.WIFI_AP.SSID"));
        assertEquals("new key=99", camera.setting("Net.WIFI_AP.CryptoKey"));

        a.findViewById(R.id.restart).performClick();
        // Restart is expected to set the camera's Net setting to reset.
        waitFor(() -> "reset".equals(camera.setting("Net")));
    }

    private static void fill(File f, long bytes) throws Exception {
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // setLength gives the file exactly the wanted size without writing its contents.
            r.setLength(bytes);
        }
    }

    @Test
    public void generalSettingsShowVersionSizeCleanAndAbout() throws Exception {
        for (File dir : new File[]{CommonCache.getImageShottFolder(), CommonCache.getVedioFolder()}) {
            // Both folders are emptied first so the size shown counts only the two files written
            // below.
            for (File f : dir.listFiles()) f.delete();
        }
        // 1,048,576 + 524,288 bytes = 1.5 MiB, shown as 1.50MB.
        fill(new File(CommonCache.getImageShottFolder(), "shot.jpg"), 1024 * 1024);
        fill(new File(CommonCache.getVedioFolder(), "clip.MOV"), 512 * 1024);
        // One empty row per table, so the clean step has rows to remove.
        DBHelper.getInstance().getImgBeanDao().create(new ImgBean());
        DBHelper.getInstance().getVideoBeanDao().create(new VideoBean());

        FailureActivity failure = Robolectric.buildActivity(FailureActivity.class).setup().get();
        // FailureActivity's wo entry must also lead to GeneralSettingActivity.
        failure.findViewById(R.id.wo_layout).performClick();
        assertEquals(GeneralSettingActivity.class.getName(), nextStarted(failure).getComponent().getClassName());
        PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        center.findViewById(R.id.setting1).performClick();
        GeneralSettingActivity a = open(GeneralSettingActivity.class, nextStarted(center));
        // The version and size are read from the decor view, where the activity's whole layout
        // hangs.
        assertEquals("1.0", text(a.getWindow().getDecorView(), R.id.tv_versionName));
        assertEquals("1.50MB", text(a.getWindow().getDecorView(), R.id.capacity_tv));

        a.findViewById(R.id.clean_layout).performClick();
        // Clean must empty both the ImgBean and the VideoBean tables.
        assertEquals(0, DBHelper.getInstance().getImgBeanDao().countOf());
        assertEquals(0, DBHelper.getInstance().getVideoBeanDao().countOf());

        a.findViewById(R.id.about_layout).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void manualLoadsPdfAndUpgradeCopiesLink() throws Exception {
        // Storage is denied so the manual's permission prompt can be refused below.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GeneralSettingActivity general = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
        general.findViewById(R.id.menu_layout).performClick();
        UserMenuActivity manual = open(UserMenuActivity.class, nextStarted(general));
        answerPrompt(manual, false); // the manual is an asset: it opens all the same
        // With the prompt refused, the PDF view must still hold one page read from the assets, and
        // the text scroll view stays hidden.
        assertEquals(1, (int) ReflectionHelpers.getField(manual.findViewById(R.id.pdfView), "mPageCount"));
        assertEquals(View.GONE, manual.findViewById(R.id.scrollView).getVisibility());

        general.findViewById(R.id.upgrade_layout).performClick();
        UserMenuActivity upgrade = open(UserMenuActivity.class, nextStarted(general));
        upgrade.findViewById(R.id.button).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The upgrade page's button must put its fixed link text on the clipboard and toast Copy
        // Success!.
        assertEquals("http://dashcam.example/Dashcam/AD520_software_upgrade.html",
                cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copy Success!", ShadowToast.getTextOfLatestToast());
    }
}
