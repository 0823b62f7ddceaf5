/*
 * Drives NodeListActivity, the single-board list, under Robolectric with one board that has the
 * OTA service and one that lacks it. The tests cover scanning and its menu and pull-down controls,
 * rows built from advertisements, and loss after silence. They also cover taps that connect and
 * then either open DFU_OTA_Activity or disconnect again.
 */
package com.st.STBlueDFU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.st.BLE.Manager;
import com.st.BLE.NodeBase;
import com.st.standin.StandInBoard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

public class NodeListActivityTest extends Bench {
    private final StandInBoard mOta = new StandInBoard("OTA1", "00:80:E1:AA:BB:01", 4, FLASH_START, FLASH_END, true);
    private final StandInBoard mPlain = new StandInBoard("PLAIN", "00:80:E1:AA:BB:02", -2, FLASH_START, FLASH_END, false);

    private static Activity start() {
        return Robolectric.buildActivity(NodeListActivity.class).setup().get();
    }

    /**
     * Builds a fresh menu through onCreateOptionsMenu, so the result reflects the scan state the
     * activity holds at that moment.
     */
    private static boolean visible(Activity a, int id) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    /**
     * Clicks without settling, so tests can check what the tap shows at once.
     */
    private static void tap(Activity a, int position) {
        ListView list = a.findViewById(android.R.id.list);
        list.performItemClick(row(a, position), position, position);
    }

    @Test
    public void scanListsEachAdvertisingBoard() {
        Activity a = start();
        mOta.advertise(-60);
        // A scan record that holds only an 0x1B field and no name gives no row, so only the OTA
        // board is listed.
        mPlain.advertise(-70, new byte[]{3, 0x1B, 1, 2, 0, 0});
        settle();
        assertEquals(1, rows(a));
        View row = row(a, 0);
        // The row shows the name followed by the last three address bytes, then the advertised tx
        // power with the RSSI.
        assertEquals("OTA1 @AABB01", text(row, R.id.nodeName));
        assertEquals("00:80:E1:AA:BB:01", text(row, R.id.nodeTag));
        assertEquals("4 dBm RSSI: -60", text(row, R.id.txtInfoPower));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewConnection).getVisibility());
    }

    @Test
    public void menuAndPullDownStartAndStopTheScanWhichEndsByItself() {
        Activity a = start();
        // Scanning runs from launch, so the stop item is visible; an advertisement received while
        // stopped adds no row.
        assertTrue(visible(a, R.id.menu_stop_scan));
        assertFalse(visible(a, R.id.menu_start_scan));
        shadowOf(a).clickMenuItem(R.id.menu_stop_scan);
        assertFalse(Manager.getSharedInstance().isDiscovering());
        assertTrue(visible(a, R.id.menu_start_scan));
        mOta.advertise(-60);
        settle();
        assertEquals(0, rows(a));

        shadowOf(a).clickMenuItem(R.id.menu_start_scan);
        mOta.advertise(-60);
        settle();
        assertEquals(1, rows(a));
        // Starting the scan again empties the list, and clearing the list stops discovery.
        shadowOf(a).clickMenuItem(R.id.menu_start_scan);
        assertEquals(0, rows(a));
        shadowOf(a).clickMenuItem(R.id.action_clear_list);
        assertFalse(Manager.getSharedInstance().isDiscovering());

        SwipeRefreshLayout swipe = a.findViewById(R.id.swiperRefreshDeviceList);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        settle();
        assertTrue(Manager.getSharedInstance().isDiscovering());
        assertTrue(swipe.isRefreshing());
        // After ten seconds the scan ends by itself, and the refresh spinner and the menu follow.
        later(10000);
        assertFalse(Manager.getSharedInstance().isDiscovering());
        assertFalse(swipe.isRefreshing());
        assertTrue(visible(a, R.id.menu_start_scan));
    }

    @Test
    public void boardThatStopsAdvertisingIsLostAndComesBack() {
        start();
        mOta.advertise(-60);
        settle();
        // 1.5 s after the last advertisement the board is still Idle, and 2.1 s after it, it is
        // Lost. A new advertisement makes it Idle at once with the new RSSI.
        later(1500);
        mOta.advertise(-61);
        later(1500);
        assertEquals(NodeBase.State.Idle, node(mOta).getState());
        later(600);
        assertEquals(NodeBase.State.Lost, node(mOta).getState());
        mOta.advertise(-62);
        assertEquals(NodeBase.State.Idle, node(mOta).getState());
        assertEquals(-62, node(mOta).getLastRssi());
    }

    @Test
    public void recreatedListLeavesTheTappedBoardToTheNewOne() {
        ActivityController<NodeListActivity> c = Robolectric.buildActivity(NodeListActivity.class).setup();
        Activity old = c.get();
        mOta.advertise(-60);
        settle();
        tap(old, 0);
        // The activity is recreated while the tapped board is connecting. The connection
        // completes, but the old activity starts no upgrade screen.
        c.recreate();
        settle();
        assertTrue(node(mOta).isConnected());
        assertEquals(null, shadowOf(old).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity a = start();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void tapConnectsOpensTheUpgradeScreenWithOtaElseDisconnects() {
        Activity a = start();
        mOta.advertise(-60);
        mPlain.advertise(-70);
        settle();

        tap(a, 0);
        // The progress bar shows at once. Once settled, the board is connected and the upgrade
        // screen gets its address as NODE_TAG.
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.progressBarConnection).getVisibility());
        settle();
        assertTrue(node(mOta).isConnected());
        Intent upgrade = shadowOf(a).getNextStartedActivity();
        assertEquals(DFU_OTA_Activity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("00:80:E1:AA:BB:01", upgrade.getStringExtra("NODE_TAG"));

        // The board without OTA gets a snackbar, is disconnected back to Idle and opens no screen.
        tap(a, 1);
        settle();
        assertEquals("OTA Not available!!!!", snackbar(a));
        waitFor(() -> node(mPlain).getState() == NodeBase.State.Idle);
        assertEquals(NodeBase.State.Idle, node(mPlain).getState());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // Tapping the connected OTA board disconnects it.
        tap(a, 0);
        waitFor(() -> node(mOta).getState() == NodeBase.State.Idle);
        assertEquals(NodeBase.State.Idle, node(mOta).getState());
    }
}
