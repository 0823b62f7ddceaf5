/*
 * Stand-in for a Bluetooth LE board running the DFU OTA bootloader: a device, not rebuilt here.
 * Under Robolectric it advertises to the running LE scans of the shadow BluetoothAdapter, sits
 * between the app and the app's BluetoothGattCallback, and answers the OTA protocol as the app's
 * DFU_OTAService speaks it, keeping what it is sent in a flash of its own. Like a radio, every
 * answer reaches the app later, posted to the main looper.
 */
package com.st.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.st.BLE.NodeDefines;
import com.st.BLE.Utils.NumberConversion;
import com.st.DFU_OTA.CRCCalc;
import com.st.DFU_OTA.OTANodeDefines.Characteristics;
import com.st.DFU_OTA.OTANodeDefines.Services;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class StandInBoard {
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final int CRC_SEQUENCE = 0xFFFF;
    private static final int SEQUENCE_ERROR = 0xF0;
    private static final int CHECKSUM_ERROR = 0xC7;

    private final BluetoothDevice mDevice;
    private final String mName;
    private final int mTxPower;
    private final long mLowerBound;
    private final long mUpperBound;
    private final byte[] mFlash;
    private final boolean mHasOta;
    private final Handler mRadio = new Handler(Looper.getMainLooper());

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private BluetoothGattCharacteristic mExpectedSeq;
    private boolean mNotifyOn;
    private boolean mErasePending;
    private boolean mVerify;
    private boolean mSilent;
    private int mNextError;
    private long mBase;
    private int mSize;
    private int mExpected;

    public StandInBoard(String name, String address, int txPower, long lowerBound, long upperBound, boolean hasOta) {
        mName = name;
        mTxPower = txPower;
        mLowerBound = lowerBound;
        mUpperBound = upperBound;
        mHasOta = hasOta;
        mFlash = new byte[(int) (upperBound - lowerBound)];
        Arrays.fill(mFlash, (byte) 0xFF);
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onConnect);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** Advertise name (0x09) and tx power (0x0A) to every running scan. */
    public void advertise(int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(mName.length() + 1);
        record.write(0x09);
        record.write(mName.getBytes(), 0, mName.length());
        record.write(new byte[]{2, 0x0A, (byte) mTxPower}, 0, 3);
        advertise(rssi, record.toByteArray());
    }

    public void advertise(int rssi, byte[] scanRecord) {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            scan.onLeScan(mDevice, rssi, scanRecord);
    }

    /** From now on the answers to the sequence frames are 8 bytes long, so the app sends its CRC. */
    public void verify() {
        mVerify = true;
    }

    /** The next answer carries this error code. */
    public void failNextAnswer(int errorCode) {
        mNextError = errorCode;
    }

    /** The board answers nothing from now on. */
    public void goSilent() {
        mSilent = true;
    }

    /** The link drops now: the phone's own stack tells the app at once, whatever the board answers. */
    public void dropLink() {
        mApp.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    public byte[] flash(long address, int length) {
        int start = (int) (address - mLowerBound);
        return Arrays.copyOfRange(mFlash, start, start + length);
    }

    private void onConnect(BluetoothGatt gatt) {
        mGatt = gatt;
        mNotifyOn = false;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        mApp = shadow.getGattCallback();
        shadow.setGattCallback(mRelay);
        // Every connection reads back a fixed RSSI of -50, whatever was advertised, whereas a real
        // link reports the measured signal strength.
        shadow.setRssi(-50);
        BluetoothGattService access = new BluetoothGattService(GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        access.addCharacteristic(characteristic(NodeDefines.Characteristics.CONNECTION_PARAM));
        shadow.addDiscoverableService(access);
        if (mHasOta) {
            BluetoothGattService ota = new BluetoothGattService(Services.DFU_OTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic bounds = characteristic(Characteristics.DFU_OTA_IMAGE);
            bounds.setValue(ByteBuffer.allocate(8).putInt((int) mLowerBound).putInt((int) mUpperBound).array());
            ota.addCharacteristic(bounds);
            ota.addCharacteristic(characteristic(Characteristics.DFU_OTA_NEW_IMAGE));
            ota.addCharacteristic(characteristic(Characteristics.DFU_OTA_NEW_IMAGE_TU_CONTENT));
            mExpectedSeq = characteristic(Characteristics.DFU_OTA_EXPECTED_IMAGE_TU_SEQNUM);
            ota.addCharacteristic(mExpectedSeq);
            shadow.addDiscoverableService(ota);
        }
        mRadio.post(() -> shadow.notifyConnection(mDevice.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(NodeDefines.Characteristics.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return ch;
    }

    /** What the shadow gatt reports at once is passed to the app later, as a radio would. */
    private final BluetoothGattCallback mRelay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            send(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            send(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            send(() -> mApp.onReadRemoteRssi(gatt, rssi, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            send(() -> mApp.onCharacteristicRead(gatt, ch, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            send(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
            if (descriptor.getCharacteristic() == mExpectedSeq) {
                mNotifyOn = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (mNotifyOn && mErasePending)
                    answer(0);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            send(() -> mApp.onCharacteristicWrite(gatt, ch, status));
            byte[] value = ch.getValue().clone();
            if (ch.getUuid().equals(Characteristics.DFU_OTA_NEW_IMAGE))
                newImage(value);
            else if (ch.getUuid().equals(Characteristics.DFU_OTA_NEW_IMAGE_TU_CONTENT))
                frame(value);
        }
    };

    private void send(Runnable answer) {
        if (!mSilent)
            mRadio.post(answer);
    }

    /** 3, size LE32, base LE32: erase the range, then ask for sequence 0. */
    private void newImage(byte[] value) {
        if (value[0] != 3)
            return;
        mSize = (int) NumberConversion.LittleEndian.bytesToUInt32(value, 1);
        mBase = NumberConversion.LittleEndian.bytesToUInt32(value, 5);
        int start = (int) (mBase - mLowerBound);
        Arrays.fill(mFlash, start, Math.min(mFlash.length, start + mSize), (byte) 0xFF);
        mExpected = 0;
        mErasePending = true;
        if (mNotifyOn)
            answer(0);
    }

    /** checksum, 16 data bytes, ack, sequence LE16; sequence 0xFFFF carries the CRC. */
    private void frame(byte[] value) {
        int sequence = NumberConversion.LittleEndian.bytesToUInt16(value, 18);
        if (sequence == CRC_SEQUENCE) {
            int crc = NumberConversion.LittleEndian.bytesToInt32(value, 1);
            answer(crc == CRCCalc.CrcSoftwareCalc(flash(mBase, mSize)) ? 0 : CHECKSUM_ERROR);
        } else if (sequence != mExpected) {
            answer(SEQUENCE_ERROR);
        } else {
            int start = (int) (mBase - mLowerBound) + 16 * sequence;
            if (start < mFlash.length)
                System.arraycopy(value, 1, mFlash, start, Math.min(16, mFlash.length - start));
            mExpected++;
            answer(0);
        }
    }

    /** Notify the next sequence wanted and the error code, LE16 each. */
    private void answer(int error) {
        mErasePending = false;
        ByteBuffer value = ByteBuffer.allocate(mVerify ? 8 : 4).order(ByteOrder.LITTLE_ENDIAN);
        value.putShort((short) mExpected).putShort((short) (mNextError != 0 ? mNextError : error));
        mNextError = 0;
        mExpectedSeq.setValue(value.array());
        send(() -> mApp.onCharacteristicChanged(mGatt, mExpectedSeq));
    }
}
