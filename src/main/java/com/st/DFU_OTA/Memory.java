package com.st.DFU_OTA;

/**
 * A piece of an image: the bytes to flash and where they go. An address of -1 means that the
 * image has no address of its own, so the flash start is used.
 */
public class Memory {
	public int address;
	public byte[] data;

	public Memory(int address, byte[] data) {
		this.address = address;
		this.data = data;
	}
}
