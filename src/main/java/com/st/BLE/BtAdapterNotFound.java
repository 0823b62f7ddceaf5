/*
 * Unchecked exception with a fixed message for a device lacking Bluetooth.
 */
package com.st.BLE;

class BtAdapterNotFound extends RuntimeException {
    public BtAdapterNotFound() {
        super("Your Device hasn't bluetooth capability");
    }
}
