package com.st.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.st.BLE.Utils.NumberConversion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * Common class for all the BLE nodes
 */
public class Node extends NodeBase{
	
	private static final String TAG = Node.class.getCanonicalName();

	public interface CharacteristicListener {
		void onWrite(byte[] data, int status);
		void onRead(byte[] data, int status);
	};
	/**
	 * One listener per characteristic UUID. Guarded by its own lock, which the callbacks hold
	 * while the listener runs.
	 */
	private final HashMap<UUID,CharacteristicListener> mNodeCharsMappedListener = new HashMap<>();

    public Node(BluetoothDevice device, int rssi, byte[] advertise) throws InvalidBleAdvertiseFormat {
		super(device, rssi, advertise);
	}

	@Override
	protected void onCharWrite(BluetoothGattCharacteristic characteristic, int status) {
		Log.d(TAG,"onCharWrite -->"+characteristic.getUuid());
		synchronized (mNodeCharsMappedListener){
			CharacteristicListener writeListener = mNodeCharsMappedListener.get(characteristic.getUuid());
			if(writeListener!=null)
				writeListener.onWrite(characteristic.getValue(), status);
		}
	}
	@Override
	protected void onCharRead(BluetoothGattCharacteristic characteristic, int status) {
		Log.d(TAG,"onCharRead -->"+characteristic.getUuid());
		synchronized (mNodeCharsMappedListener){
			CharacteristicListener readListener = mNodeCharsMappedListener.get(characteristic.getUuid());
			if(readListener!=null)
				readListener.onRead(characteristic.getValue(), status);
		}
	}
	
	/**
	 * Notifications go to onRead with status 0, the value of GATT_SUCCESS.
	 */
	@Override
	protected void onCharNotify(BluetoothGattCharacteristic characteristic) {
		Log.d(TAG,"onCharNotify -->"+characteristic.getUuid());
		synchronized (mNodeCharsMappedListener){
			CharacteristicListener readListener = mNodeCharsMappedListener.get(characteristic.getUuid());
			if(readListener!=null)
				readListener.onRead(characteristic.getValue(), 0);
		}
	}

	
	/**
	 * check if a node offer al specific service
	 * @param uuidService service to check
	 * @return true if the node offer this service
	 */
	public boolean isServiceAvailable(final UUID uuidService){
		boolean bRet = false;
		if(isConnected()){
			 for(BluetoothGattService service : getServices())
				 bRet |= service.getUuid().equals(uuidService);
		}
	return bRet;
	}
	
	/**
	 * check if a node offer services, with a specified list of characteristics
	 * @param uuidService service to check
	 * @param uuids list of characteristics
	 * @return true if the node offer this service and all the specified characteristics
	 */
	public boolean serviceHasCharacteristics(final UUID uuidService,final Set<UUID> uuids){
		// Returns false when not connected. Only the first service with that UUID is checked, and
		// an empty uuids set yields true once that service is found.
		boolean bRet = false;
		if(isConnected()){
			 for(BluetoothGattService service : getServices()){
				 if(service.getUuid().equals(uuidService)){
					//the service is available
					int available = 0;
					for(BluetoothGattCharacteristic ch : service.getCharacteristics()){
						if(uuids.contains(ch.getUuid())){
							available++;
						}
					}
					if(available == uuids.size()){
						bRet = true;
					}
					break;
				}	
			}	
		}
		return bRet;
	}
	
	/**
	 * return the characteristics object
	 * @param uuid characteristic requested
	 * @return the characteristic, else null
	 */
	public BluetoothGattCharacteristic getCharacteristic(final UUID uuid){
		// break leaves only the inner loop, so if several services hold the UUID, the one from the
		// last service is returned. Returns null when there are no services or no match.
		BluetoothGattCharacteristic chRet = null;
		if(getServices()!=null) {
			for (BluetoothGattService service : getServices()) {
				if(service != null){
					for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
						if (ch.getUuid().equals(uuid)) {
							chRet = ch;
							break;
						}
					}
				}
			}
		}
		return chRet;
	}

	/**
	 * change the reading status of a characteristic
	 * @param uuid requested characteristic
	 * @param state new reading notification status
	 * @return true if the feature was been successfully enabled or disabled
	 */
	public boolean changeNotificationStatus(final UUID uuid,boolean state){
		boolean bRet = false;
		final BluetoothGattCharacteristic ch = getCharacteristic(uuid);
		if(ch != null){
			bRet =  changeNotificationStatus(ch, state);
		}
	return bRet;
	}

	/**
	 * dest needs src.length free bytes from start, else arraycopy throws.
	 */
	private static void copyTo(byte[] src,byte[] dest, int start){
		System.arraycopy(src, 0, dest, start, src.length);
	}
	
	/**
	 * Builds 8 bytes as four 2-byte fields: min interval at 0, max interval at 2, latency 0 at 4,
	 * supervision timeout 10 at 6. Values are sent unscaled, and the write result is ignored.
	 */
	public void setConnectionParameter(int iMinInterval,int iMaxInterval){
		byte connectionParam[] = new byte[4*2];
		int iLatency = 0,iSpvTimeout = 10;
		copyTo(NumberConversion.LittleEndian.uint16ToBytes(iMinInterval), connectionParam, 0);
		copyTo(NumberConversion.LittleEndian.uint16ToBytes(iMaxInterval), connectionParam, 2);
		copyTo(NumberConversion.LittleEndian.uint16ToBytes(iLatency), connectionParam, 4);
		copyTo(NumberConversion.LittleEndian.uint16ToBytes(iSpvTimeout), connectionParam, 6);
		
		write(NodeDefines.Characteristics.CONNECTION_PARAM, connectionParam);
		
	}
	
	/**
	 * Only starts the read; the value arrives at the listener registered for CONNECTION_PARAM.
	 */
	public void getConnectionParam(){
		read(NodeDefines.Characteristics.CONNECTION_PARAM);
	}



	/**
	 * write a custom value of a characteristic
	 * @param uuid characteristic uuid to write
	 * @param message new value to write
	 * @return true if the writing succeeded
	 */
	public boolean write(final UUID uuid,byte[] message){
		// Overwrites the value held in the shared characteristic object before writing. Returns
		// false for an unknown UUID.
		boolean bRet = false;
		final BluetoothGattCharacteristic ch = getCharacteristic(uuid);
		if(ch != null){
			ch.setValue(message);
			bRet = mConnection.writeCharacteristic(ch);	
		}			
		return bRet;
	}

	/**
	 * read on the remote node the status of a characteristic
	 * @param uuid characteristic to read
	 * @return true if the reading operation is started. Notify that the operation is actually finished is given by the {@link CharacteristicListener#onRead(byte[], int)}
	 */
	public boolean read(final UUID uuid){
		boolean bRet = false;
		final BluetoothGattCharacteristic ch = getCharacteristic(uuid);
		if(ch != null){
			bRet = mConnection.readCharacteristic(ch);	
		}			
		return bRet;
	}

	/**
	 * set a listener to receive all the message received related to the characteristic
	 * @param uuid characteristic to register
	 * @param listener callback that will be notify
	 */
	public void setCharacteristicListener(UUID uuid,CharacteristicListener listener){
		// Replaces any existing listener for the UUID; a null listener only removes it.
		synchronized (mNodeCharsMappedListener){
			if(mNodeCharsMappedListener.containsKey(uuid)){
				mNodeCharsMappedListener.remove(uuid);
			}
			if(listener!=null)
				mNodeCharsMappedListener.put(uuid, listener);
		}
	}


}
