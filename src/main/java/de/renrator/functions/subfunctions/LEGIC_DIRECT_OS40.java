package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_LEGIC_OS40;
import de.renrator.utils.CommandAnswerInfo;

/**
 * Contains sub-functions for the LEGIC OS40 commands on direct protocol level.
 */
public class LEGIC_DIRECT_OS40 {

	/**
	 * DOS40-Command 00H.  Controls the application state.
	 * With the bSubCmd byte: set the transponder to different states.
	 * bSubCmd = [00H-03H], 00H=idle, 01H=readonly, 02H=read&write, 03H=off
	 */
	public static CommandAnswerInfo applState(CommunicationInterface _comm, byte _subCmd) throws MssException {
		// In every method of this class, the first argument is the DOS40 command code, the third
		// the fixed sub-parameters, and the fourth the variable data. The second is always null
		// here.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.APPL_STATE, null, new byte[] {_subCmd}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 01H.  Transponder search (inventory).
	 * bRfStd = [10H-11H, 37H]. Specifies the RF technology according to the Legic Protocol Specification (LPS)
	 * 10H=LEGIC RF,: Types 00H=LEGIC own endless anticollision
	 * 11H=LEGIC RF: Types 02H=LEGIC own FDT anticollision, 04H=64 Bit anticollision
	 * 37H=ISO 15693
	 * In case of requesting only a specific transponder.
	 */
	public static CommandAnswerInfo searchTxp(CommunicationInterface _comm, byte _rfStd) throws MssException {
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SEARCH_TXP, null, new byte[] {_rfStd}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 17H.  Transponder search (inventory) according to new DOS40 specification.
	 * @see searchTxp
	 */
	public static CommandAnswerInfo searchTxp2(CommunicationInterface _comm, byte _rfStd) throws MssException {
		// This is identical to searchTxp apart from the command code 17H.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SEARCH_TXP_2, null, new byte[] {_rfStd}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 02H.  Selects the transponder to be worked with.
	 * During selection the segment field must be valid.
	 * @param _rfStd
	 * bRfStd = [10H-11H, 37H]. Specifies the RF technology according to the Legic Protocol Specification (LPS)
	 * 10H=LEGIC RF,: Types 00H=LEGIC own endless anticollision
	 * 11H=LEGIC RF: Types 02H=LEGIC own FDT anticollision, 04H=64 Bit anticollision
	 * 37H=ISO 15693 
	 * In case of requesting only a specific transponder.
	 * @param _index bIndex = [01H-FFH], index of transponders found in searchTxp().
	 * @param _mode bMode
	 * In case of Mode Bit: Must be always 00H.
	 * In case of RF-Std > 10H: Bit 0-1= MCOD, (only bit 1 is used)
	 * 00b:  ISO 15693 compliant read blocks command. Same as ISO 15693, but:
	 * Application must abort transmission of data at any time.
	 * Application must ignore request flags, interpretation of received data is up the
	 * reader application
	 * 10b - ISO 15693 compliant. API must handle request flags and the decoding of transmitted data.
	 * @param _speed bSpeed
	 * Datenrate: 00: LEGIC RF: 106 Kbits, 01: LEGIC RF and 15693: 212 Kbits
	 * 02: LEGIC RF and 15693: 424 Kbits, 03: LEGIC RF and 15693: 848 Kbits
	 * Pulsmodulation: 10: ISO 15693 compliant pulse modulation
	 * Word mod. needed for Tag Talks first command, afterwards must be omitted.
	 */
	public static CommandAnswerInfo selectTxp(CommunicationInterface _comm, byte _rfStd, byte _index, byte _mode, byte _speed) throws MssException {
		// The byte order has to match the header: RF standard, index, mode, speed. Swapping the
		// parameters would still compile but would send a different selection.
		byte[] subParam = new byte[] {_rfStd, _index, _mode, _speed};
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SELECT_TXP, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 18H.  Selects the transponder to be worked with according to new DOS40 specification.
	 * @see selectTxp
	 */
	public static CommandAnswerInfo selectTxp2(CommunicationInterface _comm, byte _rfStd, byte _index, byte _mode, byte _speed) throws MssException {
		byte[] subParam = new byte[] {_rfStd, _index, _mode, _speed};
		// This uses the same four-byte layout as selectTxp. Only the command code 18H differs.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SELECT_TXP_2, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 03H.  Sets the active segment for the next command of a selected transponder.
	 * Segment field will be reset at each selectTxp() command. 
	 * @param _num bSegmentNumber = [00H-0FH], Legic file system: segment number, Other: 00H
	 * @param _type bStampType = [00H-0AH], Legic file system: according to Legic specification
	 * Other: 00H
	 * @param _stamps biStampInfo. Content depends on stamp type.
	 */
	public static CommandAnswerInfo searchSegment(CommunicationInterface _comm, byte _num, byte _type, byte[] _stamps) throws MssException {
		// The third byte is the stamp length and is 0 when _stamps is null. In that case no stamp
		// data follows. Only the low eight bits of the length are sent, so stamp info must stay at
		// or below 255 bytes. A 256-byte array would be announced as length 0.
		byte[] subParam = new byte[] {_num, _type, 0};
		if (_stamps != null)
			subParam[2] = (byte) _stamps.length;
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SEARCH_SEGMENT, null, subParam, _stamps);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 19H.  Sets the active segment for the next command of a selected transponder according to new DOS40 specification.
	 * @see searchSegment
	 */
	public static CommandAnswerInfo searchSegment2(CommunicationInterface _comm, byte _num, byte _type, byte[] _stamps) throws MssException {
		// This is identical to searchSegment apart from the command code 19H. The stamp length
		// rules are the same.
		byte[] subParam = new byte[] {_num, _type, 0};
		if (_stamps != null)
			subParam[2] = (byte) _stamps.length;
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SEARCH_SEGMENT_2, null, subParam, _stamps);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 1CH.  Selects the user key to be used.
	 * @param _index bUserKeyIndex = [01H-FFH], index of user key.
	 */
	public static CommandAnswerInfo selectUserKey(CommunicationInterface _comm, byte _index) throws MssException {
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SELECT_USER_KEY, null, new byte[] {_index}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 22H.  Change between the different file systems.
	 * @param _fileSystem bFileSys, file system to set: 0 .. master file system stored in the transponder (must not be the active FS), 1 .. Workspace - up to 8 segments, 2 .. Applet1, ...
	 * In the actual version for OS4.0 "0" and "1" on "0" will be supported.
	 */
	public static CommandAnswerInfo switchFs(CommunicationInterface _comm, byte _fileSystem) throws MssException {
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SWITCH_FS, null, new byte[] {_fileSystem}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 05H.  Reads data from segment.
	 * BIG ENDIAN address format.
	 * @param _address wAddress, address of user data.
	 * @param _length bLength, length of data to be read, = [01H-??H].
	 */
	public static CommandAnswerInfo read(CommunicationInterface _comm, int _address, byte _length) throws MssException {
		// The 16-bit address goes out most significant byte first, and any bits above 15 are
		// dropped. For example, address 0x0123 with length 0x10 is sent as 01 23 10.
		byte[] subParam = new byte[] {(byte) (_address >> 8), (byte) _address, _length};
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.READ, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 04H.  Writes data to segment.
	 * BIG ENDIAN address format.
	 * @param _address wAddress, address of user data.
	 * @param _data bLength, length of input data, = [01H-??H] in a 1:1 relation to the data length
	 */
	public static CommandAnswerInfo write(CommunicationInterface _comm, int _address, byte[] _data) throws MssException {
		// The data length is taken from the array, so it always matches the bytes appended after
		// the sub-parameters. A null _data throws NullPointerException before anything is sent.
		// Only the low eight bits of the length fit in the byte.
		byte[] subParam = new byte[] {(byte) (_address >> 8), (byte) _address, (byte) _data.length};
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.WRITE, null, subParam, _data);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 06H.  Calculates a CRC for a specific segment.
	 * @param _crcType wType, CRC type: 0 ... LEGIC-CRC (CRC8), 1 ... Standard CRC16
	 * @param _crcAddress wAddressCRC, CRC address, address where CRC to be written.
	 * @param _dataAddress wAddressData, data address according to the CRC should be calculate (belonging).
	 * @param _dataLength bLength, data length.
	 */
	public static CommandAnswerInfo makeCrc(CommunicationInterface _comm, byte _crcType, int _crcAddress, int _dataAddress, byte _dataLength) throws MssException {
		// The layout is the type, then the CRC address high and low, then the data address high
		// and low, then the length. For example, type 1, CRC at 0x0020 and 16 bytes of data at
		// 0x0010 give 01 00 20 00 10 10.
		byte[] subParam = new byte[6];
		subParam[0] = _crcType;
		subParam[1] = (byte) (_crcAddress >> 8);
		subParam[2] = (byte) _crcAddress;
		subParam[3] = (byte) (_dataAddress >> 8);
		subParam[4] = (byte) _dataAddress;
		subParam[5] = _dataLength;
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.MAKE_CRC, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 07H.  Checks a CRC within a specific segment.
	 * @param _crcType wType, CRC type: 0 ... LEGIC-CRC (CRC8), 1 ... Standard CRC16
	 * @param _crcAddress wAddressCRC, CRC address, address where CRC to be written.
	 * @param _dataAddress wAddressData, data address according to the CRC should be calculate (belonging).
	 * @param _dataLength bLength, data length.
	 */
	public static CommandAnswerInfo checkCrc(CommunicationInterface _comm, byte _crcType, int _crcAddress, int _dataAddress, byte _dataLength) throws MssException {
		// This uses the same six-byte layout as makeCrc. Only the command code differs.
		byte[] subParam = new byte[6];
		subParam[0] = _crcType;
		subParam[1] = (byte) (_crcAddress >> 8);
		subParam[2] = (byte) _crcAddress;
		subParam[3] = (byte) (_dataAddress >> 8);
		subParam[4] = (byte) _dataAddress;
		subParam[5] = _dataLength;
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.CHECK_CRC, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 1EH.  Read data from Data Channel File.
	 * After change into the respectsive file system, by using this command the Data Channel File can be read.
	 * In case of Data Channel Files > 256 Bytes the routine has to be called several times, respectively with the partial
	 * DcfProxy Id.
	 */
	public static CommandAnswerInfo readDcf(CommunicationInterface _comm) throws MssException {
		// No parameters are sent. Larger DCFs need repeated calls, as the header describes.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.READ_DCF, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 1FH.  Writes data to Data Channel File.
	 * In case of Data Channel Files > 256 Bytes the routine has to be called several times, respectively with the partial
	 * DcfProxy Id, type.
	 * @param _dcfValue wDcfPart, dcf-part
	 */
	public static CommandAnswerInfo writeDcf(CommunicationInterface _comm, int _dcfValue) throws MssException {
		// The DCF part is sent as two bytes, most significant first, and bits above 15 are
		// dropped. For example, 0x0102 is sent as 01 02.
		byte[] subParam = new byte[] {(byte) (_dcfValue >> 8), (byte) _dcfValue};
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.WRITE_DCF, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 09H.  Write IDB of one Transponder.
	 * @param _tagNum bTagNum, of writing Transponder in the RF-Field, starting with 01h.
	 * @param _toWrite bLength, length of input data (max. 127 Bytes) =  [?? -80H].
	 */
	public static CommandAnswerInfo setIDB(CommunicationInterface _comm, byte _tagNum, byte[] _toWrite) throws MssException {
		// The length byte comes from the array, so it cannot disagree with the data sent. A null
		// _toWrite throws NullPointerException. The header limits the data to 127 bytes, which
		// always fits in the byte.
		byte[] subParam = new byte[] {_tagNum, (byte) _toWrite.length};
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SET_IDB, null, subParam, _toWrite);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 0AH.  Get IDB of one Transponder.
	 * @param _tagNum bTagNum, of reading Transponder in the RF-Field, starting with 01h. = [01H-FFH]
	 */
	public static CommandAnswerInfo getIDB(CommunicationInterface _comm, byte _tagNum) throws MssException {
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.GET_IDB, null, new byte[] {_tagNum}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 0BH.  Set I/O-Port
	 * @param _direction bDirection, port input/output direction. Out: set, In: cleared
	 * @param _outLevel bOutLevel, port levels. One: High, Zero: Low
	 */
	public static CommandAnswerInfo setPort(CommunicationInterface _comm, byte _direction, byte _outLevel) throws MssException {
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SET_PORT, null, new byte[] {_direction, _outLevel}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 0CH.  Get I/O-Port configuration.
	 */
	public static CommandAnswerInfo getPort(CommunicationInterface _comm) throws MssException {
		// No parameters are sent. The port configuration comes back in the answer.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.GET_PORT, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 0DH.  Set buzzer sound.
	 * Big Endian format.
	 * @param _freq wFrequency, RF-period length, Freq = [0 - FFFFH]Hz
	 * @param _time wBuzzTime, buzzer-period length, Time= [0 - FFFFH]ms
	 */
	public static CommandAnswerInfo setBuzzer(CommunicationInterface _comm, int _freq, int _time) throws MssException {
		// Both values go out as two bytes each, most significant first, and only their low 16 bits
		// are kept. For example, 2000 Hz = 0x07D0 and 500 ms = 0x01F4 are sent as 07 D0 01 F4.
		byte[] subParam = new byte[] {(byte) (_freq >> 8), (byte) _freq, (byte) (_time >> 8), (byte) _time};
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SET_BUZZER, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 1AH.  Set the user key, for the current transponder and file system.
	 * @param _index bKeyIndex, the index of the user key to be written. Supported are 01h, 02h.
	 * @param _type bKeyType, Content according to keytable, bit 0: Algorithm type, 0 ... S-Key, 1 ... T-Key; bit 1 against ever possible modification, 0 ... modifiable, 1 ... not modifiable, Bit 5,4 Derivation function
	 * @param _derivation bDerivationRnd, number of bytes to be signed with the master key to calculate diversified key. Set 0 if key is non-divers.
	 * @param _key biKeyData, content according to keytable.
	 */
	public static CommandAnswerInfo setUserKey(CommunicationInterface _comm, byte _index, byte _type, byte _derivation, byte[] _key) throws MssException {
		// The key data follows the three fixed bytes with no length byte of its own.
		byte[] subParam = new byte[] {_index, _type, _derivation};
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SET_USER_KEY, null, subParam, _key);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 1BH.  Get the user key, for the actual transponder and file system.
	 * Keys with keytype bit0 = 1 cannot be read, only keys with T-Key read is allowed.
	 * @param _index bKeyIndex, the index of the user key to be read.
	 * Supported are 01h, 02h.
	 */
	public static CommandAnswerInfo getUserKey(CommunicationInterface _comm, byte _index) throws MssException {
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.GET_USER_KEY, null, new byte[] {_index}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 32H.  Establishes a NDEF - connection. 
	 * @param _ndefLength dwNdefLength
	 * @param _data bNdefData, NDEF - data. All of the NDEF message.
	 */
	public static CommandAnswerInfo sendNdefMessage(CommunicationInterface _comm, long _ndefLength, byte[] _data) throws MssException {
		// The length goes out as four bytes, most significant first, ahead of the NDEF data. Only
		// the low 32 bits of the long reach the module, because each cast to byte keeps just the
		// low eight bits of its shifted value. For example, 0x00012345 is sent as 00 01 23 45.
		byte[] subParam = new byte[] {
			(byte) ((_ndefLength & 0xFF000000) >> 24),
			(byte) ((_ndefLength & 0x00FF0000) >> 16),
			(byte) ((_ndefLength & 0x0000FF00) >> 8),
			(byte) (_ndefLength & 0x000000FF)};
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SEND_NDEF_MESSAGE, null, subParam, _data);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 33H.  Get data out of NDEF - connection.
	 */
	public static CommandAnswerInfo pollNdefMessage(CommunicationInterface _comm) throws MssException {
		// No parameters are sent. Received NDEF data comes back in the answer.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.POLL_NDEF_MESSAGE, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command F0H.  Authentication Step 1/2.
	 * Returns the secret to be signed with the shared key.
	 */
	public static CommandAnswerInfo auth_A(CommunicationInterface _comm) throws MssException {
		// No parameters are sent. The answer carries the value that auth_B must return signed.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.AUTH_A, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command F1H.  Authentication Step 3/4.
	 * Sends the signed number to the module. If authentication was successful, further encrypted access is possible.
	 * @param _encryptedData biLegicEncryptedData, data to be encrypted.
	 * (0: 6 bytes serial number, 1: 1 byte mrk, 2: 4 bytes unsigned random number, 3: 5 byte key supplement, 4: 2 bytes random number)
	 */
	public static CommandAnswerInfo auth_B(CommunicationInterface _comm, byte[] _encryptedData) throws MssException {
		// Unlike encrypted, no length byte is put in front of the data. The data is passed on as
		// the only payload.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.AUTH_B, null, null, _encryptedData);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command F2H.  Decrypt/encrypt in/out data.
	 * Encrypts the in data and decrypts the out data.
	 * @param _encryptedData biLegicEncryptedData, encrypted socket data.
	 */
	public static CommandAnswerInfo encrypted(CommunicationInterface _comm, byte[] _encryptedData) throws MssException {
		// The one-byte length prefix is taken from the array. A null argument throws
		// NullPointerException, and more than 255 bytes would be announced with only the low eight
		// bits of the length.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.ENCRYPTED, null, new byte[] {(byte) _encryptedData.length}, _encryptedData);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 20H.  Execute RF authentication of Legic Transponders.
	 * @param _tlvStream biDataStream, see LEGIC specification
	 */
	public static CommandAnswerInfo authenticateTxp(CommunicationInterface _comm, byte[] _tlvStream) throws MssException {
		// The TLV stream is passed without sub-parameters or a length prefix, so any length
		// information must be inside the stream itself.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.AUTHENTICATE_TXP, null, null, _tlvStream);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 23H.  Access Mifare Transponders.
	 * @param _tlvStream biDataStream, see LEGIC specification
	 */
	public static CommandAnswerInfo mifare(CommunicationInterface _comm, byte[] _tlvStream) throws MssException {
		// As in authenticateTxp, the TLV stream is the whole payload with no length prefix.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.MIFARE, null, null, _tlvStream);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 08H.  Transmit transparent LEGIC commands.
	 * @param _transparentCmd iData, transparent command to be sent to the LEGIC transponder.
	 */
	public static CommandAnswerInfo envelope(CommunicationInterface _comm, byte[] _transparentCmd) throws MssException {
		// As in encrypted, the length byte is derived from the array. A null command throws
		// NullPointerException, and lengths above 255 keep only their low eight bits.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.ENVELOPE, null, new byte[] {(byte) _transparentCmd.length}, _transparentCmd);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 21H.  Transmit transparent LEGIC commands also to non selected transponders.
	 * @param _tlvStream biDataStream, see LEGIC specification
	 */
	public static CommandAnswerInfo envelope_2(CommunicationInterface _comm, byte[] _tlvStream) throws MssException {
		// As in authenticateTxp, the TLV stream is the whole payload with no length prefix.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.ENVELOPE_2, null, null, _tlvStream);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 14H.  Get configuration data.
	 * @param _infoType bInfoType, may be 00h, 01h, 02H
	 * @param _segmentNumber bSegmentNumber, used with master data info id type 00h, otherwise 00h
	 */
	public static CommandAnswerInfo getInfo(CommunicationInterface _comm, byte _infoType, byte _segmentNumber) throws MssException {
		// The info type comes first. The segment number is only meaningful for info type 00h and
		// should otherwise be 00h.
		byte[] subParam = new byte[] {_infoType, _segmentNumber};
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.GET_INFO, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 0EH. Set validity period of master data.
	 * @param _timeoutMinutes bTimeoutMinutes, = [01H-FFH]
	 */
	public static CommandAnswerInfo setMasterDataTimeout(CommunicationInterface _comm, byte _timeoutMinutes) throws MssException {
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.SET_MASTER_DATA_TIMEOUT, null, new byte[] {_timeoutMinutes}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 0FH.  Add segment data to master data.
	 * Supported functionality: 1 authorization place for the module.
	 * @param countingEnabled bCountingEnabled, true: the counting functionality is used
	 * @param _numberOfAuthorizations dwNumbreOfAutorizations, if counting enabled: "counter" otherwise 0
	 */
	public static CommandAnswerInfo addMasterData(CommunicationInterface _comm, boolean countingEnabled, int _numberOfAuthorizations) throws MssException {
		byte[] subParam = null;
		if (countingEnabled) {
			// With counting, the layout is counter flag 01H, range 03H, then a 24-bit counter,
			// most significant first. Bits above 23 are dropped, so 0x01000000 would be sent as a
			// zero counter. For example, 1000 = 0x0003E8 gives 01 03 00 03 E8.
			subParam = new byte[] {
					0x01, 0x03,
					(byte) (_numberOfAuthorizations >> 16),
					(byte) (_numberOfAuthorizations >> 8),
					(byte) _numberOfAuthorizations};
		} else {
			// Without counting, two zero bytes are sent and there is no counter field, so
			// _numberOfAuthorizations is ignored.
			subParam = new byte[] {0, 0};
		}
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.ADD_MASTER_DATA, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 10H.  Get master data for a specific place of use.
	 * @param _place bPlaceOfUse = [0-2], Parameter must be set to 0, if 1 or 2, the field content is returned for document numbers.
	 * @param _countingEnabled bCountingEnabled, Parameter must be set to 0, it is checked whether master counting is active.
	 */
	public static CommandAnswerInfo getMasterData(CommunicationInterface _comm, byte _place, boolean _countingEnabled) throws MssException {
		// The second byte is inverted against the flag. true is sent as 00H, the value the header
		// asks for when checking whether master counting is active, and false is sent as 01H.
		byte[] subParam = new byte[2];
		subParam[0] = _place;
		if (_countingEnabled) {
			subParam[1] = 0;
		} else {
			subParam[1] = 1;
		}
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.GET_MASTER_DATA, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 11H.  Clear master data entry.
	 * @param _place bPlaceOfUse, index value of place of use (0, 1, 2).
	 */
	public static CommandAnswerInfo clearMasterData(CommunicationInterface _comm, byte _place) throws MssException {
		// The place of use is the only parameter, with values 0, 1 or 2.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.CLEAR_MASTER_DATA, null, new byte[] {_place}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 15H.  Add segment data to application.
	 * Counter for authorized uses must be stored as first stamp.
	 * @param _segmentNumber bSegmentNumber, segment number
	 * @param _tlvStream biLegicSegmentData see LEGIC specs
	 */
	public static CommandAnswerInfo addSegment(CommunicationInterface _comm, byte _segmentNumber, byte[] _tlvStream) throws MssException {
		// The segment number is sent as a fixed byte, and the TLV stream follows without a length
		// prefix.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.ADD_SEGMENT, null, new byte[] {_segmentNumber}, _tlvStream);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 16H.  Remove segment data from application.
	 * The counter, if available, will be returned as biAmpData.
	 * @param _segmentNumber bSegmentNumber, segment number
	 */
	public static CommandAnswerInfo removeSegment(CommunicationInterface _comm, byte _segmentNumber) throws MssException {
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.REMOVE_SEGMENT, null, new byte[] {_segmentNumber}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 12H.  Read AMP data.
	 * AMP data is only available on the master table.
	 * Always returns the master (comparator) and the LEGIC (comparator).
	 */
	public static CommandAnswerInfo readAmpData(CommunicationInterface _comm) throws MssException {
		// No parameters are sent.
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.READ_AMp_DATA, null, null, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

	/**
	 * DOS40-command 13H.  Adds AMP data (master data) to master segment of application.
	 * Input parameter content: Byte 0: Indicates an initial authentication: 00H.
	 * Based on existing master data only: 01H.
	 * Further parameters in case of existing master data.
	 * Byte 1: Indicates the use of the default counter range: 01H use of counter and
	 * counter range user only, 00H no counter available or input of initial counter data via third 
	 * party application.
	 * Byte 2: Counter range: 03H
	 * Byte 3-5: max. initial counter status high, med., low: [00 00 00H..FF FF FFH],
	 * not LEGIC Standard
	 * In case that no master data are stored, the first three parameters can be omitted.
	 * The counter data (Bytes 3-5) must always be set in case of counting.
	 * @param _isInitialAuthorization bCheck1, true - "Initial authorization: In case that nothing exists" / false - "Based on existing master data"
	 * @param _countingEnabled bCheck2 > false - "No counts are available" / true - "Counts are available"
	 * @param _numberOfAuthorizations dwInitialCounter, only in case of counting, otherwise parameter part must be omitted
	 */
	public static CommandAnswerInfo writeAmpData(CommunicationInterface _comm, boolean _isInitialAuthorization, boolean _countingEnabled, int _numberOfAuthorizations) throws MssException {
		// The array size decides whether the counter bytes are sent at all. With counting, 6 bytes
		// are sent: check byte, counter flag, range, then the counter high, mid and low bytes.
		// Without counting, only the first 3 bytes are sent, and the counter part is left out, as
		// the header requires.
		byte[] subParam = null;
		if (_countingEnabled) {
			subParam = new byte[6];
		} else {
			subParam = new byte[3];
		}
		// An initial authentication sends 00H and a setup based on existing master data sends 01H.
		if (_isInitialAuthorization) {
			subParam[0] = 0;
		} else {
			subParam[0] = 1;
		}

		// The counter is sent as three bytes, most significant first. Bits above 23 are dropped.
		// For example, 1000 = 0x0003E8 goes out as 01 03 00 03 E8 after the check byte.
		if (_countingEnabled) {
			subParam[1] = 1;
			subParam[2] = 3;
			subParam[3] = (byte) (_numberOfAuthorizations >> 16);
			subParam[4] = (byte) (_numberOfAuthorizations >> 8);
			subParam[5] = (byte) _numberOfAuthorizations;
		} else {
			subParam[1] = 0;
			subParam[2] = 0;
		}
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.WRITE_AMp_DATA, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 1DH.  Configure the transponder technology.
	 * Transponder will remain initialized if technology is unchanged. This command allows transponder-technology switching
	 * at runtime.
	 */
	public static CommandAnswerInfo configTxp(CommunicationInterface _comm) throws MssException {
		// Two fixed zero bytes are always sent, because this method takes no configuration
		// arguments.
		byte[] subParam = new byte[] {0, 0};
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.CONFIG_TXP, null, subParam, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}


	/**
	 * DOS40-command 24H.  LEGIC Cash.
	 * @param _tag bTagType, "0" ... LEGIC, "1" ... MIFARE
	 * @param _cashParam biCashTlvStream, description see LEGIC specs
	 */
	public static CommandAnswerInfo legicCash(CommunicationInterface _comm, byte _tag, byte[] _cashParam) throws MssException {
		// The tag type comes first, then the length of the cash stream. A null _cashParam throws
		// NullPointerException.
		byte[] subParam = new byte[] {_tag, (byte) _cashParam.length};
		byte[] command = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(CMDGroup_LEGIC_OS40.LEGIC_CASH, null, subParam, _cashParam);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(_comm, command);
	}

}
