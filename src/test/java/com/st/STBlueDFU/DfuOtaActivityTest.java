package com.st.STBlueDFU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.st.BLE.Manager;
import com.st.DFU_OTA.DFU_OTAService;
import com.st.standin.StandInBoard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DfuOtaActivityTest extends Bench {
    private static final String ADDRESS = "00:80:E1:AA:BB:01";
    /**
     * Same board settings as the OTA board of BleNodeTest.
     */
    private final StandInBoard mBoard = new StandInBoard("OTA1", ADDRESS, 4, FLASH_START, FLASH_END, true);
    private ActivityController<DFU_OTA_Activity> mScreen;

    /** Connect the board from the list, as a user does, and open the screen that the list starts. */
    private AppCompatActivity open() {
        NodeListActivity list = Robolectric.buildActivity(NodeListActivity.class).setup().get();
        mBoard.advertise(-60);
        settle();
        ListView rows = list.findViewById(android.R.id.list);
        // Tapping the first row connects the board and starts the DFU screen; that started intent
        // builds mScreen.
        rows.performItemClick(row(list, 0), 0, 0);
        settle();
        mScreen = Robolectric.buildActivity(DFU_OTA_Activity.class, shadowOf(list).getNextStartedActivity()).setup();
        settle();
        return mScreen.get();
    }

    private static List<String> dialogItems() {
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            ret.add(items.getItem(i).toString());
        return ret;
    }

    private static void loadFile(AppCompatActivity a, String name) {
        a.findViewById(R.id.btnSelectBin).performClick();
        pick(name);
        // The file loads asynchronously, so the wait lasts until its name is shown.
        waitFor(() -> text(a, R.id.txtFileName).equals(name));
    }

    /** The screen with fw.bin written to Downloads and loaded. */
    private AppCompatActivity openWith(byte[] file) throws Exception {
        download("fw.bin", file);
        AppCompatActivity a = open();
        loadFile(a, "fw.bin");
        return a;
    }

    private static void upgrade(AppCompatActivity a) {
        a.findViewById(R.id.btnUpload).performClick();
        settle();
    }

    @Test
    public void showsTheBoardAndItsFlashBoundsAndReadsThemAgain() {
        AppCompatActivity a = open();
        // The title is the board name plus the last three address bytes without colons.
        assertEquals("OTA1 @AABB01", a.getSupportActionBar().getTitle());
        assertEquals(ADDRESS, a.getSupportActionBar().getSubtitle());
        // Flash bounds are shown in hex without a prefix, and the address field defaults to the
        // flash start.
        assertEquals("8004000", text(a, R.id.txtFlashStart));
        assertEquals("8008000", text(a, R.id.txtFlashEnd));
        assertEquals("8004000", text(a, R.id.txtFlashAddress));
        ((TextView) a.findViewById(R.id.txtFlashAddress)).setText("");
        // Refreshing reads the bounds again and refills the cleared address.
        a.findViewById(R.id.imageRefreshOtaInfo).performClick();
        settle();
        assertEquals("8004000", text(a, R.id.txtFlashAddress));
    }

    @Test
    public void choosesABinFileFromDownloads() throws Exception {
        download("fw.bin", image(300));
        download("notes.txt", image(10));
        download("old/older.bin", image(20));
        AppCompatActivity a = open();
        upgrade(a);
        // Uploading with no file only shows this Snackbar.
        assertEquals("Select a file to load", snackbar(a));

        a.findViewById(R.id.btnSelectBin).performClick();
        List<String> items = dialogItems();
        assertEquals("<", items.get(0));
        // The dialog starts with "<" and lists folders and .bin files, but not other files.
        assertTrue(items.contains("fw.bin") && items.contains("old") && !items.contains("notes.txt"));
        pick("old");
        // Inside old there are only "<" and older.bin.
        assertEquals(2, dialogItems().size());
        pick("<");
        pick("fw.bin");
        waitFor(() -> text(a, R.id.txtFileName).equals("fw.bin"));
        assertEquals("fw.bin", text(a, R.id.txtFileName));
        assertEquals("300", text(a, R.id.txtBinarySize));
    }

    @Test
    public void uploadsTheFileIntoTheBoardFlash() throws Exception {
        byte[] file = image(300);
        AppCompatActivity a = openWith(file);
        ((TextView) a.findViewById(R.id.txtFlashAddress)).setText("8004200");
        upgrade(a);
        assertTrue(dialogMessage().matches(COMPLETED));
        assertArrayEquals(file, mBoard.flash(0x8004200L, 300));
        // The 300-byte file is counted as 304 bytes sent; only its first 300 flashed bytes are
        // compared.
        assertEquals("304/304", text(a, R.id.txtByteSent));
        assertEquals("100%", text(a, R.id.txtPercent));
        assertEquals("Upgraded", text(a, R.id.textViewProgessStatus));
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void halfPagePaddingSendsWholeHalfPages() throws Exception {
        AppCompatActivity a = openWith(image(300));
        ((CheckBox) a.findViewById(R.id.chkHalfPagePadding)).setChecked(true);
        upgrade(a);
        // Padding raises the count to 384, and the 84 bytes after the file, 300 + 84 = 384, are
        // flashed as zeros.
        assertEquals("384/384", text(a, R.id.txtByteSent));
        assertArrayEquals(new byte[84], mBoard.flash(FLASH_START + 300, 84));
    }

    @Test
    public void refusedUploadsSayWhy() throws Exception {
        download("big.bin", image(0x4001));
        AppCompatActivity a = openWith(image(300));
        TextView address = a.findViewById(R.id.txtFlashAddress);
        ((CheckBox) a.findViewById(R.id.chkBaseAddressAlign)).setChecked(true);
        // 0x8004010 is 0x10 past a multiple of 512, which the align box refuses.
        address.setText("8004010");
        upgrade(a);
        assertEquals("Base Address value must be 512 multiple", snackbar(a));
        ((TextView) a.findViewById(R.id.txtPercent)).setText("refused");
        later(1000);
        // After a refusal no refresh overwrites the percent text within a second.
        assertEquals("refused", text(a, R.id.txtPercent));
        // 0x8003E00 is a multiple of 512 but below FLASH_START 0x8004000.
        address.setText("8003E00");
        upgrade(a);
        assertEquals("Base Address must be equal or greater to LB", snackbar(a));
        // big.bin has 0x4001 bytes, one more than the 0x4000 between the flash bounds.
        loadFile(a, "big.bin");
        upgrade(a);
        assertEquals("Image size greater than available Flash", snackbar(a));
        // The button keeps its Upgrade label because no upload started.
        assertEquals("Upgrade", text(a, R.id.btnUpload));
    }

    @Test
    public void turnedScreenKeepsTheFileAndItsPath() throws Exception {
        openWith(image(300));
        Bundle before = new Bundle();
        mScreen.saveInstanceState(before);
        mScreen.recreate();
        settle();
        Bundle after = new Bundle();
        mScreen.saveInstanceState(after);
        // The saved path under FILE_NAME_SELECTED_TAG survives recreation, and the size is shown
        // again.
        assertEquals(before.getString("FILE_NAME_SELECTED_TAG"), after.getString("FILE_NAME_SELECTED_TAG"));
        assertEquals("300", text(mScreen.get(), R.id.txtBinarySize));
    }

    @Test
    public void leavingDuringAnUploadStopsTheRefresh() throws Exception {
        AppCompatActivity a = openWith(image(300));
        mBoard.goSilent();
        upgrade(a);
        // The silent board keeps the upload pending while the screen is destroyed; no refresh may
        // write to its views afterwards.
        mScreen.pause().stop().destroy();
        ((TextView) a.findViewById(R.id.txtPercent)).setText("left");
        later(1000);
        assertEquals("left", text(a, R.id.txtPercent));
    }

    @Test
    public void boardErrorShowsRetryAndCloseAndRetryUploads() throws Exception {
        byte[] file = image(300);
        AppCompatActivity a = openWith(file);
        // 0xFF is shown as FLASH WRITE ERROR; the negative button then retries, and the retry
        // completes.
        mBoard.failNextAnswer(0xFF);
        upgrade(a);
        assertEquals("Flash programming Error FLASH WRITE ERROR", dialogMessage());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialogMessage().matches(COMPLETED));
        assertArrayEquals(file, mBoard.flash(FLASH_START, 300));
    }

    @Test
    public void verifyingBoardGetsTheCrcAfterTheLastSequence() throws Exception {
        byte[] file = image(300);
        AppCompatActivity a = openWith(file);
        // In verify mode the board checks a CRC after the last sequence before the upload
        // completes.
        mBoard.verify();
        upgrade(a);
        assertTrue(dialogMessage().matches(COMPLETED));
        assertArrayEquals(file, mBoard.flash(FLASH_START, 300));
    }

    @Test
    public void failedLoadShowsNotSelectedAndWhy() throws Exception {
        File file = download("fw.bin", image(300));
        AppCompatActivity a = open();
        a.findViewById(R.id.btnSelectBin).performClick();
        // The file is deleted after the dialog lists it, so loading it fails.
        file.delete();
        pick("fw.bin");
        assertEquals("Not selected", text(a, R.id.txtFileName));
        assertTrue(snackbar(a).contains("fw.bin"));
        // Refreshing the board info does not bring a file name back.
        a.findViewById(R.id.imageRefreshOtaInfo).performClick();
        settle();
        assertEquals("Not selected", text(a, R.id.txtFileName));
    }

    @Test
    public void silentBoardTimesOut() throws Exception {
        AppCompatActivity a = openWith(image(300));
        mBoard.goSilent();
        upgrade(a);
        assertEquals(null, dialogMessage());
        // No dialog at 44 s; the timeout error is shown once 46 s have passed.
        later(44000);
        assertEquals(null, dialogMessage());
        later(2000);
        assertEquals("Flash programming Error TIME OUT ERROR", dialogMessage());
    }

    @Test
    public void buttonStopsTheUploadAndLeavingAsksFirst() throws Exception {
        AppCompatActivity a = openWith(image(300));
        a.findViewById(R.id.btnUpload).performClick();
        // The OTA service of the node is reached through NodeSupport to watch its state.
        DFU_OTAService service = NodeSupport.get(Manager.getSharedInstance().getNodeWithTag(ADDRESS)).getOtaService();
        // Main tasks run one at a time, at most 100, until programming starts, so the back press
        // lands during the upload.
        for (int i = 0; i < 100 && service.getOTA_State() != DFU_OTAService.OTA_State.PROGRAMMING; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        a.onBackPressed();
        assertEquals("Are you sure you want to close this activity and abort device flashing?", dialogMessage());
        // Back only asks for confirmation, and the negative button dismisses it without leaving.
        assertFalse(a.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A second tap on the same button stops the upload and returns the service to IDLE.
        a.findViewById(R.id.btnUpload).performClick();
        settle();
        assertEquals("Upgrade stopped by User", dialogMessage());
        assertEquals(DFU_OTAService.OTA_State.IDLE, service.getOTA_State());
    }
}
