/*
 * Drives MultiOtaNodeListActivity under Robolectric against StandInBoard boards. Advertisements
 * fill the list, taps connect or disconnect, and the option menu picks a firmware file. The start
 * icon then erases every selected board and writes the file into it, and the tests check this by
 * reading each board's flash back. Bench supplies the shared helpers for time, waiting, dialogs
 * and view text. Two tests start the screen with the upgrade intent another app would send, which
 * names one board and a firmware version.
 */
package com.st.STBlueDFU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.st.BLE.Manager;
import com.st.BLE.NodeBase;
import com.st.DFU_OTA.DFU_OTAService;
import com.st.standin.StandInBoard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

public class MultiOtaNodeListActivityTest extends Bench {
    /**
     * Two boards expose the OTA service with tx power 4 and the third does not; all three share
     * one flash range.
     */
    private final StandInBoard mOta1 = new StandInBoard("OTA1", "00:80:E1:AA:BB:01", 4, FLASH_START, FLASH_END, true);
    private final StandInBoard mOta2 = new StandInBoard("OTA2", "00:80:E1:AA:BB:02", 4, FLASH_START, FLASH_END, true);
    private final StandInBoard mPlain = new StandInBoard("PLAIN", "00:80:E1:AA:BB:03", 0, FLASH_START, FLASH_END, false);

    private static AppCompatActivity start(Intent intent) {
        return Robolectric.buildActivity(MultiOtaNodeListActivity.class, intent).setup().get();
    }

    /**
     * A long tap calls the list's long-click listener directly, with no row view; a short tap
     * clicks the shown row. Either way, settle is called before the test goes on.
     */
    private static void tap(Activity a, int position, boolean longTap) {
        ListView list = a.findViewById(android.R.id.list);
        if (longTap)
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        else
            list.performItemClick(row(a, position), position, position);
        settle();
    }

    /**
     * Depth-first search for the first EditText in a dialog's view tree; gives null if there is
     * none.
     */
    private static EditText input(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = input(((ViewGroup) v).getChildAt(i));
            if (e != null)
                return e;
        }
        return null;
    }

    /** Two OTA boards and one without OTA advertise; the OTA ones are connected, the file loaded. */
    private AppCompatActivity ready(byte[] file) throws Exception {
        download("fw.bin", file);
        AppCompatActivity a = start(null);
        mOta1.advertise(-60);
        mOta2.advertise(-60);
        settle();
        tap(a, 0, false);
        tap(a, 1, false);
        shadowOf(a).clickMenuItem(R.id.menu_select_file_folder);
        pick("fw.bin");
        waitFor(() -> text(a, R.id.txtFileName).equals("fw.bin (" + file.length + " bytes)"));
        return a;
    }

    @Test
    public void connectsAndSelectsTheBoardsWithOta() {
        AppCompatActivity a = start(null);
        mOta1.advertise(-60);
        mOta2.advertise(-60);
        mPlain.advertise(-60);
        settle();
        // Boards without OTA are listed too. A short tap on row 0 and a long tap on row 1 both
        // connect and select, giving two connected nodes.
        assertEquals(3, rows(a));
        tap(a, 0, false);
        tap(a, 1, true);
        later(200);
        assertEquals("\u2713 2 Nodes Connected", a.getSupportActionBar().getSubtitle());
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.imageViewSelectedDevice).getVisibility());
        // The board without OTA ends Idle and unselected, with a status message in its row.
        tap(a, 2, false);
        waitFor(() -> node(mPlain).getState() == NodeBase.State.Idle);
        assertEquals("OTA Not available!", text(row(a, 2), R.id.textViewProgessStatus));
        assertEquals(View.GONE, row(a, 2).findViewById(R.id.imageViewSelectedDevice).getVisibility());
        // A tap on a connected board disconnects it; two more taps connect it and disconnect it
        // again.
        tap(a, 1, false);
        waitFor(() -> node(mOta2).getState() == NodeBase.State.Idle);
        assertEquals("\u2713 1 Nodes Connected", a.getSupportActionBar().getSubtitle());
        tap(a, 1, false);
        tap(a, 1, false);
        waitFor(() -> node(mOta2).getState() == NodeBase.State.Idle);
        // Five seconds later the scan has stopped by itself.
        later(5000);
        assertFalse(Manager.getSharedInstance().isDiscovering());

        NodeBase connected = node(mOta1);
        // Leaving the screen disconnects the remaining board and unregisters the bond-state
        // receiver.
        a.onBackPressed();
        waitFor(() -> connected.getState() == NodeBase.State.Idle);
        assertEquals(NodeBase.State.Idle, connected.getState());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
    }

    @Test
    public void bluetoothRefusedClosesTheScreen() {
        // With Bluetooth off, the screen asks to enable it, and a cancelled answer finishes the
        // screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity a = Robolectric.buildActivity(MultiOtaNodeListActivity.class).setup().get();
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void picksTheFileAndTheStartAddress() throws Exception {
        AppCompatActivity a = ready(image(300));
        assertEquals("fw.bin (300 bytes)", text(a, R.id.txtFileName));
        shadowOf(a).clickMenuItem(R.id.menu_select_file_embedded);
        // Choosing an embedded asset replaces the folder file; the label gives its 1000 bytes.
        pick("WESU_DEMO_1.0.0.bin");
        waitFor(() -> text(a, R.id.txtFileName).equals("WESU_DEMO_1.0.0.bin (1000 bytes)"));
        assertEquals("WESU_DEMO_1.0.0.bin (1000 bytes)", text(a, R.id.txtFileName));

        a.findViewById(R.id.imageViewRefreshSegments).performClick();
        EditText address = input(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The address dialog shows the proposed start as hex digits without a prefix. A valid
        // entry becomes the label and is where both boards get written.
        assertEquals("8020000", address.getText().toString());
        address.setText("8004200");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("8004200", text(a, R.id.txtAddress));
        a.findViewById(R.id.imageStartProgramm).performClick();
        // This positive button confirms the erase-and-upgrade question.
        button(DialogInterface.BUTTON_POSITIVE);
        later(1000);
        assertArrayEquals(asset(a), mOta1.flash(0x8004200L, 1000));
        assertArrayEquals(asset(a), mOta2.flash(0x8004200L, 1000));

        a.findViewById(R.id.imageViewRefreshSegments).performClick();
        // Text that is not hex resets the label to "default".
        input(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("xyz");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("default", text(a, R.id.txtAddress));
    }

    @Test
    public void upgradesEveryConnectedBoardAndDisconnectsIt() throws Exception {
        byte[] file = image(300);
        AppCompatActivity a = ready(file);
        a.findViewById(R.id.imageStartProgramm).performClick();
        // The question counts the selected boards.
        assertEquals("Are you sure to erase and upgrade the firmware for the 2 selected devices?", dialogMessage());
        button(DialogInterface.BUTTON_POSITIVE);
        later(1000);
        assertArrayEquals(file, mOta1.flash(FLASH_START, 300));
        assertArrayEquals(file, mOta2.flash(FLASH_START, 300));
        // After writing, each board is disconnected and its row reads "Upgraded".
        waitFor(() -> !node(mOta1).isConnected() && !node(mOta2).isConnected());
        assertEquals(NodeBase.State.Idle, node(mOta1).getState());
        assertEquals(NodeBase.State.Idle, node(mOta2).getState());
        assertEquals("Upgraded", text(row(a, 0), R.id.textViewProgessStatus));
    }

    @Test
    public void startIconAgainStopsAllAndNoNewFileMeanwhile() throws Exception {
        AppCompatActivity a = ready(image(300));
        a.findViewById(R.id.imageStartProgramm).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        DFU_OTAService[] services = new DFU_OTAService[1];
        // Runs the main looper one task at a time, at most 100 tasks, until the first board's OTA
        // service is programming, so the stop below lands mid-transfer.
        for (int i = 0; i < 100 && (services[0] == null || services[0].getOTA_State() != DFU_OTAService.OTA_State.PROGRAMMING); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            services[0] = NodeSupport.get(node(mOta1)).getOtaService();
        }
        // A folder pick is asked for during programming. Pressing the start icon again then
        // reports that programming is going on.
        shadowOf(a).clickMenuItem(R.id.menu_select_file_folder);
        a.findViewById(R.id.imageStartProgramm).performClick();
        assertEquals("Programming on going", snackbar(a));
        waitFor(() -> !node(mOta1).isConnected() && !node(mOta2).isConnected());
        assertEquals(DFU_OTAService.OTA_State.IDLE, services[0].getOTA_State());
        assertEquals(NodeBase.State.Idle, node(mOta1).getState());
        // A 300-byte image needs frames up to sequence 18. Its last two bytes, at offset 298, are
        // still erased to 0xFF because the transfer was stopped.
        assertArrayEquals(new byte[]{-1, -1}, mOta1.flash(FLASH_START + 298, 2));
    }

    @Test
    public void startIconNeedsAFileAndABoardAndHandsOneBoardToTheUpgradeScreen() throws Exception {
        download("fw.bin", image(300));
        AppCompatActivity a = start(null);
        // Without a file, and then without a connected board, the start icon only shows a
        // snackbar.
        a.findViewById(R.id.imageStartProgramm).performClick();
        assertEquals("Select file to upload", snackbar(a));
        shadowOf(a).clickMenuItem(R.id.menu_select_file_folder);
        pick("fw.bin");
        waitFor(() -> text(a, R.id.txtFileName).startsWith("fw.bin ("));
        a.findViewById(R.id.imageStartProgramm).performClick();
        assertEquals("Select 1 or more device to upgrade", snackbar(a));

        mOta1.advertise(-60);
        settle();
        tap(a, 0, false);
        a.findViewById(R.id.imageStartProgramm).performClick();
        // With a single board, the start icon hands it to DFU_OTA_Activity instead of programming
        // here; that screen uploads the same file.
        Intent upgrade = shadowOf(a).getNextStartedActivity();
        assertEquals(DFU_OTA_Activity.class.getName(), upgrade.getComponent().getClassName());
        AppCompatActivity screen = Robolectric.buildActivity(DFU_OTA_Activity.class, upgrade).setup().get();
        settle();
        assertEquals("fw.bin", text(screen, R.id.txtFileName));
        screen.findViewById(R.id.btnUpload).performClick();
        settle();
        assertTrue(dialogMessage().matches(COMPLETED));
        assertArrayEquals(image(300), mOta1.flash(FLASH_START, 300));
    }

    @Test
    public void anotherAppStartsTheUpgradeOfItsBoard() throws Exception {
        Intent intent = new Intent(MultiOtaNodeListActivity.OTA_UPGRADE_ACTION)
                .putExtra(MultiOtaNodeListActivity.OTA_NODE_TAG, "00:80:E1:AA:BB:02")
                .putExtra(MultiOtaNodeListActivity.OTA_NODE_TYPE, "STEVAL_WESU1")
                .putExtra(MultiOtaNodeListActivity.OTA_NODE_COMPATIBLE_FW_VER, "1.0.0");
        // The package manager routes the upgrade action to this screen.
        assertEquals(MultiOtaNodeListActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        AppCompatActivity a = start(intent);
        // With these extras, the screen loads the embedded 1000-byte WESU_DEMO_1.0.0.bin by
        // itself.
        waitFor(() -> text(a, R.id.txtFileName).startsWith("WESU_DEMO_1.0.0.bin"));
        assertEquals("WESU_DEMO_1.0.0.bin (1000 bytes)", text(a, R.id.txtFileName));
        mOta1.advertise(-60);
        mOta2.advertise(-60);
        settle();
        // Both boards advertise, but only the requested one is listed and connected.
        assertTrue(node(mOta2).isConnected());
        assertEquals(1, rows(a));
        assertEquals("\u2713 1 Nodes Connected", a.getSupportActionBar().getSubtitle());
    }

    @Test
    public void addressIconAfterAFailedLoadKeepsTheLabel() {
        // Version 9.9.9 loads no file. The address icon, with its dialog confirmed if one appears,
        // must leave the address label as it was.
        AppCompatActivity a = start(new Intent(MultiOtaNodeListActivity.OTA_UPGRADE_ACTION)
                .putExtra(MultiOtaNodeListActivity.OTA_NODE_TYPE, "STEVAL_WESU1")
                .putExtra(MultiOtaNodeListActivity.OTA_NODE_COMPATIBLE_FW_VER, "9.9.9"));
        settle();
        String label = text(a, R.id.txtAddress);
        a.findViewById(R.id.imageViewRefreshSegments).performClick();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(label, text(a, R.id.txtAddress));
    }

    @Test
    public void requestedBoardWithoutOtaIsTriedFiveTimes() {
        Intent intent = new Intent(MultiOtaNodeListActivity.OTA_UPGRADE_ACTION)
                .putExtra(MultiOtaNodeListActivity.OTA_NODE_TAG, "00:80:E1:AA:BB:03");
        start(intent);
        int tries = 0;
        // The requested board, which lacks OTA, advertises seven times. tries counts the rounds in
        // which another gatt connection was opened for it, and the screen gives up after five.
        for (int i = 0; i < 7; i++) {
            mPlain.advertise(-60);
            settle();
            waitFor(() -> node(mPlain) == null || node(mPlain).getState() == NodeBase.State.Idle);
            if (shadowOf(mPlain.getDevice()).getBluetoothGatts().size() > tries)
                tries++;
        }
        assertEquals(5, tries);
    }

    private static byte[] asset(Activity a) throws Exception {
        // Reads the embedded firmware for comparison and asserts that one read returns all 1000
        // bytes.
        try (InputStream in = a.getAssets().open("fw_bin/WESU_DEMO_1.0.0.bin")) {
            byte[] data = new byte[1000];
            assertEquals(1000, in.read(data));
            return data;
        }
    }
}
