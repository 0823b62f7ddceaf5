/*
 * Tests the BLE layer against StandInBoard devices: Manager discovery and reset, Node reads,
 * writes, notifications and RSSI, service lookup, DFU_OTAService refusals, advertise parsing and
 * byte conversions. Events are recorded as strings in mEvents by mListener and by the listeners
 * that record builds, and each test compares them in order. connect scans briefly, lets the board
 * advertise, stops the scan and then connects and settles, so every node test starts from a
 * discovered, connected node.
 */
package com.st.STBlueDFU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothGattDescriptor;

import com.st.BLE.BleAdvertiseParser;
import com.st.BLE.InvalidBleAdvertiseFormat;
import com.st.BLE.Manager;
import com.st.BLE.ManagerBase;
import com.st.BLE.Node;
import com.st.BLE.NodeBase;
import com.st.BLE.NodeDefines;
import com.st.BLE.Utils.NumberConversion;
import com.st.DFU_OTA.DFU_OTAService;
import com.st.DFU_OTA.DFU_OTA_Exception;
import com.st.DFU_OTA.OTANodeDefines;
import com.st.standin.StandInBoard;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleNodeTest extends Bench {
    /**
     * The two boards differ in their last argument; mOta offers the DFU OTA service, which mPlain
     * lacks, as nodeTellsWhichServicesItOffers checks.
     */
    private final StandInBoard mOta = new StandInBoard("OTA1", "00:80:E1:AA:BB:01", 4, FLASH_START, FLASH_END, true);
    private final StandInBoard mPlain = new StandInBoard("PLAIN", "00:80:E1:AA:BB:02", 0, FLASH_START, FLASH_END, false);
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Field initialisers run after the Bench constructor, so this is the manager created after
     * sInstance was cleared.
     */
    private final Manager mManager = Manager.getSharedInstance();

    private final ManagerBase.ManagerListener mListener = new ManagerBase.ManagerListener() {
        @Override
        public void onDiscoveryChange(ManagerBase m, boolean enabled) {
            mEvents.add("scan " + enabled);
        }

        @Override
        public void onNodeDiscovered(ManagerBase m, NodeBase node) {
            mEvents.add("found " + node.getName());
        }
    };

    private Node connect(StandInBoard board) {
        // The advertise must arrive while the scan runs; stopping right after also removes the
        // pending stop timer.
        mManager.startDiscovery(1000);
        board.advertise(-60);
        mManager.stopDiscovery();
        Node node = (Node) mManager.getNodeWithTag(board.getDevice().getAddress());
        node.connect(RuntimeEnvironment.getApplication());
        settle();
        return node;
    }

    private Node.CharacteristicListener record(String name) {
        return new Node.CharacteristicListener() {
            @Override
            public void onWrite(byte[] data, int status) {
                // Each event reads name, operation, data in hex and GATT status, where 0 is
                // success.
                mEvents.add(name + " write " + toHex(data) + " " + status);
            }

            @Override
            public void onRead(byte[] data, int status) {
                mEvents.add(name + " read " + toHex(data) + " " + status);
            }
        };
    }

    private static String toHex(byte[] data) {
        StringBuilder s = new StringBuilder();
        // Formatting a negative byte with %02X gives its unsigned value, so (byte) 0x86 prints 86.
        for (byte b : data)
            s.append(String.format("%02X", b));
        return s.toString();
    }

    @Test
    public void managerAnnouncesEachBoardOnceAndEndsEachScanOnce() {
        mManager.addListener(mListener);
        // Adding the same listener twice must still yield a single found event.
        mManager.addListener(mListener);
        mManager.startDiscovery(5000);
        mOta.advertise(-60);
        // A second advertise from a known board only updates its RSSI, which is why the node
        // reports -40 later.
        mOta.advertise(-40);
        settle();
        long threads = nodeThreads();
        // The 0x1B field here is too short for an LE address, so no node is created and no extra
        // node thread starts.
        mPlain.advertise(-60, new byte[]{3, 0x1B, 1, 2, 0, 0});
        settle();
        assertEquals(threads, nodeThreads());
        assertEquals(-40, mManager.getNodes().get(0).getLastRssi());
        // The 5000 ms scan still runs at 4999 ms and ends by its own timer at 5000 ms.
        later(4999);
        assertTrue(mManager.isDiscovering());
        later(1);
        assertFalse(mManager.isDiscovering());
        // A stop after the scan has ended adds no second scan false event.
        mManager.stopDiscovery();
        assertEquals(List.of("scan true", "found OTA1", "scan false"), mEvents);
        assertEquals(1, mManager.getNodes().size());
    }

    /** The threads that run a node's own looper. */
    private static long nodeThreads() {
        // Counts threads whose stack holds a frame of a class nested in NodeBase.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(NodeBase.class.getName() + "$"))).count();
    }

    @Test
    public void droppedLinkLeavesNoDescriptorWriteBehind() {
        // The sequence-number characteristic serves as the notification target throughout.
        UUID seq = OTANodeDefines.Characteristics.DFU_OTA_EXPECTED_IMAGE_TU_SEQNUM;
        Node node = connect(mOta);
        node.changeNotificationStatus(seq, true);
        // The link drops after the enable request was sent, leaving the node Unreachable.
        mOta.dropLink();
        settle();
        assertEquals(NodeBase.State.Unreachable, node.getState());
        node.connect(RuntimeEnvironment.getApplication());
        settle();
        node.setCharacteristicListener(seq, record("seq"));
        node.changeNotificationStatus(seq, true);
        node.write(OTANodeDefines.Characteristics.DFU_OTA_NEW_IMAGE, new byte[]{3, 16, 0, 0, 0, 0, 0x40, 0, 8});
        settle();
        // After reconnecting, the enable and the new-image write yield exactly one notification.
        assertEquals(List.of("seq read 00000000 0"), mEvents);

        // With the board silent, the disable and the disconnect stay unanswered before the link
        // drops; 2000 ms later the node must be Lost.
        mOta.goSilent();
        node.changeNotificationStatus(seq, false);
        node.disconnect();
        settle();
        mOta.dropLink();
        settle();
        later(2000);
        assertEquals(NodeBase.State.Lost, node.getState());
    }

    @Test
    public void resetForgetsAllButConnectingAndConnectedBoards() {
        Node node = connect(mOta);
        // This board is discovered but never connected, so the reset drops it.
        StandInBoard idle = new StandInBoard("IDLE", "00:80:E1:AA:BB:03", 0, FLASH_START, FLASH_END, true);
        mManager.startDiscovery(1000);
        idle.advertise(-60);
        mPlain.advertise(-60);
        // No settle follows this connect, so PLAIN is still Connecting when the reset runs and is
        // kept.
        mManager.getNodeWithTag(mPlain.getDevice().getAddress()).connect(RuntimeEnvironment.getApplication());
        mManager.resetDiscovery();
        assertFalse(mManager.isDiscovering());
        // The connected OTA1 and the connecting PLAIN remain.
        assertEquals(2, mManager.getNodes().size());
        assertEquals(node, mManager.getNodeWithTag("00:80:E1:AA:BB:01"));
        assertNull(mManager.getNodeWithTag("00:80:E1:AA:BB:03"));
    }

    @Test
    public void nodeReadsWritesAndNotifiesItsCharacteristics() {
        Node node = connect(mOta);
        assertTrue(node.isConnected());
        node.setCharacteristicListener(NodeDefines.Characteristics.CONNECTION_PARAM, record("param"));
        // 0x86 and 0x190 go out little-endian as 86 00 and 90 01, followed by 00 00 0A 00.
        node.setConnectionParameter(0x86, 0x190);
        // The read returns the bytes just written, so the board keeps the written value.
        node.getConnectionParam();
        settle();
        assertEquals(List.of("param write 8600900100000A00 0", "param read 8600900100000A00 0"), mEvents);
        mEvents.clear();

        node.addBleConnectionParamListener(new NodeBase.BleConnectionParamUpdateListener() {
            @Override
            public void onRSSIChanged(NodeBase n, int rssi) {
                mEvents.add("rssi " + rssi);
            }

            @Override
            public void onTxPowerChange(NodeBase n, int txPower) {
            }
        });
        node.readRssi();
        settle();
        assertEquals(List.of("rssi -50"), mEvents);
        mEvents.clear();

        UUID seq = OTANodeDefines.Characteristics.DFU_OTA_EXPECTED_IMAGE_TU_SEQNUM;
        node.setCharacteristicListener(seq, record("seq"));
        assertTrue(node.changeNotificationStatus(seq, true));
        // An unknown characteristic returns false, while the known one returns true and sets the
        // client config descriptor to the enable value.
        assertFalse(node.changeNotificationStatus(UUID.randomUUID(), true));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                node.getCharacteristic(seq).getDescriptor(NodeDefines.Characteristics.CLIENT_CONFIG).getValue());
        assertTrue(node.write(OTANodeDefines.Characteristics.DFU_OTA_NEW_IMAGE, new byte[]{3, 16, 0, 0, 0, 0, 0x40, 0, 8}));
        // A write to an unknown characteristic returns false.
        assertFalse(node.write(UUID.randomUUID(), new byte[1]));
        settle();
        assertEquals(List.of("seq read 00000000 0"), mEvents);
        node.setCharacteristicListener(seq, null);
        node.write(OTANodeDefines.Characteristics.DFU_OTA_NEW_IMAGE, new byte[]{3, 16, 0, 0, 0, 0, 0x40, 0, 8});
        settle();
        // With the listener removed, the second notification adds no event.
        assertEquals(1, mEvents.size());
    }

    @Test
    public void nodeTellsWhichServicesItOffers() {
        Node ota = connect(mOta);
        Node plain = connect(mPlain);
        Set<UUID> otaChars = OTANodeDefines.Characteristics.getMapOTAChars().keySet();
        assertTrue(ota.isServiceAvailable(OTANodeDefines.Services.DFU_OTA));
        assertTrue(ota.serviceHasCharacteristics(OTANodeDefines.Services.DFU_OTA, otaChars));
        Set<UUID> more = new HashSet<>(otaChars);
        more.add(NodeDefines.Characteristics.BATTERY);
        // The check is true for exactly the service's characteristics and false once one outside
        // it is included.
        assertFalse(ota.serviceHasCharacteristics(OTANodeDefines.Services.DFU_OTA, more));
        assertFalse(plain.isServiceAvailable(OTANodeDefines.Services.DFU_OTA));
        // Without the service even an empty set gives false.
        assertFalse(plain.serviceHasCharacteristics(OTANodeDefines.Services.DFU_OTA, Collections.<UUID>emptySet()));
        assertFalse(DFU_OTAService.isServiceAvailable(plain));
        ota.disconnect();
        waitFor(() -> !ota.isConnected() && ota.getState() == NodeBase.State.Idle);
        // After disconnecting, the node no longer reports the service.
        assertFalse(ota.isServiceAvailable(OTANodeDefines.Services.DFU_OTA));

        // Lookups accept a string in either case or a UUID, and give null for a UUID that is not
        // in that table, such as a service UUID in the characteristics table.
        assertEquals("Connection Parameters Characteristic", NodeDefines.Characteristics.lookup("00002A04-0000-1000-8000-00805F9B34FB"));
        assertEquals("Device Information Service", NodeDefines.Services.lookup(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")));
        assertEquals("DFU OTA BLE Service", OTANodeDefines.Services.lookup(OTANodeDefines.Services.DFU_OTA));
        assertEquals("Next image sequence to send Characteristic", OTANodeDefines.Characteristics.lookup("2bdc5760-8508-11e3-baa7-0800200c9a66"));
        assertNull(NodeDefines.Characteristics.lookup(OTANodeDefines.Services.DFU_OTA));
    }

    @Test
    public void uploadIsRefusedUnlessConnectedWithOtaAndBounds() {
        Node plain = connect(mPlain);
        // Refusals come in this order: no OTA service, parameters not yet read because no settle
        // followed the constructor, an empty image, and finally a dropped connection.
        assertRefused(new DFU_OTAService(plain, null), "BLE DFU OTA service not available for device");
        Node ota = connect(mOta);
        assertRefused(new DFU_OTAService(ota, null), "Device not ready --> read the parameters");
        DFU_OTAService ready = new DFU_OTAService(ota, null);
        settle();
        assertRefused(ready, "Bad Image selected");
        ota.disconnect();
        waitFor(() -> ota.getState() == NodeBase.State.Idle);
        assertRefused(ready, "Device not connected");
    }

    private static void assertRefused(DFU_OTAService service, String why) {
        try {
            // Only the Bad Image case sends an empty array; the others send 16 bytes so the image
            // check does not fire first.
            service.deviceUpdate(-1, why.startsWith("Bad") ? new byte[0] : image(16), false, false);
            fail("upload started");
        } catch (DFU_OTA_Exception e) {
            assertEquals(why, e.getMessage());
        }
    }

    @Test
    public void advertiseParserReadsTheKnownFields() throws Exception {
        // Fields are length, type, data: 09 gives name AB, 0A gives tx power 0xF4 = -12, 1B gives
        // six address bytes read in reverse and a type byte of 1 for Random, FF gives the vendor
        // bytes 30 00; the last field runs past the array and raises no error.
        BleAdvertiseParser p = new BleAdvertiseParser(new byte[]{3, 0x09, 'A', 'B', 2, 0x0A, (byte) 0xF4,
                8, 0x1B, 1, 2, 3, 4, 5, 6, 1, 3, (byte) 0xFF, 0x30, 0x00, 9, 0x09, 'X'});
        assertEquals("AB", p.getName());
        assertEquals(-12, p.getTxPower());
        assertEquals("06:05:04:03:02:01", p.getAddress());
        assertEquals(BleAdvertiseParser.AddressType.Random, p.getAddrType());
        assertArrayEquals(new byte[]{0x30, 0x00}, p.getVendorSpecific());
        try {
            // An LE address field of length 7 is rejected.
            new BleAdvertiseParser(new byte[]{7, 0x1B, 1, 2, 3, 4, 5, 6});
            fail("short LE address accepted");
        } catch (InvalidBleAdvertiseFormat e) {
            assertEquals("Le Address field must be of length 8 not 7", e.getMessage());
        }
    }

    @Test
    public void numbersConvertInBothByteOrders() {
        // 0xFF80 gives the low byte 80 first, then FF.
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xFF}, NumberConversion.LittleEndian.uint16ToBytes(0xFF80));
        assertArrayEquals(new byte[]{-1, -1}, NumberConversion.LittleEndian.uint16ToBytes(-1));
        // The leading 0 makes the reads below start at offset 1.
        byte[] word = {0, (byte) 0xC4, (byte) 0xD3, (byte) 0xE2, (byte) 0xF1};
        assertArrayEquals(new byte[]{(byte) 0xC4, (byte) 0xD3, (byte) 0xE2, (byte) 0xF1},
                NumberConversion.LittleEndian.uint32ToBytes(0xF1E2D3C4L));
        // 0x80FFFFFE gives FE FF FF 80.
        assertArrayEquals(new byte[]{(byte) 0xFE, -1, -1, (byte) 0x80}, NumberConversion.LittleEndian.int32ToBytes(0x80FFFFFE));
        assertEquals(0xD3C4, NumberConversion.LittleEndian.bytesToUInt16(word, 1));
        assertEquals(0xF1E2D3C4L, NumberConversion.LittleEndian.bytesToUInt32(word, 1));
        assertEquals(0xF1E2D3C4, NumberConversion.LittleEndian.bytesToInt32(word, 1));
        // The same four bytes read as 0xF1E2D3C4 little-endian and 0xC4D3E2F1 big-endian; both are
        // negative ints.
        assertEquals(0xC4D3E2F1, NumberConversion.BigEndian.bytesToInt32(word, 1));
    }
}
