package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.ISO14443A_UidSak;
import de.renrator.utils.TagParameters;
import de.renrator.utils.TagTypesEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to communicate with ISO14443A tags.
 */
public class ISO14443A_3000
{
	
	/**
	 * Sends a <b>Request card</b> command to the RFID reader device and reads the UID of an ISO14443A tag. 
	 * @param _comm Communication interface instance
	 * @return UID as byte array
	 * @throws MssException If the communication fails or the reader reports an error
	 */
	public static byte[] readUID(CommunicationInterface _comm) throws MssException
	{
		// Result 0 returns the UID, result 36 yields null instead of an exception, and any other
		// result code is thrown.
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.MIFARE_ReadUID, null, null, null), _comm.isBtInterface(), false);

		if (response == null)
		{
			throw new CommunicationException();
		}

		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
		{
			// The byte-level read and write methods below build TagParameters from this global
			// value, so readUID must succeed before they use it.
			GlobalParameters.mTagType = TagTypesEnum.ISO14443A;
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
		}
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 36)
		{
			return null;
		}
		else
		{
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
		}
	}
	
	/**
	 * Sends a <b>Read block</b> command to the reader device and reads data from the passed block address.
	 * @param _comm Communication interface instance
	 * @param _address Address of the block to read
	 * @return If successful, the read bytes; otherwise <b>null</b>
	 * @throws MssException If the communication fails or the reader reports an error
	 */
	public static byte[] readBlock(CommunicationInterface _comm, byte _address) throws MssException
	{
		// Same result handling as readUID: 36 gives null, other non-zero codes are thrown.
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.MIFARE_ReadBlock, null, new byte[] { _address }, null), _comm.isBtInterface(), false);

		if (response == null)
		{
			throw new CommunicationException();
		}
		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
		{
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
		}
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 36)
		{
			return null;
		}
		else
		{
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
		}
	}
	
	/**
	 * Sends a <b>Read block</b> command to the reader device using <b>transparent commands</b> and reads data from the passed block address.
	 * @param _comm Communication interface instance
	 * @param _address Address of the block to read
	 * @return The read bytes
	 * @throws MssException If the communication fails or the reader reports an error
	 */
	public static byte[] readBlock_transparent(CommunicationInterface _comm, byte _address) throws MssException
	{
		// 0x30 is the Type 2 tag READ command followed by the block address. Only a missing
		// response is turned into an exception here; there is no result-36 null path.
		byte[] response =  Transparent_3000.execute(
				_comm, 
				(byte)(0x02),
				(byte)(0x02),
				(byte)(0x02), (byte)(0x02), (byte)(0x00), (byte)10, 
				null, 
				new byte[] { 0x30, _address });
				
		if (response == null) { throw new CommunicationException(); }
		return response;
	}

	/**
	 * Sends a <b>Write block</b> command to the reader device and writes data to the passed block address.
	 * @param _comm Communication interface instance
	 * @param _address Address of the block to write
	 * @param _data Data to write
	 * @return If successful <b>true</b>, <b>false</b> otherwise
	 * @throws MssException If the communication fails or the reader reports an error
	 */
	public static boolean writeBlock(CommunicationInterface _comm, byte _address, byte[] _data) throws MssException
	{
		// Result 36 is reported as false so callers can stop without catching; other non-zero
		// results throw.
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.MIFARE_WriteBlock, null, new byte[] { _address }, _data), _comm.isBtInterface(), false);

		if (response == null)
		{
			throw new CommunicationException();
		}

		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
		{
			return true;
		}
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 36)
		{
			return false;
		}
		else
		{
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
		}
	}
	
	/**
	 * Sends a <b>Write block</b> command to the reader device using <b>transparent commands</b> and writes data to the passed block address.
	 * @param _comm Communication interface instance
	 * @param _address Address of the block to write
	 * @param _data Data to write
	 * @return If successful the bytes of the ACK response
	 * @throws MssException If the communication fails or the reader reports an error
	 */
	public static byte[] writeBlock_transparent(CommunicationInterface _comm, byte _address, byte[] _data) throws MssException
	{
		// 0xA2 is the Type 2 tag WRITE command, which carries exactly four data bytes; bytes after
		// _data[3] are ignored.
		if (_data == null) { throw new IllegalArgumentException("\"_data\" cannot be null"); }
		if (_data.length < 4) { throw new IllegalArgumentException("Not enough bytes to write"); }
		byte[] response =  Transparent_3000.execute(
				_comm, 
				(byte)(0x02),
				(byte)(0x02),
				(byte)(0x02), (byte)(0x00), (byte)(0x00), (byte)10, 
				null, 
				new byte[] { (byte)0xA2, _address, _data[0], _data[1], _data[2], _data[3] });
				
		if (response == null) { throw new CommunicationException(); }
		return response;
	}

	/**
	 * Reads the specified number of bytes starting on the passed index from a tag with the passed UID. 
	 * @param _comm Communication interface instance
	 * @param _UID UID as byte array
	 * @param _from Index (on memory) of the first byte to read
	 * @param _length Number of bytes to read
	 * @return If successful, the read bytes; otherwise <b>null</b>
	 * @throws MssException
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException
	{
		// A _length of 0 still reads one block because of the do-while, and an empty array is
		// returned.
		byte[] ret = new byte[_length];

		// Select the passed tag
		byte[] uid = readUID(_comm);
		if (uid == null) { return null; }
		// The tag in the field is selected again and its UID compared, so a different tag aborts
		// with WrongParameterException before any data is read.
		if (_UID.length != uid.length) { throw new WrongParameterException("Wrong UID"); }
		for (int i = 0; i < _UID.length; i++) { if (_UID[i] != uid[i]) { throw new WrongParameterException("Wrong UID"); } }
		// Must follow readUID, which sets GlobalParameters.mTagType.
		TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
		
		// Check at which offset we start reading
		int offsetBlockSize = 0;
		// Example with block length 4: _from 6 gives offsetBlockSize 2 and start block 1 + _offset. The
		// first two bytes of that block are skipped.
		if ((_from % tagParams._iblocklength) != 0) { offsetBlockSize = (_from % tagParams._iblocklength); }
	
		// Read full block(s)
		int block = (_from / tagParams._iblocklength) + tagParams._offset;
		int bytesread = 0;
		// The address advances by four after each read, so each readBlock answer is taken to cover
		// four blocks.
		do
		{
			// Read block
			byte[] bl = readBlock(_comm, (byte)block);
			if (bl == null) { return null; }

			for (byte b : bl)
			{
				// Handle offset
				if (offsetBlockSize > 0) { offsetBlockSize--; continue; }

				// Copy content
				if (bytesread < _length) { ret[bytesread] = b; }
				// bytesread also counts bytes past _length, which ends the loop. Surplus bytes of
				// the last read are dropped.
				bytesread++;
			}
			
			// Check next block
			block += 4;
		} while (bytesread < _length);
		
		return ret;
	}
	
	/**
	 * Reads the specified number of bytes starting on the passed index from a tag with the passed UID using <b>transparent commands</b>. 
	 * @param _comm Communication interface instance
	 * @param _UID UID as byte array
	 * @param _from Index (on memory) of the first byte to read
	 * @param _length Number of bytes to read
	 * @return If successful, the read bytes; otherwise <b>null</b>
	 * @throws MssException
	 */
	public static byte[] readBytes_transparent(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException
	{
		// Same alignment and copy logic as readBytes. Each read uses the Type 2 READ command,
		// whose 16-byte answer matches the step of four block addresses.
		byte[] ret = new byte[_length];

		// Select the passed tag
		byte[] uid = readUID(_comm);
		if (uid == null) { return null; }
		if (_UID.length != uid.length) { throw new WrongParameterException("Wrong UID"); }
		for (int i = 0; i < _UID.length; i++) { if (_UID[i] != uid[i]) { throw new WrongParameterException("Wrong UID"); } }
		TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
		
		// Check at which offset we start reading
		int offsetBlockSize = 0;
		if ((_from % tagParams._iblocklength) != 0) { offsetBlockSize = (_from % tagParams._iblocklength); }
	
		// Read full block(s)
		int block = (_from / tagParams._iblocklength) + tagParams._offset;
		int bytesread = 0;
		do
		{
			// Read block
			byte[] bl = readBlock_transparent(_comm, (byte)block);
			if (bl == null) { return null; }

			for (byte b : bl)
			{
				// Handle offset
				if (offsetBlockSize > 0) { offsetBlockSize--; continue; }

				// Copy content
				if (bytesread < _length) { ret[bytesread] = b; }
				bytesread++;
			}
			
			// Check next block
			block += 4;
		} while (bytesread < _length);
		
		return ret;
	}

	/**
	 * Writes the passed bytes to a tag with the passed UID. Actual write access is done block wise. If the 
	 * byte array to write is not a multiple of the blocklength, the first and last block will be filled up with data from the tag.
	 * Please be aware that this function doesn't check if the memory is locked.
	 * @param _comm Communication interface instance
	 * @param _UID UID as byte array
	 * @param _from Index (on memory) of the first byte to write
	 * @param _data Data to write
	 * @param _lock Locking is not supported; <b>true</b> throws a WrongParameterException
	 * @return If successful <b>true</b>, <b>false</b> otherwise
	 * @throws MssException
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException
	{
		// Locking is rejected before any communication with the tag.
		if (_lock) { throw new WrongParameterException("Lock not supported."); }
		int msglen = _data.length;

		// Select the passed tag
		byte[] uid = readUID(_comm);
		// With no tag the method returns false, and a different tag throws; both happen before
		// anything is written.
		if (uid == null) { return false; }
		if (_UID.length != uid.length) { throw new WrongParameterException("Wrong UID"); }
		for (int i = 0; i < _UID.length; i++) { if (_UID[i] != uid[i]) { throw new WrongParameterException("Wrong UID"); } }
		TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
		
		// If we don't start on a multiple of the blocklength, fill part of the first block with existing data
		if ((_from % tagParams._iblocklength) != 0)
		{
			// Example with block length 4: _from 6 and 5 data bytes give newFrom 4. Bytes 4..5 are
			// read from the tag and prepended, so _data becomes 7 bytes starting at address 4.
			int newFrom = ((_from / tagParams._iblocklength) * tagParams._iblocklength);
			// readBytes selects the tag and checks the UID again, so each padding read adds
			// another selection round.
			byte[] preBytes = readBytes(_comm, _UID, newFrom, (_from - newFrom));
			if (preBytes == null) { return false; }
			_from = newFrom;
			msglen = preBytes.length + _data.length;
			byte[] buffer = new byte[msglen];
			System.arraycopy(preBytes, 0, buffer, 0, preBytes.length);
			System.arraycopy(_data, 0, buffer, preBytes.length, _data.length);
			_data = buffer;
		}
		
		// If we don't fill the last block completely, fill remaining bytes with existing data
		if ((msglen % tagParams._iblocklength) != 0)
		{
			// Continuing the example, msglen 7 rounds up to 8. One byte is read from address 11
			// and appended, and two full blocks are written.
			int newLength = (((msglen / tagParams._iblocklength) + 1) * tagParams._iblocklength);
			byte[] postBytes = readBytes(_comm, _UID, _from + msglen, newLength - msglen);
			if (postBytes == null) { return false; }
			byte[] buffer = new byte[newLength];
			System.arraycopy(_data, 0, buffer, 0, _data.length);
			System.arraycopy(postBytes, 0, buffer, _data.length, postBytes.length);
			_data = buffer;
			msglen = newLength;
		}
		
		// Write full block(s)
		int block = (_from / tagParams._iblocklength) + tagParams._offset;
		int datapos = 0;
		byte[] buffer = new byte[tagParams._iblocklength];
		while (datapos < msglen)
		{
			// Positions past _data are zero-filled. After padding the data fills whole blocks, and
			// empty data writes no block.
			for (int i = 0; i < buffer.length; i++) { if (datapos < _data.length) { buffer[i] = _data[datapos]; } else { buffer[i] = 0x00; } datapos++; }
			// One block is written per command. A false result stops the loop, and blocks written
			// before it stay written.
			if (!writeBlock(_comm, (byte)block, buffer)) { return false; }
			// Writes advance one block address at a time.
			block++;
		}
		
		return true;
	}
	
	/**
	 * Writes the passed bytes to a tag with the passed UID using <b>transparent commands</b> for reading. Actual write access is done block wise. 
	 * If the byte array to write is not a multiple of the blocklength, the first and last block will be filled up with data from the tag.
	 * Please be aware that this function doesn't check if the memory is locked.
	 * @param _comm Communication interface instance
	 * @param _UID UID as byte array
	 * @param _from Index (on memory) of the first byte to write
	 * @param _data Data to write
	 * @param _lock Locking is not supported; <b>true</b> throws a WrongParameterException
	 * @return If successful <b>true</b>, <b>false</b> otherwise
	 * @throws MssException
	 */
	public static boolean writeBytes_transparent(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean _lock) throws MssException
	{
		// Same flow as writeBytes, but the padding reads use the Type 2 READ command.
		if (_lock) { throw new WrongParameterException("Lock not supported."); }
		int msglen = _data.length;

		// Select the passed tag
		byte[] uid = readUID(_comm);
		if (uid == null) { return false; }
		if (_UID.length != uid.length) { throw new WrongParameterException("Wrong UID"); }
		for (int i = 0; i < _UID.length; i++) { if (_UID[i] != uid[i]) { throw new WrongParameterException("Wrong UID"); } }
		TagParameters tagParams = new TagParameters(GlobalParameters.mTagType);
		
		// If we don't start on a multiple of the blocklength, fill part of the first block with existing data
		if ((_from % tagParams._iblocklength) != 0)
		{
			int newFrom = ((_from / tagParams._iblocklength) * tagParams._iblocklength);
			byte[] preBytes = readBytes_transparent(_comm, _UID, newFrom, (_from - newFrom));
			if (preBytes == null) { return false; }
			_from = newFrom;
			msglen = preBytes.length + _data.length;
			byte[] buffer = new byte[msglen];
			System.arraycopy(preBytes, 0, buffer, 0, preBytes.length);
			System.arraycopy(_data, 0, buffer, preBytes.length, _data.length);
			_data = buffer;
		}
		
		// If we don't fill the last block completely, fill remaining bytes with existing data
		if ((msglen % tagParams._iblocklength) != 0)
		{
			int newLength = (((msglen / tagParams._iblocklength) + 1) * tagParams._iblocklength);
			byte[] postBytes = readBytes_transparent(_comm, _UID, _from + msglen, newLength - msglen);
			if (postBytes == null) { return false; }
			byte[] buffer = new byte[newLength];
			System.arraycopy(_data, 0, buffer, 0, _data.length);
			System.arraycopy(postBytes, 0, buffer, _data.length, postBytes.length);
			_data = buffer;
			msglen = newLength;
		}
		
		// Write full block(s)
		int block = (_from / tagParams._iblocklength) + tagParams._offset;
		int datapos = 0;
		byte[] buffer = new byte[tagParams._iblocklength];
		while (datapos < msglen)
		{
			for (int i = 0; i < buffer.length; i++) { if (datapos < _data.length) { buffer[i] = _data[datapos]; } else { buffer[i] = 0x00; } datapos++; }
			// The write itself uses the reader's Write block command, not the transparent WRITE.
			if (!writeBlock(_comm, (byte)block, buffer)) { return false; }
			block++;
		}
		
		return true;
	}
	
	/**
	 * Performs request, anticollision and select using <b>transparent commands</b> and reads the UID and SAK of an ISO14443A tag. 
	 * @param _comm Communication interface instance
	 * @return Instance of ISO14443A_UidSak containing the tag info
	 * @throws MssException If the communication fails or the reader reports an error
	 */
	public static ISO14443A_UidSak readUidSak(CommunicationInterface _comm) throws MssException
	{
		byte[] response;
		// Runs REQA (0x26), then anticollision and select for each cascade level, which yields a
		// 4, 7 or 10 byte UID.
		byte[] uidandsak;
		
		// Request all tags
		if (Transparent_3000.execute(
				_comm,
				(byte)0x02, 
				(byte)0x02, 
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)10, 
				new byte[] { 0x07, 0x00 }, 
				new byte[] { 0x26 } ) == null)
		{ throw new CommunicationException(); }
		
		// SEL (ANTICOLLISION - OBTAIN UID 1st level)
		response = Transparent_3000.execute(_comm,
				(byte)0x02, 
				(byte)0x02, 
				(byte)0x00, (byte)0x00, (byte)0x00, (byte)10, 
				null, 
				new byte[] { (byte)0x93, 0x20 } );
		if (response == null) { throw new CommunicationException(); }
		// Anticollision answers with four UID bytes plus the BCC. Any other length is thrown as
		// 0x24, the same value (36) that the other methods turn into a null result.
		if (response.length != 5)
		{
			throw new ReaderErrorException(0x24);
		}

		// Keep the first four bytes, the last one is the BCC
		uidandsak = new byte[4];
		System.arraycopy(response, 0, uidandsak, 0, 4);

		// SEL (SELECT 1st level)
		response = Transparent_3000.execute(_comm,
				(byte)0x02, 
				(byte)0x02, 
				(byte)0x02, (byte)0x02, (byte)0x00, (byte)10, 
				null, 
				new byte[] { (byte)0x93, (byte)0x70, uidandsak[0], uidandsak[1], uidandsak[2], uidandsak[3], response[4] } );
		// The select carries the BCC from the anticollision answer. The first byte of its answer
		// is the SAK checked below.
		if (response == null) { throw new CommunicationException(); }

		/*
		 *  Check SAK
		 */
		// If the SAK signals that the UID is not complete, ask for the next uid block
		if (response[0] == 4)
		{
			// Drop the first byte of the previous level and keep its three UID bytes
			uidandsak = Arrays.copyOf(uidandsak, 7);
			// The first byte of the previous level is the cascade tag: indexes 1..3 move to 0..2,
			// leaving indexes 3..6 for level 2.
			System.arraycopy(uidandsak, 1, uidandsak, 0, 3);
			
			// SEL (ANTICOLLISION - OBTAIN UID 2nd level)
			response = Transparent_3000.execute(_comm,
					(byte)0x02, 
					(byte)0x02, 
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)10, 
					null, 
					new byte[] { (byte)0x95, (byte)0x20 } );
			if (response == null) { throw new CommunicationException(); }
			if (response.length != 5)
			{
				throw new ReaderErrorException(0x24);
			}

			// Keep the first four bytes, the last one is the BCC
			System.arraycopy(response, 0, uidandsak, 3, 4);

			// SEL (SELECT 2nd level)
			response = Transparent_3000.execute(_comm,
					(byte)0x02, 
					(byte)0x02, 
					(byte)0x02, (byte)0x02, (byte)0x00, (byte)10, 
					null, 
					new byte[] { (byte)0x95, (byte)0x70, uidandsak[3], uidandsak[4], uidandsak[5], uidandsak[6], response[4] } );
			if (response == null) { throw new CommunicationException(); }
					
			// If the UID is still not complete, ask for the next uid block
			if (response[0] == 4)
			{
				uidandsak = Arrays.copyOf(uidandsak, 10);
				// The cascade tag at index 3 is overwritten: indexes 4..6 shift to 3..5, and level
				// 3 fills indexes 6..9.
				System.arraycopy(uidandsak, 4, uidandsak, 3, 3);

				// SEL (ANTICOLLISION - OBTAIN UID 3rd level)
				response = Transparent_3000.execute(_comm,
					(byte)0x02, 
					(byte)0x02, 
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)10, 
					null, 
					new byte[] { (byte)0x97, (byte)0x20 } );
					if (response == null) { throw new CommunicationException(); }
				if (response.length != 5)
				{
					throw new ReaderErrorException(0x24);
				}

				// Keep the first four bytes, the last one is the BCC
				System.arraycopy(response, 0, uidandsak, 6, 4);
				
				// SEL (SELECT 3rd level)
				response = Transparent_3000.execute(_comm,
						(byte)0x02, 
						(byte)0x02, 
						(byte)0x02, (byte)0x02, (byte)0x00, (byte)10, 
						null, 
						new byte[] { (byte)0x97, (byte)0x70, uidandsak[6], uidandsak[7], uidandsak[8], uidandsak[9], response[4] } );
						if (response == null) { throw new CommunicationException(); }
			}
		}
		// response holds the last select answer, so the SAK passed on belongs to the final cascade
		// level.
		return new ISO14443A_UidSak(uidandsak, response[0]);
	}

	/**
	 * Sends a <b>GetUids</b> command to the reader device and create a List of 
	 * byte arrays out of the received data which represents all UIDs of the 
	 * ISO14443A tags that are in the RF field of the reader device.
	 * 
	 * @param _comm Communication interface instance
	 * @return List of UID byte arrays
	 * @throws MssException If the communication fails or the reader reports an error
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException
	{
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.ISO14443A_ReadAllUIDs, null, null, null), _comm.isBtInterface(), false);
		List<byte[]> allUIDList = null;

		if (response == null)
		{
			throw new CommunicationException();
		}
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
		{
			byte[] uidsArray = RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
			if (uidsArray != null)
			{
				// Layout: a count byte, then each UID as a length byte followed by that many
				// bytes. Example: {2, 4, u0..u3, 7, v0..v6} gives a 4-byte and a 7-byte UID.
				int numberOfUIDs = uidsArray[0];
				allUIDList = new ArrayList<byte[]>();

				int nextUID = 1;

				for (int i = 0; i < numberOfUIDs; i++)
				{
					byte[] currentUID = Arrays.copyOfRange(uidsArray, nextUID + 1, uidsArray[nextUID] + nextUID + 1);
					allUIDList.add(currentUID);
					nextUID += uidsArray[nextUID] + 1;
				}
				return allUIDList;
			}
			else
			{
				// Result 0 without data is treated as a communication failure.
				throw new CommunicationException();
			}
		}
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 36)
		{
			// When no tag is found the result is null rather than an empty list; the LEGIC
			// variants return an empty list instead.
			return null;
		}
		else
		{
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
		}
	}

	/**
	 * Sends an <b>ISO14443A</b> command to the reader device and returns
	 * the received data if successful.
	 * 
	 * @param _comm Communication interface instance
	 * @param _commandType ISO14443A command type to execute
	 * @param _commandParameters ISO14443A command parameters to send
	 * @return If successful, the bytes of the ISO14443A response; otherwise <b>null</b>
	 * @throws MssException
	 */
	public static byte[] executeISO14443A(CommunicationInterface _comm, byte _commandType, byte[] _commandParameters) throws MssException
	{
		byte[] retBytes;
		// _commandType is sent as the single parameter byte and _commandParameters as data. Result
		// 36 yields null, which the boolean wrappers below report as false.
		byte[] response = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.ISO14443A_Command, null, new byte[] { _commandType }, _commandParameters), _comm.isBtInterface(), false);

		if (response == null)
		{
			throw new CommunicationException();
		}

		if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 0)
		{
			retBytes = RFIDFunctions_3000.mProtocol_3000.getDataBytes(response);
		}
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(response) == 36)
		{
			retBytes = null;
		}
		else
		{
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(response));
		}
		return retBytes;
	}

	/**
	 * Sends the passed UID to the reader
	 * @param _comm Communication interface instance
	 * @param _uidBytes UID of the tag to select
	 * @return <b>true</b> if successful, otherwise <b>false</b>
	 * @throws MssException
	 */
	public static boolean select(CommunicationInterface _comm, byte[] _uidBytes) throws MssException
	{
		int uidSize = _uidBytes.length;
		byte[] params = new byte[uidSize + 1];

		// Parameters are the UID length followed by the UID; for example, a 7-byte UID gives {7,
		// u0..u6}.
		params[0] = (byte) (uidSize);
		System.arraycopy(_uidBytes, 0, params, 1, uidSize);

		return executeISO14443A(_comm, (byte)0x00, params) != null;
	}

	/**
	 * Reads the data from the selected tag.
	 * @param _comm Communication interface instance
	 * @param _blockNum Block number of the tag to read
	 * @return If successful the read data; otherwise <b>null</b>
	 * @throws MssException
	 */
	public static byte[] selectedReadBlocks(CommunicationInterface _comm, byte _blockNum) throws MssException
	{
		return executeISO14443A(_comm, (byte)0x60, new byte[] { _blockNum });
	}

	/**
	 * Writes the data to the selected tag.
	 * @param _comm Communication interface instance
	 * @param _blockNum Block number of the tag to write
	 * @param _toWrite Data to write
	 * @return If successful <b>true</b>, <b>false</b> otherwise
	 * @throws MssException
	 */
	public static boolean selectedWriteBlock(CommunicationInterface _comm, byte _blockNum, byte[] _toWrite) throws MssException
	{
		// The frame is the block number followed by exactly four data bytes.
		if (_toWrite.length != 4)
			throw new IllegalArgumentException("Block length is 4");
		byte[] params = new byte[5];
		params[0] = _blockNum;
		System.arraycopy(_toWrite, 0, params, 1, _toWrite.length);

		return executeISO14443A(_comm, (byte)0x80, params) != null;
	}

	/**
	 * Sends a HALT command to the reader and returns if an acknowledge is
	 * received.
	 * @param ci Communication interface instance
	 * @return If successfully halted <b>true</b>; otherwise <b>false</b>
	 * @throws MssException
	 */
	public static boolean selectedHalt(CommunicationInterface ci) throws MssException
	{
		// Result 36 gives false; other non-zero result codes throw from executeISO14443A.
		return executeISO14443A(ci, (byte)0xE0, null) != null;
	}

	/**
	 * Sends a DESELECT command to the reader.
	 * @param ci Communication interface instance
	 * @return True, if the command was successfully sent.
	 * @throws MssException
	 */
	public static boolean selectClose(CommunicationInterface ci) throws MssException
	{
		return executeISO14443A(ci, (byte)0xF0, null) != null;
	}
}
