/*
 * Parses a BLE advertising payload, a run of length-type-value records, and fills the name, TX
 * power, address, address type and vendor bytes that the getters return. The constructor walks the
 * records, and hands address and vendor records to helpers. The walk ends at a zero length or at a
 * record that claims more bytes than remain.
 */
package com.st.BLE;

public class BleAdvertiseParser {
	
    private static final int DEVICE_NAME_TYPE = 0x09;
    private static final int LE_ADDRESS_TYPE = 0x1B;
    private static final int VENDOR_DATA_TYPE = 0xFF;

	
	public enum AddressType { Public, Random, Unknown }

	
	private String TAG = BleAdvertiseParser.class.getCanonicalName();
	
    private static final int TX_POWER_TYPE = 10;
	private static final int FLAGS = 0x01;

	private String mName;
	private byte mTxPower;
	private String mAddress="Unknown";
	private AddressType mAddrType=AddressType.Unknown;
	private byte[] mVendorSpecific;
	
	public BleAdvertiseParser(byte[] advertise) throws InvalidBleAdvertiseFormat {
		//"scan" through the advertise array to parser its field
		int i = 0;
		while(i < advertise.length-2) {			
			// The length byte counts the type byte plus the payload, so the payload is length-1
			// bytes.
			final int length = advertise[i++] & 0xFF;
			if(length == 0) break;
			
			final int type = advertise[i++] & 0xFF;
			// For example, length 5 read with i at 8 in a 10-byte array leaves 2 bytes, fewer than
			// 4, so parsing stops.
			if(length - 1 > advertise.length - i) break;
			switch(type) {
				
			
		     case DEVICE_NAME_TYPE:
		      mName = new String(advertise, i,length-1);
		      break;


			case TX_POWER_TYPE:
				mTxPower=advertise[i];
				break;
			case FLAGS:
				break;
			case LE_ADDRESS_TYPE:
				parseLeAddressField(advertise, i, length);
			break;
				case VENDOR_DATA_TYPE:
				parseVendorField(advertise, i, length);
				break;
				default:
		      	//unknow field
		      	  break;
			}
			// i already sits past the type byte, so adding length-1 skips only the payload.
			i += length-1;
		}//while
	}


    private void parseLeAddressField(byte[] advertise, int startOffset, int length) throws InvalidBleAdvertiseFormat{
		// A length of 8 is the type byte, six address bytes and one address-type byte.
		if(length != 8)
			throw new InvalidBleAdvertiseFormat("Le Address field must be of length 8 not "+length);
		//address have the mac in inverse order
		mAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
				advertise[startOffset+5],advertise[startOffset+4],advertise[startOffset+3],
				advertise[startOffset+2],advertise[startOffset+1],advertise[startOffset+0]);
		// The byte after the six address bytes picks the address type.
		switch (advertise[startOffset + 6]) {
		case 0x0:
			mAddrType = AddressType.Public;
			break;
		case 0x1:
			mAddrType = AddressType.Random;
			break;
		default:
			mAddrType = AddressType.Unknown;
			break;
		}
	}


	private void parseVendorField(byte[] advertise, int startOffset, int length) {
		mVendorSpecific = new byte[0];
		if(length>0){
			// The min keeps the copy inside the array if the record is truncated.
			mVendorSpecific = new byte[Math.min(length-1, advertise.length - startOffset)];
			System.arraycopy(advertise, startOffset+0, mVendorSpecific, 0, mVendorSpecific.length);
		}
	}


	public String getName() {
		return mName;
	}

	public byte getTxPower() {
		return mTxPower;
	}

	public String getAddress() {
		return mAddress;
	}

	public AddressType getAddrType() {
		return mAddrType;
	}

	public NodeBase.Type getBoardType() {
		return NodeBase.Type.GENERIC;
	}
	
	public byte[] getVendorSpecific(){
		return mVendorSpecific;
	}


	@Override
	public String toString(){
		StringBuilder ret = new StringBuilder();
		ret.append("Name: ").append(mName).append('\n');
		ret.append("TxPower: ").append(mTxPower).append('\n');
		ret.append("Address: ").append(mAddress).append('\n');
		ret.append("AddressType: ").append(mAddrType.toString()).append('\n');
		
		return ret.toString();
	}
}
