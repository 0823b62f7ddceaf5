package com.st.BLE;

import android.bluetooth.BluetoothDevice;

/**
* Singleton class to manage the BLE nodes
*/
public class Manager extends ManagerBase {

	private Manager(){
		initManager();
	}
	private static Manager sInstance = null;
	
	/**
	 * get the manager instance
	 * @return  current manager object
	 */
	public static synchronized Manager getSharedInstance(){
		// Lazily created; synchronized so concurrent first calls share one instance.
		if(sInstance==null)
			sInstance = new Manager();
		return sInstance;
	}

	/**
	 * Returns null when the advertise is malformed, so callers must skip a null node.
	 */
	@Override
	protected NodeBase createNode(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Node node = null;
		try {
			node = new Node(device, rssi, scanRecord);
		} catch (InvalidBleAdvertiseFormat e) {
			//invalid advertise: no node is created
		}
	return node;
	}
	
}
