/*
 * Reads and writes PICO-family tag memory through the shared protocol object, sending each command
 * over the given CommunicationInterface. Result 0 means success, result 36 gives a null or false
 * return, any other result throws ReaderErrorException, and no response throws
 * CommunicationException. readUID also reads block 1 and stores a tag type in
 * GlobalParameters.mTagType. readBlock and writeBlock use that type to decide on option bit 0x08,
 * and readBytes and writeBytes use it to build TagParameters for block length and address offset.
 * readBytes and writeBytes each call readUID first and compare its result with the caller's UID,
 * and writeBytes calls readBytes to fetch the bytes around an unaligned range.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.SystemMaskEnum;
import de.renrator.utils.TagParameters;
import de.renrator.utils.TagTypesEnum;

public class PICO_3000 {

	/**
	 * The UID is returned only after block 1 has also been read; if that block read returns null
	 * (result 36), the method falls through to CommunicationException even though the UID command
	 * itself succeeded.
	 */
	public static byte[] readUID(CommunicationInterface _comm) throws MssException
	{
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.PICO_ReadUID, null, null, null);			
		
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{
				byte[] UID = RFIDFunctions_3000.mProtocol_3000.getDataBytes(respond);
				
				// This read runs with whatever tag type was stored earlier, so that older type
				// decides whether readBlock adds the 0x08 bit here.
				byte[] buf = readBlock(_comm, (byte)0, (byte)1);
				
				if(buf != null)
				{
					// Determine tag type from the system mask and bit 0x20 of block byte 5
					if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_PICOTAG) != 0L)
					{
						if((buf[5] & 0x20) == 0)
						{
							GlobalParameters.mTagType = TagTypesEnum.PICOTAG_16K;
						}
						else
						{
							GlobalParameters.mTagType = TagTypesEnum.PICOTAG_32K;				
						}
					}
					
					// Both mask checks run one after the other; if the system mask has both group
					// bits, this IID_G branch runs last and its type is the one kept.
					if((GlobalParameters.mSystemMask & SystemMaskEnum.GROUP_IID_G) != 0L)
					{
						if((buf[5] & 0x20) == 0)
						{
							GlobalParameters.mTagType = TagTypesEnum.IIDG;
						}
						else
						{
							GlobalParameters.mTagType = TagTypesEnum.IIDH;				
						}
					}
					
					return UID;
				}
					
					
			}
			else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 36)
			{
				// Result 36 yields null instead of an exception, so callers treat it as no UID
				// available.
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		throw new CommunicationException();
	}
	
	/**
	 * The option byte _param goes first and the block address second in the command data; on
	 * result 0 the response's data bytes are returned as given by getDataBytes.
	 */
	public static byte[] readBlock(CommunicationInterface _comm, byte _param, byte _address) throws MssException {
		
		byte[] cmdData = new byte[]{_param, _address};
		
		// Tag type PICOTAG_32K needs the extended address mode bit
		if(GlobalParameters.mTagType == TagTypesEnum.PICOTAG_32K && 
			(cmdData[0] & 0x08) == 0)
		{
			// The bit is ORed in, so other caller-supplied bits stay intact; e.g. _param 0x10
			// becomes 0x18.
			cmdData[0] = (byte)(cmdData[0] | 8);
		}
		
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.PICO_ReadBlock8, null, cmdData, null);			
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(respond);
			}
			else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 36)
			{
				return null;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		throw new CommunicationException();	}
	
	/**
	 * Same framing and 0x08 rule as readBlock, with _data added as the payload; returns true on
	 * result 0 and false on result 36.
	 */
	public static boolean writeBlock(CommunicationInterface _comm, byte _param, byte _address, byte[] _data) throws MssException {
		
		byte[] cmdData = new byte[]{_param, _address};
		
		// Tag type PICOTAG_32K needs the extended address mode bit
		if(GlobalParameters.mTagType == TagTypesEnum.PICOTAG_32K && 
			(cmdData[0] & 0x08) == 0)
		{
			cmdData[0] = (byte)(cmdData[0] | 8);
		}
		
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.PICO_WriteBlock8, null, cmdData, _data);			
		
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{
				return true;
			}
			else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 36)
			{
				return false;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		throw new CommunicationException();
	}
	
	/**
	 * Example, assuming a block length of 8 and an offset of 0: _from 10 and _length 5 give start
	 * 2 and address 1. Bytes 0 and 1 of that block are skipped, bytes 2 to 6 fill the buffer, and
	 * byte 7 is counted but not stored, so the loop ends after one block.
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, 
			int _from, int _length) throws MssException {
		
		byte[] respData;
				
		byte[] readBuffer = new byte[_length];
		
		// Check UID
		byte[] UID = readUID(_comm);
		
		// A null UID (result 36) returns null, while a UID of a different length or content throws
		// WrongParameterException.
		if(UID == null) {
			return null;
		} else if(_UID.length != UID.length) {
			throw new WrongParameterException("Wrong UID");
		} else {
			for(int i = 0; i < _UID.length; i++) {
				if(_UID[i] != UID[i]) {
					throw new WrongParameterException("Wrong UID");
				}
			}
		}
		
		// Calc Modulo
		int start = 0;
		
		TagParameters pars = new TagParameters(GlobalParameters.mTagType);
		
		if((_from % pars._iblocklength) != 0) {
			start = _from % pars._iblocklength;
		}
			
		// Block numbers are shifted by TagParameters._offset, so data byte 0 lies in block
		// _offset.
		int address = (_from / pars._iblocklength) + pars._offset;
		int readCount = 0;
		byte currentOption = 0;

		do {
			// Addresses past 0xff set option bit 0x40 and send address - 0x100 + 3; e.g. block
			// 0x100 is sent as 3 and block 0x105 as 8.
			if(address > 0xff) {
				if((currentOption & 0x40) == 0) {
					currentOption = (byte)(currentOption | 0x40);
				}
				
				respData = readBlock(_comm, currentOption, (byte)(address - 0x100 + 3));
			} else {
				respData = readBlock(_comm, currentOption, (byte)address);
			}
		
			if(respData != null) {
				// After the first successful read, bit 0x10 stays set for later blocks until a
				// read fails.
				if((currentOption & 0x10) == 0) {
					currentOption = (byte)(currentOption | 0x10);
				}
				
				for(byte dat : respData) {
					if(start > 0) {
						start--;
					} else {
						// Bytes past _length in the last block still increment readCount without
						// being stored, which is what ends the loop.
						if(readCount < _length) {
							readBuffer[readCount] = dat;							
						}
						
						readCount++;
					}
				}
				
				address++;
			} else {
				// A failure with 0x10 set clears all option bits and retries the same address
				// without advancing, and 0x40 is set again on the retry if the address is still
				// above 0xff. A failure with 0x10 clear ends the read with null.
				if((currentOption & 0x10) != 0) {					
					// Reset to Single Mode
					currentOption = 0;
				} else {
					return null;
				}
			}
		} while(readCount < _length);
		
		return readBuffer;		
	}
	
	/**
	 * Widens the write to whole blocks by reading the existing bytes before _from and after the
	 * end of the data, then writes block by block. Example with a block length of 8: _from 10 with
	 * 5 bytes reads bytes 8 and 9, making 7 bytes from offset 8, then reads byte 15 to make one
	 * 8-byte block.
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, 
			int _from, byte[] _data, boolean lock) throws MssException {
		
		if(lock) {
			throw new WrongParameterException("Lock not supported.");
		}
		
		byte[] currentData;
		boolean success = true;
		int remaining = _data.length;
		
		// Check UID
		byte[] UID = readUID(_comm);
		
		if(UID == null) {
			return false;
		} else if(_UID.length != UID.length) {
			throw new WrongParameterException("Wrong UID");
		} else {
			for(int i = 0; i < _UID.length; i++) {
				if(_UID[i] != UID[i]) {
					throw new WrongParameterException("Wrong UID");
				}
			}
		}
		
		TagParameters pars = new TagParameters(GlobalParameters.mTagType);
		
		if((_from % pars._iblocklength) != 0) {
			// Calc necessary offset
			int offset = (_from / pars._iblocklength) * pars._iblocklength;
			
			// readBytes checks the UID again and returns the _from - offset bytes that precede the
			// data, so the first block keeps its original leading bytes.
			currentData = readBytes(_comm, _UID, offset, _from - offset);
			
			if(currentData == null) {
				return false;
			}
			
			remaining = currentData.length + _data.length;
			
			byte[] rem = new byte[remaining];
			
			System.arraycopy(currentData, 0, rem, 0, currentData.length);
			
			System.arraycopy(_data, 0, rem, currentData.length, _data.length);
			
			_data = rem;
			
			// Fix to new Start
			_from = offset;
		}
		
		// remaining is either the caller's length or the widened length from above, so the tail
		// read starts right after the data at _from + remaining.
		if((remaining % pars._iblocklength) != 0) {
			// Calc necessary offset
			int offsetTo = (remaining / pars._iblocklength + 1) * pars._iblocklength;
						
			currentData = readBytes(_comm, _UID, _from + remaining, offsetTo - remaining);
			
			if(currentData == null) {
				return false;
			}
					
			byte[] rem = new byte[offsetTo];
			
			// Overwrite
			System.arraycopy(_data, 0, rem, 0, _data.length);
			
			System.arraycopy(currentData, 0, rem, _data.length, currentData.length);
			
			_data = rem;
			
			remaining = offsetTo;
		}
		
		int address = (_from / pars._iblocklength) + pars._offset;
		int currentPos = 0;
		int lastFreshPos = 0;
		
		int blockLength = pars._iblocklength;
		byte[] block = new byte[blockLength];
		byte currentOption = 0;
		
		while (lastFreshPos < remaining) {
			// block is refilled only after a success, so a failed write is retried with the same
			// bytes in single mode. An empty _data writes no block.
			if(success) {
				for(int i = 0; i < block.length; i++) {
					if(currentPos < _data.length) {
						block[i] = _data[currentPos];
					} else {
						block[i] = 0;
					}
					
					currentPos++;
				}
			}
			
			// Uses the same high-address mapping and 0x40/0x10 option handling as readBytes.
			if(address > 0xff) {
				if((currentOption & 0x40) == 0) {
					currentOption = (byte)(currentOption | 0x40);
				}
				
				success = writeBlock(_comm, currentOption, (byte)(address - 0x100 + 3), block);
			} else {
				success = writeBlock(_comm, currentOption, (byte)address, block);
			}
		
			if(success) {
				if((currentOption & 0x10) == 0) {
					currentOption = (byte)(currentOption | 0x10);
				}
				
				address++;
				// lastFreshPos moves only after a successful write, so the loop ends once every
				// padded byte has been written.
				lastFreshPos = currentPos;
			} else {
				if((currentOption & 0x10) != 0) {					
					// Reset to Single Mode
					currentOption = 0;
				} else {
					return false;
				}
			}	
			
		}
		
		return true;
	}
}
