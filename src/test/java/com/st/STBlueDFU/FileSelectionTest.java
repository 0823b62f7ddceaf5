/*
 * Checks how FileSelection parses Intel HEX files that each test builds record by record. load
 * writes the text to a file and opens it through a fresh FileSelection bound to a
 * MultiOtaNodeListActivity. Every listener callback is kept as a string in mEvents, and the tests
 * read those events in order, along with the loaded image and the segment dialog.
 */
package com.st.STBlueDFU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileSelectionTest extends Bench {
    /**
     * Segment callbacks are stored as "segment 0xaddress" and load callbacks as "multiSegments
     * loaded message", so a load result is the only event that starts with true or false; the
     * copy-on-write list can be iterated while events are still being added.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private FileSelection mSel;

    /** One Intel HEX record, with its checksum. */
    private static String record(int type, int address, int... data) {
        // The checksum is the two's complement of the byte sum of count, address, type and data.
        // Adding the whole address instead of its low byte changes nothing once the sum is masked
        // to 8 bits. Example: record(1, 0) sums to 1 and gives ":00000001FF".
        int sum = data.length + (address >> 8) + address + type;
        StringBuilder line = new StringBuilder(String.format(":%02X%04X%02X", data.length, address, type));
        for (int b : data) {
            line.append(String.format("%02X", b));
            sum += b;
        }
        return line.append(String.format("%02X", -sum & 0xFF)).append('\n').toString();
    }

    private void load(String name, String content) throws Exception {
        File f = download(name, content.getBytes());
        Activity a = Robolectric.buildActivity(MultiOtaNodeListActivity.class).setup().get();
        mSel = new FileSelection(a);
        mSel.setFileSelectionListener(new FileSelection.FileSelectionListener() {
            @Override
            public void onLoadingFile() {
            }

            @Override
            public void onFileLoaded(boolean multiSegments, boolean loaded, String message) {
                mEvents.add(multiSegments + " " + loaded + " " + message);
            }

            @Override
            public void onSelectedSegmentAddress(int segment, int address) {
                mEvents.add(segment + " 0x" + Integer.toHexString(address));
            }
        });
        mSel.loadFwFile(f.getParent(), name);
        // The wait ends on the first load result; segment events such as "0 0x8004000" start with
        // a digit and may come before it.
        waitFor(() -> mEvents.stream().anyMatch(e -> e.startsWith("true") || e.startsWith("false")));
    }

    @Test
    public void hexWithOneSegmentLoadsAtItsAddress() throws Exception {
        // The type 4 record sets the upper address bits to 0x0800, so data at 0x4000 lands at
        // 0x08004000; the two contiguous data records join into one 6-byte image.
        load("one.hex", record(4, 0, 0x08, 0x00) + record(0, 0x4000, 1, 2, 0xF3, 4)
                + record(0, 0x4004, 5, 6) + record(1, 0));
        assertEquals("0 0x8004000", mEvents.get(0));
        assertEquals("false true ", mEvents.get(1));
        assertEquals(0x08004000, mSel.getImage().address);
        assertArrayEquals(new byte[]{1, 2, (byte) 0xF3, 4, 5, 6}, mSel.getImage().data);
        assertTrue(mSel.isAddressFixed());
    }

    @Test
    public void hexWithTwoSegmentsLetsTheUserChoose() throws Exception {
        // Segment 0x1000 of the type 2 record, times 16, puts the first data at 0x10010; the type
        // 4 record then gives 0x08010000 for data at offset 0. That makes two segments of 2 and 3
        // bytes, listed in file order.
        load("two.hex", record(2, 0, 0x10, 0x00) + record(0, 0x0010, 1, 2)
                + record(4, 0, 0x08, 0x01) + record(5, 0, 0x08, 0x01, 0, 0) + record(0, 0, 3, 4, 5) + record(1, 0));
        assertEquals("true true ", mEvents.get(1));
        assertTrue(mSel.isMultiSegments());
        mSel.showAllSegmentsInHEXFile(null);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Address 0x10010 Size 2", items.getAdapter().getItem(0));
        assertEquals("Address 0x8010000 Size 3", items.getAdapter().getItem(1));
        pick("Address 0x8010000 Size 3");
        assertEquals("1 0x8010000", mEvents.get(2));
        assertArrayEquals(new byte[]{3, 4, 5}, mSel.getImage().data);
    }

    @Test
    public void malformedHexSaysWhichLine() throws Exception {
        load("bad.hex", record(4, 0, 0x08, 0x00) + record(0, 0x4000, 1, 2).replace("0102", "0103"));
        assertEquals("false false Line 2: wrong checksum", mEvents.get(0));
        assertEquals(null, mSel.getImage());
        mEvents.clear();
        // The count field claims 4 data bytes that the line does not hold.
        load("short.hex", ":0400000001\n");
        assertEquals("false false Line 1: length does not match the record", mEvents.get(0));
        mEvents.clear();
        load("text.hex", "hello world\n");
        assertFalse(mEvents.get(0).contains("true"));
        assertTrue(mEvents.get(0).endsWith("Line 1: not an Intel HEX record"));
    }
}
