/*
 * Screen that scans for Bluetooth nodes, lists them and starts a firmware update on a node the
 * user connects to. onCreate fills the adapter from the shared Manager's nodes; onStart registers
 * the adapter and a discovery watcher, and it starts the first scan, while onStop stops any scan
 * and removes both. Tapping a node either disconnects it or attaches nodeListener and connects.
 * When that node reaches Connected, nodeListener opens the DFU activity if the OTA service exists
 * and otherwise disconnects. Scan state is mirrored in the swipe spinner and in the menu, which is
 * rebuilt on each start or stop.
 */
package com.st.STBlueDFU;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.st.BLE.Manager;
import com.st.BLE.ManagerBase;
import com.st.BLE.Node;
import com.st.BLE.NodeBase;
import com.st.BLE.Utils.NodeScanActivity;
import com.st.DFU_OTA.DFU_OTAService;

import java.util.List;

/**
 * An activity showing the list of discovered nodes. Selecting a node connects to it
 * and, when the OTA service is available, starts the firmware upgrade activity.
 */
public class NodeListActivity extends NodeScanActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = NodeListActivity.class.getCanonicalName();
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int OTA_RETURN_CODE = 2;
    /**
     * Passed to the inherited startNodeDiscovery(int) as the scan duration.
     */
    private static final int SCAN_TIME_MS = 10000;

    private Activity mActivityLocal;
    private NodeArrayAdapter mAdapter;
    private Manager mManager;
    /**
     * Ensures the automatic scan happens only on the first onStart, not each time the activity
     * returns to the foreground.
     */
    private Boolean mListAvailable = false;
    /**
     * The node tapped last; it is kept after onItemClick but not read anywhere else in this class.
     */
    private NodeBase mNodeBase = null;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Create an new Activity
     * @param a the parent activity
     * @return the new intent
     */
    public static Intent newInstance(Activity a) {
        Intent instance = new Intent(a, NodeListActivity.class);
        // prevent multiple instances
        instance.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return instance;
    }

    @Override
    protected void onResume() {
        super.onResume();

        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (btAdapter != null) {
            // Ensures Bluetooth is enabled on the device.  If Bluetooth is not
            // currently enabled, fire an intent to display a dialog asking the user to
            // grant permission to enable it.
            if (!btAdapter.isEnabled()) {
                // Any scan is stopped before asking the user to turn Bluetooth on;
                // onActivityResult then redraws the list when the dialog returns.
                stopNodeDiscovery();
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mManager.addListener(mUpdateDiscoverGui);
        mManager.addListener(mAdapter);
        //start the discovery only the first time
        if(!mListAvailable) {
            //Start looking ASAP
            startNodeDiscovery();
            mListAvailable = true;
        }
    }

    @Override
    public void onStop() {
        //stop ongoing scan (if some)
        if(mManager.isDiscovering())
            mManager.stopDiscovery();

        mManager.removeListener(mUpdateDiscoverGui);
        mManager.removeListener(mAdapter);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The shared nodes outlive this activity, so the listener a tap added is taken back.
        for (NodeBase node : mManager.getNodes())
            node.removeNodeStateListener(nodeListener);
        super.onDestroy();
    }

    /**
     * Watches the manager so the spinner and menu return to the idle state when a scan ends on its
     * own, for example after SCAN_TIME_MS.
     */
    private final ManagerBase.ManagerListener mUpdateDiscoverGui = new ManagerBase.ManagerListener() {
        @Override
        public void onNodeDiscovered(ManagerBase m, NodeBase node) {
            Log.d(TAG, "onNodeDiscovered " + node.getTag());
        }

        @Override
        public void onDiscoveryChange(ManagerBase m, boolean enabled) {
            Log.d(TAG, "onDiscoveryChange " + enabled);
            if (!enabled) {
                //stop discovery
                mActivityLocal.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopNodeDiscovery();
                    }
                });
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node_list2);

        mActivityLocal = this;
        mManager = Manager.getSharedInstance();

        //setup the device list
        mAdapter = new NodeArrayAdapter(mActivityLocal);
        // Seeds the list with nodes already known to the shared manager, so earlier results show
        // before any new scan.
        mAdapter.addAll(mManager.getNodes());
        //setup the list view
        AbsListView listView = (AbsListView) findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        //setup swipe refresh
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swiperRefreshDeviceList);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                startNodeDiscovery();
            }
        });

        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mSwipeLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_node_list, menu);

        // mManager is checked because the menu can be built before it is set; one of the two scan
        // items is shown, depending on whether a scan is running.
        boolean isDiscovering = (mManager != null) && mManager.isDiscovering();
        menu.findItem(R.id.menu_stop_scan).setVisible(isDiscovering);
        menu.findItem(R.id.menu_start_scan).setVisible(!isDiscovering);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_val;
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_start_scan) {
            // Clears the manager's known nodes as well as the adapter, so the new scan repopulates
            // the list from scratch.
            mManager.resetDiscovery();
            mAdapter.clear();
            startNodeDiscovery();
            ret_val = true;
        } else if (id == R.id.menu_stop_scan) {
            stopNodeDiscovery();
            ret_val = true;
        } else if (id == R.id.action_clear_list) {
            mManager.resetDiscovery();
            mAdapter.clear();
            ret_val = true;
        } else {
            ret_val = super.onOptionsItemSelected(item);
        }

        return ret_val;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the Bluetooth prompt or the OTA screen redraws every row, since node
        // states may have changed meanwhile.
        mAdapter.notifyDataSetInvalidated();

    }

    /**
     * Attached by onItemClick to each node the user connects. When the node reaches Connected it
     * logs every service and characteristic, then opens the DFU screen or disconnects. Every state
     * change refreshes the row on the UI thread.
     */
    private final NodeBase.NodeStateListener nodeListener = new NodeBase.NodeStateListener() {
        @Override
        public void onStateChange(final NodeBase nodeBase, NodeBase.State newState, NodeBase.State prevState) {
            Log.d(TAG, nodeBase.getFriendlyName() + " " + nodeBase.getTag() + " new state=" + newState.toString() + " old state=" + prevState.toString());
            //at this point the connection is ready
            if (newState==NodeBase.State.Connected) {
                List<BluetoothGattService> services= nodeBase.getServices();
                for(BluetoothGattService s:services){
                    Log.d(TAG,"Service: "+s.getUuid().toString());
                    List<BluetoothGattCharacteristic> characteristics= s.getCharacteristics();
                    for (BluetoothGattCharacteristic ch:characteristics )
                        Log.d(TAG,"------->Characteristics: "+ch.getUuid().toString());
                }
                if(DFU_OTAService.isServiceAvailable((Node)nodeBase)) {
                    // Started with OTA_RETURN_CODE so that onActivityResult redraws the list when
                    // the update screen closes.
                    startActivityForResult(DFU_OTA_Activity.getStartIntent(mActivityLocal, nodeBase, null), OTA_RETURN_CODE);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Notify.message(mActivityLocal, "OTA Not available!!!!");
                            // Done on the UI thread together with the toast; the resulting
                            // Disconnected state reaches this listener again and refreshes the
                            // row.
                            nodeBase.disconnect();
                        }
                    });
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mNodeBase = mAdapter.getItem(position);
        String nodeTag = mNodeBase.getTag();
        Log.d(TAG,"Item clicked  -->" + nodeTag);

        // Tapping a connected node disconnects it, and a tap on any other node starts a
        // connection.
        if(mNodeBase.isConnected())
            mNodeBase.disconnect();
        else{
            mNodeBase.addNodeStateListener(nodeListener);
            mNodeBase.connect(mActivityLocal, true);
        }
    }

    //start the node discovery feature of the manager
    private void startNodeDiscovery() {
        // Shows the spinner and rebuilds the menu so the stop item replaces the start item for as
        // long as the scan runs.
        setRefreshing(mSwipeLayout,true);
        startNodeDiscovery(SCAN_TIME_MS);
        mActivityLocal.invalidateOptionsMenu();
    }

    @Override
    public void stopNodeDiscovery(){
        super.stopNodeDiscovery();
        mActivityLocal.invalidateOptionsMenu();
        setRefreshing(mSwipeLayout,false);
    }

    /**
     * Posting through the view queue lets this be called from any thread; the spinner changes when
     * the layout next runs its queue.
     */
    public static void setRefreshing(final SwipeRefreshLayout swipeRefreshLayout, final boolean isRefreshing)
    {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run()
            {
                swipeRefreshLayout.setRefreshing(isRefreshing);
            }
        });
    }


}
