/*
 * Wraps each reader command of one command group in a static method that turns Java arguments into
 * a command and returns the answer. Every method asks the shared static protocol object
 * RFIDFunctions_LEGIC.mProtocol_LEGIC for the bytes to send. It passes a command constant, null, a
 * parameter array and an optional data array, then hands those bytes with the caller's
 * CommunicationInterface to the same object's sendAndReceive and returns its CommandAnswerInfo
 * unchanged. The class keeps no state of its own, so any ordering between commands is left to the
 * caller. Parameters come either as caller-built TLV bytes passed through untouched, or as fixed
 * layouts packed here from big-endian 16-bit addresses and one-byte lengths. MssException from
 * either step propagates to the caller.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_LEGIC_OS50;
import de.renrator.utils.CommandAnswerInfo;

/** Subfunctions for Legic direct commands tunneled through OS5.0 **/
public class LEGIC_DIRECT_OS50
{
	/** 0x00: applState**/
	public static CommandAnswerInfo applState(CommunicationInterface _comm, byte _subCmd) throws MssException
	{
		// The single sub-command byte is wrapped as a one-byte params array and no data array is
		// sent; every call in this class passes null as the second argument.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.APPL_STATE, null, new byte[]{_subCmd}, null);
		// The answer from sendAndReceive is returned without inspection here, and every method
		// below does the same, so checking its contents is the caller's job.
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x4B: sleep **/
	public static CommandAnswerInfo sleep(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		// Like the other TLV methods in this class, the caller's bytes go in as params exactly as
		// given and are neither parsed nor checked here.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.SLEEP, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x3D: search **/
	public static CommandAnswerInfo search(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.SEARCH, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x3E: select**/
	public static CommandAnswerInfo select(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.SELECT, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x20: authenticate**/
	public static CommandAnswerInfo authenticate(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.AUTHENTICATE, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x19: searchSegment **/
	public static CommandAnswerInfo searchSegment(CommunicationInterface _comm
			, byte _num, byte _type, byte[] _stamps) throws MssException
	{
		// Params are segment number, type and the count of stamp bytes, and the stamps themselves
		// travel as data. For example, three stamps give {_num, _type, 3} followed by those three
		// bytes.
		byte[] params = new byte[]{_num, _type, 0};
		// Null stamps leave the count at 0 and send no data. A stamp array longer than 255 wraps
		// in the byte cast, so 256 stamps would encode as 0.
		if(_stamps!=null)
			params[2] = (byte)_stamps.length;
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.SEARCH_SEGMENT, null, params, _stamps);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x3C: connectable **/
	public static CommandAnswerInfo connectable(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.CONNECTABLE, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x3A: getFileInfo **/
	public static CommandAnswerInfo getFileInfo(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.GET_FILE_INFO, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x22: switchFs**/
	public static CommandAnswerInfo switchFs(CommunicationInterface _comm, byte _fileSystem) throws MssException
	{
		// As in applState, the file system selector becomes a one-byte params array with no data.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.SWITCH_FS, null, new byte[]{_fileSystem}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x21: envelope **/
	public static CommandAnswerInfo envelope(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.ENVELOPE, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x23: mifare **/
	public static CommandAnswerInfo mifare(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.MIFARE, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x55: insideSecure **/
	public static CommandAnswerInfo insideSecure(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.INSIDE_SECURE, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x59: getWakeupReason **/
	public static CommandAnswerInfo getWakeupReason(CommunicationInterface _comm) throws MssException
	{
		// This command carries neither params nor data, so both are null and only the command
		// constant distinguishes the request.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.GET_WAKEUP_REASON, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x05: read **/
	public static CommandAnswerInfo read(CommunicationInterface _comm, int _address, byte _length) throws MssException
	{
		// Only the low 16 bits of _address are sent, high byte first: 0x1234 gives 0x12 0x34, and
		// 0x12345 gives 0x23 0x45 because higher bits are dropped. The third byte is the count to
		// read.
		byte[] params = new byte[]{(byte)(_address >> 8), (byte) _address, _length};
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.READ, null, params, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x04: write **/
	public static CommandAnswerInfo write(CommunicationInterface _comm, int _address, byte[] _data) throws MssException
	{
		// _data must be non-null because its length is read here. The length is cast to one byte,
		// so only up to 255 bytes encode faithfully. Address 0x0100 with 4 bytes gives params 0x01
		// 0x00 0x04.
		byte[] params = new byte[]{(byte)(_address >> 8), (byte) _address, (byte)_data.length};
		// Unlike read, the payload goes in the data argument after the params, not inside them.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.WRITE, null, params, _data);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x06: makeCRC **/
	public static CommandAnswerInfo makeCrc(CommunicationInterface _comm, byte _crcType
			, int _crcAddress, int _dataAddress, byte _dataLength) throws MssException
	{
		// Fixed six-byte layout: CRC type, CRC address high and low, data address high and low,
		// data length. For type 1, CRC at 0x0010 and 16 data bytes at 0x0020, the params are 01 00
		// 10 00 20 10.
		byte[] params = new byte[6];
		params[0] = _crcType;
		params[1] = (byte)(_crcAddress >> 8);
		params[2] = (byte)_crcAddress;
		params[3] = (byte)(_dataAddress >> 8);
		params[4] = (byte)_dataAddress;
		params[5] = _dataLength;
		// No data array is sent; both addresses and the length travel only in params.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.MAKE_CRC, null, params, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x07: checkCRC **/
	public static CommandAnswerInfo checkCrc(CommunicationInterface _comm,byte _crcType
			, int _crcAddress, int _dataAddress, byte _dataLength) throws MssException
	{
		// Same six-byte layout and argument order as makeCrc; only the command constant differs,
		// so a change to one layout must be mirrored in the other.
		byte[] params = new byte[6];
		params[0] = _crcType;
		params[1] = (byte)(_crcAddress >> 8);
		params[2] = (byte)_crcAddress;
		params[3] = (byte)(_dataAddress >> 8);
		params[4] = (byte)_dataAddress;
		params[5] = _dataLength;
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.CHECK_CRC, null, params, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x1C: selectUserKey **/
	public static CommandAnswerInfo selectUserKey(CommunicationInterface _comm, byte _index) throws MssException
	{
		// The key index is the only param, one byte, the same shape getUserKey uses.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.SELECT_USER_KEY, null, new byte[]{_index}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}


	/** 0x3B: lcMessage **/
	public static CommandAnswerInfo lcMessage(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.LC_MESSAGE, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}


	/** 0x46: bleGetDeviceInfo **/
	public static CommandAnswerInfo bleGetDeviceInfo(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.BLE_GET_DEVICE_INFO, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x47: bleGetLinkParameter **/
	public static CommandAnswerInfo bleGetLinkParameter(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.BLE_GET_LINK_PARAMETER, null, _tlvParamBytes, null);	
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x48: bleSetLinkParameter **/
	public static CommandAnswerInfo bleSetLinkParameter(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.BLE_SET_LINK_PARAMETER, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x5B: bleServer **/
	public static CommandAnswerInfo bleServer(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.BLE_SERVER, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x5C: blePollEvent **/
	public static CommandAnswerInfo blePollEvent(CommunicationInterface _comm) throws MssException
	{
		// No params or data are passed; the command constant alone makes up the request.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.BLE_POLL_EVENT, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x49: bleEnvelope **/
	public static CommandAnswerInfo bleEnvelope(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.BLE_ENVELOPE, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x4A: bleTerminateLink **/
	public static CommandAnswerInfo bleTerminateLink(CommunicationInterface _comm) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.BLE_TERMINATE_LINK, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x57: bleSecurity **/
	public static CommandAnswerInfo bleSecurity(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.BLE_SECURITY, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x09: setIDB **/
	public static CommandAnswerInfo setIDB(CommunicationInterface _comm, byte _tagNum, byte[] _toWrite) throws MssException
	{
		// _toWrite must be non-null. Params are tag number then payload length, e.g. tag 2 with 6
		// bytes gives 0x02 0x06, and the 6 bytes follow as data.
		byte[] params = new byte[]{_tagNum, (byte)_toWrite.length};
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.SET_IDB, null, params, _toWrite);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x0A: getIDB **/
	public static CommandAnswerInfo getIDB(CommunicationInterface _comm, byte _tagNum)throws MssException
	{
		// Reading takes only the tag number, with no length byte.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.GET_IDB, null, new byte[]{_tagNum}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x1A: setUserKey **/
	public static CommandAnswerInfo setUserKey(CommunicationInterface _comm, byte _index, byte _type 
			, byte _derivation, byte[] _key) throws MssException
	{
		// Params hold index, type and derivation, and the key bytes go as data with no length byte
		// in params, unlike setIDB or write.
		byte[] params = new byte[]{_index, _type, _derivation};
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.SET_USER_KEY, null, params, _key);
		return  RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x1B: getUserKey **/
	public static CommandAnswerInfo getUserKey(CommunicationInterface _comm, byte _index) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.GET_USER_KEY, null, new byte[]{_index}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	
	/** 0xF3: getChipID **/
	public static CommandAnswerInfo getChipID(CommunicationInterface _comm) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.GET_CHIP_ID, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x43: vcpLoadParse SEND**/
	public static CommandAnswerInfo vcpLoadParse(CommunicationInterface _comm, byte _sliceType, byte[] _data) throws MssException
	{
		// Params are slice type and data length. Null _data leaves the length at 0 and sends only
		// the two params bytes; a length above 255 wraps in the cast.
		byte[] params = new byte[]{_sliceType, 0x00};
		if(_data!=null)
			params[1] = (byte)_data.length;
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.VCP_LOAD_PARSE, null, params, _data);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x58: vcp getTag**/
	public static CommandAnswerInfo vcpGetTag(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.VCP_GET_TAG, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x45: vcpAcceptTag**/
	public static CommandAnswerInfo vcpAcceptTag(CommunicationInterface _comm, int _index, byte[] _data) throws MssException
	{
		// The params are a two-byte big-endian index followed by the data length, so index 0x0102
		// with 5 data bytes gives 0x01 0x02 0x05. Null _data leaves the length at 0 and appends
		// nothing.
		byte[] params = new byte[]{(byte)(_index >> 8), (byte)_index, 0x00};
		if(_data!=null)
			params[2] = (byte)_data.length;
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.VCP_ACCEPT_TAG, null, params, _data);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}
	
	/** 0xF0: hstAuth_A **/
	public static CommandAnswerInfo hstAuth_A(CommunicationInterface _comm) throws MssException
	{
		// Sends no params or data; whatever the answer holds is returned to the caller
		// unprocessed.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.HST_AUTH_A, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0xF1: hstAuth_B **/
	public static CommandAnswerInfo hstAuth_B(CommunicationInterface _comm, byte[] _encryptedData) throws MssException
	{
		// The encrypted bytes go as data with null params, so no length byte precedes them, unlike
		// hstEncrypted.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.HST_AUTH_B, null, null, _encryptedData);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}
	
	/** 0xF2: hstEncrypted**/
	public static CommandAnswerInfo hstEncrypted(CommunicationInterface _comm, byte[] _encryptedData)
			throws MssException
	{
		// Here a one-byte length goes in params ahead of the data. _encryptedData must be
		// non-null, and only lengths up to 255 encode without wrapping.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.HST_ENCRYPTED, null, new byte[]{(byte)_encryptedData.length}, _encryptedData);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x0B: setPort **/
	public static CommandAnswerInfo setPort(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		// setPort passes caller-built TLV params, while getPort below sends no arguments at all.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.SET_PORT, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x0C: getPort **/
	public static CommandAnswerInfo getPort(CommunicationInterface _comm) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.GET_PORT, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x42: test mode**/
	public static CommandAnswerInfo testMode(CommunicationInterface _comm, byte[] _tlvParamBytes) throws MssException
	{
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.TEST_MODE, null, _tlvParamBytes, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}

	/** 0x4C: twiTransferData **/
	public static CommandAnswerInfo twiTransferData(CommunicationInterface _comm, byte _address
			, byte[] _writeData, byte _readLength) throws MssException
	{
		// Params are TWI address, write length and read length. Null _writeData leaves the write
		// length at 0 and sends no data, so a call with only _readLength set still sends three
		// params bytes.
		byte[] params = new byte[]{_address, 0x00, _readLength};
		if(_writeData != null)
			params[1] = (byte)_writeData.length;
		// Written bytes follow the params as data, while the read length travels only in params.
		byte[] commandToSend = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS50.TWI_TRANSFER_DATA, null, params, _writeData);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, commandToSend);
	}
}
