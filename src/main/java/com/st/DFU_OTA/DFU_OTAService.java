/*
 * Drives a firmware upgrade of a connected node over a GATT service. The constructor registers
 * listeners on four characteristics and reads the flash bounds. deviceUpdate then pads the image,
 * computes its CRC, writes the base address and size, and enters ERASING. Each value reported on
 * the expected-sequence characteristic then runs mNextSequenceToWrite, which sends the 16-byte
 * record the device asks for, moves through PROGRAMMING, VERIFY and UPGRADED, and reports
 * progress. A 500 ms CountDownTimer restarts itself while a transfer is active, polls that
 * characteristic and raises a timeout when nothing has been sent for too long.
 */
package com.st.DFU_OTA;

import android.bluetooth.BluetoothGatt;
import android.os.CountDownTimer;
import android.text.format.Time;
import android.util.Log;

import com.st.BLE.Node;
import com.st.BLE.Node.CharacteristicListener;
import com.st.BLE.NodeBase;
import com.st.BLE.Utils.NumberConversion;
import com.st.DFU_OTA.OTANodeDefines.Characteristics;
import com.st.DFU_OTA.OTANodeDefines.Services;

import java.util.Arrays;

public class DFU_OTAService {
	
	/**
	 * Called from the characteristic listeners and the timer; onParameterRead fires once the flash
	 * bounds arrive, and progress is a fraction of the padded image.
	 */
	public interface DFU_OTA_ProgressListener {
		public void onParameterRead(NodeBase node);
		public void onChangeProgress(NodeBase node, double progress);
		public void onFlashingError(NodeBase node, FlashErrorCode otaErrorDuringUpgrade);
	}
		
	public enum OTA_State {
		IDLE,
		ERASING,
		PROGRAMMING,
		VERIFY,
		UPGRADED,
		ERROR;
		
		/**
		 * Example: PROGRAMMING becomes "Programming".
		 */
		public String toCapitalize() {
			return capitalize(this.toString());
		}

	}
	public enum FlashErrorCode {
		FLASH_WRITE_ERROR,
		FLASH_VERIFY_ERROR,
		FLASH_SEQUENCE_ERROR,
		FLASH_GLOBAL_CHECKSUM_ERROR,
		FLASH_ENTRY_POINT_APPLICATION_ERROR,
		FLASH_ENTRY_POINT_WRITE_ERROR,
		TIME_OUT_ERROR,
		UNKNOWN_ERROR;
		
		@Override
		public String toString() {
			// Turns, for example, FLASH_WRITE_ERROR into "FLASH WRITE ERROR".
			return super.toString().replace('_', ' ');
		}
		
	}
	
	private static final String TAG = DFU_OTAService.class.getCanonicalName();
	private final Node mNode;
	/**
	 * -1 means the bounds have not been read yet, which is what deviceReady tests.
	 */
	private long mLowerBound = -1;
	private long mUpperBound = -1;
	private OTA_State mOTA_State = OTA_State.IDLE;
	private final DFU_OTA_ProgressListener mOTAProgress;
	private byte[] imageToSend;

	/**
	 * mTimeStart marks the upgrade start for getTimeElapsed, mLastUpdate the last record or CRC
	 * frame sent (this drives the timeout), and mLastCheck the last poll of the sequence
	 * characteristic.
	 */
	private final Time mTimeStart = new Time();
	private final Time mLastUpdate = new Time();
	private final Time mLastCheck = new Time();
	private final Time mNow = new Time();
	
	
	
	public long getLowerBound() {
		return mLowerBound;
	}
	
	public long getUpperBound() {
		return mUpperBound;
	}
	
	public long getTimeElapsed(){
		Time now = new Time();
		now.setToNow();
		return now.toMillis(false) - mTimeStart.toMillis(false);
	}
	
	/**
	 * Fires once after 500 ms and restarts itself only while the state has a limit, so it stops on
	 * its own in IDLE, UPGRADED or ERROR.
	 */
	private final CountDownTimer checkTimeOut = new CountDownTimer(500, 500) {
		
		@Override
		public void onTick(long millisUntilFinished) {}
		
		@Override
		public void onFinish() {
			// Per-state limit in ms; -1 for other states means no timeout check and no restart.
			long timeOut = -1;	
			mNow.setToNow();
			if (mOTA_State == OTA_State.PROGRAMMING) {
				timeOut = 2000;
			} else if (mOTA_State == OTA_State.VERIFY) {
				timeOut = 10000;
			} else if (mOTA_State == OTA_State.ERASING) {
				timeOut = 45000;
			} 
			
			long check = mNow.toMillis(false) - mLastCheck.toMillis(false);
			// Polls at a third of the limit: in PROGRAMMING, 2000 / 3 = 666 ms, so with 500 ms
			// ticks a read goes out about every second tick. With -1 the quotient is 0, so the
			// check always passes and only mLastCheck is reset.
			if (check >= timeOut / 3) {
				if (mOTA_State == OTA_State.PROGRAMMING ||
					mOTA_State == OTA_State.VERIFY		||
					mOTA_State == OTA_State.ERASING) {
					// The answer reaches mNextSequenceToWrite.onRead, which sends the record the
					// device asks for.
					mNode.read(Characteristics.DFU_OTA_EXPECTED_IMAGE_TU_SEQNUM);					
				} 
				mLastCheck.setToNow();
			}
			
			if (timeOut > 0) {
				// Only mLastUpdate decides the timeout, and only sending a record or the CRC frame
				// refreshes it.
				if ((mNow.toMillis(false) - mLastUpdate.toMillis(false)) > timeOut) {
					mOTA_State = OTA_State.ERROR;
					if (mOTAProgress != null) {
						mOTAProgress.onFlashingError(mNode,FlashErrorCode.TIME_OUT_ERROR);
					}
				} else {
					checkTimeOut.start();
				}
			}
		 }
	};
	
	/**
	 * mLastSequenceSending is the record just written; mLastSequenceSent is the last one the
	 * device acknowledged with error code 0. -1 means none.
	 */
	private int mLastSequenceSending = -1;
	private int mLastSequenceSent = mLastSequenceSending;
	/**
	 * Counts how often the device asked for the record that was just sent.
	 */
	private int mSequenceRepeat = 0;
	private long mBaseAddress;
	private int mTotalSequences = 0;
	/**
	 * CRC of the padded image, sent after the last record when the device gives the 8-byte reply.
	 */
	private int mCrcDataSend;
	private long mImageSize;
	
	private final Node.CharacteristicListener mAvailableFlash = new CharacteristicListener() {
		private void convertToLimits(byte[] value) {
			// Shorter replies are ignored, which leaves the bounds at -1 and the listener not
			// called.
			if (value.length >=  8) {
				// Lower bound from bytes 0-3 and upper bound from bytes 4-7, both big-endian.
				mLowerBound = NumberConversion.BigEndian.bytesToInt32(value, 0);
				mUpperBound = NumberConversion.BigEndian.bytesToInt32(value, 4);
				Log.d(TAG, mNode.getTag() + "AvailableFLASH LB: 0x" + Long.toHexString(mLowerBound)+
							" UB: 0x"+ Long.toHexString(mUpperBound));
				if (mOTAProgress!= null) {
					mOTAProgress.onParameterRead(mNode);
				}
			}
		}
		
		@Override
		public void onRead(byte[] value, int status) {
			Log.d(TAG, mNode.getTag() + "onRead AvailableFLASH");
			convertToLimits(value);
		}
		
		@Override
		public void onWrite(byte[] value, int status) {
			Log.d(TAG, mNode.getTag() + "onWrite AvailableFLASH");
		}
	};
	
	private final Node.CharacteristicListener mNewImageProperty = new CharacteristicListener() {
		
		@Override
		public void onRead(byte[] value, int status) {
			Log.d(TAG, mNode.getTag() + "onRead NewImageProperty");
		}
		
		@Override
		public void onWrite(byte[] value, int status) {
			Log.d(TAG, mNode.getTag() + "onWrite NewImageProperty " + status);
		}
	};
	
	private final Node.CharacteristicListener mNextSequenceToWrite = new CharacteristicListener() {
		
		@Override
		public void onRead(byte[] value, int status) {
			Log.d(TAG, mNode.getTag() + "onRead NextSequenceToWrite");
			
			boolean useExtended = false;
			int nextSequenceNumber = -1;
			int errorCode = 0;
			
			// A reply of 8 or more bytes ends programming with the CRC check; its bytes 4-7 are
			// decoded but not kept.
			if (value.length >= 8) {
				useExtended = true;
			}
			
			// Next sequence is in bytes 0-1 and the error code in bytes 2-3, both little-endian.
			nextSequenceNumber = NumberConversion.LittleEndian.bytesToUInt16(value, 0);
			errorCode = NumberConversion.LittleEndian.bytesToUInt16(value, 2);
			if (useExtended) {
				NumberConversion.LittleEndian.bytesToInt32(value, 4);
			}
			
			// Error 0 acknowledges the record written last, which advances getSequencesSent.
			if (errorCode == 0) {
				mLastSequenceSent = mLastSequenceSending;
			}
			
			// Code 15 neither acknowledges nor fails: the state stays, and the requested record is
			// sent again.
			if (errorCode != 0 && errorCode != 15) {
				mOTA_State = OTA_State.ERROR;
			}
			
			switch (mOTA_State) {
			// The erase phase ends when the device asks for record 0.
			case ERASING:{
				if (nextSequenceNumber == 0) {
					mOTA_State = OTA_State.PROGRAMMING;
					sendSequence(nextSequenceNumber);
				}
				break;
				}
			case PROGRAMMING:{
				// Example: a 100-byte image gives 7 records, so after record 6 is acknowledged
				// getSequencesSent is 7 and programming ends.
				if (getTotalSequences() == (getSequencesSent())){
					mOTA_State = OTA_State.UPGRADED;
					if (useExtended) { 
						// With an extended reply, the CRC frame is sent and UPGRADED waits for the
						// next report.
						mOTA_State = OTA_State.VERIFY;
						sendCrc(mCrcDataSend);
					}
				} else {
					sendSequence (nextSequenceNumber);
				}
				break;
				}
			// Any report in VERIFY completes the upgrade; its error code was already checked
			// above.
			case VERIFY:
				mOTA_State = OTA_State.UPGRADED;
				break;
			default:
				break;
			}
			
			// Acknowledged records times 16 over the padded size, e.g. 3 × 16 / 112 ≈ 0.43.
			updateProgress(
				(double)(getSequencesSent() * DFU_OTA_DATA_BYTES_PER_RECORD) /
				mImageSize);
			
			// Only a nonzero code is reported here, so an ERROR state with code 0 stays silent.
			if (mOTA_State == OTA_State.ERROR && errorCode != 0) {
				notifyError (errorCode);
			}
		
		}
		
		@Override
		public void onWrite(byte[] value, int status) {
			Log.d(TAG, mNode.getTag() + "onWrite NextSequenceToWrite");
		}
	};
	
	private final Node.CharacteristicListener mImageSequence = new CharacteristicListener() {
		
		@Override
		public void onRead(byte[] value, int status) {
			Log.d(TAG, mNode.getTag() + "onRead ImageSequence");
		}
		
		@Override
		public void onWrite(byte[] value, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, mNode.getTag() + "onWrite ImageSequence Error");
			} else {
				Log.d(TAG, mNode.getTag() + "onWrite ImageSequence Ok");
			}
		}
	};

	public int getSequencesSent() {
		// Turns the last acknowledged index into a count; -1 gives 0.
		return mLastSequenceSent + 1;
	}
	
	public int getSequenceRepeat(){
		return mSequenceRepeat;
	}
	

	public int getTotalSequences() {
		return mTotalSequences;
	}	

	/**
	 * Maps device error codes to FlashErrorCode; any code not listed becomes UNKNOWN_ERROR.
	 */
	private void notifyError(int errorCode) {
		if (mOTAProgress != null) {
			if (errorCode == 0xF0) {
				mOTAProgress.onFlashingError(mNode, FlashErrorCode.FLASH_SEQUENCE_ERROR);
			} else if (errorCode == 0xFF || errorCode == 0XC3) {
				mOTAProgress.onFlashingError(mNode, FlashErrorCode.FLASH_WRITE_ERROR);
			} else if (errorCode == 0X3C || errorCode == 0XC4) {
				mOTAProgress.onFlashingError(mNode, FlashErrorCode.FLASH_VERIFY_ERROR);
			} else if (errorCode == 0XC5) {
				mOTAProgress.onFlashingError(mNode, FlashErrorCode.FLASH_ENTRY_POINT_WRITE_ERROR);
			} else if (errorCode == 0XC6) {
				mOTAProgress.onFlashingError(mNode, FlashErrorCode.FLASH_ENTRY_POINT_APPLICATION_ERROR);
			} else if (errorCode == 0XC7) {
				mOTAProgress.onFlashingError(mNode, FlashErrorCode.FLASH_GLOBAL_CHECKSUM_ERROR);
			} else {
				mOTAProgress.onFlashingError(mNode, FlashErrorCode.UNKNOWN_ERROR);
			}
		}
	}

	/**
	 * The answer arrives in mAvailableFlash, which fills the bounds.
	 */
	public void readImageParam() {
		mNode.read(Characteristics.DFU_OTA_IMAGE);
	}
	

	public DFU_OTAService(Node n, DFU_OTA_ProgressListener progressListener){
		mNode = n;
		mOTAProgress = progressListener;
		
		mLowerBound=-1;
		mUpperBound=-1;
		// The bounds listener is registered before readImageParam so the answer has a handler.
		mNode.setCharacteristicListener(Characteristics.DFU_OTA_IMAGE,mAvailableFlash);
		readImageParam();
		mNode.setCharacteristicListener(Characteristics.DFU_OTA_NEW_IMAGE,mNewImageProperty);
		mNode.setCharacteristicListener(Characteristics.DFU_OTA_NEW_IMAGE_TU_CONTENT,mImageSequence);
		mNode.setCharacteristicListener(Characteristics.DFU_OTA_EXPECTED_IMAGE_TU_SEQNUM,mNextSequenceToWrite);
		mOTA_State = OTA_State.IDLE;
	}
	
	public OTA_State getOTA_State(){
		return mOTA_State;
	}
	
	public void stopProgramming() {
		// A finished or failed transfer keeps its state; otherwise IDLE stops the timer at its
		// next tick and mutes progress callbacks.
		if ( !(mOTA_State == OTA_State.ERROR || mOTA_State == OTA_State.UPGRADED)) {
			mOTA_State = OTA_State.IDLE;
		}
	}
	
	private void updateProgress(double progress) {
		if (mOTAProgress != null && mOTA_State != OTA_State.IDLE) {
			mOTAProgress.onChangeProgress(mNode, progress);
		}
	}
	
	/**
	 * A frame is 20 bytes: XOR checksum at 0, 16 data bytes at 1-16, the ack-request byte at 17,
	 * and a little-endian sequence number at 18-19.
	 */
	private static final int DFU_OTA_RECORD_SIZE = (20);
	private static final int DFU_OTA_DATA_BYTES_PER_RECORD = (16);
	
	public void deviceUpdate(long baseAddress, byte[] newImage, boolean padding, boolean baseAddressAlign) throws DFU_OTA_Exception {
		// A negative address means the lower bound is used.
		if (baseAddress < 0) {
			baseAddress = mLowerBound;
		}
		
		if (!mNode.isConnected()) {
			throw new DFU_OTA_Exception("Device not connected");
		}
		
		
		if (! isServiceAvailable(mNode)) {
			throw new DFU_OTA_Exception("BLE DFU OTA service not available for device");
		}
		
		if (!deviceReady()){
			throw new DFU_OTA_Exception("Device not ready --> read the parameters");
		}
		
		// The mask 0x1ff tests for a multiple of 512: 0x400 passes, 0x410 fails.
		if ( baseAddressAlign && (baseAddress & 0x01ff) != 0) {
			throw new DFU_OTA_Exception ("Base Address value must be 512 multiple");
		}
		
		if ( baseAddress < mLowerBound) {
			throw new DFU_OTA_Exception ("Base Address must be equal or greater to LB");
		}
		
		if (newImage == null || newImage.length == 0) {
			throw new DFU_OTA_Exception ("Bad Image selected");
		}
		
		if ((baseAddress + newImage.length) > mUpperBound) {
			throw new DFU_OTA_Exception("Image size greater than available Flash");
		}
		
		// Reset so that the first request for record 0 is not counted as a repeat.
		mLastSequenceSending = -1;
		mSequenceRepeat = 0;
		
		if (padding) {
			// Padding mode rounds up to 128-byte blocks of 8 records: 100 bytes gives 1 block, 8
			// records, 128 bytes. Otherwise 100 bytes gives 7 records and 112 bytes.
			int halfPagesToLoad = (int) Math.ceil (newImage.length / 128.0);
			mTotalSequences = halfPagesToLoad * (512 / 64);
		}else {
			mTotalSequences = (int) Math.ceil ((double)newImage.length / DFU_OTA_DATA_BYTES_PER_RECORD);
		}
		
		mBaseAddress = baseAddress;
		
		mImageSize = mTotalSequences * DFU_OTA_DATA_BYTES_PER_RECORD;
		// The zero fill sets the tail of the last record, and the CRC is taken over the same
		// bytes.
		imageToSend = new byte [(int) (mImageSize)];
		Arrays.fill(imageToSend, (byte)0);
		System.arraycopy(newImage, 0, imageToSend, 0, newImage.length);
	
		// The buffer is already a multiple of 16 bytes, so CrcSoftwareCalc adds no padding of its
		// own.
		mCrcDataSend = CRCCalc.CrcSoftwareCalc(imageToSend);
		Log.d(TAG, "Image Size ori: " + newImage.length + " new: "+ imageToSend.length + "CRC :" + mCrcDataSend);
		
		// 9-byte header: byte 0 is 3, bytes 1-4 the padded size, bytes 5-8 the base address, both
		// little-endian.
		byte[] infoNewImage = new byte [1+Integer.SIZE/Byte.SIZE*2];
		copyTo(NumberConversion.LittleEndian.uint32ToBytes(mBaseAddress), infoNewImage, 5);
		copyTo(NumberConversion.LittleEndian.uint32ToBytes(mImageSize), infoNewImage, 1);
		infoNewImage[0] = 3;

		// State and notifications are set before the write, so the device's first report is
		// handled as ERASING.
		mOTA_State = OTA_State.ERASING;
		mNode.changeNotificationStatus(Characteristics.DFU_OTA_EXPECTED_IMAGE_TU_SEQNUM, true);
		mNode.write(Characteristics.DFU_OTA_NEW_IMAGE, infoNewImage);
		
		// The clocks are reset before the timer starts, so its first tick does not see an old
		// mLastUpdate.
		mTimeStart.setToNow();
		mLastUpdate.setToNow();
		mLastCheck.setToNow();
		checkTimeOut.start();
		updateProgress(0);
	}	
	
	
	
	private static void copyTo(byte[] src, byte[] dest, int start) {
		System.arraycopy(src, 0, dest, start, src.length);
	}
	
		
	/**
	 * XORs arr[start..end-1] into one byte; callers pass 1 to 20, which leaves out byte 0, where
	 * the result is stored.
	 */
	private static byte[] checkSum(byte[] arr, int start, int end) {
		byte[] ret = new byte[1];
		ret[0]=0;
		for (int i=start;i<end;i++) {
			ret[0]^=arr[i];
		}
		return ret;
	}
	
	private void sendCrc (int crcValue){
		
		byte[] frame = new byte[DFU_OTA_RECORD_SIZE];
		byte[] ack = new byte[1]; //ack
		byte[] data = new byte[DFU_OTA_DATA_BYTES_PER_RECORD];
		Arrays.fill(data, (byte)0);
		System.arraycopy(NumberConversion.LittleEndian.int32ToBytes(crcValue), 0, data, 0, 4);
		ack[0] = (byte)0xff; // ackRequired
		
		copyTo(data, frame, 1);
		
		copyTo(ack, frame, 17);
		
		// The CRC frame carries -1 where a record frame carries its sequence number, and the CRC
		// sits in the first 4 data bytes.
		copyTo(NumberConversion.LittleEndian.uint16ToBytes(-1), frame, 18);
		
		copyTo(checkSum(frame,1,frame.length), frame, 0);
		
		mNode.write(Characteristics.DFU_OTA_NEW_IMAGE_TU_CONTENT, frame);
		
		mLastUpdate.setToNow();
		mLastCheck.setToNow();
	}
	
	private boolean sendSequence(int seqToSend){
		return sendSequence(seqToSend, true);
	}
	
	/**
	 * With updatedTime false, the timeout clocks are not refreshed; the one-argument form, used
	 * everywhere here, passes true.
	 */
	private boolean sendSequence(int seqToSend, boolean updatedTime) {
		
		boolean bRet = false;
		int startPosition = seqToSend * DFU_OTA_DATA_BYTES_PER_RECORD; 
		
		// A repeated request is counted but still resent.
		if (seqToSend == mLastSequenceSending) {
			mSequenceRepeat ++;
		}
		
		mLastSequenceSending = seqToSend;
		
		// A sequence at or past the padded size sends nothing and returns false, yet still updates
		// mLastSequenceSending and the clocks.
		if (startPosition < mImageSize) {
			byte[] frame = new byte[DFU_OTA_RECORD_SIZE];
			byte[] ack = new byte[1]; //ack
			byte[] data = new byte[DFU_OTA_DATA_BYTES_PER_RECORD];
			Arrays.fill(data, (byte)0);
			
			// After deviceUpdate imageToSend holds mImageSize bytes, so the min only bounds the
			// copy.
			if (startPosition < imageToSend.length) {
				System.arraycopy(imageToSend, startPosition, data, 0, Math.min(DFU_OTA_DATA_BYTES_PER_RECORD, (imageToSend.length-startPosition)));
			} 
			
			ack[0] = (byte)0xff; // ackRequired
			
			copyTo(data, frame, 1);
			
			copyTo(ack, frame, 17);
			
			copyTo(NumberConversion.LittleEndian.uint16ToBytes(seqToSend), frame, 18);
			
			copyTo(checkSum(frame,1,frame.length), frame, 0);
			
			mNode.write(Characteristics.DFU_OTA_NEW_IMAGE_TU_CONTENT, frame);		
			
			bRet = true;
		}
		
		if (updatedTime) {
			mLastUpdate.setToNow();
			mLastCheck.setToNow();
		}
		return bRet;
		
	}
	
	boolean deviceReady(){
		return(mLowerBound != -1 && mUpperBound != -1);
	}

	/**
	 * Needs a connection and every characteristic in OTANodeDefines present in the DFU OTA
	 * service.
	 */
	public static boolean isServiceAvailable(Node n) {
		boolean bRet = false;
		if (n.isConnected()) {
		
		bRet = n.serviceHasCharacteristics(Services.DFU_OTA, Characteristics.getMapOTAChars().keySet());
		}
		return bRet;
	}
	
	public boolean hasOtaAvailable() {
		return isServiceAvailable(mNode);
	}
	
	/**
	 * Null or empty strings are returned unchanged.
	 */
	private static String capitalize(String str)
	{
	    String strRet = str;
	    if(str == null || str.isEmpty()) {
	        return str;
	    }
	    strRet = str.toUpperCase().substring(0, 1) + str.toLowerCase().substring(1);
	    return strRet;
	}

}
