/*
 * Reports a rejected deviceUpdate request; only this package can construct it.
 */
package com.st.DFU_OTA;

public class DFU_OTA_Exception extends Exception {
	DFU_OTA_Exception (String msg) {
		super(msg);
	}
}
