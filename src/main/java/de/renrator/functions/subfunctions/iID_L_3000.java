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
 * Static helpers for this tag family. Each method builds one command through
 * RFIDFunctions_3000.mProtocol_3000, sends it on the given interface and maps the result byte of
 * the answer. No state is kept here; the tag type is stored in GlobalParameters.
 */
public class iID_L_3000 {
	
	/**
	 * Read ROC and set the tag type on success
	 * 
	 * @param _comm, communication interface
	 * @return data bytes of the answer, null on result 0x24
	 * @throws MssException
	 */
	public static byte[] readROC(CommunicationInterface _comm) throws MssException {
		
		// Every single-command method here handles the answer the same way. A null answer throws
		// CommunicationException, result 0 is success, 0x24 gives null or false instead of an
		// exception, and any other result is thrown as ReaderErrorException carrying that byte.
		byte[] cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_ReadROC, null, null, null);
		byte[] rcv = _comm.sendAndReceive(cmd,_comm.isBtInterface(),false);
		
		if(rcv == null)
			throw new CommunicationException();
		
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv) == 0) {
			// This is set only on success. readBytes and writeBytes build TagParameters from this
			// shared value, so this call must run before the layout is read.
			GlobalParameters.mTagType = TagTypesEnum.IIDL;
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(rcv);
		} else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv)==0x24) {
			return null;
		} else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv));
	}
	
	
	/**
	 * Read Block, block number of 1 byte
	 * 
	 * @param _comm, communication interface
	 * @param _address, block number
	 * @return data read from iID-L, null on result 0x24
	 * @throws MssException
	 */
	public static byte[] readBlock(CommunicationInterface _comm, byte _address) throws MssException {
		
		// The block number is sent as a single byte, so only block numbers 0 to 255 can be
		// addressed.
		byte[] cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_ReadBlock, null, new byte[]{_address}, null);
		byte[] rcv = _comm.sendAndReceive(cmd,_comm.isBtInterface(),false);
		
		if(rcv == null)
			throw new CommunicationException();
		
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv) == 0)
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(rcv);
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv)==0x24) {
			return null;
		} else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv));
	}
	
	
	/**
	 * Write Block, block number of 1 byte
	 * 
	 * @param _comm, communication interface
	 * @param _address, block number
	 * @param _data, data of the block
	 * @return true, if block written successfully, 
	 * 		   false, on result 0x24.
	 * @throws MssException
	 */
	public static boolean writeBlock(CommunicationInterface _comm, byte _address, byte[] _data) throws MssException {
		
		byte[] cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_WriteBlock, null, new byte[]{_address}, _data);
		byte[] rcv = _comm.sendAndReceive(cmd,_comm.isBtInterface(),false);
		
		if(rcv == null)
			throw new CommunicationException();
		
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv) == 0)
			return true;
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv)==0x24) {
			return false;
		} else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv));
	}
	
	
	/**
	 * Read Block, block number of 2 bytes
	 * 
	 * @param _comm, communication interface
	 * @param _address, block number
	 * @return data read from iID-L, null on result 0x24
	 * @throws MssException
	 */
	public static byte[] readBlock16(CommunicationInterface _comm, int _address) throws MssException {
		
		// The block number is sent big-endian in two bytes, high byte first, and bits above 16 are
		// dropped. For 0x0123 the bytes are 0x01, 0x23.
		byte[] cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_ReadBlock16, null, 
								new byte[]{(byte)(_address>>8),(byte)(_address)}, null);
		byte[] rcv = _comm.sendAndReceive(cmd,_comm.isBtInterface(),false);
		
		if(rcv == null)
			throw new CommunicationException();
		
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv) == 0)
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(rcv);
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv)==0x24) {
			return null;
		} else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv));
	}
	
	
	/**
	 * Write Block, block number of 2 bytes
	 * 
	 * @param _comm, communication interface
	 * @param _address, block number
	 * @param _data, data of the block
	 * @return true, if block written successfully, 
	 * 		   false, on result 0x24.
	 * @throws MssException
	 */
	public static boolean writeBlock16(CommunicationInterface _comm, int _address, byte[] _data) throws MssException {
		
		// Same two-byte block number encoding as readBlock16.
		byte[] cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_WriteBlock16, null, 
						new byte[]{(byte)(_address>>8),(byte)(_address)}, _data);
		byte[] rcv = _comm.sendAndReceive(cmd,_comm.isBtInterface(),false);
		
		if(rcv == null)
			throw new CommunicationException();
		
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv) == 0)
			return true;
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv)==0x24) {
			return false;
		} else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv));
	}
	
	
	/**
	 * Read Block (command 0xdf), block number of 2 bytes
	 * 
	 * @param _comm, communication interface
	 * @param _address, block number
	 * @return data read from iID-L, null on result 0x24
	 * @throws MssException
	 */
	public static byte[] readBlock64(CommunicationInterface _comm, int _address) throws MssException {
		
		byte[] cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_ReadBlock64, null, 
				 new byte[]{(byte)(_address>>8),(byte)(_address)}, null);
		byte[] rcv = _comm.sendAndReceive(cmd,_comm.isBtInterface(),false);
		
		if(rcv == null)
			throw new CommunicationException();
		
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv) == 0)
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(rcv);
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv)==0x24) {
			return null;
		} else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv));
	}
	
	
	/**
	 * Write Block (command 0xde), block number of 2 bytes
	 * 
	 * @param _comm, communication interface
	 * @param _address, block number
	 * @param _data, data of the block
	 * @return true, if block written successfully, 
	 * 		   false, on result 0x24.
	 * @throws MssException
	 */
	public static boolean writeBlock64(CommunicationInterface _comm, int _address, byte[] _data) throws MssException {
		
		byte[] cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_WriteBlock64, null, 
						new byte[]{(byte)(_address>>8),(byte)(_address)}, _data);
		byte[] rcv = _comm.sendAndReceive(cmd,_comm.isBtInterface(),false);
		
		if(rcv == null)
			throw new CommunicationException();
		
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv) == 0)
			return true;
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv)==0x24) {
			return false;
		} else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv));
	}
	
	
	/**
	 * Read Block (command 0xdb), block number of 2 or 3 bytes
	 * 
	 * @param _comm, communication interface
	 * @param _address, block number
	 * @return data read from iID-L, null on result 0x24
	 * @throws MssException
	 */
	public static byte[] readBlock128(CommunicationInterface _comm, int _address) throws MssException {
		
		byte[] cmd;
		
		// A third, leading byte is sent only when bits 16 to 23 are set, and bits above 24 are
		// always dropped. 0x012345 goes out as 0x01, 0x23, 0x45, while 0x2345 goes out as 0x23,
		// 0x45.
		if((_address&0xff0000)!=0)
			cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_ReadBlock128, null, 
					new byte[]{(byte)(_address>>16),(byte)(_address>>8),(byte)(_address)}, null);
		else
			cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_ReadBlock128, null, 
					new byte[]{(byte)(_address>>8),(byte)(_address)}, null);
		
		byte[] rcv = _comm.sendAndReceive(cmd,_comm.isBtInterface(),false);
		
		if(rcv == null)
			throw new CommunicationException();
		
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv) == 0)
			return RFIDFunctions_3000.mProtocol_3000.getDataBytes(rcv);
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv)==0x24) {
			return null;
		} else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv));
	}
	
	
	/**
	 * Write Block (command 0xda), block number of 2 or 3 bytes
	 * 
	 * @param _comm, communication interface
	 * @param _address, block number
	 * @param _data, data of the block
	 * @return true, if block written successfully, 
	 * 		   false, on result 0x24.
	 * @throws MssException
	 */
	public static boolean writeBlock128(CommunicationInterface _comm, int _address, byte[] _data) throws MssException {
		
		byte[] cmd;
		
		// Same choice between two and three address bytes as in readBlock128.
		if((_address&0xff0000)!=0)
			cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_WriteBlock128, null, 
					new byte[]{(byte)(_address>>16),(byte)(_address>>8),(byte)(_address)}, _data);
		else
			cmd = RFIDFunctions_3000.mProtocol_3000.getCommandToSend(CMDGroup_3000.iID_L_WriteBlock128, null, 
					new byte[]{(byte)(_address>>8),(byte)(_address)}, _data);

		
		byte[] rcv = _comm.sendAndReceive(cmd,_comm.isBtInterface(),false);
		
		if(rcv == null)
			throw new CommunicationException();
		
		if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv) == 0)
			return true;
		else if(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv)==0x24) {
			return false;
		} else
			throw new ReaderErrorException(RFIDFunctions_3000.mProtocol_3000.getResultByte(rcv));
	}
	
	
	/**
	 * Read Bytes, individual address and length
	 * 
	 * @param _comm, communication interface
	 * @param _UID, UID of transponder 
	 * @param _from, byte address
	 * @param _length, number of data bytes
	 * @return '_length' byte of data read from iID-L
	 * @throws MssException
	 */
	public static byte[] readBytes(CommunicationInterface _comm, final byte[] _UID, int _from, int _length) throws MssException{
		byte[] data = new byte[_length];
		
		// readROC runs first so the UID can be compared, and so GlobalParameters.mTagType is set
		// before TagParameters is built below. A null ROC answer returns null without reading. A
		// UID that differs in length or in any byte throws.
		byte[] cUID = readROC(_comm);
		if(cUID==null) return null;
		if(_UID.length!=cUID.length)
			throw new WrongParameterException("Wrong UID");
		for(int i=0; i<_UID.length; i++)
			if(_UID[i]!=cUID[i])
				throw new WrongParameterException("Wrong UID");
		
		// get memory layout
		TagParameters tp = new TagParameters(GlobalParameters.mTagType);
		
		int tmp;
		int skip;
		
		// Both branches give the same result: the block index is _from divided by the block
		// length, and skip is the remainder. With a block length of 4, _from 10 gives block 2 and
		// skip 2.
		if(_from%tp._iblocklength!=0) {
			tmp = _from/tp._iblocklength;
			skip = _from%tp._iblocklength;
		} else {
			tmp = _from/tp._iblocklength;
			skip = 0;
		}
		
		// The layout offset turns the data block index into the block number sent to the tag.
		tmp += tp._offset;
		
		int j = 0;
		
		_from = tmp;
		
		// Whole blocks are read until _length bytes are collected, and the first skip bytes of the
		// first block are dropped. j keeps counting past _length inside the last block, which only
		// ends the loop. A zero _length still reads one block and returns an empty array.
		do {
			byte[] block = readBlock64(_comm, _from);
			// A single failed block read discards everything read so far.
			if(block==null) {
				return null;
			}
			for(tmp=0; tmp<block.length; tmp++)
			{
				if(skip>0) {
					skip--;
				} else {
					if(j<_length)
						data[j] = block[tmp];
					
					j++;
				}
			}
			_from++;
		} while(j<_length);
		
		return data;
	}

	
	/**
	 * Write Bytes, individual address and length
	 * 
	 * @param _comm, communication interface
	 * @param _UID, UID of transponder 
	 * @param _from, byte address
	 * @param _data, data to write into iID-L
	 * @param lock, not supported, must be false
	 * @return true, if all blocks were written
	 * @throws MssException
	 */
	public static boolean writeBytes(CommunicationInterface _comm, final byte[] _UID, int _from, byte[] _data, boolean lock) throws MssException {
		
		// Lock is rejected before the tag is accessed at all.
		if(lock)
			throw new WrongParameterException("Lock not supported.");
		
		int _length = _data.length;
		
		// Same UID check as in readBytes. This call also sets the tag type used for the layout
		// below.
		byte[] cUID = readROC(_comm);
		if(cUID==null) return false;
		if(_UID.length!=cUID.length)
			throw new WrongParameterException("Wrong UID");
		for(int i=0; i<_UID.length; i++)
			if(_UID[i]!=cUID[i])
				throw new WrongParameterException("Wrong UID");
		
		int tmp;
		// get memory layout
		TagParameters tp = new TagParameters(GlobalParameters.mTagType);
		
		// read block if not aligned
		if(_from%tp._iblocklength!=0) {
			// The bytes already stored between the block start and _from are put in front of the
			// data, so only whole blocks are written. Each readBytes call repeats the ROC and UID
			// check. With a block length of 4, _from 10 and 5 data bytes: startfrom is 8, 2 old
			// bytes are read, and the data grows to 7 bytes starting at 8.
			int startfrom = _from/tp._iblocklength*tp._iblocklength;
			byte[] old = readBytes(_comm,_UID, startfrom, _from-startfrom);
			if(old == null) return false;
			byte[] newdata = new byte[_length+old.length];
			System.arraycopy(old, 0, newdata, 0, old.length);
			System.arraycopy(_data, 0, newdata, old.length, _data.length);
			
			_length = newdata.length;
			_data = newdata;
			_from = startfrom;
		}
		
		// read bytes if not multiple of blocksize
		if(_length%tp._iblocklength!=0) {
			// The length is rounded up to whole blocks, and the stored bytes that follow the data
			// are appended. Continuing the example: 7 bytes become 8, one old byte is read from
			// address 15, and blocks 2 and 3 plus the offset are written.
			int newlength = (_length/tp._iblocklength+1)*tp._iblocklength;
			byte[] old = readBytes(_comm, _UID, _from+_length, newlength-_length);
			if(old == null) return false;
			byte[] newdata =  new byte[newlength];
			System.arraycopy(_data, 0, newdata, 0, _data.length);
			System.arraycopy(old, 0, newdata, _data.length, old.length);
			_data = newdata;
			_length = newlength;
		}
		
		// write blocks
		int i = 0;
		// The block-aligned byte address is converted to a block number, adding the layout offset
		// as readBytes does.
		tmp = _from/tp._iblocklength;
		tmp += tp._offset;
		_from = tmp;
		tmp = tp._iblocklength;
		byte[] block = new byte[tmp];
		// The same block array is refilled for every write. Zero padding applies only past the end
		// of _data, and after the rounding above the data already fills whole blocks.
		while (i<_length) {
			for(int k=0; k<block.length; k++) {
				if(i<_data.length)
					block[k] = _data[i];
				else
					block[k] = 0;
				i++;
			}
			
			// A 0x24 on any block returns false, and the blocks before it stay written.
			if(!writeBlock64(_comm, _from, block))
				return false;
			
			_from++;
		}
		return true;
	}
	

}
