/*
 * Computes a 32-bit CRC over a byte buffer for the OTA upload. CrcSoftwareCalc zero-pads the
 * buffer to whole 4-byte words and reads each word little-endian. It then feeds each word to
 * CrcSoftwareFunc, which folds it into the running value bit by bit, MSB first, starting from all
 * ones and with no final inversion.
 */
package com.st.DFU_OTA;

import com.st.BLE.Utils.NumberConversion;

import java.util.Arrays;

public class CRCCalc {
	private static final int CRC_SHIFT = (1);
	/**
	 * Works out to 32 (4 bytes times 8 bits, divided by a shift of 1), so CrcSoftwareFunc makes
	 * one step per bit of a word.
	 */
	private static final int CRCUPPER = (((Integer.SIZE / Byte.SIZE)
			* Byte.SIZE) / CRC_SHIFT);
	private static final int LOWER = ((Integer.SIZE / Byte.SIZE)
			* Byte.SIZE - CRCUPPER);
	private final static long POLYNOME = 0x04C11DB7;
	private final static long INITIAL_CRC_VALUE = (0xffffffffL);
	private static final long MSB_MASK = (0x80000000L);
	private static final long LONGTOUINT32_MASK = (0xFFFFFFFFL);
	private static final int STEP = (1);
	private static final int STEP_DATA_SIZE = (4);
	
	private static long CrcSoftwareFunc (long Initial_Crc, long Input_Data, long POLY)
	{
		// The do-while decrements before it tests, so a start of 32 gives exactly 32 shifts.
		int bindex = CRCUPPER;
		long Crc = Initial_Crc ^ Input_Data;	
		do {
		    
		    if (( Crc & MSB_MASK) != 0) {
		    	// Bits shifted past bit 31 stay in the long but never reach the MSB test, so the
		    	// final mask is enough to drop them.
		    	Crc = Crc << (CRC_SHIFT);
		    	Crc = Crc ^ POLY;
		    } else {
		    	Crc = Crc << (CRC_SHIFT);
		    }
		} while (--bindex > 0);
		return Crc & LONGTOUINT32_MASK;
	}
	
	
	public static int CrcSoftwareCalc(byte[] pBuffer)
	{
	    int hindex = 0;
	    long retComputedCRC = INITIAL_CRC_VALUE;
	    long integerValue = 0;
	    
	    byte[] temp = pBuffer;
	    
	    if (temp != null) {
		    
		    // Example: a 5-byte buffer becomes 8 bytes, with the last three zero.
		    if ( (temp.length % 4) != 0) {
		    	temp = new byte [(int) Math.ceil ( pBuffer.length / 4.0)* 4];
		    	Arrays.fill(temp, (byte) 0);
		    	System.arraycopy(pBuffer, 0, temp, 0, pBuffer.length);
		    }
	    	
	        while (hindex < temp.length) {
	            // Given a 32-bit word from memory, calculate the CRC of the word
	        	//integerValue is a long but there is an unsigned int
	            integerValue = NumberConversion.LittleEndian.bytesToUInt32(temp, hindex);		
	            retComputedCRC = CrcSoftwareFunc(retComputedCRC, integerValue, POLYNOME);
	            hindex +=(STEP_DATA_SIZE);
	        }
	    }
	    
	    // Null input skips the loop and returns the all-ones start value, which is -1 as an int.
	    return (int)(retComputedCRC & ~0L);

	}
}
