package com.st.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans for BLE nodes, keeps the nodes found and tells its listeners about them.
 * Advertises arrive on a Bluetooth thread, so the node list is guarded by its own lock.
 */
public abstract class ManagerBase {

    public interface ManagerListener {
        /**
         * Called when a scan starts or ends
         * @param m manager that scans
         * @param enabled true when the scan starts, false when it ends
         */
        void onDiscoveryChange(ManagerBase m, boolean enabled);

        /**
         * Called once for each new node
         * @param m manager that found the node
         * @param node the new node
         */
        void onNodeDiscovered(ManagerBase m, NodeBase node);
    }

    private BluetoothAdapter mBtAdapter;
    private boolean mIsDiscovering = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<NodeBase> mDiscoverNodes = new ArrayList<>();
    private final CopyOnWriteArrayList<ManagerListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Ends the scan when its time is over
     */
    private final Runnable mStopScanTask = new Runnable() {
        @Override
        public void run() {
            stopDiscovery();
        }
    };

    /**
     * A known node is only told that it is still alive; an unknown one is created, kept and
     * announced. A null node (malformed advertise) is skipped.
     */
    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            NodeBase node;
            synchronized (mDiscoverNodes) {
                node = getNodeWithTag(device.getAddress());
                if (node != null) {
                    node.isAlive(rssi);
                    return;
                }
                node = createNode(device, rssi, scanRecord);
                if (node == null)
                    return;
                mDiscoverNodes.add(node);
            }
            for (ManagerListener listener : mListeners)
                listener.onNodeDiscovered(ManagerBase.this, node);
        }
    };

    /**
     * take the bluetooth adapter
     * @throws BtAdapterNotFound if the device has no bluetooth
     */
    protected void initManager() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null)
            throw new BtAdapterNotFound();
    }

    /**
     * build a node from its advertise
     * @return the new node, or null if the advertise is malformed
     */
    protected abstract NodeBase createNode(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Start a scan that ends by itself after timeoutMs; a running scan only gets the new time.
     * @param timeoutMs scan duration in milliseconds
     */
    public void startDiscovery(int timeoutMs) {
        mHandler.removeCallbacks(mStopScanTask);
        if (!mIsDiscovering) {
            mIsDiscovering = mBtAdapter.startLeScan(mScanCallback);
            if (!mIsDiscovering)
                return;
            for (ManagerListener listener : mListeners)
                listener.onDiscoveryChange(this, true);
        }
        mHandler.postDelayed(mStopScanTask, timeoutMs);
    }

    /**
     * Stop the scan; the listeners are told only when a scan was running.
     */
    public void stopDiscovery() {
        mHandler.removeCallbacks(mStopScanTask);
        if (!mIsDiscovering)
            return;
        mIsDiscovering = false;
        mBtAdapter.stopLeScan(mScanCallback);
        for (ManagerListener listener : mListeners)
            listener.onDiscoveryChange(this, false);
    }

    public boolean isDiscovering() {
        return mIsDiscovering;
    }

    /**
     * Stop the scan and forget all the nodes that are neither connecting nor connected
     */
    public void resetDiscovery() {
        stopDiscovery();
        synchronized (mDiscoverNodes) {
            for (NodeBase node : new ArrayList<>(mDiscoverNodes)) {
                if (node.getState() != NodeBase.State.Connecting && !node.isConnected())
                    mDiscoverNodes.remove(node);
            }
        }
    }

    /**
     * @return the nodes known now
     */
    public List<NodeBase> getNodes() {
        synchronized (mDiscoverNodes) {
            return new ArrayList<>(mDiscoverNodes);
        }
    }

    /**
     * @param tag node tag (its address)
     * @return the node with that tag, or null
     */
    public NodeBase getNodeWithTag(String tag) {
        synchronized (mDiscoverNodes) {
            for (NodeBase node : mDiscoverNodes) {
                if (node.getTag().equals(tag))
                    return node;
            }
        }
        return null;
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void addListener(ManagerListener listener) {
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(ManagerListener listener) {
        mListeners.remove(listener);
    }
}
