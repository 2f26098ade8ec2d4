/*
 * Reads and writes byte ranges on ISO15693 tags through a LEGIC OS50 reader, wrapping each raw
 * ISO15693 frame in a TLV record of type 0x00. readUIDs searches for tags and pulls their UIDs out
 * of the nested TLV answer. readBytes and writeBytes find the tag's position in that search list,
 * select the tag by that index, then work block by block through readBlock, writeBlock and
 * lockBlock. Each of those builds a frame, fills its CRC with appendCrc16 and sends it through
 * envelope. Frame layout and block geometry come from the shared GlobalParameters.mTagType, which
 * must be set before any of these calls.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.TagParameters;
import de.renrator.utils.TagTypesEnum;
import de.renrator.utils.Tlv;

import java.util.ArrayList;
import java.util.List;

public class ISO15693_LEGIC50
{
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws  MssException
	{
		List<byte[]> Ret = new ArrayList <byte[]> ();

		byte[] byteRet;
		
		byteRet = readUIDs_Bytes(_comm);
		if (byteRet != null)
		{
			List<Tlv> rlist = Tlv.getTlvList(byteRet) ;
			for (Tlv tl: rlist)
			{
				// Each top-level record of type 0x00 stands for one found device. Its value is
				// parsed again as a TLV list, and the value of its type 0x01 record is taken as
				// the UID. A device without such a record adds nothing.
				if (tl.getT() == (byte)0x00) // device found
				{
					Tlv dtlv = Tlv.findTlvWithType(Tlv.getTlvList(tl.getV()), (byte)0x01);
					if (dtlv != null)
					{
						Ret.add(dtlv.getV());
					}
				}
			}
		}
		else
			return Ret;
		
		return Ret;		
	}
	
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws  MssException
	{
		//search
		CommandAnswerInfo at = LEGIC_DIRECT_OS50.search(_comm, new byte[]{(byte)0x00,(byte)0x01,(byte)0x01});
		if (at.getResult() == 0)
		{
			// A successful search with empty data is treated like a failed one and returns null,
			// so readUIDs gives an empty list.
			if (at.getData().length == 0)
				return null;
			else
				return at.getData();
		}

		return null;
	}

	public static byte[] readBlock(CommunicationInterface _comm, byte _address, byte[] _uid) throws  MssException
	{
		byte[] ret = null;
		byte[] bToSend = null;
		
		// MYD_ONLY and PICOTAG_32K are rejected. The last two bytes of each frame are placeholders for
		// appendCrc16.
		switch (GlobalParameters.mTagType)
		{
			case TagTypesEnum.MYD_ONLY:
			case TagTypesEnum.PICOTAG_32K:
				bToSend = null;
				break;
			case TagTypesEnum.EM4135:
				bToSend = new byte[] {0x02, 0x23, _address, 0x00 , 0x00 , 0x00};
				appendCrc16(bToSend);
				break;
			case TagTypesEnum.MYD_ISO:
				// The MYD_ISO frame addresses the tag by UID, so _uid must hold at least 8 bytes,
				// or this line throws an index exception.
				bToSend = new byte[] {(byte)0x22, 0x20, _uid[0], _uid[1], _uid[2], _uid[3], _uid[4], _uid[5], 
						_uid[6], _uid[7], _address, 0x00 , 0x00};
				appendCrc16(bToSend);
				break;
			default:
				bToSend = new byte[] {0x02, 0x20, _address, 0x00, 0x00};
				appendCrc16(bToSend);
				break;
		}
				
		if (bToSend == null)
			throw new WrongParameterException("Tag Type not supported");

		
		// The finished frame, CRC included, becomes the value of a type 0x00 TLV. writeBlock and
		// lockBlock wrap their frames the same way.
		byte[] Rtlv = new Tlv((byte)0x00, bToSend).getTlvByteArray();		
		
		CommandAnswerInfo at = LEGIC_DIRECT_OS50.envelope(_comm, Rtlv);
		if (at.getResult() == 0)
		{
			byte[] rt = at.getData();
			// Answer byte 1 equal to 0x00 means success. The block data starts at byte 2 and the
			// last two bytes are dropped, so an 8-byte answer yields 4 data bytes.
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
	
	public static boolean writeBlock(CommunicationInterface _comm, byte _address, byte[] _uid, byte[] _data) throws  MssException
	{
		byte[] bToSend = null;
		switch (GlobalParameters.mTagType)
		{
			case TagTypesEnum.MYD_ONLY:
				bToSend = null;
				break;
			case TagTypesEnum.TAGIT:
				bToSend = new byte[3+_data.length+2];
				bToSend[0] = (byte) 0x42;
				bToSend[1] = (byte) 0x21;
				bToSend[2] = _address;
				System.arraycopy(_data, 0, bToSend, 3, _data.length);
				appendCrc16(bToSend);
				break;
			case TagTypesEnum.MYD_ISO:
				// MYD_ISO carries 8 UID bytes from index 2, so _uid must hold at least 8 bytes
				// and the data starts at 11.
				bToSend = new byte[11 + _data.length + 2];
				bToSend[0] = 0x22;
				bToSend[1] = 0x21;
				System.arraycopy(_uid, 0, bToSend, 2, 8);
				bToSend[10] = _address;
				System.arraycopy(_data, 0, bToSend, 11, _data.length);
				appendCrc16(bToSend);
				break;
			default:
				bToSend = new byte[3+_data.length+2];
				bToSend[0] = (byte) 0x02;
				bToSend[1] = (byte) 0x21;
				bToSend[2] = _address;
				System.arraycopy(_data, 0, bToSend, 3, _data.length);
				appendCrc16(bToSend);
				break;
		}

		if (bToSend == null)
			throw new WrongParameterException("Tag Type not supported");
		
		byte[] Rtlv = new Tlv((byte)0x00, bToSend).getTlvByteArray();	
		
		boolean isSuccessful = false;
		
		CommandAnswerInfo at = LEGIC_DIRECT_OS50.envelope(_comm, Rtlv);
		
		if (at.getResult() == 0)
		{
			// Any other status byte returns false rather than throwing.
			isSuccessful = (at.getData()[1] == 0x00);				
		}
												
		return isSuccessful;
	}
	
	public static boolean lockBlock(CommunicationInterface _comm, byte _address) throws  MssException
	{	
		byte[] bToSend = new byte[] {2 , 0x22, _address, 0, 0};
		appendCrc16(bToSend);

		byte[] Rtlv = new Tlv((byte)0x00, bToSend).getTlvByteArray();				
		
		CommandAnswerInfo at = LEGIC_DIRECT_OS50.envelope(_comm, Rtlv);
		if (at != null)
		{
			if (at.getResult() == 0)
			{
				return (at.getData()[1] == 0x00);
			}
		}
		return false;
	}
	
	// Calculates the crc16 value and writes it to the last two bytes of the array
	private static void appendCrc16(byte[] _byteArray)
	{
		int crc, i, j;
		
		// A reflected CRC16 with polynomial 0x8408 and start value 0xFFFF runs over every byte
		// except the last two.
		crc = 0xFFFF;
		
	 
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
		
		// The CRC is complemented and stored low byte first in the two placeholder bytes.
		_byteArray[_byteArray.length-2] = (byte)~(crc   & 0xff);
		_byteArray[_byteArray.length-1] = (byte)~((crc >> 8) & 0xff);
	}
	
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws  MssException
	{
		byte[] d = new byte[_length];
		int Address_blocknumber;
		int Address_bytemod;
		
		// Determine Tag ID
		byte tagIndex = -1;
		try
		{
			List<byte[]> sn = readUIDs(_comm);
			if (sn.size() == 0)
				return null;
			
			tagIndex = -1;			
				
			// The last matching UID sets the index used in the select TLV. No match leaves tagIndex at
			// -1, which throws below; a failed search throws its own error.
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
		// _offset shifts the logical block number to the tag's block address.
		Address_blocknumber = Address_blocknumber + tagParameters._offset;

		// The select value holds the tag's index in the search order just made.
		byte[] Rtlv = new Tlv((byte)0x00, new byte[] {1,(byte)tagIndex,1,0}).getTlvByteArray();
		
		CommandAnswerInfo at = LEGIC_DIRECT_OS50.select(_comm, Rtlv);
		if (at.getResult() == 0x00)
		{
			int ix = 0;
			// Whole blocks are read until _length bytes are gathered. Extra bytes in the last
			// block are counted but not stored. Because this is a do-while, a _length of 0 still
			// reads one block.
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
		
		// setApplState runs only on the success path; every null return above skips it.
		Reader_LEGIC.setApplState(_comm, (byte) 0x02);

		return d;
	}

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
		
		// For an unaligned start, the bytes from the block start up to _from are read and put in
		// front of the data. Example with a block length of 4: _from 6 gives AddressA 4, 2 bytes
		// are read, and the write then starts at 4.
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

		// The tail is padded with the tag's current bytes so the last block is rewritten unchanged
		// beyond the data. Example: len 5 with a block length of 4 gives 2 blocks and 8 bytes, so
		// 3 bytes are read starting at _from + 5.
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

		
		// The search is repeated because the readBytes calls above ran their own search, select
		// and setApplState, so the index is found again before this select.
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
			
		byte[] Rtlv = new Tlv((byte)0x00, new byte[] {1,(byte)tagIndex,1,0}).getTlvByteArray();
				
		CommandAnswerInfo at = LEGIC_DIRECT_OS50.select(_comm, Rtlv);
		if (at.getResult() != 0x00)
		{
			return false;
		}
				
		Address_blocknumber = _from / tagParameters._iblocklength + tagParameters._offset;
		
		// One buffer serves every block; writeBlock copies it into a fresh frame, so overwriting
		// it on the next pass is harmless.
		byte[] dWrite = new byte[tagParameters._iblocklength];
		int cnt = 0;		
		while (cnt < len)
		{
			for (int j=0; j< tagParameters._iblocklength; j++)
			{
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
			
			// On a failed write or lock, the loop stops and returns false; blocks written before
			// stay written. setApplState is called exactly once on each path.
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
		
		if (ret)
			Reader_LEGIC.setApplState(_comm, (byte) 0x02);
		return ret;
	}
}
