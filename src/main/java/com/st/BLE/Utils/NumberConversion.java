package com.st.BLE.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Conversions between numbers and their bytes, in the byte order of the nested class.
 */
public class NumberConversion {

    public static class LittleEndian {

        /**
         * @return the 2 low bytes of value, low byte first: -1 gives FF FF
         */
        public static byte[] uint16ToBytes(int value) {
            return new byte[]{(byte) value, (byte) (value >> 8)};
        }

        /**
         * @return the 4 low bytes of value, low byte first
         */
        public static byte[] uint32ToBytes(long value) {
            return int32ToBytes((int) value);
        }

        public static byte[] int32ToBytes(int value) {
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        }

        /**
         * @return the 2 bytes at offset as a number from 0 to 65535
         */
        public static int bytesToUInt16(byte[] arr, int offset) {
            return (arr[offset] & 0xFF) | ((arr[offset + 1] & 0xFF) << 8);
        }

        /**
         * @return the 4 bytes at offset as a number from 0 to 2^32-1
         */
        public static long bytesToUInt32(byte[] arr, int offset) {
            return bytesToInt32(arr, offset) & 0xFFFFFFFFL;
        }

        public static int bytesToInt32(byte[] arr, int offset) {
            return ByteBuffer.wrap(arr, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
    }

    public static class BigEndian {

        public static int bytesToInt32(byte[] arr, int offset) {
            return ByteBuffer.wrap(arr, offset, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        }
    }
}
