/*
 * Lists Bluetooth LE nodes, lets the user connect one or more of them, pick a firmware image, and
 * upgrade them over the air. onCreate reads optional intent extras naming a target node and
 * firmware, and fills the list from the shared Manager; onStart registers the listeners and starts
 * a scan, and the discovery listener connects to the target tag when it appears. NodeStateListener
 * accepts only nodes exposing the OTA service and retries a lost target a bounded number of times.
 * startStopProgramming hands a single node to DFU_OTA_Activity, or runs one DFU_OTAService per
 * connected node from here, all sharing the image held in mFileSel. Progress and state callbacks
 * funnel into refreshAdapter, which coalesces redraws.
 */
package com.st.STBlueDFU;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.st.BLE.Manager;
import com.st.BLE.ManagerBase;
import com.st.BLE.Node;
import com.st.BLE.NodeBase;
import com.st.DFU_OTA.DFU_OTAService;
import com.st.DFU_OTA.DFU_OTA_Exception;

import java.util.List;

/**
 * Both a tap and a long press on a list row do the same thing: they toggle that node's connection.
 */
public class MultiOtaNodeListActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The request codes let onActivityResult tell the Bluetooth-enable prompt apart from a return
     * from the single-node OTA screen.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int OTA_RETURN_CODE = 2;
    /**
     * Scan duration in milliseconds passed to Manager.startDiscovery; when the scan ends,
     * onDiscoveryChange(false) stops the spinner.
     */
    private static final int SCAN_TIME_MS = 5000;
    private static final String TAG = MultiOtaNodeListActivity.class.getCanonicalName();
    /**
     * Remaining reconnection attempts for the node requested by intent. It is static, so the count
     * is shared by every instance of this activity. It is reset to 5 on a successful connection
     * and when the attempts run out.
     */
    private static int mTentative = 5;

    /**
     * Extra keys read in onCreate; the name and firmware-version extras are only logged.
     */
    public static final String OTA_NODE_TAG = "OTA_NODE_TAG";
    public static final String OTA_NODE_NAME = "OTA_NODE_NAME";
    public static final String OTA_NODE_TYPE = "OTA_NODE_TYPE";
    public static final String OTA_NODE_FW_VER = "OTA_NODE_FW_VER";
    public static final String OTA_NODE_COMPATIBLE_FW_VER = "OTA_NODE_COMPATIBLE_FW_VER";
    public static final String OTA_UPGRADE_ACTION = "com.st.STBlueDFU.OTA_UPGRADE";


    private Manager mManager;
    private NodeOtaArrayAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private Activity mActivityLocal;
    /**
     * Stays null until the user picks or auto-loads a file. Multi-node uploads read the address
     * and data from its image when each node reports its parameters, so replacing it mid-run
     * changes what later nodes receive.
     */
    private FileSelection mFileSel;
    private TextView txtFileName;
    private TextView txtStartAddress;
    private ProgressBar progBarLoadFile;
    private ImageView imgMultiSeg;
    /**
     * Makes the list reset and the scan happen only on the first onStart; later restarts keep the
     * current list.
     */
    private Boolean mListAvailable = false;

    /**
     * Last node tapped, or the node handed to DFU_OTA_Activity. onActivityResult disconnects it
     * when that screen returns.
     */
    private NodeBase mNodeBase = null;
    /**
     * A 500 ms one-shot timer that restarts itself in onFinish, so it forms a loop. The loop runs
     * from onResume until onStop cancels it and polls NodeSupport of every connected node.
     */
    private final CountDownTimer mRefreshViewTimer = new CountDownTimer(500, 500) {

        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            for (NodeBase node : mAdapter.getConnectedItems())
                NodeSupport.get(node).refresh();
            refreshAdapter();
            // Restarting here keeps the refresh cycle going; cancel() in onStop is the only thing
            // that breaks it.
            mRefreshViewTimer.start();
        }
    };

    private ImageView imgStartStopProgramm; // START STOP



    /**
     * Forwards Manager discovery events to the UI; it is added in onStart and removed in onStop.
     */
    private final ManagerBase.ManagerListener mUpdateDiscoverGui =
            new ManagerBase.ManagerListener() {

                @Override
                public void onDiscoveryChange(ManagerBase m, boolean enabled) {
                    Log.d(TAG, "onDiscoveryChange " + enabled);
                    // Only the end of a scan is handled, so the menu and spinner reflect that
                    // discovery stopped, whether it timed out or was stopped.
                    if (!enabled) {
                        mActivityLocal.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopNodeDiscovery();
                            }
                        });
                    }
                }

                @Override
                public void onNodeDiscovered(ManagerBase m, final NodeBase node) {
                    Log.d(TAG, "onNodeDiscovered " + node.getTag());
                    mActivityLocal.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Auto-connect applies only when the activity was launched with a
                            // target tag. Discovery is stopped before connecting; other nodes that
                            // show up are just listed by the adapter.
                            if (nodeTagToConnect != null)
                                if (node.getTag().equals(nodeTagToConnect)) {
                                    stopNodeDiscovery();
                                    Log.d(TAG, "Connecting " + nodeTagToConnect);
                                    connectDisconnectDevice(node);
                                }
                        }
                    });
                }
            };

    /**
     * Target node tag from the intent. It is cleared once the node connects with OTA support, or
     * when the retries in NodeStateListener run out.
     */
    private String nodeTagToConnect = null;
    /**
     * nodeType and fwToLoad are consumed once in onStart and then nulled.
     */
    String nodeType = null;
    String fwToLoad = null;

    /**
     * CLEAR_TOP together with SINGLE_TOP brings back an existing instance of this activity instead
     * of stacking a new one.
     */
    public static Intent newInstance(Activity a){
        Intent i = new Intent(a,MultiOtaNodeListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    @Override
    protected void onResume() {
        super.onResume();


        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context
                .BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();

        // Without an adapter nothing is requested. If Bluetooth is off, scanning is stopped and
        // the user is asked to enable it; the answer arrives in onActivityResult with
        // REQUEST_ENABLE_BT.
        if (btAdapter != null) {
            if (!btAdapter.isEnabled()) {
                stopNodeDiscovery();
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        // Paired with cancel() in onStop, so polling runs only while the activity is in the
        // foreground.
        mRefreshViewTimer.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // These registrations are undone in onStop; each visible period therefore has exactly one
        // registration of each listener.
        mManager.addListener(mUpdateDiscoverGui);
        mManager.addListener(mAdapter);
        if (mListAvailable == false) {
            resetNodeList(true);
            mListAvailable = true;
        }
        // Auto-load happens only for STEVAL_WESU1 nodes. For example, fwToLoad "3.2" loads the
        // embedded file "WESU_DEMO_3.2.bin" without showing a picker. Both fields are nulled even
        // for other node types, so a later onStart does not reload.
        if (nodeType != null && fwToLoad != null) {
            if (nodeType.equals("STEVAL_WESU1")) {
                selectFileToUpload(true, null, "WESU_DEMO_" + fwToLoad + ".bin");
            }
            nodeType = null;
            fwToLoad = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While hidden, the refresh loop and scanning stop and listeners are detached, so no
        // callbacks touch this activity's views.
        mRefreshViewTimer.cancel();
        if (mManager.isDiscovering())
            mManager.stopDiscovery();
        mManager.removeListener(mUpdateDiscoverGui);
        mManager.removeListener(mAdapter);
    }

    @Override
    public void onBackPressed() {
        // Connected nodes are dropped and discovery is reset before leaving, since the Manager is
        // shared and would otherwise keep them.
        disconnectAll();
        mManager.resetDiscovery();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        disconnectAll();
        mManager.resetDiscovery();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_node_list, menu);

        Boolean discovering;
        // Exactly one of the start and stop scan items is shown. invalidateOptionsMenu elsewhere
        // re-runs this method after the scan state changes.
        if (mManager != null && mManager.isDiscovering())
            discovering = true;
        else
            discovering = false;

        (menu.findItem(R.id.menu_stop_scan)).setVisible(discovering);
        (menu.findItem(R.id.menu_start_scan)).setVisible(!discovering);
        return true;
    }

    /**
     * Clears the Manager's discovery state, then refills the adapter with whatever nodes the
     * Manager still reports, optionally starting a new scan.
     */
    private void resetNodeList(boolean startDiscovery) {
        mManager.resetDiscovery();
        mAdapter.clear();
        mAdapter.addAll(mManager.getNodes());
        if (startDiscovery)
            startNodeDiscovery();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_start_scan) {
            resetNodeList(true);
        } else if (id == R.id.menu_stop_scan) {
            stopNodeDiscovery();
        } else if (id == R.id.action_clear_list) {
            // Clear list resets without rescanning; the two file entries differ only in choosing
            // from storage or from embedded images.
            resetNodeList(false);
        } else if (id == R.id.menu_select_file_folder) {
            selectFileToUpload(false);

        } else if (id == R.id.menu_select_file_embedded) {
            selectFileToUpload(true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_node_list_multi_ota);


        // Each extra is null when absent, and null disables auto-connect or auto-load.
        nodeTagToConnect = getIntent().getStringExtra(OTA_NODE_TAG);
        nodeType = getIntent().getStringExtra(OTA_NODE_TYPE);
        fwToLoad = getIntent().getStringExtra(OTA_NODE_COMPATIBLE_FW_VER);

        Log.d(TAG, "Ext NodeName " + getIntent().getStringExtra(OTA_NODE_NAME));
        Log.d(TAG, "Ext NodeTAG " + nodeTagToConnect);
        Log.d(TAG, "Ext NodeType " + nodeType);
        Log.d(TAG, "Ext NodeFWVer " + getIntent().getStringExtra(OTA_NODE_FW_VER));
        Log.d(TAG, "Ext NodeCompatibleFWVer " + fwToLoad);

        mActivityLocal = this;

        mManager = Manager.getSharedInstance();
        mAdapter = new NodeOtaArrayAdapter(mActivityLocal);

        mAdapter.addAll(mManager.getNodes());

        AbsListView listView = (AbsListView) findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swiperRefreshDeviceList);
        // Swipe-to-refresh does a full reset followed by a new scan.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetNodeList(true);
            }
        });
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mSwipeLayout.setSize(SwipeRefreshLayout.DEFAULT);


        txtFileName = (TextView) findViewById(R.id.txtFileName);
        txtStartAddress = (TextView) findViewById(R.id.txtAddress);
        imgMultiSeg = (ImageView) findViewById(R.id.imageViewRefreshSegments);
        imgStartStopProgramm = (ImageView) findViewById(R.id.imageStartProgramm);
        progBarLoadFile = (ProgressBar) findViewById(R.id.progressBar2);

        // This does nothing until an image is loaded. A fixed-address multi-segment file opens its
        // segment list; any other file opens the manual start-address dialog.
        imgMultiSeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFileSel != null && mFileSel.getImage() != null) {
                    if (mFileSel.isAddressFixed() == true && mFileSel.isMultiSegments() == true)
                        mFileSel.showAllSegmentsInHEXFile(v);
                    else
                        setStartAddress();
                }
            }
        });

        imgStartStopProgramm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // invert state
                startStopProgramming(!mAdapter.isProgramming());
            }
        });
    }

    /**
     * Asks for a hex start address and stores it in the loaded image. The field is prefilled with
     * the current address, or with 8020000 when the label shows "default".
     */
    private void setStartAddress() {

        final EditText input = new EditText(this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        input.setLayoutParams(lp);
        if (!txtStartAddress.getText().toString().equals("default"))
            input.setText(txtStartAddress.getText().toString());
        else
            input.setText("8020000");


        new AlertDialog.Builder(this)
                .setTitle("Set device start flash address(hex)")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // -1 is the sentinel for "no explicit address", matching what is written
                        // back below.
                        long addressSelected = -1;

                        String str;
                        try {
                            str = input.getText().toString();
                            // Parses base 16, so "8020000" gives 0x8020000 = 134348800. Non-hex
                            // text throws, and a negative result such as "-10" → -16 blanks str.
                            // Either way the address falls back to -1 and "default".
                            addressSelected = Long.parseLong(str, 16);
                            if (addressSelected < 0) str = "";
                        } catch (Exception e) {
                            str = "";
                        }

                        // Reset first, then overwrite only when parsing produced a usable value.
                        txtStartAddress.setText("default");
                        mFileSel.getImage().address = -1;
                        if (!str.isEmpty()) {
                            mFileSel.getImage().address = (int) addressSelected;
                            txtStartAddress.setText(str.toUpperCase());
                        }
                    }


                })

                .setView(input)
                .show();

    }

    /**
     * Interactive selection: no path or filename, so the picker is shown.
     */
    private void selectFileToUpload(boolean embedded) {
        selectFileToUpload(embedded, null, null);
    }

    /**
     * Refused while any node is programming. Each call builds a new FileSelection, replacing the
     * previous image and its listener.
     */
    private void selectFileToUpload(boolean embedded, String path, String filename) {
        if (mAdapter.isProgramming() == false) {

            mFileSel = new FileSelection(this, embedded);
            // Each callback moves its view updates onto the UI thread through runOnUiThread.
            mFileSel.setFileSelectionListener(new FileSelection.FileSelectionListener() {
                @Override
                public void onLoadingFile() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progBarLoadFile.setVisibility(View.VISIBLE);
                            imgMultiSeg.setVisibility(View.INVISIBLE);
                            txtFileName.setText("Loading... " + mFileSel.getSelectedFileName());
                        }
                    });
                }

                @Override
                public void onSelectedSegmentAddress(final int idx, final int address) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The address label follows the segment choice only when the file
                            // fixes the address; otherwise the manual value stays.
                            if (mFileSel.isAddressFixed() == true)
                                txtStartAddress.setText(Long.toHexString(address).toUpperCase());
                        }
                    });
                }

                @Override
                public void onFileLoaded(final boolean multiSegments, final boolean success,
                                         final String messageToToast) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progBarLoadFile.setVisibility(View.INVISIBLE);
                            imgMultiSeg.setVisibility(View.VISIBLE);


                            // On success the label shows name and size, for example "app.bin
                            // (65536 bytes)".
                            if (success)
                                txtFileName.setText(mFileSel.getSelectedFileName() + " (" + mFileSel
                                        .getImage().data.length + " bytes)");


                            // A non-empty message is shown and also clears the file label, even
                            // after a successful load. messageToToast is dereferenced, so it must
                            // not be null.
                            if (!messageToToast.isEmpty()) {
                                Notify.message(MultiOtaNodeListActivity.this, messageToToast);
                                txtFileName.setText("");
                            }
                        }
                    });
                }
            });
            // A given filename loads directly, which is the auto-load path from onStart; otherwise
            // the user picks a file.
            if (filename != null)
                mFileSel.loadFwFile(path, filename);
            else
                mFileSel.selectFile();
        } else
            Notify.message(this, "Programming on going");

    }

    /**
     * start=true begins an upgrade, start=false stops every connected node. Starting needs a
     * loaded file and at least one connected node.
     */
    private void startStopProgramming(Boolean start) {
        final List<NodeBase> connected = mAdapter.getConnectedItems();
        if (start) {
            if (mFileSel != null) {
                // Several nodes are upgraded in this activity after a confirmation. A single node
                // goes to DFU_OTA_Activity, and none gives a message.
                if (connected.size() > 1) {
                    new AlertDialog.Builder(this)
                            .setTitle("Upgrade devices firmware")
                            .setMessage("Are you sure to erase and upgrade the firmware for the " +
                                    connected.size() + " selected devices?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, new DialogInterface
                                    .OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    imgStartStopProgramm
                                            .setImageResource(R.mipmap.ic_upgrade_stop_device_white);
                                    // Uploads are staggered 300 ms apart: the first node starts at
                                    // 300 ms and the third at 900 ms. A node that disconnected
                                    // before OK is skipped but still uses up its slot.
                                    int i = 0;
                                    for (final NodeBase n : connected) {
                                        i++;
                                        if (n.isConnected())
                                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    uploadFWNode(n);
                                                    refreshAdapter();
                                                }
                                            }, i * 300);
                                    }
                                }

                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface
                                    .OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //canceled
                                }
                            }).show();
                } else if (connected.size() == 1) {
                    mNodeBase = connected.get(0);
                    // The result comes back as OTA_RETURN_CODE, where mNodeBase is disconnected
                    // and the list rescanned.
                    startActivityForResult(DFU_OTA_Activity.getStartIntent(mActivityLocal, mNodeBase,
                            mFileSel), OTA_RETURN_CODE);
                } else
                    Notify.message(this, "Select 1 or more device to upgrade");
            } else
                Notify.message(this, "Select file to upload");

        } else { // disconnect all
            // Stopping disconnects every connected node, whether or not it was programming.
            for (NodeBase n : connected) {
                stopProgrammingAndDisconnect(n);
            }
        }
        refreshAdapter();

    }

    /**
     * Disconnects only the nodes the adapter reports as connected; it does not stop OTA services
     * first.
     */
    private void disconnectAll() {
        for (NodeBase n : mAdapter.getConnectedItems()) {
            n.disconnect();
        }
    }

    /**
     * Stops the node's OTA transfer if it has one, then disconnects. Both null checks let this run
     * on nodes that never started an upgrade.
     */
    private void stopProgrammingAndDisconnect(NodeBase n) {
        final NodeSupport ns = NodeSupport.get(n);

        if (ns != null && ns.getOtaService() != null) {
            ns.getOtaService().stopProgramming();
        }
        n.disconnect();
    }

    /**
     * Gives the node a new DFU_OTAService whose listener drives the upgrade. The service reports
     * parameters, then progress, and may report an error; the node is cast to Node, so it must be
     * that subclass.
     */
    private void uploadFWNode(NodeBase nodeBase) {
        NodeSupport.get(nodeBase).setOtaService(new DFU_OTAService((Node) nodeBase, new DFU_OTAService
                .DFU_OTA_ProgressListener() {
            @Override
            public void onChangeProgress(NodeBase node, double progressFraction) {
                NodeSupport ns = NodeSupport.get(node);
                ns.updateProgressInfo(progressFraction);
                // Reaching UPGRADED disconnects the node, which ends that node's session.
                if (ns.getOtaService().getOTA_State() == DFU_OTAService.OTA_State.UPGRADED)
                    stopProgrammingAndDisconnect(node);
                refreshAdapter();
            }

            @Override
            public void onParameterRead(NodeBase node) {
                NodeSupport ns = NodeSupport.get(node);
                ns.resetProgressInfo();
                DFU_OTAService otaService = ns.getOtaService();
                try {
                    // The image address and data are read now, at parameter time. An address of -1
                    // means the "default" choice from setStartAddress.
                    otaService.deviceUpdate(mFileSel.getImage().address, mFileSel.getImage().data, false, true);
                } catch (DFU_OTA_Exception e) {
                    // A rejected update is shown on the node's row and the node is disconnected,
                    // so it does not stay counted as programming.
                    ns.setProgressStatus("Device Upgrade failed!");
                    stopProgrammingAndDisconnect(node);
                }
                refreshAdapter();
            }

            @Override
            public void onFlashingError(NodeBase node, DFU_OTAService.FlashErrorCode err) {
                NodeSupport ns = NodeSupport.get(node);
                // Flash errors show their code on the row and end that node's session like a
                // failure.
                ns.setProgressStatus("Error " + err.toString());
                stopProgrammingAndDisconnect(node);
                refreshAdapter();
            }
        }));
    }


    /**
     * True while a redraw is queued. It is read and written only inside
     * synchronized(hRefreshView), so callers on any thread see a consistent value.
     */
    private boolean mRefreshView = false;
    /**
     * Runs on the main looper 100 ms after the first request. It clears the flag and redraws the
     * list and menu on the UI thread, which lets later requests queue a new redraw.
     */
    private Runnable hRefreshView = new Runnable() {
        @Override
        public void run() {
            synchronized (hRefreshView) {
                if (mRefreshView) {
                    MultiOtaNodeListActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            synchronized (hRefreshView) {
                                mRefreshView = false;
                                mAdapter.notifyDataSetChanged();
                                mActivityLocal.invalidateOptionsMenu();
                            }

                        }
                    });
                }
            }
        }
    };

    /**
     * Coalesces refresh requests. Only the first call while none is pending posts hRefreshView, so
     * five progress callbacks within 100 ms produce one notifyDataSetChanged.
     */
    private void refreshAdapter() {
        synchronized (hRefreshView) {
            if (mRefreshView == false) {
                mRefreshView = true;
                new Handler(getMainLooper()).postDelayed(hRefreshView, 100);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Refusing to enable Bluetooth closes the activity; accepting starts a scan.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
                return;
            } else {
                startNodeDiscovery();
            }
        }
        // When the single-node OTA screen returns, with any result, that node is disconnected and
        // the list rescanned.
        if (requestCode == OTA_RETURN_CODE) {
            if (mNodeBase != null)
                mNodeBase.disconnect();
            resetNodeList(true);
        }
        refreshAdapter();
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        mNodeBase = mAdapter.getItem(position);
        String nodeTag = mNodeBase.getTag();
        Log.d(TAG, "Item clicked  -->" + nodeTag);
        connectDisconnectDevice(mNodeBase);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long l) {
        mNodeBase = mAdapter.getItem(position);
        connectDisconnectDevice(mNodeBase);
        return true;
    }

    /**
     * Ignored while programming so a transfer is not cut. A new NodeStateListener is added per
     * connect attempt and cleared when the node returns to Idle.
     */
    private void connectDisconnectDevice(NodeBase node) {
        if (mAdapter.isProgramming() == false) {
            if (node != null) {
                if (node.isConnected()) {
                    node.disconnect();
                } else {
                    node.addNodeStateListener(new NodeStateListener());
                    node.connect(mActivityLocal, true);
                }
            }
        }
        refreshAdapter();
    }

    /**
     * Stores the flag in NodeSupport and rewrites the subtitle from the adapter's count, for
     * example "✓ 2 Nodes Connected" or "None Connected".
     */
    private void setNodeSelection(NodeBase node, Boolean sel) {
        NodeSupport.get(node).setSelected(sel);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar aB = getSupportActionBar();
                aB.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_TITLE);
                if (mAdapter.getSelectedItems() > 0)
                    aB.setSubtitle("\u2713 " + mAdapter.getSelectedItems() + " Nodes " +
                            "Connected");
                else
                    aB.setSubtitle("None Connected");
            }
        });
    }


    /**
     * Shows connections, drops nodes without the OTA service, and retries the requested node.
     */
    private class NodeStateListener implements NodeBase.NodeStateListener {
        @Override
        public void onStateChange(final NodeBase node, NodeBase.State newState, NodeBase.State
                prevState) {
            Log.d(TAG, "" + node.getFriendlyName() + " " + node.getTag() + " new state=" + newState.toString() + " old state=" + prevState.toString());
            NodeSupport ns = NodeSupport.get(node);
            // Every transition first deselects the node; only a connection with OTA support
            // selects it again.
            setNodeSelection(node, false);


            if (newState == NodeBase.State.Connected) {
                // Nodes without the OTA service are disconnected right after connecting, so they
                // never count toward an upgrade.
                if (DFU_OTAService.isServiceAvailable((Node) node)) {
                    Log.d(TAG, "Connected - " + node.getFriendlyName());

                    setNodeSelection(node, true);
                    ns.setProgressStatus("Connected");
                    // The target has been reached: retries stop, the counter is restored, and the
                    // list is refreshed without a new scan.
                    if (nodeTagToConnect != null) {
                        nodeTagToConnect = null;
                        mTentative = 5;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetNodeList(false);
                            }
                        });
                    }
                } else {
                    ns.setProgressStatus("OTA Not available!");
                    node.disconnect();
                    Log.d(TAG, "Disconnecting - " + node.getFriendlyName());
                }
            }
            // Idle removes all state listeners, so the next connect starts with only the one it
            // adds.
            if (newState == NodeBase.State.Idle)
                node.clearNodeStateListener();

            // With no node connected, the button shows the start icon again.
            if (mAdapter.getConnectedItemsSize() == 0)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        imgStartStopProgramm
                                .setImageResource(R.mipmap.ic_upgrade_device_white);
                    }
                });

            // Each Idle or Lost while a target is pending triggers a rescan and uses up one
            // attempt. Starting from 5, the fifth failure clears the target and restores the
            // counter. The check runs here, but the decrement happens later on the UI thread.
            if (nodeTagToConnect != null && mTentative > 0) {// retry the connection to the requested node
                if ((newState == NodeBase.State.Idle) || (newState == NodeBase.State.Lost)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "IDLE+LOST - " + node.getFriendlyName() + " Tentative = " + mTentative);
                            resetNodeList(true);
                            mTentative--;
                            if (mTentative == 0) {
                                nodeTagToConnect = null;
                                mTentative = 5;
                            }
                        }
                    });
                }

            }

            refreshAdapter();
        }

    }


    /**
     * Shows the spinner, lists already-known nodes, then starts a timed scan and refreshes the
     * menu.
     */
    private void startNodeDiscovery() {
        setRefreshing(mSwipeLayout, true);
        mAdapter.addAll(mManager.getNodes());
        mManager.startDiscovery(SCAN_TIME_MS);
        mActivityLocal.invalidateOptionsMenu();
    }

    /**
     * Undoes startNodeDiscovery in reverse: it stops the scan, then updates the menu and spinner.
     */
    private void stopNodeDiscovery() {
        mManager.stopDiscovery();
        mActivityLocal.invalidateOptionsMenu();
        setRefreshing(mSwipeLayout, false);
    }

    /**
     * Posts to the view's queue so the spinner change runs on the UI thread, whichever thread
     * calls this.
     */
    public static void setRefreshing(final SwipeRefreshLayout swipeRefreshLayout,
                                     final boolean isRefreshing) {
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(isRefreshing);
            }
        });
    }
}
