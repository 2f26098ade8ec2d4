/*
 * Sends reader-level commands through the shared protocol object in RFIDFunctions_3000: reader ID,
 * option and auto-off settings, LED control and EEPROM access. Each single-command method builds a
 * frame with getCommandToSend and sends it with sendAndReceive. It returns on result byte 0,
 * throws ReaderErrorException on any other result, and throws CommunicationException when no
 * response arrives. The multi-byte EEPROM helpers split a range into chunks that never cross a
 * 64-byte boundary and issue one extended read or write per chunk. The custom-memory methods use
 * those helpers to keep a length-prefixed block of up to 63 bytes at EEPROM address 0x800.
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
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.TagTypesEnum;

import java.util.ArrayList;
import java.util.Arrays;

public class Reader_3000 {

	public static ReaderIDInfo readReaderID(CommunicationInterface _comm) throws MssException {
			
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.ReadReaderID, 
				null, null, null);			
			
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{
				byte[] data = RFIDFunctions_3000.mProtocol_3000.getDataBytes(respond);
				
				return new ReaderIDInfo(data);
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		
		throw new CommunicationException();
	}
		
	/**
	 * The value 255 stands for the current tag type in GlobalParameters.mTagType, and any tag type
	 * not listed in the switch falls to option 1.
	 */
	public static boolean setOption(CommunicationInterface _comm, int _tagType) throws MssException {
		
		byte[] cmdData = new byte[1];
		
		// 255 selects the current tag type
		if(_tagType == 255)	{
			_tagType = GlobalParameters.mTagType;
		}
		
		switch(_tagType)
		{
			case TagTypesEnum.ICODESLI:
			case TagTypesEnum.ICODESLI_S:
			case TagTypesEnum.ICODESLI_L:
				cmdData[0] = 0;
				break;
			case TagTypesEnum.MYD_ONLY:
				cmdData[0] = (byte)0xA0;
				break;
			case TagTypesEnum.EM4135:
				cmdData[0] = (byte)0x81;
				break;
			case TagTypesEnum.IIDA:
				cmdData[0] = 0x41;
				break;
			case TagTypesEnum.ICODESLI_XS:
			case TagTypesEnum.ICODESLI_XL:
			case TagTypesEnum.ICODESLI_X:
			case TagTypesEnum.ICODESLI_X2:
				cmdData[0] = 2;
				break;
			case TagTypesEnum.MYD_ISO:
				cmdData[0] = 0x10;
				break;
			default:
				cmdData[0] = 1;
				break;
		}
		
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.SetOption, 
				null, cmdData, null);			
			
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{				
				return true;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		
		throw new CommunicationException();
	}
	
	/**
	 * _option is sent unchanged unless it is -1 (0xFF), in which case the same tag-type table as
	 * the int overload is applied to GlobalParameters.mTagType.
	 */
	public static boolean setOption(CommunicationInterface _comm, byte _option) throws MssException {
		
		byte[] cmdData = new byte[1];		
		cmdData[0] = _option;
		
		// Check if Option is Default setting
		if(_option == -1)	{
			switch(GlobalParameters.mTagType) {
				case TagTypesEnum.ICODESLI:
				case TagTypesEnum.ICODESLI_S:
				case TagTypesEnum.ICODESLI_L:
					cmdData[0] = 0;
					break;
				case TagTypesEnum.MYD_ONLY:
					cmdData[0] = (byte)0xA0;
					break;
				case TagTypesEnum.EM4135:
					cmdData[0] = (byte)0x81;
					break;
				case TagTypesEnum.IIDA:
					cmdData[0] = 0x41;
					break;
				case TagTypesEnum.ICODESLI_XS:
				case TagTypesEnum.ICODESLI_XL:
				case TagTypesEnum.ICODESLI_X:
				case TagTypesEnum.ICODESLI_X2:
					cmdData[0] = 2;
					break;
				case TagTypesEnum.MYD_ISO:
					cmdData[0] = 0x10;
					break;
				default:
					cmdData[0] = 1;
					break;
			}			
		} 
		
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.SetOption, 
				null, cmdData, null);			
			
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{				
				return true;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		
		throw new CommunicationException();
	}
	
	public static boolean setAutoOff(CommunicationInterface _comm, int _value) throws MssException {
		// The int is narrowed to its low byte; e.g. 300 is sent as 44.
		return setAutoOff(_comm, (byte)_value);
	}
	
	public static boolean setAutoOff(CommunicationInterface _comm, byte _value) throws MssException {
		
		byte[] cmdData = new byte[1];
		cmdData[0] = _value;	
		
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.SetAutoOff, 
				null, cmdData, null);			
			
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{				
				return true;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		
		throw new CommunicationException();
	}
	
	/**
	 * Any bit set in 0xffff00 selects the extended command with a three-byte big-endian address,
	 * so 0x0812 is sent as 00 08 12; otherwise the one-byte command is used and 0x40 is sent as
	 * 40.
	 */
	public static boolean writeEEPROM(CommunicationInterface _comm, int _address, byte _toWrite) throws MssException {
		
		byte[] command;
		
		byte[] cmdData = new byte[1];
		cmdData[0] = _toWrite;
		
		if((_address & 0xffff00) != 0)
		{
			// 3-byte address
			byte[] address = new byte[3];
			address[0] = (byte)(_address >> 16); // MSB First
			address[1] = (byte)(_address >> 8);
			address[2] = (byte)(_address);
			command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.WriteEEPROM_Ext, 
						null, address, cmdData);
		}
		else
		{
			// 1-byte address
			byte[] address = new byte[1];
			address[0] = (byte)(_address);
			command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.WriteEEPROM, 
					null, address, cmdData);	
		}
			
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{				
				return true;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		
		throw new CommunicationException();
	}	
	
	/**
	 * Always uses the extended frame, even for addresses below 0x100, and sends the whole array as
	 * one payload; writeBytesEEPROM is the path that keeps writes within 64-byte sectors.
	 */
	public static boolean writeEEPROM(CommunicationInterface _comm, int _address, byte[] _toWrite) throws MssException {
		
		byte[] command;
		
		// 3-byte address
		byte[] address = new byte[3];
		address[0] = (byte)(_address >> 16); // MSB First
		address[1] = (byte)(_address >> 8);
		address[2] = (byte)(_address);
		command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.WriteEEPROM_Ext, 
					null, address, _toWrite);
			
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{				
				return true;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		
		throw new CommunicationException();
	}	
	
	/**
	 * Splits the data so that no write crosses a 64-byte boundary or exceeds 64 bytes. Example:
	 * start 100 with 100 bytes gives 28 bytes at 100 (up to 128), then 64 at 128 and 8 at 192. An
	 * empty array at an aligned address writes nothing and returns true.
	 */
	public static boolean writeBytesEEPROM(CommunicationInterface _comm, int _startAddress, byte[] _toWrite) throws MssException {
		
		ArrayList<Integer> addresses = new ArrayList<Integer>();
		ArrayList<Object> data = new ArrayList<Object>();
		
		int writtenData = 0;
		
		// handle 64-Byte boundaries
		if(_startAddress % 64 != 0)
		{
			int endOfSector = (_startAddress/64 + 1) * 64;
			addresses.add(_startAddress);
			// Check amount of data to write in first sector
			byte[] payloadData;
			// When the data ends before the sector boundary, this first chunk takes all of it and
			// the later block is skipped.
			if(_toWrite.length > (endOfSector) - _startAddress)
			{
				payloadData = new byte[endOfSector-_startAddress];
			}
			else
			{
				payloadData = new byte[_toWrite.length];
			}
			
			System.arraycopy(_toWrite, 0, payloadData, 0, payloadData.length);
			data.add(payloadData);
			writtenData += payloadData.length;
			_startAddress = endOfSector;
		}
		
		// Append remaining data as long as there is data remaining to write
		if(writtenData < _toWrite.length)
		{
			if(_startAddress % 64 == 0)
			{
				if((_toWrite.length - writtenData) > 64)
				{
					
					while(writtenData < _toWrite.length)
					{
						addresses.add(_startAddress);
						byte[] payloadData;
						if((_toWrite.length - writtenData) > 64)
						{
							payloadData = new byte[64];
						}
						else
						{
							payloadData = new byte[_toWrite.length - writtenData];
						}
						
						System.arraycopy(_toWrite, writtenData, payloadData, 0, payloadData.length);
						data.add(payloadData);
						writtenData += payloadData.length;
						_startAddress += payloadData.length;
					}					
				}
				else
				{
					byte[] payloadData = new byte[_toWrite.length - writtenData];
					System.arraycopy(_toWrite, writtenData, payloadData, 0, payloadData.length);
					
					addresses.add(_startAddress);
					data.add(payloadData);
				}		
			}
		}
		
		// writeEEPROM either returns true or throws, so an error surfaces as an exception from the
		// failing chunk and later chunks are not sent.
		if(data.size() == addresses.size())
		{
			boolean result;
			
			for(int i=0; i<addresses.size(); i++)
			{
				result = writeEEPROM(_comm, addresses.get(i), (byte[])data.get(i));
				
				if(!result)
				{
					return false;
				}
			}
		}
		else
		{
			throw new MssException("Error in implementation!");
		}
		
		return true;
	}
	
	/**
	 * Addresses above 0xff use the extended read with a count byte of 1, and in both forms only
	 * the first data byte of the response is returned.
	 */
	public static byte readEEPROM(CommunicationInterface _comm, int _address) throws MssException {
		
		byte[] command;
		
		if((_address & 0xffff00) != 0)
		{
			// 3-byte address plus length
			byte[] address = new byte[4];
			address[0] = (byte)(_address >> 16); // MSB First
			address[1] = (byte)(_address >> 8);
			address[2] = (byte)(_address);
			address[3] = 0x01;
			
			command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.ReadEEPROM_Ext, 
						null, address, null);
		}
		else
		{
			// 1-byte address
			byte[] address = new byte[1];
			address[0] = (byte)(_address);
			
			command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.ReadEEPROM, 
					null, address, null);	
		}
			
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{				
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(respond)[0];
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		
		throw new CommunicationException();
	}	
	
	/**
	 * Always uses the extended frame: three big-endian address bytes followed by the count byte.
	 */
	public static byte[] readEEPROM(CommunicationInterface _comm, int _address, byte _numToRead) throws MssException {
		
		byte[] command;
		
		// 3-byte address plus length
		byte[] address = new byte[4];
		address[0] = (byte)(_address >> 16); // MSB First
		address[1] = (byte)(_address >> 8);
		address[2] = (byte)(_address);
		address[3] = _numToRead;
			
		command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.ReadEEPROM_Ext, 
					null, address, null);
			
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{				
				return RFIDFunctions_3000.mProtocol_3000.getDataBytes(respond);
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		
		throw new CommunicationException();
	}	
	
	/**
	 * Splits the range the same way as writeBytesEEPROM and reads one chunk per call. Example:
	 * start 100 with 100 bytes reads 28 bytes at 100, then 64 at 128, then 8 at 192.
	 */
	public static byte[] readBytesEEPROM(CommunicationInterface _comm, int _startAddress, int _numToRead) throws MssException {
		
		if(_numToRead <= 0) 
		{
			throw new WrongParameterException("Length of data to read should be > 0!");
		}
		
		ArrayList<Integer> addresses = new ArrayList<Integer>();
		ArrayList<Byte> numToRead = new ArrayList<Byte>();
		
		byte[] recvData = null;
		
		byte[] data = new byte[_numToRead];
		
		// handle 64-Byte boundaries
		if(_startAddress % 64 != 0)
		{
			int endOfSector = (_startAddress/64 + 1) * 64;
			 
			while(endOfSector % 64 != 0)
			{
				endOfSector++;
			}

			// Check amount of data to read in first sector
			addresses.add(_startAddress);
			
			if(_numToRead > (endOfSector) - _startAddress)
			{
				numToRead.add((byte)(endOfSector-_startAddress));
			}
			else
			{
				numToRead.add((byte)_numToRead);
			}
			
			_startAddress = endOfSector;
			// numToRead.get(0) is the first-sector count, subtracted so that the following block
			// only handles what is left.
			_numToRead -= numToRead.get(0);
		}
		
		// Append remaining chunks as long as there is data remaining to read
		if(_numToRead > 0)
		{
			if(_startAddress % 64 == 0)
			{
				if(_numToRead > 64)
				{
					
					while(_numToRead > 0)
					{
						addresses.add(_startAddress);
						
						if(_numToRead > 64)
						{
							numToRead.add((byte)64);
							_numToRead -= 64;
							_startAddress += 64;
						}
						else
						{
							numToRead.add((byte)_numToRead);
							_numToRead -= _numToRead;
							_startAddress += _numToRead;
						}
					}					
				}
				else
				{
					addresses.add(_startAddress);
					numToRead.add((byte)_numToRead);
				}		
			}
		}
		
		// dataPointer advances by each response's actual length, so the chunks land back to back
		// in data.
		int dataPointer = 0;
		
		if(numToRead.size() == addresses.size())
		{
			for(int i=0; i<addresses.size(); i++)
			{
				recvData = readEEPROM(_comm, addresses.get(i), numToRead.get(i));
				
				if(recvData != null)
				{
					System.arraycopy(recvData, 0, data, dataPointer, recvData.length);
					dataPointer += recvData.length;
				}
				else
				{
					return null;
				}
			}
		}
		else
		{
			throw new MssException("Error in implementation!");
		}
		
		
		return data;
	}
	
	/**
	 * _param is sent as the single data byte, with no checking here.
	 */
	public static boolean ledControl(CommunicationInterface _comm, byte _param) throws MssException {
		
		byte[] cmdData = new byte[1];
		
		cmdData[0] = _param;
		
		
		byte[] command = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.LedControl, 
				null, cmdData, null);			
			
		byte[] respond = _comm.sendAndReceive(command, _comm.isBtInterface(), false);
		
		if(respond != null)
		{
			if(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond) == 0)
			{				
				return true;
			}
			else
			{
				throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(respond));
			}	
		}
		
		throw new CommunicationException();
	}
	
	/**
	 * Reads the whole 64-byte area at 0x800, which is 64-aligned and so needs one extended read.
	 * Byte 0 holds the stored length, and only lengths 0 to 63 are accepted; e.g. a first byte of
	 * 5 returns bytes 1 to 5.
	 */
	public static byte[] readCustomMemory(CommunicationInterface _comm) throws MssException {
		
		byte[] recvData = readBytesEEPROM(_comm, 0x800, 64);		
		
		if(recvData != null) {
			if(recvData.length != 64) {
				throw new CommunicationException();
			}
		} else {			
			return null;
		}
		
		// First byte holds the length of the stored contents
		if((recvData[0] & 0xFF) > 63) {
			throw new MssException("Custom memory not initialized");
		} else {
			return Arrays.copyOfRange(recvData, 1, recvData[0]+1);
		}
	}
	
	public static boolean writeCustomMemory(CommunicationInterface _comm, byte[] _customContents) throws MssException {
		
		// The limit keeps the length byte plus the contents within 64 bytes, so at the aligned
		// address 0x800 the write is a single chunk; e.g. 10 bytes become an 11-byte write with 10
		// in byte 0.
		if(_customContents.length > 63) {
			throw new MssException("Maximum 63 bytes allowed");
		}
		
		byte[] data = new byte[_customContents.length+1];
		
		data[0] = (byte)_customContents.length;
		
		System.arraycopy(_customContents, 0, data, 1, _customContents.length);
		
		return writeBytesEEPROM(_comm, 0x800, data);
	}
}
