package com.st.STBlueDFU;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.st.standin.StandInBoard;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NodeListActivityTest extends Bench {

    @Test
    public void scanListsEachAdvertisingBoard() {
        StandInBoard board = new StandInBoard("OTA1", "00:80:E1:AA:BB:01", 4, FLASH_START, FLASH_END, true);
        Activity a = Robolectric.buildActivity(NodeListActivity.class).setup().get();
        board.advertise(-60);
        settle();
        assertEquals(1, rows(a));
        assertEquals("OTA1 @AABB01", text(row(a, 0), R.id.nodeName));
        assertEquals("00:80:E1:AA:BB:01", text(row(a, 0), R.id.nodeTag));
        assertEquals("4 dBm RSSI: -60", text(row(a, 0), R.id.txtInfoPower));
    }
}
