package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.TagParameters;
import de.renrator.utils.TagTypesEnum;

import java.util.ArrayList;
import java.util.List;

/**
 *	This class defines the ISO15693 LEGIC specific communication.<br>
 *
 */
public class ISO15693_LEGIC40
{
	/**
	 * This method reads all available Tag UIDs
	 * 
	 * @param _comm The interface object
	 * @return A list with all UIDs found
	 * @throws MssException The global Mss Application Exception
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException
	{
		List<byte[]> Ret = new ArrayList <byte[]> ();

		byte[] byteRet;
		byte i, nOfTags, len;
		int cnt = 0;		
		
		byteRet = readUIDs_Bytes(_comm);
		if (byteRet != null)
		{
			//number of tags
			try
			{
				// The answer starts with the tag count, followed for each tag by a length byte and
				// that many UID bytes. Example: {2, 8, u0..u7, 8, v0..v7} moves cnt to 1, then 10,
				// then 19.
				nOfTags = byteRet[cnt++];
				for (i=0; i<nOfTags; i++)
				{
					len = byteRet[cnt];
					byte[] UID = new byte[len];
					for (int j=0; j<len; j++)
					{
						UID[j]=byteRet[cnt+j+1];
					}
					// Each UID is stored after HelperFunctions.getInverted, and readBytes and
					// writeBytes compare _UID against these stored values.
					Ret.add(HelperFunctions.getInverted(UID));
					
					cnt += byteRet[cnt] + 1;
				}
			}
			catch (Exception e)
			{}
			// A short or malformed answer ends parsing through the empty catch, and the UIDs
			// collected up to that point are still returned.
			return Ret;
		}	
		return Ret;		
	}
	
	/**
	 * This method searches for all available Tags
	 * 
	 * @param _comm The interface object
	 * @return The raw search answer, or null if no Tag was found
	 * @throws MssException The global Mss Application Exception
	 */
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException
	{
		//search
		CommandAnswerInfo at = LEGIC_DIRECT_OS40.searchTxp(_comm, (byte)0x01); 
		if (at.getResult() == 0)
		{
			// A first data byte of 0x00 counts as no tag found and gives null, the same as a
			// failed search.
			if (at.getData()[0] == 0x00)
				return null;
			else
				return at.getData();
		}
		return null;
	}

	/**
	 * Reads the defined Block of Tag. Additionally it is checked if the Tag is the requested Tag.
	 * 
	 * @param _comm The interface object
	 * @param _address The address of the block to read
	 * @param _uid The UID of the Tag which should be read
	 * @return The content of the defined Block
	 * @throws MssException
	 */
	public static byte[] readBlock(CommunicationInterface _comm, byte _address, byte[] _uid) throws  MssException
	{
		byte[] ret = null;
		byte[] bToSend = null;
		
		// MYD_ONLY and PICOTAG_32K have no read frame and end in WrongParameterException. Every frame
		// ends with two zero bytes that appendCrc16 overwrites.
		switch (GlobalParameters.mTagType)
		{
			case TagTypesEnum.MYD_ONLY:
			case TagTypesEnum.PICOTAG_32K:
				bToSend = null;
				break;
			case TagTypesEnum.EM4135:
				bToSend = new byte[] {0x03, 0x23, _address, 0x00 , 0x00 , 0x00};
				appendCrc16(bToSend);
				break;
			case TagTypesEnum.MYD_ISO:
				// MYD_ISO addresses the tag by its UID, so _uid must hold at least 8 bytes here.
				bToSend = new byte[] {(byte)0x23, 0x20, _uid[0], _uid[1], _uid[2], _uid[3], _uid[4], _uid[5], 
						_uid[6], _uid[7], _address, 0x00 , 0x00};
				appendCrc16(bToSend);
				break;
			default:
				bToSend = new byte[] {0x03, 0x20, _address, 0x00, 0x00};
				appendCrc16(bToSend);
				break;
		}
				
		if (bToSend == null)
			throw new WrongParameterException("Tag Type not supported");
		
		CommandAnswerInfo at = LEGIC_DIRECT_OS40.envelope(_comm, bToSend);
		if (at.getResult() == 0)
		{
			byte[] rt = at.getData();
			// Byte 1 of the answer is the status, and 0x00 means success. The block data runs from
			// index 2 and leaves off the last two bytes, so an 8-byte answer yields 4 data bytes.
			if (rt[1] == 0x00)
			{
				// Result 
				ret = new byte[rt.length -2 - 2];
				System.arraycopy(rt, 2, ret, 0, ret.length);
			}
			else
			{
				return null;
			}
		}
		else
			return null;
		return ret;
	}
	
	/**
	 * Writes the defined Block of Tag. Additionally it is checked if the Tag is the requested Tag.
	 *  
	 * @param _comm The interface object
	 * @param _address The address of the Block to Write
	 * @param _uid The UID of the Tag which should be written
	 * @param _data The data to be written to the block
	 * @return Is writing was successfull ?
	 * @throws MssException
	 */
	public static boolean writeBlock(CommunicationInterface _comm, byte _address, byte[] _uid, byte[] _data) throws  MssException
	{
		byte[] bToSend = null;
		switch (GlobalParameters.mTagType)
		{
			case TagTypesEnum.MYD_ONLY:
				bToSend = null;
				break;
			case TagTypesEnum.TAGIT:
				// The frame length is 3 header bytes, plus the data, plus 2 CRC bytes. The block
				// size is taken from _data as given.
				bToSend = new byte[3+_data.length+2];
				bToSend[0] = (byte) 0x43;
				bToSend[1] = (byte) 0x21;
				bToSend[2] = _address;
				System.arraycopy(_data, 0, bToSend, 3, _data.length);
				appendCrc16(bToSend);
				break;
			case TagTypesEnum.MYD_ISO:
				// The 8 UID bytes sit between the command bytes and the address, so the data
				// starts at index 11.
				bToSend = new byte[11 + _data.length + 2];
				bToSend[0] = 0x23;
				bToSend[1] = 0x21;
				System.arraycopy(_uid, 0, bToSend, 2, 8);
				bToSend[10] = _address;
				System.arraycopy(_data, 0, bToSend, 11, _data.length);
				appendCrc16(bToSend);
				break;
			default:
				bToSend = new byte[3+_data.length+2];
				bToSend[0] = 0x03;
				bToSend[1] = 0x21;
				bToSend[2] = _address;
				System.arraycopy(_data, 0, bToSend, 3, _data.length);
				appendCrc16(bToSend);
				break;
		}
		
		if (bToSend == null)
			throw new WrongParameterException("Tag Type not supported");
		
		boolean isSuccessful = false;
		
		CommandAnswerInfo at = LEGIC_DIRECT_OS40.envelope(_comm, bToSend);
		
		if (at.getResult() == 0)
		{
			isSuccessful = (at.getData()[1] == 0x00);				
		}
												
		return isSuccessful;
	}
	
	/**
	 * This command locks the block with the defined _address<br>
	 * 
	 * @param _comm
	 * @param _address
	 * @return success
	 * @throws MssException
	 */
	public static boolean lockBlock(CommunicationInterface _comm, byte _address) throws MssException
	{	
		// Only the address is sent, and the two trailing zeros are replaced by the CRC.
		byte[] bToSend = new byte[] {3 , 0x22, _address, (byte)0, (byte)0};
		appendCrc16(bToSend);
		
		CommandAnswerInfo at = LEGIC_DIRECT_OS40.envelope(_comm, bToSend);
		if (at != null)
		{
			if (at.getResult() == 0)
			{
				return (at.getData()[1] == 0x00);
			}
		}
		return false;
	}
	
	/**
	 * This method calculates the crc16 value and appends it to the rigth position of 
	 * the byte array
	 * 
	 * @param _byteArray The array to be used
	 */
	private static void appendCrc16(byte[] _byteArray)
	{
		int crc, i, j;
		
		crc = 0xFFFF;
		
	 
		// This is the ISO 15693 CRC-16 with preset 0xFFFF and reflected polynomial 0x8408. It runs
		// over every byte except the last two, which receive the ones' complement, low byte first.
		// The array must hold at least two bytes.
		for (i=0;i< (_byteArray.length-2);i++)
		{
			crc = crc ^ (_byteArray[i] & 0xff);
			
			for(j =0; j < 8; j++)
			{
				if((crc & 1) != 0)
				{
					crc = (crc >> 1) ^ 0x8408;
				}
				else
				{
					crc = (crc >> 1);
				}
			}
		}
		
		_byteArray[_byteArray.length-2] = (byte)~(crc   & 0xff);
		_byteArray[_byteArray.length-1] = (byte)~((crc >> 8) & 0xff);
	}
	
	/**
	 * This method reads a certain amount of bytes from one tag with the given UID.
	 * 
	 * @param _comm The interface object
	 * @param _UID The UID of the desired Tag
	 * @param _from Read from address 
	 * @param _length The number of bytes to read
	 * @return The read data
	 * @throws MssException The global Mss Application Exception
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws  MssException
	{
		byte[] d = new byte[_length];
		
		int Address_blocknumber;
		int Address_bytemod;
		
		// Determine Tag ID
		byte tagIndex = -1;
		try
		{
			// The tag index passed to selectTxp is the tag's position in a fresh search. If the
			// UID matches more than once, the last match wins. Any exception during the search
			// leaves tagIndex at -1, which throws below.
			List<byte[]> sn = readUIDs(_comm);
			if (sn.size() == 0)
				return null;
			
			tagIndex = -1;			
				
			for(byte ci=0; ci<sn.size(); ci++)
			{
				if(HelperFunctions.compareBytes(_UID, sn.get(ci)))
				{
					tagIndex=ci;
				}
			}
		}
		catch (MssException e)
		{ throw e; }
		catch (Exception e) 
		{}
		if (tagIndex==-1)
		{
			throw new WrongParameterException("Wrong UID");
		}
		
		TagParameters tagParameters = new TagParameters(GlobalParameters.mTagType);
		
		// Determine Blocknumber
		if ((_from % tagParameters._iblocklength)==0)
		{
			Address_blocknumber  = _from/tagParameters._iblocklength;
			Address_bytemod = 0;
		}
		else
		{
			Address_blocknumber  = _from/tagParameters._iblocklength;
			Address_bytemod = _from%tagParameters._iblocklength;
		}
		Address_blocknumber = Address_blocknumber + tagParameters._offset;

		CommandAnswerInfo at = LEGIC_DIRECT_OS40.selectTxp(_comm, (byte) 0x01, (byte)tagIndex, (byte)0x01, (byte)0x00);
		if (at.getResult() == 0x00)
		{
			int ix = 0;
			// Whole blocks are read, and the skipped leading bytes and any bytes past _length are
			// dropped. Because this is a do-while, _length 0 still reads one block.
			do
			{
				byte[] rs = readBlock(_comm, (byte) (Address_blocknumber), _UID);
				if(rs == null)
					return null;

				for (byte element : rs)
				{
					if(Address_bytemod>0)
					{
						Address_bytemod--;
					}
					else
					{
						if(ix<_length)
						{
							d[ix] = element;
						}
						ix++;
					}					
				}
				Address_blocknumber++;

			}
			while (ix<_length);
			
		}
		else
			return null;
		
		// This is reached only after a full read, because the null returns above skip it.
		Reader_LEGIC.setApplState(_comm, (byte) 0x02);

		return d;
	}

	/**
	 * This method writes a certain amount of bytes to one tag with the given UID.
	 * 
	 * @param _comm The interface object
	 * @param _UID The UID of the desired Tag
	 * @param _from Write to address 
	 * @param _data The bytes to write
	 * @param auto_lock_flag Should the written blocks be locked after writing 
	 * @return Successfull
	 * @throws MssException The global Mss Application Exception
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data, boolean auto_lock_flag) throws  MssException
	{
		boolean ret = true;
		int Address_blocknumber;
		byte tagIndex = -1;
		byte[] dnew;
		int len = _data.length;
		
		
		try
		{
			List<byte[]> sn = readUIDs(_comm);
			if (sn.size() == 0)
				return false;
			
			tagIndex = -1;				
			
			for(byte ci=0; ci<sn.size(); ci++)
			{
				if(HelperFunctions.compareBytes(_UID, sn.get(ci)))
				{
					tagIndex=ci;
				}
			}
		}
		catch (MssException e)
		{ throw e; }
		catch (Exception e) 
		{}
		if (tagIndex==-1)
		{
			throw new WrongParameterException("Wrong UID");
		}
		
		TagParameters tagParameters = new TagParameters(GlobalParameters.mTagType);
		
		// An unaligned start is moved back to the block boundary, and the existing bytes before
		// _from are read and prepended so they are rewritten unchanged. Example: with block length
		// 4, _from 6 and 5 data bytes, 2 bytes are read from 4, len becomes 7 and _from becomes 4.
		if((_from % tagParameters._iblocklength)!=0)
		{
			int AddressA = ((_from/tagParameters._iblocklength))*tagParameters._iblocklength;
			byte[] dstart = readBytes(_comm, _UID, AddressA,  _from-AddressA);
			if (dstart== null)
				return false;

			// Enqueue first bytes to the List
			len = dstart.length + _data.length;
			dnew = new byte[len];
			
			System.arraycopy(dstart, 0, dnew,
					0, dstart.length);
			System.arraycopy(_data, 0, dnew,
					dstart.length, _data.length);
			
			_from = AddressA;
			_data = dnew;
		}

		// The tail of the last block is read back in the same way. In the example, 7 bytes need 2
		// blocks, so 1 byte is read from 11 and 8 bytes are written.
		if((len % tagParameters._iblocklength)!=0)
		{
			// Fill the last block 
			// Adjust the size of written data to the blocksize
			int CountOfBlocks = len/tagParameters._iblocklength + 1;
			int SizeInByte = CountOfBlocks*tagParameters._iblocklength;
			
			// Read missing bytes
			byte[] dend = readBytes(_comm, _UID, len + _from,  SizeInByte-len);
			if (dend == null)
				return false;
			
			dnew = new byte[SizeInByte];

			System.arraycopy(_data, 0, dnew, 0, _data.length);
			System.arraycopy(dend, 0, dnew, _data.length, dend.length);
			
			len = dnew.length;
			_data = dnew;
		}

		
		// readBytes ends with setApplState, so the tag is searched and selected again before
		// writing.
		tagIndex = -1;
		try
		{
			List<byte[]> sn = readUIDs(_comm);
			if (sn.size() == 0)
				return false;
			
			tagIndex = -1;
			
			for(byte ci=0; ci<sn.size(); ci++)
			{
				if(HelperFunctions.compareBytes(_UID, sn.get(ci)))
				{
					tagIndex=ci;
				}
			}
		}
		catch (MssException e)
		{ throw e; }
		catch (Exception e) 
		{}
		if (tagIndex==-1)
		{
			throw new WrongParameterException("Wrong UID");
		}
			
		CommandAnswerInfo at = LEGIC_DIRECT_OS40.selectTxp(_comm, (byte) 0x01, (byte)tagIndex, (byte)0x01, (byte)0x00);
		if (at.getResult() != 0x00)
		{
			return false;
		}
				
		Address_blocknumber = _from / tagParameters._iblocklength + tagParameters._offset;
		
		byte[] dWrite = new byte[tagParameters._iblocklength];
		int cnt = 0;		
		while (cnt < len)
		{
			for (int j=0; j< tagParameters._iblocklength; j++)
			{
				// After the padding above, the data fills whole blocks; empty data writes nothing.
				if (cnt < _data.length)
				{
					dWrite[j] = _data[cnt];
				}
				else
				{
					dWrite[j] = 0x00;
				}
				cnt++;
			}
			
			// A failed write or lock resets the application state and stops the loop. Blocks
			// already written stay written.
			if (!writeBlock(_comm, (byte) Address_blocknumber, _UID, dWrite))
			{
				Reader_LEGIC.setApplState(_comm, (byte) 0x02);
				ret = false;
				break;
			}

			if(auto_lock_flag)
			{
				if (!lockBlock(_comm, (byte)Address_blocknumber))
				{
					Reader_LEGIC.setApplState(_comm, (byte) 0x02);
					ret = false;
					break;
				}
			}
			Address_blocknumber++;
		}
		
		// On success the state is reset here, because the failure paths have already done it.
		if (ret)
			Reader_LEGIC.setApplState(_comm, (byte) 0x02);
		return ret;
	}
}
