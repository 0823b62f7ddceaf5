package com.st.BLE.Utils;

import android.support.v7.app.AppCompatActivity;

import com.st.BLE.Manager;

/**
 * Activity that starts and stops the scan of the shared manager
 */
public abstract class NodeScanActivity extends AppCompatActivity {

    /**
     * start a scan that ends by itself
     * @param timeoutMs scan duration in milliseconds
     */
    protected void startNodeDiscovery(int timeoutMs) {
        Manager.getSharedInstance().startDiscovery(timeoutMs);
    }

    public void stopNodeDiscovery() {
        Manager.getSharedInstance().stopDiscovery();
    }
}
