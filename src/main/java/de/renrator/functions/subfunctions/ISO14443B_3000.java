package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_3000;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagParameters;
import de.renrator.utils.TagTypesEnum;

/**
 * Static ISO 14443 B commands built with RFIDFunctions_3000.mProtocol_3000. Each command throws
 * CommunicationException when no answer arrives. It throws ReaderErrorException for any result
 * byte other than 0 and 0x24. Result 0x24 is returned as false or null instead.
 */
public class ISO14443B_3000
{
	//-------------------------------------------------------------------------------
	//	activate command
	//-------------------------------------------------------------------------------
	public static boolean activate(CommunicationInterface _comm) throws MssException
	{
		byte[] answer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_K_Activate, null, null, null), _comm.isBtInterface(), false);
		if(answer == null)
		{
			throw new CommunicationException();
		}
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(answer)==0)
		{
			return true;
		}
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(answer)==0x24)
		{
			return false;
		}
    	throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(answer));
	}
	
	//-------------------------------------------------------------------------------
	//	set Active Zone command
	//-------------------------------------------------------------------------------
	public static boolean setActiveZone(CommunicationInterface _comm, int _zone) throws MssException
	{
		// The zone travels as a single byte, so only its low 8 bits reach the reader.
		byte[] parameters = { (byte)_zone };
		byte[] answer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_K_SetActiveZone, null, parameters, null), _comm.isBtInterface(), false);
		
		if(answer == null)
		{
			throw new CommunicationException();
		}
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(answer)==0)
		{
			return true;
		}
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(answer)==0x24)
		{
			return false;
		}
    	throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(answer));
	}

	//-------------------------------------------------------------------------------
	//	read UID command
	//-------------------------------------------------------------------------------
	public static byte[] readUID(CommunicationInterface _comm) throws MssException
	{
		byte[] parameters = { 0 };
		// On success this also sets GlobalParameters.mTagType to ISO14443B, which readBytes and
		// writeBytes use to build TagParameters.
		byte[] answer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_K_ReadUID, null, parameters, null), _comm.isBtInterface(), false);
		
		if(answer == null)
		{
			throw new CommunicationException();
		}
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(answer)==0)
		{
			//Activation was ok.
			GlobalParameters.mTagType = TagTypesEnum.ISO14443B;
			
			//read the UID from command:
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(answer);
		}
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(answer)==0x24)
		{
			return null;
		}
    	throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(answer));
	}
	
	//-------------------------------------------------------------------------------
	//	read block of 32 bytes command
	//-------------------------------------------------------------------------------
	public static byte[] readBlock32(CommunicationInterface _comm,
														   int _zone,
														   int _blockAddr,
														   int _optionsParam,
														   int _readerParam,
														   byte _pwIndx,
														   byte[] _pw) throws MssException
	{
		//if not activated, activate the token
		if((_optionsParam & 1)==0)
			Reader_3000.setAutoOff(_comm, (byte)0x25);
		// Each clear bit of _optionsParam triggers a preparation step. Bit 0 sends setAutoOff, bit
		// 1 sends activate and ignores its result, bit 2 sends setActiveZone. A false from
		// setActiveZone returns null without reading. Passing 0xFF skips all three.
		if((_optionsParam & 2)==0)
			ISO14443B_3000.activate(_comm);
		if((_optionsParam & 4)==0)
			if(ISO14443B_3000.setActiveZone(_comm, _zone)==false)
				return null;
		
		// Layout: reader parameter, password index, three zero bytes, zone, block address. Zone
		// and block are each cut to one byte.
		byte[] parameters = { 
							  (byte)_readerParam,
							  _pwIndx,
							  0,0,0,
							  (byte)_zone,
							  (byte)_blockAddr
						 };
		byte[] answer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_K_ReadBlock32, null, parameters, null), _comm.isBtInterface(), false);
		
		if(answer == null)
		{
			throw new CommunicationException();
		}
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(answer)==0)
		{
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(answer);
		}
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(answer)==0x24)
		{
			return null;
		}
    	throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(answer));
	}

	//-------------------------------------------------------------------------------
	//	write block of 32 bytes command
	//-------------------------------------------------------------------------------
	public static boolean writeBlock32(CommunicationInterface _comm,
														     int _zone,
														     int _blockAddr,
														     int _optionsParam,
														     int _readerParam,
														     byte[] _data,
														     byte _pwIndx,
														     byte[] _pw) throws MssException
	{
		//if not activated, activate the token
		if((_optionsParam & 1)==0)
			Reader_3000.setAutoOff(_comm, (byte)0x25);
		// Same preparation bits as readBlock32. Here a false from setActiveZone returns false.
		if((_optionsParam & 2)==0)
			ISO14443B_3000.activate(_comm);
		if((_optionsParam & 4)==0)
			if(ISO14443B_3000.setActiveZone(_comm, _zone)==false)
				return false;
		
		byte[] parameters = { 
							  (byte)_readerParam,
							  _pwIndx,
							  0,0,0,
							  (byte)_zone,
							  (byte)_blockAddr
						 };
		// Same seven parameter bytes as readBlock32, with _data passed as the payload.
		byte[] answer = _comm.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_K_WriteBlock32, null, parameters, _data), _comm.isBtInterface(), false);
		
		if(answer == null)
		{
			throw new CommunicationException();
		}
		else if (RFIDFunctions_3000.mProtocol_3000.getResultByte(answer)==0)
		{
			return true;
		}
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(answer)==0x24)
		{
			return false;
		}
    	throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(answer));
	}
	
	
	//-------------------------------------------------------------------------------
	//	read block of 32 bytes, but with linear addressing (allows access to all blocks)
	//-------------------------------------------------------------------------------
	public static byte[] readLinear(CommunicationInterface _comm, int _block, int _optionsParam, int _readerParam, byte _pwIndx, byte[] _pw) throws MssException
	{
		// calculate zone and block from the specified linear block
		int	zone = ((_block * 32) / 480);
   		// A zone spans 480 / 32 = 15 blocks, so zone equals _block / 15 and block is the index
   		// within that zone. For example, linear block 37 gives zone 2 (1184 / 480) and block 7.
   		int	block = _block % 15;
   		
   		return ISO14443B_3000.readBlock32(_comm, 
   										  zone, 
   										  block, 
   										  _optionsParam, 
   										  _readerParam, 
   										  _pwIndx, 
   										  _pw);
	}
	//-------------------------------------------------------------------------------
	//	write block of 32 bytes, but with linear addressing (allows access to all blocks)
	//-------------------------------------------------------------------------------
	public static boolean writeLinear(CommunicationInterface _comm, 
										  int _block, 
									  	  int _optionsParam, 
									  	  int _readerParam, 
									  	  byte[] _data, 
									  	  byte _pwIndx, 
									  	  byte[] _pw) throws MssException
	{
		 // calculate zone and block from the specified linear block
		int	zone = ((_block * 32) / 480);
   		// Same split as readLinear: zone is _block / 15, block is _block % 15.
   		int	block = _block % 15;
   		
   		return ISO14443B_3000.writeBlock32(_comm, 
   										   zone,
   											block,
   										    _optionsParam, 
   										    _readerParam, 
   										    _data, 
   										    _pwIndx, 
   										    _pw);
	}
	

	//-------------------------------------------------------------------------------
	//	read bytes (mss read linear)
	//-------------------------------------------------------------------------------
	public static byte[] readBytes(CommunicationInterface _comm, 
			  								   byte[] _UID, 
			  								   int _from, 
			  								   int _length) throws MssException
	{
		// A negative _length throws here, before any reader traffic.
		byte[] readData = new byte[_length];
		
		// The tag in the field must report exactly _UID, in length and in every byte, or
		// WrongParameterException is thrown. When no tag is read the result is null.
		byte[] detectedUID = ISO14443B_3000.readUID(_comm);
		if(detectedUID==null){
			return null;
		}
		
		//check the UIDs
		if(_UID.length != detectedUID.length)
		{
			throw new WrongParameterException("Wrong UID");
		}
		for(int i=0;i<_UID.length;i++)
		{
			if(_UID[i] != detectedUID[i])
				throw new WrongParameterException("Wrong UID");
		}
		
		// Relies on mTagType having just been set by readUID.
		TagParameters tagparams = new TagParameters(GlobalParameters.mTagType);
		// offsetBlockSize counts the leading bytes of the first block to drop. With a block length of 32,
		// _from 70 gives offsetBlockSize 6 and start block 2 + _offset.
		int offsetBlockSize = 0;
		
		//adapt offsets
		
		//adapt _from
		if(_from%tagparams._iblocklength!=0)
			offsetBlockSize = _from%tagparams._iblocklength;
		//adapt start block
		int start = (_from / tagparams._iblocklength) + tagparams._offset;
		
		//Start to read:
		byte[] readdata;
		// offset also counts bytes past _length, which are discarded. The do-while reads at least
		// one block even when _length is 0.
		int offset = 0;
		
		do{
			// 0xFF makes every block read go out with none of the preparation steps.
			readdata = ISO14443B_3000.readLinear(_comm, start, 0xFF, 0, (byte)0, null);
			// A null for any block ends the whole read with null, and bytes already gathered are
			// dropped.
			if(readdata==null)
			{
				return null;
			}
			
			for(byte b : readdata)
			{
				if(offsetBlockSize > 0)
					offsetBlockSize--;
				else 
				{
					if(offset < _length)
						readData[offset] = b;
					offset++;
				}
			}
			
			start++;
		}while(offset<_length);
		
		return readData;
	}
	//-------------------------------------------------------------------------------
	//	write bytes (mss write linear)
	//-------------------------------------------------------------------------------
	public static boolean writeBytes(CommunicationInterface _comm, 
											 byte[] _UID, 
											 int _from, 
											 byte[] _data,
											 boolean _noFormat) throws MssException
	{
		// writeData becomes the block-aligned buffer that is actually written.
		byte[] writeData = _data;
		int dataLen = _data.length;

		//failure check
		byte[] detectedUID = ISO14443B_3000.readUID(_comm);
		if(detectedUID==null){
			return false;
		}
		
		//check the UIDs
		if(_UID.length != detectedUID.length)
		{
			throw new WrongParameterException("Wrong UID");
		}
		for(int i=0;i<_UID.length;i++)
		{
			if(_UID[i] != detectedUID[i])
				throw new WrongParameterException("Wrong UID");
		}
		
		TagParameters tagparams = new TagParameters(GlobalParameters.mTagType);
		int realFrom = _from;
		
		//adapt offsets
		
		//adapt start
		if(_from%tagparams._iblocklength!=0)
		{
			// The first block is read, modified and rewritten. Bytes from the block start up to
			// _from are read from the tag and placed before _data, so rewriting the whole block
			// keeps them. With block length 32 and _from 40, realFrom is 32 and 8 bytes are
			// prepended.
			realFrom = (_from/tagparams._iblocklength)*tagparams._iblocklength;
			//adapt _from block
			byte[] firstBlockData = ISO14443B_3000.readBytes(_comm, _UID, realFrom,_from - realFrom);
			if(firstBlockData == null)
				return false;
			//concat _data and firstBlockData
			byte[] newData = new byte[_data.length + firstBlockData.length];
			System.arraycopy(firstBlockData,0,newData,0, firstBlockData.length);
			System.arraycopy(_data,0,newData,firstBlockData.length, _data.length);
			writeData = newData;
			// From here _from is block-aligned, and the tail read below depends on that.
			_from = realFrom;
			dataLen = newData.length;
		}
		
		//adapt end
		if(dataLen % tagparams._iblocklength!=0)
		{
			// Rounds up to whole blocks and fills the tail from the tag. Continuing the example
			// with 10 data bytes: dataLen is 18, newLength is 32, and 14 bytes are read from offset
			// 50.
			int newLength = ((dataLen/tagparams._iblocklength)+1) * tagparams._iblocklength;
			byte[] lastBlockData = ISO14443B_3000.readBytes(_comm, _UID, _from + dataLen,newLength - dataLen);
			if(lastBlockData == null)
				return false;
			//adapt writeData
			byte[] paddedData = new byte[newLength];
			System.arraycopy(writeData,0,paddedData, 0, writeData.length);
			System.arraycopy(lastBlockData,0,paddedData,writeData.length, lastBlockData.length);
			dataLen = paddedData.length;
			writeData = paddedData;
		}
		
		//adapt start block
		int start = (_from / tagparams._iblocklength) + tagparams._offset;
		
		//Start to write:
		int offset = 0;
		
		// One block buffer is reused for every writeLinear call.
		byte[] linearData = new byte[tagparams._iblocklength];
		
		// After padding, writeData holds whole blocks; empty data at an aligned _from writes no
		// block.
		while (offset<dataLen){
			for(int j=0;j<tagparams._iblocklength;j++)
			{
				if(offset < writeData.length)
					linearData[j] = writeData[offset];
				else
					linearData[j] = 0;
				offset++;
			}
			
			// A false stops the write, and blocks already written stay changed on the tag.
			if(ISO14443B_3000.writeLinear(_comm, start, 0xFF, 0, linearData, (byte)0, null)==false)
			{
				return false;
			}
			
			start++;
			
		}
		
		return true;
	}
}
