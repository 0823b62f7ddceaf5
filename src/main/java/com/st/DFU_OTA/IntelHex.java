/*
 * Reads Intel HEX text records line by line, decodes and checks each one, and gathers the data
 * bytes into contiguous Memory segments in memorySegments. parse keeps a base address taken from
 * extended address records and hands each data record to addData. addData appends to the open
 * segment held in mSegmentStart, mSegmentEnd and mSegmentData, or first flushes it through
 * closeSegment when the address does not follow on. The end-of-file record or the end of input
 * flushes the last segment, and no line after an end-of-file record is read. A malformed line
 * raises an IOException that names its line number.
 */
package com.st.DFU_OTA;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an Intel HEX file into memory segments. Data that continues the current segment
 * extends it, data at any other address starts a new segment.
 */
public class IntelHex {
	/**
	 * Record type codes, read from the fourth decoded byte of each record.
	 */
	private static final int DATA_RECORD = 0x00;
	private static final int END_OF_FILE_RECORD = 0x01;
	private static final int EXTENDED_SEGMENT_ADDRESS_RECORD = 0x02;
	private static final int EXTENDED_LINEAR_ADDRESS_RECORD = 0x04;

	public final List<Memory> memorySegments = new ArrayList<>();

	/**
	 * The open segment is shared by addData and closeSegment: mSegmentStart is its first address
	 * and mSegmentEnd the address just past its last byte.
	 */
	private int mSegmentStart;
	private int mSegmentEnd;
	private final ByteArrayOutputStream mSegmentData = new ByteArrayOutputStream();

	public IntelHex(String fileName) throws IOException {
		// The stream opened here is closed even when parse throws, while the InputStream
		// constructor leaves the caller's stream open.
		this(new FileInputStream(fileName), true);
	}

	public IntelHex(InputStream is) throws IOException {
		this(is, false);
	}

	private IntelHex(InputStream is, boolean closeStream) throws IOException {
		try {
			parse(new BufferedReader(new InputStreamReader(is, "US-ASCII")));
		} finally {
			if (closeStream)
				is.close();
		}
	}

	/**
	 * Each record is ':' then hex pairs: length, address (2), type, data, checksum; all its bytes
	 * sum to zero.
	 */
	private void parse(BufferedReader reader) throws IOException {
		// Upper address bits added to each record's 16-bit address; they start at 0, so data above
		// 0xFFFF needs a type 02 or 04 record first.
		int base = 0;
		int lineNumber = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			lineNumber++;
			// trim drops a trailing CR and spaces; blank lines are skipped but still counted, so
			// error messages keep the file's own line numbers.
			line = line.trim();
			if (line.isEmpty())
				continue;
			byte[] record = decodeRecord(line, lineNumber);
			int length = record[0] & 0xFF;
			int address = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
			// The guard keeps record[5] inside the array, because a record holds length + 5 bytes.
			int value = length >= 2 ? ((record[4] & 0xFF) << 8) | (record[5] & 0xFF) : 0;
			switch (record[3] & 0xFF) {
			case DATA_RECORD:
				addData(base + address, record, length);
				break;
			case END_OF_FILE_RECORD:
				closeSegment();
				return;
			case EXTENDED_SEGMENT_ADDRESS_RECORD:
				// Segment base is value times 16, so value 0x1000 gives base 0x10000.
				base = value << 4;
				break;
			case EXTENDED_LINEAR_ADDRESS_RECORD:
				// Linear base is value shifted by 16, so value 0x0800 gives 0x08000000 and a data
				// record at 0x4000 lands at 0x08004000.
				base = value << 16;
				break;
			default:
				//start address records carry no data
				break;
			}
		}
		closeSegment();
	}

	private static byte[] decodeRecord(String line, int lineNumber) throws IOException {
		// The shortest record, ':' plus length, two address, type and checksum pairs, is 11
		// characters, and any record has odd length.
		if (!line.startsWith(":") || line.length() < 11 || line.length() % 2 == 0)
			throw new IOException("Line " + lineNumber + ": not an Intel HEX record");
		byte[] record = new byte[(line.length() - 1) / 2];
		int sum = 0;
		for (int i = 0; i < record.length; i++) {
			int hi = Character.digit(line.charAt(1 + 2 * i), 16);
			int lo = Character.digit(line.charAt(2 + 2 * i), 16);
			if (hi < 0 || lo < 0)
				throw new IOException("Line " + lineNumber + ": not hexadecimal");
			record[i] = (byte) ((hi << 4) | lo);
			// Signed bytes are summed, but only the low 8 bits are checked, so the sign does not
			// change the result.
			sum += record[i];
		}
		// A length byte of 3 needs 8 decoded bytes, that is 17 characters.
		if ((record[0] & 0xFF) + 5 != record.length)
			throw new IOException("Line " + lineNumber + ": length does not match the record");
		if ((sum & 0xFF) != 0)
			throw new IOException("Line " + lineNumber + ": wrong checksum");
		return record;
	}

	private void addData(int address, byte[] record, int length) {
		// A segment ending at 0x08004010 is extended by a record at 0x08004010 and closed by one
		// at 0x08004020 or at any lower address.
		if (mSegmentData.size() == 0 || address != mSegmentEnd) {
			closeSegment();
			mSegmentStart = address;
		}
		// Data starts after the four header bytes; the trailing checksum byte is not copied.
		mSegmentData.write(record, 4, length);
		mSegmentEnd = address + length;
	}

	private void closeSegment() {
		if (mSegmentData.size() > 0)
			memorySegments.add(new Memory(mSegmentStart, mSegmentData.toByteArray()));
		// Calling this again on an empty buffer adds nothing, so the end-of-file record and the
		// end of input can both flush.
		mSegmentData.reset();
	}
}
