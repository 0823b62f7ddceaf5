package com.st.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class NodeBase {
    private final static String TAG = NodeBase.class.getCanonicalName();

    //BLE Characteristics used to configure  the device options
    private BluetoothGattCharacteristic mInitialization = null;
    //Delay of time used if the command queue is full
    private static final long RETRY_COMMAND_DELAY_MS = 100;
    /**
     * How long an Idle node may go without an isAlive call before it is marked Lost.
     */
    private static long NODE_LOST_TIMEOUT_MS = 2000; 
    
    private Object mExtraData;
    
    private Context mContext;
    /**
     * Rechecks the state because connect() may run between posting and execution. Only
     * disconnect() is called here; close happens in onConnectionStateChange on STATE_DISCONNECTED.
     */
    private Runnable mDisconnectTask = new Runnable() {
        @Override
        public void run() {
            if (mState == State.Disconnecting)
                mConnection.disconnect();
        }
    };
    /**
     * Bound to the main looper of the context given to connect(); null until the first connect().
     */
    private Handler mBleThread;
    private Runnable mUpdateRssiTask = new Runnable() {
        @Override
        public void run() {
            BluetoothGatt connection = mConnection;
            if (connection != null)
                connection.readRemoteRssi();
        }
    };
	/**
	 * Handler on a private looper thread created in initHandler. It is assigned asynchronously, so
	 * it can be null just after construction; callers check for that.
	 */
	private Handler mHandler;
	private BleAdvertiseParser mAdvertise;

    /**
     * Retries every 100 ms while discoverServices returns false, and stops once the connection has
     * been dropped.
     */
    private Runnable mScanServicesTask = new Runnable() {
        @Override
        public void run() {
            BluetoothGatt connection = mConnection;
            if(connection!=null && !connection.discoverServices())
                mBleThread.postDelayed(this,RETRY_COMMAND_DELAY_MS);
        }
    };
    /**
     * The cache refresh runs at most once per object: on the first connectGatt that returns
     * non-null while resetCache is set.
     */
    private boolean mIsFirstConnection = true;
    private boolean mResetCache  = false;
    /**
     * autoConnect is false, so this is a direct connection attempt; the task retries every 100 ms
     * while connectGatt returns null.
     */
    private Runnable mConnectionTask = new Runnable() {
        @Override
        public void run() {
            // connect to the desired Gatt Server, releasing a previous client first
            if (mConnection != null)
                mConnection.close();
            mConnection = mDevice.connectGatt(mContext, false, new GattNodeConnection());
            if (mConnection == null) {
                mBleThread.postDelayed(this, RETRY_COMMAND_DELAY_MS);
            } else {
                //If the connection was successful check if we should reset 
                //the bluetooth device cache (true only on the first connection
                //and if the connection asked us to reset it)
                if(mIsFirstConnection && mResetCache){
                    refreshDeviceCache(mConnection);
                    mIsFirstConnection = false;
                }
            }
        }
    };
    /**
     * Figure out why Android doesn't provide a way to avoid/clear the
     * cache by itself...
     * @param gatt
     * Gatt connection to refresh the cache
     * @return
     * True if the cache is successfully refreshed
     */
    private static boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                boolean refreshed = ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
                Log.d(TAG, "Refreshing Device Cache...");
                return refreshed;
            }
        } catch (Exception e) {
            Log.e(TAG,"An exception occurred while refreshing device cache.");
        }
        return false;
    }

    /**
     * Internal listener added in the constructor, after the Init to Idle change, so it never sees
     * that transition. clearNodeStateListener keeps it.
     */
    private NodeStateListener mNotifyCommandChange = new NodeStateListener() {
        @Override
        public void onStateChange(NodeBase node, State newState, State previousState) {
            if(newState == State.Connected && mInitialization != null) {
                //every time a connection happen notify to the device
                //the Initialization characteristic (usually used by the firmware
                //to differentiate application from bootloaded)
                mConnection.setCharacteristicNotification(mInitialization, true);
                BluetoothGattDescriptor descriptor =  mInitialization.getDescriptor(NodeDefines.Characteristics.CLIENT_CONFIG);
                if (descriptor != null) {
                     descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                     enqueueWriteDesc(descriptor);
                }

            }
            // error during the connection, close connection if needed
            if( (previousState == State.Connecting || previousState == State.Connected || previousState == State.Disconnecting) && newState == State.Dead){
                Log.e(TAG,"Error connecting to the node:"+ node.getName());
                if(mConnection!=null){
                    mConnection.close();
                    mConnection = null;
                }
                dropPendingDescriptorWrites();
            }
            // The receiver was registered on the application context, so it is unregistered there.
            // Nulling it lets the next connect() register a fresh one.
            if((newState == State.Dead|| newState == State.Disconnecting) && mBoundStateChange!=null){
                //the disconnection or the dis-workflow (but not in the simple IDLE --> LOST) can remove the
                //bounding information, so clear the listener
                mContext.getApplicationContext().unregisterReceiver(mBoundStateChange);
                mBoundStateChange = null;
            }
        }
    };


    /**
     * The bluetooth descriptor can be write immediately after calls subscribe/unsubscribe feature or
     * onCharacteristicChanged callback (to ACK the receive of the packets).
     * If we call 2 consecutive calls the second will fail (do to the fact that an unknown amount of time is
     * needed to perform the write on the dongle side).
     * This list register all the pending writes request, in this way we can send the new one only when the
     * previous one is finished.
     */
    private final Queue<BluetoothGattDescriptor> mWriteDescQueue = new LinkedList<>();
    
    private BluetoothDevice mDevice;
    private Date mLastRssiUpdate;
    private int mRssi;
    private State mState = State.Init;
    private boolean mUserAskToDisconnect;
    private final CopyOnWriteArrayList<NodeStateListener> mStatusListener = new CopyOnWriteArrayList<NodeStateListener>();
    private final CopyOnWriteArrayList<BleConnectionParamUpdateListener> mBleConnectionListeners = new CopyOnWriteArrayList<BleConnectionParamUpdateListener>();
    /** Connection to the dongle, when some problems happen the connection was close and set to null */
    protected BluetoothGatt mConnection;

    /**
     * Only Idle becomes Lost; in every other state the timeout has no effect. updateRssi moves
     * Lost back to Idle.
     */
    private Runnable mSetNodeLost = new Runnable() {
        @Override
        public void run() {
            if(mState == State.Idle){
                updateNodeStatus(State.Lost);
            }
        }
    };

    private static boolean charCanBeRead(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ)!=0;
    }

    private static boolean charCanBeWrite(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties()
                & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
               )!=0;
    }

    private BroadcastReceiver mBoundStateChange = null;

    /**
     * updateRssi runs while the state is still Init, so it causes no state change. Both listener
     * lists are empty, so the Idle transition notifies nobody.
     */
    public NodeBase(BluetoothDevice device, int rssi, byte[] advertise)  throws InvalidBleAdvertiseFormat{
        mDevice = device;
        updateRssi(rssi);
        updateNodeStatus(State.Idle);
		mAdvertise = new BleAdvertiseParser(advertise);
		initHandler();


		addNodeStateListener(mNotifyCommandChange);

        Log.i(TAG,"NodeBase found name ["+getName()+"] tag ["+getTag()+"]");
    }

    /**
     * Callback called when the notification on the initialization characteristic is
     * updated.
     * After the firmware jump from the bootloader to the application an notification
     * on the initialization characteristic is send. This method need to parser the command
     *
     * @param characteristic
     * the characteristic updates
     */
    abstract protected void onCharNotify(BluetoothGattCharacteristic characteristic);

    /**
     * Callback called when the value of a characteristic is read.
     * This method need to parse the characteristic values
     *
     * @param characteristic
     * Characteristic which value was read
     * @param status
     * status of the read operation
     */
    abstract protected void onCharRead(BluetoothGattCharacteristic characteristic, int status);



    /**
     * Callback called when the value of a characteristic is write.
     * This method need to parse the characteristic values
     *
     * @param characteristic
     * Characteristic which will be wrote
     * @param status
     * status of the write operation
     */
    abstract protected void onCharWrite(BluetoothGattCharacteristic characteristic, int status);

    /**
     * Any RSSI, whether from a scan or a read, revives a Lost node to Idle. Listeners run on the
     * caller's thread.
     */
    protected void updateRssi(int rssi) {
        mRssi = rssi;
        mLastRssiUpdate = new Date();
        if(mState == State.Lost)
            updateNodeStatus(State.Idle);

		for (BleConnectionParamUpdateListener listener : mBleConnectionListeners)
			listener.onRSSIChanged(this, rssi);
    }

    /**
     * No transition is validated and same-state updates are still notified; the bond receiver
     * relies on this to re-emit Connected. Listeners iterate over a snapshot, so adding or
     * removing one during notification affects only later calls.
     */
    protected void updateNodeStatus(State newStatus) {
       State old = mState;
       mState = newStatus;
        for (NodeStateListener listener: mStatusListener)
            listener.onStateChange(this,newStatus,old);
    }

    private void initHandler() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                mHandler.postDelayed(mSetNodeLost, NODE_LOST_TIMEOUT_MS);
                Looper.loop();
            }
        }).start();
    }

    /**
     * @return the services discovered on the node, or null if there is no connection
     */
    public List<BluetoothGattService> getServices() {
        return mConnection != null ? mConnection.getServices() : null;
    }

    /**
     * Callback when the connection to the GattServer  is lost
     */
    private class GattNodeConnection extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "Node: " + getName() + " Status: " + status + " newState: " + newState + " boundState:" + mDevice.getBondState());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mBleThread.post(mScanServicesTask);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    //Disconnection's status event aren't entirely reliable,
                    //sometimes the disconnection event is repeated 2 o 3 times...
                    if(mConnection!=null){
                        mConnection.close(); //release the resources
                        mConnection = null;
                    }
                    dropPendingDescriptorWrites();
                    // A user-requested disconnect returns to Idle, where disconnect() has rearmed
                    // the lost timer. Any other drop becomes Unreachable, which the lost timer
                    // ignores.
                    if (mUserAskToDisconnect)
                        updateNodeStatus(State.Idle);
                    else
                        updateNodeStatus(State.Unreachable);

                }
            } else {
                // Dead is notified before the close below, so mNotifyCommandChange already closes
                // and nulls the connection when coming from Connecting, Connected or Disconnecting.
                // This block covers the other previous states.
                updateNodeStatus(State.Dead);
                if (mConnection != null) {
                    mConnection.close();
                    mConnection = null;
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                updateRssi(rssi);
            } else {
                Log.e(TAG, "Impossible retrieve the rssi value");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG,"onServicesDiscovered status:"+status+" boundState:"+mDevice.getBondState());
            // Only GATT_FAILURE counts as an error; every other status is treated as success.
            // Connected is emitted only from Connecting or Unreachable, so a repeated discovery
            // while Connected notifies nobody.
            if (status == BluetoothGatt.GATT_FAILURE) {
                Log.e(TAG, "onServicesDiscovered: Error discovering Service list");
                updateNodeStatus(State.Dead);
            } else {
                if ((mState == State.Connecting) || ((mState == State.Unreachable))) {

					updateNodeStatus(State.Connected);
				}
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharNotify(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharRead(characteristic,status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // On success the queue advances. A failure while BOND_BONDING is ignored and the
            // descriptor stays at the head of the queue. Any other failure moves the node to Dead,
            // which clears the queue when the previous state was Connecting, Connected or
            // Disconnecting.
            if(status == BluetoothGatt.GATT_SUCCESS)
                dequeueWriteDesc(descriptor);
            else {
                final int bondStatus = mDevice.getBondState();
                if(bondStatus != BluetoothDevice.BOND_BONDING){
                    Log.e(TAG,"onDescriptorWrite Error writing the descriptor: "+descriptor);
                    updateNodeStatus(State.Dead);
                }
            }
        }



        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "Characteristics Write " + status);
            onCharWrite(characteristic, status);
        }
    }

    /**
     * Always throws: a Context is needed for connectGatt and the bond receiver.
     */
    public void connect() {
        throw new UnsupportedOperationException("The method is not implemented, use Connect(Context) instead.");
    }


    public void connect(Context c){
        connect(c, false);
    }

    /**
     * The lost timer is cancelled first so it cannot turn the node Lost mid-connection. mContext
     * must be set before the task is posted because mConnectionTask uses it.
     */
    public void connect(Context c, boolean resetCache) {
        //clear any previously disconnection event
        if (mHandler != null)
            mHandler.removeCallbacks(mSetNodeLost);
        mUserAskToDisconnect = false;
        updateNodeStatus(State.Connecting);
        mBleThread = new Handler(c.getMainLooper());
        mContext = c;
        // Registered only while mBoundStateChange is null, so repeated connects do not add
        // receivers.
        setBoundListener(c.getApplicationContext());
        mResetCache = resetCache;
        mBleThread.post(mConnectionTask);
    }
    private void setBoundListener(final Context c) {
        if(mBoundStateChange== null) {
            mBoundStateChange = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG,intent.getAction());
                    final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    Log.d(TAG,"OnReceive change:"+bondState);
                    // A missing extra yields -1, which never matches. When this node's bonding
                    // completes while connected, listeners get Connected again.
                    if(bondState ==  BluetoothDevice.BOND_BONDED){
                        final BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        NodeBase n =Manager.getSharedInstance().getNodeWithTag(bd.getAddress());
                        if(n==NodeBase.this && mState == State.Connected){
                            updateNodeStatus(State.Connected);
                        }
                    }
                }
            };

            final IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            c.registerReceiver(mBoundStateChange, intentFilter);
        }
    }

    /**
     * Has no effect unless the state is Connected. The lost timer is rearmed after the wait, so an
     * Idle node without advertisements becomes Lost after 2000 ms.
     */
    public void disconnect() {
        if (isConnected()) {
            mUserAskToDisconnect = true;
            updateNodeStatus(State.Disconnecting);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    waitCompleteAllDescriptorWriteRequest(mDisconnectTask);
                    mHandler.postDelayed(mSetNodeLost, NODE_LOST_TIMEOUT_MS);
                }
            });
        }
    }

    String getTypeString() {
        return getType().toString();
    }

    Type getType() {
        return mAdvertise.getBoardType();
    }

	public boolean isConnected() {
		return mState == State.Connected;
	}
	public String getTag() {
		return mDevice.getAddress();
	}
	public Object getExtraData() {
		return mExtraData;
	}
	public void setExtraData(Object obj) {
		mExtraData = obj;
	}
	public State getState() {
		return mState;
	}

    public String getName(){
		return mDevice.getName();
	}

    public String getFriendlyName(){
        String strTagClean  = "NA";
         if((getTag() != null) && (getTag().length() > 0))
            strTagClean = getTag().replace(":","");
        return getName()+" @"+strTagClean.substring(strTagClean.length() - Math.min(6,strTagClean.length()),strTagClean.length());
    }


    /**
     * Null and duplicate listeners are ignored.
     */
    public void addNodeStateListener(NodeStateListener listener) {
        if (listener != null && !mStatusListener.contains(listener))
            mStatusListener.add(listener);
    }

    public void removeNodeStateListener(NodeStateListener listener) {
        mStatusListener.remove(listener);
    }

    public void clearNodeStateListener() {
        mStatusListener.retainAll(Collections.singleton(mNotifyCommandChange));
    }
    
    /**
     * The pending descriptor writes will never complete once the link is gone, so they are
     * dropped and a waiting disconnect is woken.
     */
    private void dropPendingDescriptorWrites(){
        synchronized (mWriteDescQueue) {
            mWriteDescQueue.clear();
            mWriteDescQueue.notifyAll();
        }
    }

    /**
     * Return only when all pending character write are complete
     * @param runWhenEmpty
     * Runnable to execute when all write are finished.
     * If no write request are pending the runnable is executed immediately
     */
    private void waitCompleteAllDescriptorWriteRequest(Runnable runWhenEmpty){
    	synchronized (mWriteDescQueue) {
    		while (!mWriteDescQueue.isEmpty()) {
    			try {
    				mWriteDescQueue.wait();
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
    		if (runWhenEmpty!=null)
    			mBleThread.post(runWhenEmpty);
    	}
    }

    /**
     * Enqueue a new descriptor write request.
     * If the list was empty send immediately
     * @param desc
     * Descriptor to write
     */
    private void enqueueWriteDesc(final BluetoothGattDescriptor desc){
    	synchronized (mWriteDescQueue) {
    		mWriteDescQueue.add(desc);
    		if(mWriteDescQueue.size() == 1){
                mBleThread.post(new Runnable() {
                    public void run() {
                        BluetoothGatt connection = mConnection;
                        if ((connection != null) && (isConnected() || mState == State.Disconnecting)) {
                            //the disconnection process wait the end of the write descriptor

                            if (!connection.writeDescriptor(desc)) {
                                mBleThread.postDelayed(this, RETRY_COMMAND_DELAY_MS);
                            }
                        }
                    }
                });
    		}
    	}
    }

    /**
     * Remove a descriptor from the pending queue.
     * The descriptor wrote is check only if in the list was not empty
     * pending write was send.
     * the check allow to avoid to send a lots pending request do to a not
     * correct sequence of descriptor notify.
     *
     * @param desc
     * Descriptor wrote
     */
    private void dequeueWriteDesc(final BluetoothGattDescriptor desc){
        synchronized (mWriteDescQueue) {
            mWriteDescQueue.remove(desc);
            //if there are more characteristics waiting for notify
            //write the next descriptor
            if(!mWriteDescQueue.isEmpty()){
                mBleThread.post(new Runnable() {
                    public void run() {
                        BluetoothGatt connection = mConnection;
                        if ((connection != null) && (isConnected() || mState == State.Disconnecting)) {
                            if (!connection.writeDescriptor(mWriteDescQueue.peek())) {
                                mBleThread.postDelayed(this, RETRY_COMMAND_DELAY_MS);
                            }
                        }
                    }
                });
            }else{
                //the queue can be empty in 2 cases
                //1- The pending request queue is really empty
                //2- on disconnection the disconnecting procedure sometime empty the queue
                //   an immediately disconnect the device. Did I told the disconnection events
                //   was not reliable?
                mWriteDescQueue.notifyAll();
            }
        }
    }

    /**
     *
     * Enable/disable the notify option for a specify characteristics
     * 
     * @param characteristic
     * characteristic to change
     * @param newStatus
     * true to enable the notification, false to disable it
     * 
     * @return true set the notification
     */
    boolean changeNotificationStatus(BluetoothGattCharacteristic characteristic, boolean newStatus) {
        boolean success = false;
        if (characteristic != null && mConnection != null && isConnected()) {
            mConnection.setCharacteristicNotification(characteristic, newStatus);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NodeDefines.Characteristics.CLIENT_CONFIG);
            Log.d(TAG,getTag()+" "+characteristic.getUuid() +"-"+(descriptor==null?"OPSSSS!":descriptor.getUuid()));
            if (descriptor == null)
                success = false;
            else {
                if(newStatus)
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                else
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                enqueueWriteDesc(descriptor);
                success = true;
            }
        }
        return success;
    }

    @Override
    public boolean equals(Object node) {
        //remember to override also the hashcode function
        //in the case we will use the Collection frameworks 
        return (node instanceof NodeBase) &&
                ((node == this) || (this.getTag().equals(((NodeBase) node).getTag())));
    }

    public int getTxPowerLevel() {
        return mAdvertise.getTxPower();
    }

    public int getLastRssi() {
        return mRssi;
    }

    public void readRssi() {
        if (mBleThread!=null)
            mBleThread.post(mUpdateRssiTask);
    }

    public Date getLastRssiUpdateDate() {
        return mLastRssiUpdate;
    }


    public void addBleConnectionParamListener(BleConnectionParamUpdateListener listener){
        if(listener!=null && !mBleConnectionListeners.contains(listener))
            mBleConnectionListeners.add(listener);
    }

    public void removeBleConnectionParamListener(BleConnectionParamUpdateListener listener){
        mBleConnectionListeners.remove(listener);
    }


    /**
     * Each advertisement restarts the lost timer. If mHandler is not set yet, initHandler's thread
     * arms the first timer itself.
     */
    void isAlive(int rssi) {
        if (mHandler != null)
            mHandler.removeCallbacks(mSetNodeLost);
        updateRssi(rssi);
        if(mHandler != null)
            mHandler.postDelayed(mSetNodeLost, NODE_LOST_TIMEOUT_MS);
    }

    boolean isBounded() {
        return mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public interface NodeStateListener {
        /**
         * Callback executed every time the node status is changed
         * @param node node which status was changed
         * @param newState the new node status
         * @param oldState the previous node status
         */
        void onStateChange(NodeBase node, State newState, State oldState);
    }

	public interface BleConnectionParamUpdateListener {
		void onRSSIChanged(NodeBase node, int rssi);
		void onTxPowerChange(NodeBase node, int txPower);
	}

    public enum State {
        Init,
        Idle,
        Connecting,
        Connected,
        Disconnecting,
        Lost,
        Unreachable,
        Dead
    }

    public enum Type {
        GENERIC,
        STEVAL_WESU1,
        NUCLEO
    }

    public enum Mode {
        USB_DFU,
        OTA_BLE_DFU,
        Application
    }
}
