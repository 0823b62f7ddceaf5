package com.st.BLE;

/**
 * Exception thrown in case of illegal data format in the node advertise
 *
 */
public class InvalidBleAdvertiseFormat extends Exception {
	/**
	 * Package-private, so only classes in com.st.BLE can create it.
	 */
	InvalidBleAdvertiseFormat(String msg){
		super(msg);
	}
}
